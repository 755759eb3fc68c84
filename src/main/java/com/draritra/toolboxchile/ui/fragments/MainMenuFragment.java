/*
 * Presents the main menu as a three-column grid of buttons taken from serialized menu data, and
 * routes each tap to an activity or dialog by the button's title. When the view is built, it
 * parses the order's resource XML into three lists: decoder identifications, customer-data
 * identifications and resource types. It also creates a Petition from the technician and order
 * values held in the application object, and these feed the FATC screen and several intents. The
 * "Formularios" path shows a blocking progress dialog and sends an XML request over a message
 * queue through the inner TypeFormCDI class. On reply it offers a list of operations whose
 * '&'-separated fields decide whether each one opens a screen or only shows a message. Several
 * actions first check that an order is selected and otherwise send the user to the navigation
 * drawer.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.MainRecyclerViewAdapter;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.MainMenuButtons;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.ui.activities.CajaTerminalActivity;
import com.draritra.toolboxchile.ui.activities.CapsulasActivity;
import com.draritra.toolboxchile.ui.activities.Certificar;
import com.draritra.toolboxchile.ui.activities.CertificarDTH;
import com.draritra.toolboxchile.ui.activities.CertifySTBActivity;
import com.draritra.toolboxchile.ui.activities.CasaCerrada;
import com.draritra.toolboxchile.ui.activities.ChangePortActivity;
import com.draritra.toolboxchile.ui.activities.DiagnosticoExpressActivity;
import com.draritra.toolboxchile.ui.activities.FactActivity;
import com.draritra.toolboxchile.ui.activities.ForoActivity;
import com.draritra.toolboxchile.ui.activities.LocalizarAveriasActivity;
import com.draritra.toolboxchile.ui.activities.ManualesActivity;
import com.draritra.toolboxchile.ui.activities.NotificationsActivity;
import com.draritra.toolboxchile.ui.activities.PlantasExternasActivity;
import com.draritra.toolboxchile.ui.activities.Presentation;
import com.draritra.toolboxchile.ui.activities.Quiebres;
import com.draritra.toolboxchile.ui.activities.RutaActivity;
import com.draritra.toolboxchile.ui.activities.ServicioTelevisionActivity;
import com.draritra.toolboxchile.ui.activities.ToaActivity;
import com.draritra.toolboxchile.ui.activities.VistaTopologica;
import com.draritra.toolboxchile.ui.cambio_pelo.CambioPeloActivity;
import com.draritra.toolboxchile.ui.correccion_y_certificacion.CorreccionCertificacionActivity;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.utils.CustomAlertDialogBuilder;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;
import com.draritra.toolboxchile.wifidesign.WifiDesignActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Must be hosted by MainActivity, because fatc casts the host to it. The menu data arrives as a
 * Serializable argument under the key "datos".
 */
public class MainMenuFragment extends Fragment {

    /**
     * The host activity, captured in onCreate. Every intent, dialog and string lookup uses it, so
     * it is null until onCreate runs.
     */
    Context mContext;
    /**
     * The application object cast to Globales. It supplies the order number, activity id, phone,
     * technician name, theme flag and Wi-Fi thresholds, which are read when a button is tapped.
     */
    Globales glob;

    /**
     * The menu description: buttons, item width, resource XML, certification lists, customer data
     * and drawer. It is null when no arguments were passed, and then the grid gets no adapter.
     */
    MainMenuButtons mData;

    private RecyclerView recyclerView;

    /**
     * Filled in onCreateView from the resource XML and handed to the FATC screen. The first list
     * holds the television service's decoder identifications and the second holds all other
     * identifications.
     */
    private ArrayList<String> decos_reg, datos_cliente_reg;
    ArrayList<String> TypeSerial;
    /**
     * Gets one TYPE per parsed resource, in parse order, even when that resource has no
     * identification list.
     */
    private ArrayList<String> resourceTypes;
    private Boolean isCertBA,  isCertTV;
    private String IPTVComp;
    private String code;
    /**
     * Built in onCreateView from application values and passed on as the "CurrentPetition" or
     * "Petition" extra. It is null until the view has been created.
     */
    Petition petition = null;
    private ArrayList<String> tempDeco, tmpDecoHistorico;
    private boolean isTV = false;
    private Boolean isIPTVCompatible = null;

    /**
     * A single progress dialog, created once in onCreate. showProgressDialog reuses it and sets
     * new content each time.
     */
    private MaterialDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is not null here, because onCreate runs only after the fragment is
        // attached.
        mContext = getActivity();
        glob = (Globales) mContext.getApplicationContext();

        // Created with empty content; showProgressDialog fills in the text before each show.
        progressDialog = Funciones.createProgressDialog(mContext, "");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // A missing key leaves mData null, while a value of another Serializable type throws
            // ClassCastException here.
            mData = (MainMenuButtons) bundle.getSerializable("datos");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.main_recycler);

        // The lists are recreated on every view creation, so a recreated view does not append a
        // second copy of the resources.
        decos_reg = new ArrayList<>();
        datos_cliente_reg = new ArrayList<>();
        TypeSerial = new ArrayList<>();
        resourceTypes = new ArrayList<>();
        isCertBA = false;
        isCertTV = false;
        tempDeco = new ArrayList<>();
        tmpDecoHistorico = new ArrayList<>();

        if (mData != null) {
            // The FATC lists come from the order's resources: its types, the decoders of
            // "SERVICIO TELEVISION" and the other identifications as customer data.
            try {
                for (Bundle resource : XMLParser.getResourcesNew(mData.getResponseResouce())) {
                    resourceTypes.add(resource.getString("TYPE"));
                    ArrayList<String> identification = resource.getStringArrayList("IDENTIFICATION");
                    // A resource whose VALUE equals "SERVICIO TELEVISION" adds all its
                    // identifications to the decoder list. Any other VALUE, null included, sends
                    // them to the customer list. A resource without an identification list adds
                    // nothing here, but its TYPE was already recorded.
                    if (identification != null) ("SERVICIO TELEVISION".equals(resource.getString("VALUE")) ? decos_reg : datos_cliente_reg).addAll(identification);
                }
            } catch (Exception e) {
                // A parse failure is only printed. The lists keep the entries added before the
                // failure, and the menu is still loaded.
                e.printStackTrace();
            }
            // The grid is only built when menu data exists; without it the RecyclerView has
            // neither layout manager nor adapter.
            cargarMenu();
        }

        // The petition is built only here, so it reflects the application values at view creation.
        // An order chosen later reaches it only after the view is recreated.
        petition = new Petition(
                glob.getTechnicianName(),
                new ToaPetitionItem(glob.getIdActivity(), glob.getToaNumber(), glob.getPhone(), "", "", "", "", ""),
                null);

        return view;
    }

    /**
     * Lays out the buttons in a vertical grid of three columns and gives the adapter a click
     * callback that dispatches on the button title. Titles must match a case exactly, accents and
     * case included; a title with no case does nothing.
     */
    private void cargarMenu() {
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false));

        MainRecyclerViewAdapter adapter =
                new MainRecyclerViewAdapter(mContext, mData.getmButtons(), mData.getItemWidth(), button -> {
                    switch (button.getTitulo()) {
                        case "WifiDesign":
                            if (button.getEnabled()) {
                                // The order number "noexiste" means no started activity is
                                // selected. In that case a dialog points to the drawer instead of
                                // launching the screen; the same check guards the other
                                // order-bound buttons.
                                if (glob.getToaNumber().equals("noexiste")) {
                                    showNoActivitySelectedDialog();
                                } else {
                                    // Passes the low and medium signal thresholds for the 2.4 and
                                    // 5 GHz bands, read from the application at tap time.
                                    startActivity(new Intent(mContext, WifiDesignActivity.class)
                                            .putExtra("toaPetitionNumber", glob.getToaNumber())
                                            .putExtra("lowDbm2_4", glob.getWifiLow2_4())
                                            .putExtra("mediumDbm2_4", glob.getWifiMedium2_4())
                                            .putExtra("lowDbm5_0", glob.getWifiLow5_0())
                                            .putExtra("mediumDbm5_0", glob.getWifiMedium5_0())
                                    );
                                }
                            }
                            break;
                        case "Ruta":
                            if (button.getEnabled()) {
                                startActivity(new Intent(mContext, RutaActivity.class));
                            }
                            break;
                        case "Soporte":
                            // This is the only case that does not check getEnabled, so the support
                            // dialog opens even for a disabled button.
                            abrirSoporte();
                            break;
                        case "Vista Topologica":
                            if (button.getEnabled()) {
                                if (glob.getToaNumber().equals("noexiste")) {
                                    showNoActivitySelectedDialog();
                                } else {
                                    // Hands over the raw resource XML as RESULT and the order
                                    // number as NUMPET.
                                    startActivity(new Intent(mContext, VistaTopologica.class)
                                            .putExtra("RESULT", mData.getResponseResouce())
                                            .putExtra("NUMPET", glob.getToaNumber()));
                                }
                            }
                            break;
                        case "Formularios":
                            if (button.getEnabled()) {
                                if (glob.getToaNumber().equals("noexiste")) {
                                    showNoActivitySelectedDialog();
                                } else {
                                    // The network request for form options is only sent once an
                                    // order is selected.
                                    getTypeFormCDI();
                                }
                            }
                            break;
                        case "Modulo LIV":
                            if (button.getEnabled()) {
                                if (glob.getToaNumber().equals("noexiste")) {
                                    showNoActivitySelectedDialog();
                                } else {
                                    startActivity(new Intent(mContext, LivActivity.class)
                                            .putExtra("apptNumber",  glob.getToaNumber())
                                            .putExtra("idActivity",  glob.getIdActivity())
                                            .putExtra("phoneNumber", glob.getPhone())
                                            .putExtra("fromMeu",     false));
                                }
                            }
                            break;
                        case "Central Virtual":
                            if (button.getEnabled()) {
                                // Unlike "Modulo LIV", this case does not check for a selected
                                // order. It opens the same activity with the central-virtual value
                                // and the petition added, so apptNumber may be "noexiste".
                                startActivity(new Intent(mContext, LivActivity.class)
                                        .putExtra("apptNumber",  glob.getToaNumber())
                                        .putExtra("idActivity",  glob.getIdActivity())
                                        .putExtra("phoneNumber", glob.getPhone())
                                        .putExtra("fromMeu",     false)
                                        .putExtra("centralVirtual", glob.getCentralVirtual())
                                        .putExtra("CurrentPetition", petition));
                            }
                            break;
                        case "TOA":
                            if (button.getEnabled()) {
                                startActivity(new Intent(mContext, ToaActivity.class));
                            }
                            break;
                        case "Plantas Externas":
                            if (button.getEnabled()) {
                                startActivity(new Intent(mContext, PlantasExternasActivity.class));
                            }
                            break;
                        case "Planta Interna":
                            if (button.getEnabled()) {
                                Intent i = new Intent(mContext, ChangePortActivity.class);
                                // petition is set by then, because the grid only exists after
                                // onCreateView has run.
                                i.putExtra("CurrentPetition", petition);
                                startActivity(i);
                            }
                            break;
                        case "Servicio Televisión":
                            if (button.getEnabled()) {
                                startActivity(new Intent(mContext, ServicioTelevisionActivity.class)
                                        .putExtra("responseXML", mData.getResponseResouce()));
                            }
                            break;
                        case "Caja Terminal Óptica":
                            if (button.getEnabled()) {
                                // Only access type "FO" opens the optical box flow, with the
                                // address and commercial state from the customer data. Any other
                                // access type gets the unsupported-order dialog.
                                if (glob.getActivityAccess().equals("FO")) {
                                    startActivity(new Intent(mContext, CambioPeloActivity.class)
                                            .putExtra("comuna", mData.getDatosCliente().getComuna())
                                            .putExtra("calle", mData.getDatosCliente().getCalle())
                                            .putExtra("piso", mData.getDatosCliente().getPiso())
                                            .putExtra("dpto", mData.getDatosCliente().getDpto())
                                            .putExtra("estadoComercial", mData.getDatosCliente().getEstadoComercial())
                                    );
                                } else {
                                    showUnsupportedActivityDialog();
                                }
                            }
                            break;
                        case "Caja Terminal":
                            if (button.getEnabled()) {
                                startActivity(new Intent(mContext, CajaTerminalActivity.class));
                            }
                            break;
                        case "Localizar Averia":
                            if (button.getEnabled()) {
                                startActivity(new Intent(mContext, LocalizarAveriasActivity.class));
                            }
                            break;
                        case "Certificar":
                            if (button.getEnabled()) {
                                if (glob.getToaNumber().equals("noexiste")) {
                                    showNoActivitySelectedDialog();
                                } else {
                                    // A one-element array lets the row click lambdas, created
                                    // before show() returns, reach the dialog assigned afterwards.
                                    // Rows can only be tapped once the dialog is shown, and by
                                    // then dialog[0] is set.
                                    final AlertDialog[] dialog = new AlertDialog[1];

                                    try {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                        builder.setTitle("¿Qué servicio desea certificar?");
                                        // A custom adapter over the certification labels from the
                                        // menu data. The builder's own item callback only
                                        // dismisses; the real actions sit in the row listeners
                                        // below.
                                        builder.setAdapter(new ArrayAdapter<String>(mContext, com.draritra.toolboxchile.R.layout.select_custom_dialog_item, mData.getListStringCertifications()) {
                                                    class ViewHolder {
                                                        TextView title;
                                                    }

                                                    @NonNull
                                                    @Override
                                                    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                                                        ViewHolder holder;
                                                        LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext()
                                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                        // Reads the label from the same list given to the
                                                        // superclass, so position indexes both alike.
                                                        String item = mData.getListStringCertifications().get(position);

                                                        // Rows are recycled, so text color and size are set
                                                        // only when a row is first inflated, while the label
                                                        // is rebound on every call.
                                                        if (convertView == null) {
                                                            convertView = inflater.inflate(com.draritra.toolboxchile.R.layout.select_custom_dialog_item, null);
                                                            holder = new ViewHolder();
                                                            holder.title = (TextView) convertView.findViewById(com.draritra.toolboxchile.R.id.custom_text1);
                                                            holder.title.setTextColor(glob.isDarkTheme() ? Color.WHITE : Color.DKGRAY);
                                                            holder.title.setTextSize(16);
                                                            convertView.setTag(holder);
                                                        } else {
                                                            holder = (ViewHolder) convertView.getTag();
                                                        }

                                                        holder.title.setText(item);

                                                        // Optional entries carry the suffix " (Opcional)".
                                                        // Stripping it makes "HSI (Opcional)" take the same
                                                        // branch as "HSI".
                                                        String itemStripped = item.replace(" (Opcional)","");

                                                        // The listener is replaced on every getView because
                                                        // a recycled row may now show another label. A label
                                                        // with no case here does nothing and leaves the
                                                        // dialog open.
                                                        convertView.setOnClickListener(v -> {
                                                            switch (itemStripped) {
                                                                // VOZ opens STB certification with the petition.
                                                                // HSI, IPTV and TOIP open correction and
                                                                // certification by technology. "Banda Ancha" opens
                                                                // Certificar without extras, and DTH passes the
                                                                // resource XML.
                                                                case "VOZ":
                                                                    Intent intent = new Intent(mContext, CertifySTBActivity.class);
                                                                    intent.putExtra("CurrentPetition", petition);
                                                                    startActivity(intent);
                                                                    dialog[0].dismiss();
                                                                    break;
                                                                case "HSI":
                                                                    certifyByTechType("HSI");
                                                                    dialog[0].dismiss();
                                                                    break;
                                                                case "IPTV":
                                                                    certifyByTechType("IPTV");
                                                                    dialog[0].dismiss();
                                                                    break;
                                                                case "TOIP":
                                                                    certifyByTechType("TOIP");
                                                                    dialog[0].dismiss();
                                                                    break;
                                                                case "Banda Ancha":
                                                                    startActivity(new Intent(mContext, Certificar.class));
                                                                    dialog[0].dismiss();
                                                                    break;
                                                                case "DTH":
                                                                    Intent i = new Intent(mContext, CertificarDTH.class);
                                                                    i.putExtra("XML", mData.getResponseResouce());
                                                                    startActivity(i);
                                                                    dialog[0].dismiss();
                                                                    break;
                                                            }
                                                        });
                                                        return convertView;
                                                    }
                                                }
                                                , (dialog1, which) -> dialog1.dismiss());

                                        // show() returns the AlertDialog, which is stored so the
                                        // row listeners can dismiss it.
                                        dialog[0] = builder.show();

                                    } catch (Exception ex) {
                                        // A failure while building the dialog is only printed, and
                                        // no dialog appears.
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            break;
                        case "Diagnóstico Express":
                            if (button.getEnabled()) {
                                if (glob.getToaNumber().equals("noexiste")) {
                                    showNoActivitySelectedDialog();
                                } else {
                                    // Follows the same pattern as "Certificar", but over the
                                    // Diagnóstico Express list. Only IPTV, HSI and TOIP lead
                                    // anywhere, all to DiagnosticoExpressActivity.
                                    final AlertDialog[] dialog = new AlertDialog[1];

                                    try {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                        builder.setTitle("¿Qué servicio desea certificar?");
                                        builder.setAdapter(new ArrayAdapter<String>(mContext, com.draritra.toolboxchile.R.layout.select_custom_dialog_item, mData.getListStringCertificationsDE()) {
                                                    class ViewHolder {
                                                        TextView title;
                                                    }

                                                    @NonNull
                                                    @Override
                                                    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                                                        ViewHolder holder;
                                                        LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext()
                                                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                        String item = mData.getListStringCertificationsDE().get(position);

                                                        if (convertView == null) {
                                                            convertView = inflater.inflate(com.draritra.toolboxchile.R.layout.select_custom_dialog_item, null);
                                                            holder = new ViewHolder();
                                                            holder.title = (TextView) convertView.findViewById(com.draritra.toolboxchile.R.id.custom_text1);
                                                            holder.title.setTextColor(glob.isDarkTheme() ? Color.WHITE : Color.DKGRAY);
                                                            holder.title.setTextSize(16);
                                                            convertView.setTag(holder);
                                                        } else {
                                                            holder = (ViewHolder) convertView.getTag();
                                                        }

                                                        holder.title.setText(item);

                                                        String itemStripped = item.replace(" (Opcional)","");

                                                        convertView.setOnClickListener(v -> {
                                                            switch (itemStripped) {
                                                                case "IPTV":
                                                                    certDiagExpressbyTechType("IPTV");
                                                                    dialog[0].dismiss();
                                                                    break;
                                                                case "HSI":
                                                                    certDiagExpressbyTechType("HSI");
                                                                    dialog[0].dismiss();
                                                                    break;
                                                                case "TOIP":
                                                                    certDiagExpressbyTechType("TOIP");
                                                                    dialog[0].dismiss();
                                                                    break;

                                                            }
                                                        });
                                                        return convertView;
                                                    }
                                                }
                                                , (dialog1, which) -> dialog1.dismiss());

                                        dialog[0] = builder.show();

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            break;
                    }

                });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the blocking progress dialog, runs the TypeFormCDI request and turns its result code
     * into an options dialog, an error alert or a retry prompt.
     */
    private void getTypeFormCDI() {
        showProgressDialog("Obteniendo operaciones...");
        // The listener receives "0" with an ArrayList<String> of options, "1" with null when
        // nothing could be parsed or the request failed, or "-1" with null on timeout.
        new TypeFormCDI().execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String code, Object resultado, String message) {

                // Dismissed first on every outcome, so no alert is left behind a non-cancelable
                // progress dialog.
                dismissProgressDialog();

                switch (code) {
                    case "0":
                        // The unchecked cast only holds for code "0", the one case that delivers a
                        // list.
                        final ArrayList<String> concatenados = (ArrayList<String>) resultado;

                        ArrayAdapter<String> adapterDialog = new ArrayAdapter<String>(mContext.getApplicationContext(), android.R.layout.simple_list_item_1, concatenados) {
                            @NonNull
                            @Override
                            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                                // The superclass binds the raw item string; the code below
                                // relabels it for display only.
                                final View v = super.getView(position, convertView, parent);
                                final TextView textView = v.findViewById(android.R.id.text1);
                                String[] part;
                                String newFormatoFormulario = textView.getText().toString();
                                String tipo_operacion, estado, origen;

                                // Each item has the form "tipo&estado&origen&mensaje"
                                part = newFormatoFormulario.split("&");

                                // These fields exist as long as each item has at least three
                                // fields. split without a limit drops trailing empty strings, so
                                // "FATC&true&false&" yields three parts here.
                                estado     = part[1];
                                tipo_operacion   = part[0];
                                origen     = part[2];

                                // Only operations whose second field is "true" are relabelled to
                                // just their type, at size 20. Any other item keeps its raw string
                                // and default styling.
                                if (estado.equals("true")) {
                                    // When the third field is "true" the label is greyed:
                                    // secondary_text in the dark theme, light gray otherwise. Such
                                    // operations only show their message when tapped.
                                    if (origen.equals("true")) {
                                        textView.setTextColor(glob.isDarkTheme() ? getResources().getColor(R.color.secondary_text)
                                                : Color.LTGRAY);
                                    } else {
                                        textView.setTextColor(glob.isDarkTheme() ? Color.WHITE : Color.DKGRAY);
                                    }

                                    textView.setText(tipo_operacion);
                                    textView.setTextSize(20);
                                }

                                return v;
                            }
                        };

                        showOptionsDialog(adapterDialog, concatenados);
                        break;

                    // Covers "1" and any code other than "0" and "-1". String cases match by
                    // value, so placing default before "-1" changes nothing.
                    default:
                        Funciones.makeAlertPositive(mContext, "Error", message, false, false).show();
                        break;

                    // On timeout the retry button calls getTypeFormCDI again, which shows the
                    // progress dialog and sends a new request.
                    case "-1":
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setPositiveButton(getString(R.string.action_retry), (dialog1, which) -> {
                                    dialog1.dismiss();
                                    getTypeFormCDI();
                                })
                                .setNegativeButton(getString(R.string.action_close), (dialog12, which) -> dialog12.dismiss())
                                .create().show();
                        break;
                }
            }
        });
    }

    /**
     * Builds the operations dialog. A tap re-splits the raw item string and either shows its
     * message, opens the matching screen or does nothing.
     */
    private void showOptionsDialog(ArrayAdapter<String> adapterDialog, final ArrayList<String> concatenados) {

        AlertDialog.Builder builder = new CustomAlertDialogBuilder(mContext,
                glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder.setTitle("¿Que acción desea realizar?");
        builder.setAdapter(adapterDialog, (dialog, item) -> {
            String[] part;
            String estado, tipo_operacion, origen, plainMessage;
            // Every item needs at least four '&'-separated fields. The limit -1 keeps trailing
            // empty strings, so "FATC&true&false&" gives four parts with an empty message.
            part = concatenados.get(item).split("&", -1);

            estado         = part[1];
            tipo_operacion = part[0];
            origen         = part[2];
            // Html.fromHtml turns markup in the message into styled text, and String.valueOf keeps
            // only its plain characters.
            plainMessage    = String.valueOf(Html.fromHtml(part[3]));

            // Lowercasing uses the default locale and makes the server's casing irrelevant. A type
            // not listed below does nothing.
            switch (tipo_operacion.toLowerCase()) {
                // For example, "FATC&true&true&msg" shows an alert titled "FATC" with msg, and
                // "FATC&true&false&" calls fatc(). A second field other than "true" does nothing.
                case "fatc":
                    if (estado.equals("true")) {
                        if (origen.equals("true")) {
                            Funciones.makeAlertPositive(mContext, tipo_operacion, plainMessage, true, false).show();
                        } else {
                            fatc();
                        }
                    }
                    break;
                case "casa cerrada":
                    if (estado.equals("true")) {
                        if (origen.equals("true")) {
                            Funciones.makeAlertPositive(mContext, tipo_operacion, plainMessage, true, false).show();
                        } else {
                            // Each option passes its own viewNum: 1 here, 2 for "Encontrado OK", 3
                            // for "No permite revisión", 5 for dynamic forms and 4 for breaks and
                            // support.
                            startActivity(new Intent(mContext, CasaCerrada.class).putExtra("title", "Casa Cerrada").putExtra("viewNum",1));
                        }
                    }
                    break;
                case "encontrado ok":
                    if (estado.equals("true")) {
                        if (origen.equals("true")) {
                            Funciones.makeAlertPositive(mContext, tipo_operacion, plainMessage, true, false).show();
                        } else {
                            startActivity(new Intent(mContext, CasaCerrada.class).putExtra("title", "Encontrado OK").putExtra("viewNum",2));

                        }
                    }
                    break;
                // The escape is "ó", so this matches "cliente no permite revisión" after
                // lowercasing.
                case "cliente no permite revisi\u00f3n":
                    if (estado.equals("true")) {
                        if (origen.equals("true")) {
                            Funciones.makeAlertPositive(mContext, tipo_operacion, plainMessage, true, false).show();
                        } else {
                            startActivity(new Intent(mContext, CasaCerrada.class).putExtra("title", "No permite revisión").putExtra("viewNum",3));
                        }
                    }
                    break;
                case "formularios dinámicos":

                    if (estado.equals("true")) {
                        if (origen.equals("true")) {
                            Funciones.makeAlertPositive(mContext, tipo_operacion, plainMessage, true, false).show();
                        } else {
                            // Also passes the order number as NUMPET.
                            startActivity(new Intent(mContext, Presentation.class).putExtra("title", "Formularios Dinámicos").putExtra("viewNum",5).putExtra("NUMPET", glob.getToaNumber()));
                        }
                    }
                    break;
                case "quiebres y soporte":
                    if (estado.equals("true")) {
                        if (origen.equals("true")) {
                            Funciones.makeAlertPositive(mContext, tipo_operacion, plainMessage, true, false).show();
                        } else
                        {
                            startActivity(new Intent(mContext, Quiebres.class).putExtra("title", "Quiebres y Soporte").putExtra("viewNum",4));
                        }
                    }
                    break;
            }
        });

        builder.create().show();
    }

    /**
     * An inner, non-static class, so it reads the fragment's mContext and glob. Each call to
     * getTypeFormCDI creates a new instance, so formOpt starts null.
     */
    public class TypeFormCDI {

        private static final String TAG = "TypeFormCDI";
        /**
         * Stays null unless the reply's options are parsed. Its nullness alone decides between
         * codes "0" and "1".
         */
        private ArrayList<String> formOpt = null;
        private int code = -1;

        private boolean timeout;
        private ProgressDialog dialogIni;


        public void execute(final OnTaskFinishedListener onTaskFinishedListener) {

            // The flag stays true until the first message arrives. onError reports a timeout only
            // while no reply has been received. Errors of any other type before a reply report "1".
            timeout = true;

            // The device IMEI serves as the user in the SOAP body and as the key for the
            // message-queue request instance.
            String usr = Funciones.getDeviceIMEI(mContext);
            // Formatted in the default locale and time zone; the same timestamp goes into both the
            // header Datetime and the SOAP body.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date today = new Date();
            String fecha = dateFormat.format(today);
            String request = "";
            // The envelope has a Header with a fixed id, datetime, source App and destination
            // MANAGER, plus a Data part naming App.TypeFormCDI. The SOAP body sits inside CDATA,
            // so its markup is not parsed as part of the envelope.
            request += "<Request>";
            request += "<Header><Id>" + "555562515" + "</Id>" + "<Datetime>" + fecha + "</Datetime>" + "<SourceSystem>App</SourceSystem>" + "<DestinationSystem>MANAGER</DestinationSystem></Header>";
            request += "<Data><RequestType>App.TypeFormCDI</RequestType>";
            request += "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + SoapRequest.typeFormCDI(fecha, usr, "", glob.getPhone(), glob.getToaNumber(), glob.getIdActivity(), glob) + "]]></Parameter></Data>";
            request += "</Request>";

            MQRequestMovistar mqRequest = MQRequestMovistar.getInstance(usr);
            // The reply must arrive within 60 seconds. The helper's schedulers run the request,
            // and results are delivered on the main thread so the listener can touch dialogs and
            // views.
            mqRequest.sendReplyTo(request)
                    .timeout(60, TimeUnit.SECONDS)
                    .compose(mqRequest.applySchedulers())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<StompMessage>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable error) {
                            // A timeout is recognised by the exception's simple class name
                            // containing "TimeoutException". Once a reply has cleared the flag, a
                            // later error is dropped without any callback.
                            if (timeout && error.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null,
                                        mContext.getString(R.string.error_timeout));
                            } else if (timeout) {
                                onTaskFinishedListener.onFinish("1", null,
                                        mContext.getString(R.string.error_network_connection_failed));
                            }
                        }

                        @Override
                        public void onNext(StompMessage stompMessage) {
                            // Cleared before parsing, so a failure after a reply is never reported
                            // as a timeout or network error.
                            timeout = false;

                            String payload = stompMessage.getPayload();

                            String message;
                            try {

                                // Unwraps the manager envelope. The options and the return code
                                // and message are then parsed from the same inner response.
                                String response = XMLParser.getMNGData(payload);
                                formOpt = XMLParser.getTypeFormCDI(response);

                                final ArrayList<String> returnInfo = XMLParser.getReturnCodeNamespace(response);
                                // Index 0 holds the return code and index 1 the message shown to
                                // the user.
                                code = Funciones.stringToInt(returnInfo.get(0));
                                message = returnInfo.get(1);

                            } catch (SAXException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" +
                                        "cause: " + Log.getStackTraceString(e) + "##" +
                                        "response: " + payload);
                                FirebaseCrashlytics.getInstance().recordException(e);
                                message = mContext.getString(R.string.error_1001);

                            } catch (ParserConfigurationException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" +
                                        "cause: " + Log.getStackTraceString(e) + "##" +
                                        "response: " + payload);
                                FirebaseCrashlytics.getInstance().recordException(e);
                                message = mContext.getString(R.string.error_1002);

                            } catch (IOException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" +
                                        "cause: " + Log.getStackTraceString(e) + "##" +
                                        "response: " + payload);
                                FirebaseCrashlytics.getInstance().recordException(e);
                                message = mContext.getString(R.string.error_1005);

                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" +
                                        "cause: " + Log.getStackTraceString(e) + "##" +
                                        "response: " + payload);
                                FirebaseCrashlytics.getInstance().recordException(e);
                                message = mContext.getString(R.string.error_1005);
                            }

                            // formOpt is assigned before the return code is read. A list parsed
                            // before a later failure is therefore still reported as "0", carrying
                            // the error message.
                            if (formOpt != null) {
                                onTaskFinishedListener.onFinish("0", formOpt, message);
                            } else {
                                onTaskFinishedListener.onFinish("1", null, message);
                            }
                        }
                    });
        }
    }

    /**
     * Not cancelable, so the user cannot close it while waiting; only the request callback
     * dismisses it.
     */
    public void showProgressDialog(String title){
        progressDialog.setContent(title);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // The check skips dismissing a dialog that was never created or is not showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens a title-less support dialog whose four entries each start their activity and then
     * close the dialog.
     */
    private void abrirSoporte() {
        final Dialog dialog = new Dialog(mContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_soporte_buttons);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // The animation style and the transparent window background let the layout's own
        // background and entrance animation show.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LinearLayout llSoporteCapsulas = (LinearLayout) dialog.findViewById(R.id.llSoporteCapsulas);
        LinearLayout llSoporteForos = (LinearLayout) dialog.findViewById(R.id.llSoporteForos);
        LinearLayout llSoporteManuales = (LinearLayout) dialog.findViewById(R.id.llSoporteManuales);
        RelativeLayout rlSoporteNotificaciones = (RelativeLayout) dialog.findViewById(R.id.rlSoporteNotificaciones);
        RelativeLayout rlSoporteCountNotif = (RelativeLayout) dialog.findViewById(R.id.rlSoporteCountNotif);
        // The notification count badge is always hidden in this dialog.
        rlSoporteCountNotif.setVisibility(View.GONE);

        llSoporteCapsulas.setOnClickListener(v -> {
            startActivity(new Intent(mContext, CapsulasActivity.class));
            dialog.dismiss();
        });

        llSoporteForos.setOnClickListener(v -> {
            startActivity(new Intent(mContext, ForoActivity.class));
            dialog.dismiss();
        });

        llSoporteManuales.setOnClickListener(v -> {
            startActivity(new Intent(mContext, ManualesActivity.class));
            dialog.dismiss();
        });

        rlSoporteNotificaciones.setOnClickListener(v -> {
            startActivity(new Intent(mContext, NotificationsActivity.class));
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Tells the user to choose a started activity. Accepting opens the drawer from the start edge
     * when the menu data holds one.
     */
    private void showNoActivitySelectedDialog() {
        AlertDialog dialog = Funciones.makeAlert(mContext, null, "Debe seleccionar una actividad iniciada", false)
                .setPositiveButton("Aceptar", (dialogInterface, i) -> {
                    if(mData.getDrawer() != null) {
                        mData.getDrawer().openDrawer(GravityCompat.START);
                    }
                    dialogInterface.dismiss();
                })
                .create();

        // AlertDialog creates its buttons only when shown, so the color is set in the show
        // listener, where getButton no longer returns null.
        dialog.setOnShowListener(dialogInterface ->
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(glob.isDarkTheme() ? Color.WHITE : getResources().getColor(R.color.colorPrimaryDark))
        );
        dialog.show();
    }

    /**
     * Shown when the order's access type does not support the optical box flow. The button is
     * colored the same way as in the dialog above.
     */
    private void showUnsupportedActivityDialog() {
        AlertDialog dialog = Funciones.makeAlert(mContext, null, "Petición incompatible para esta funcionalidad", false)
                .setPositiveButton("Aceptar", (dialogInterface, i) -> dialogInterface.dismiss())
                .create();

        dialog.setOnShowListener(dialogInterface ->
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(glob.isDarkTheme() ? Color.WHITE : getResources().getColor(R.color.colorPrimaryDark))
        );
        dialog.show();
    }

    /**
     * Opens correction and certification with TECH_TYPE set to "HSI", "IPTV" or "TOIP", as chosen
     * in the certification dialog.
     */
    public void certifyByTechType(String tech_type) {
        Intent intent = new Intent(mContext, CorreccionCertificacionActivity.class);
        intent.putExtra("TECH_TYPE", tech_type);
        startActivity(intent);
    }

    public void certDiagExpressbyTechType(String tech_type) {
        // The keys differ from those used for LivActivity: the activity id goes as "activityId"
        // and the phone as "subscriberId".
        Intent intent = new Intent(mContext, DiagnosticoExpressActivity.class)
                .putExtra("apptNumber",  glob.getToaNumber())
               .putExtra("activityId", glob.getIdActivity())
                .putExtra("subscriberId", glob.getPhone())
                .putExtra("TECH_TYPE", tech_type);
        startActivity(intent);
    }

    /**
     * Opens the FATC screen with the decoder, customer and resource-type lists built in
     * onCreateView, the petition and the customer's RUT, name and email.
     */
    public void fatc() {

        Intent intent = new Intent(mContext, FactActivity.class);
        intent.putStringArrayListExtra("DECOS", decos_reg);
        intent.putStringArrayListExtra("CLIENTE", datos_cliente_reg);
        // An ArrayList passed to putExtra resolves to the Serializable overload, unlike the
        // string-list extras above.
        intent.putExtra("TYPE", resourceTypes);
        // The IPTV compatibility value is added only when it has been set.
        if (IPTVComp != null) {
            intent.putExtra("IPTVCOMP", IPTVComp);
        }
        if (petition != null) {
            intent.putExtra("Petition", petition);
        }
        // Requires the host to be MainActivity; any other host makes this cast throw
        // ClassCastException.
        intent.putExtra("rutCliente", ((MainActivity) mContext).getDatosCliente().getRut());
        intent.putExtra("nombreCliente", ((MainActivity) mContext).getDatosCliente().getNombre());
        intent.putExtra("correoCliente", ((MainActivity) mContext).getDatosCliente().getEmail());

        startActivity(intent);
    }
}
