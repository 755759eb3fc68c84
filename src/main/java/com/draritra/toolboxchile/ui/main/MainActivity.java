/*
 * Runs the main screen: a paged grid of menu buttons, plus a navigation drawer that lists work
 * orders and lets the technician pick one. onCreate clears the selected-order globals and builds
 * the base buttons. It fills the drawer either from a single order passed as JSON in the intent or
 * from GetResourcesRouteActivitiesTask, and starts MQPullService if it is not already running.
 * Picking an order, by tap or by the first "started" row drawn, stores its ids in the Globales
 * application object, then runs consultaResources → OrdenarInformacionTask →
 * ordenarInformacionMethod → loadMenuButtons to add order-specific buttons. loadMenuButtons hands
 * the current responseResouce, datosCliente and certification lists to every page, so those fields
 * must be filled before it is called. onResume starts a repeating GPS check and onPause cancels
 * it.
 */
package com.draritra.toolboxchile.ui.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.MainMenuPagerAdapter;
import com.draritra.toolboxchile.databinding.ActivityMainBinding;
import com.draritra.toolboxchile.meu_customer.objects.OrderMeu;
import com.draritra.toolboxchile.meu_customer.tasks.GetResourcesRouteActivitiesTask;
import com.draritra.toolboxchile.objects.Boton;
import com.draritra.toolboxchile.objects.BotonDataTopologica;
import com.draritra.toolboxchile.objects.DTOActivity;
import com.draritra.toolboxchile.objects.DatosCliente;
import com.draritra.toolboxchile.objects.GridButton;
import com.draritra.toolboxchile.objects.MainButton;
import com.draritra.toolboxchile.objects.MainMenuButtons;
import com.draritra.toolboxchile.objects.ObjectCert;
import com.draritra.toolboxchile.objects.Update;
import com.draritra.toolboxchile.service.MQPullService;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.tasks.ConfiguracionesTask;
import com.draritra.toolboxchile.tasks.ConsultaResourcesTask;
import com.draritra.toolboxchile.tasks.GetContingencyStatusTask;
import com.draritra.toolboxchile.tasks.OrdenarInformacionTask;
import com.draritra.toolboxchile.tasks.PowerGpsTimerTask;
import com.draritra.toolboxchile.ui.activities.SettingsActivity;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.LocalText;
import com.draritra.toolboxchile.utils.ScreenUtils;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Activity for the main menu; most of its state lives in the fields below and in the shared
 * Globales object, which several asynchronous task callbacks update.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getName();
    /**
     * Base buttons built by showMenuButtons; ordenarInformacionMethod copies them as the start of
     * the combined list, and deselecting an order redraws the menu from them alone.
     */
    private List<GridButton> gridButtons;
    private Globales glob;
    private Context mContext;
    /**
     * Order-specific buttons, rebuilt from scratch on each ordenarInformacionMethod call and
     * appended after the base buttons.
     */
    private List<GridButton> gridButtonsActivitySelected;
    /**
     * Stays null until ordenarInformacionMethod first runs; loadMenuButtons passes the current
     * reference, null or not, to every page.
     */
    private DatosCliente datosCliente;
    private ArrayAdapter<DTOActivity> activitiesAdapter;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Both screen sizes are re-read in each loadMenuButtons call, so they reflect the display at
     * the time of the last redraw.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Backing list of activitiesAdapter: ArrayAdapter keeps the list it is given, so the adapter's
     * clear and addAll change this same list that getView and the click handler index into.
     */
    private ArrayList<DTOActivity> activityArrayList = new ArrayList<>();
    /**
     * Replaced on each onResume; onPause cancels whichever Timer was created last.
     */
    private Timer timer;
    private Intent mqPullServiceIntent;
    private MQPullService mqPullService;
    /**
     * Ensures at most one "Servicio Televisión" button per ordenarInformacionMethod call, even
     * when several items carry that value.
     */
    private boolean isAlreadyTVService = false;
    private MaterialDialog progressDialog;
    /**
     * Auto-selection happens at most once per activity instance: getView sets this to false when
     * it selects the first "started" row it draws.
     */
    private boolean selectActivityOnStartMain = true;
    /**
     * JSON of a single order from the "orderSelectedMeu" intent extra; when it stays empty the
     * drawer is filled from the remote order list instead.
     */
    private String orderSelected = "";
    /**
     * Both certification label lists are null until the first successful consultaResources; labels
     * in the second list also appear in the first.
     */
    private ArrayList<String> listStringCertifications;
    private ArrayList<String> listStringCertificationsDE;
    /**
     * Raw response text from ConsultaResourcesTask for the selected order; resetGlobalValues sets
     * it back to "" and every menu page gets its current value.
     */
    private String responseResouce = "";
    ArrayList<BotonDataTopologica> states;
    private ActivityMainBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the chosen theme is in place before any view is
        // inflated.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Inflated with no parent and then set as the content view; the binding gives typed access
        // to the drawer, toolbar, pager and list.
        binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_main, null, false);
        setContentView(binding.getRoot());

        initToolbar();

        mContext = MainActivity.this;
        glob = (Globales) getApplicationContext();
        // One progress dialog shared by every loadActivitiesToa call; its text and cancelable flag
        // are set again on each call.
        progressDialog = Funciones.createProgressDialog(mContext, "");

        // Only when the extra exists is it copied, so orderSelected keeps its "" default otherwise
        // and the later emptiness checks pick the remote list.
        String extraSelectedMeu = getIntent().getStringExtra("orderSelectedMeu");
        if (extraSelectedMeu != null) {
            orderSelected = getIntent().getExtras().getString("orderSelectedMeu");
        }

        dialogBuilder = new AlertDialog.Builder(mContext);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, binding.drawerLayout, binding.appbarmain.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Hides the soft keyboard whenever the drawer finishes opening or closing, so it does not
        // cover the drawer or stay up over the menu.
        binding.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Funciones.hideSoftKeyboard(MainActivity.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Funciones.hideSoftKeyboard(MainActivity.this);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toggle.syncState();

        // Placeholder values are written before any order is loaded, so the globals and
        // responseResouce start with no order selected.
        resetGlobalValues();

        binding.navSettings.setOnClickListener(v -> {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        });

        binding.navExitApp.setOnClickListener(v -> {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            showExitAppDialog();
        });

        binding.appbarmain.tabLayout.setupWithViewPager(binding.appbarmain.vpMainMenuPager, true);

        binding.appbarmain.switchDarkMode.setChecked(glob.isDarkTheme());
        // recreate rebuilds the activity, so the new dark-mode setting is applied from onCreate
        // and every view is inflated again.
        binding.appbarmain.switchDarkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            glob.setDarkTheme(isChecked);
            recreate();
        });

        // Draws each order as "<appointment number> (Iniciada)" when its status is exactly
        // "started", otherwise "(Pendiente)", on a green or yellow background, with a check mark
        // only on the selected row.
        activitiesAdapter = new ArrayAdapter<DTOActivity>(this, android.R.layout.simple_selectable_list_item, activityArrayList) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                // Guards against a draw pass that happens after the list was cleared.
                if(!activityArrayList.isEmpty()) {
                    final DTOActivity activityItem = activityArrayList.get(position);

                    CheckedTextView item = v.findViewById(android.R.id.text1);

                    String status = "(Pendiente)";
                    if (activityItem.getStatus().equals("started")) {
                        status = "(Iniciada)";
                    }

                    String date = activityItem.getApptNumber() + " " + status;
                    item.setText(date);

                    // Selection also happens here, during drawing: the first "started" row drawn
                    // while selectActivityOnStartMain is true becomes the only selected order and
                    // its data is loaded. With rows A (pending) and B (started), drawing B selects
                    // B and sets the flag false, so later started rows are never auto-selected.
                    switch (status) {
                        case "(Iniciada)":
                            item.setBackgroundColor(getResources().getColor(R.color.green));
                            if (selectActivityOnStartMain) {
                                selectActivityOnStartMain = false;
                                for (int i = 0; i < activityArrayList.size(); i++) {
                                    activityArrayList.get(i).setSelected(activityArrayList.get(i).equals(activityItem));
                                }
                                setGlobalsOfActivity(activityItem);
                            }
                            break;
                        case "(Pendiente)":
                            item.setBackgroundColor(getResources().getColor(R.color.yellow));
                            break;
                    }
                    item.setTextColor(glob.isDarkTheme() ? getResources().getColor(R.color.icons) : getResources().getColor(R.color.iconsOutside));

                    // Selection state lives on the DTOActivity objects, not on the list view, so
                    // recycled row views must always be reset to the item's own state.
                    if (activityItem.isSelected()) {
                        item.setCheckMarkDrawable(glob.isDarkTheme() ?  R.drawable.ic_check_circle_white : R.drawable.ic_check_circle);
                        item.setChecked(true);
                    } else {
                        item.setCheckMarkDrawable(null);
                        item.setChecked(false);
                    }
                }
                return v;
            }
        };
        binding.navListView.setAdapter(activitiesAdapter);
        // Toggles selection. Tapping the selected order clears it, resets the globals and redraws
        // only the base buttons; tapping any other order makes it the only selected one and loads
        // it. With A selected and B not, tapping A leaves neither selected, and tapping B
        // deselects A and loads B. Matching relies on DTOActivity.equals.
        binding.navListView.setOnItemClickListener((parent, view, position, id) -> {
            DTOActivity item = (DTOActivity) binding.navListView.getItemAtPosition(position);
            boolean isSelected = true;

            for (int i = 0; i < activityArrayList.size(); i++) {
                if (activityArrayList.get(i).equals(item) && activityArrayList.get(i).isSelected()) {
                    activityArrayList.get(i).setSelected(false);
                    isSelected = false;

                    resetGlobalValues();
                    loadMenuButtons(gridButtons);
                } else {
                    activityArrayList.get(i).setSelected(activityArrayList.get(i).equals(item));
                }
            }

            // Set to false only when the tapped row was already selected, so a deselect never
            // reloads data.
            if (isSelected) {
                if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    binding.drawerLayout.closeDrawer(GravityCompat.START);
                }
                setGlobalsOfActivity(item);
            }

            // Redraws the rows so the check marks match the new selection flags.
            activitiesAdapter.notifyDataSetChanged();
        });

        if (!glob.getTechnicianName().isEmpty()) {
            binding.appbarmain.txtNombreTecnico.setText(glob.getTechnicianName());
        }

        // A passed-in order replaces the remote lookup; both paths end by filling
        // activitiesAdapter.
        if (!orderSelected.isEmpty()) {
            addMeuOrder(orderSelected);
        } else {
            loadActivitiesToa();
        }

        // The base buttons appear right away, without waiting for either order source to answer.
        showMenuButtons();

        // The instance is created only to get its class for the Intent and the running check; the
        // system creates the service object that actually runs.
        mqPullService = new MQPullService();
        mqPullServiceIntent = new Intent(mContext, mqPullService.getClass());
        if (!isMyServiceRunning(mqPullService.getClass())) {
            // From API 26 a service started this way must call startForeground shortly after
            // starting; older versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mqPullServiceIntent);
            } else {
                startService(mqPullServiceIntent);
            }
        }

        // The contingency check runs only when the show_routes boolean resource is true.
        if (this.getResources().getBoolean(R.bool.show_routes)) {
            getContengencyStatus();
        }
    }

    /**
     * Shows a non-cancelable progress dialog until GetContingencyStatusTask answers, then acts on
     * its status code.
     */
    private void getContengencyStatus() {
        final MaterialDialog dialog = Funciones.createProgressDialog(mContext, "Comprobando estado de TOA...");
        dialog.setCancelable(false);
        dialog.show();
        new GetContingencyStatusTask(mContext, (code, data, message) -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            switch (code) {
                // Boolean.parseBoolean yields true only for the text "true" in any letter case, so
                // any other data, including null, stores false under the "Contingency" key in
                // Hawk.
                case "0":
                    boolean value = Boolean.parseBoolean(data.toString());
                    if (Hawk.contains("Contingency")) {
                        Hawk.delete("Contingency");
                    }
                    Hawk.put("Contingency", value);
                    showContingency(value);
                    break;
                // Code "-1" offers a retry, which starts the whole check again with a new progress
                // dialog; any other code shows an error alert.
                case "-1":
                    AlertDialog.Builder alertDialog = Funciones.makeAlert(mContext, "Atención", message, false);
                    alertDialog.setPositiveButton(getString(R.string.action_retry), (dialog1, which) -> {
                        dialog1.dismiss();
                        getContengencyStatus();
                    }).setNegativeButton(getString(R.string.action_close), (dialog12, which) -> dialog12.dismiss());
                    alertDialog.create().show();

                    break;

                default:
                    Funciones.makeErrorAlert(mContext, message, false).show();
            }
        }).execute();
    }

    public static void showContingency(boolean value) {
    }

    /**
     * Loads configuration with a progress dialog, and on success redraws the base buttons, shows
     * the technician name and reloads the orders, the same steps onCreate runs.
     */
    final void launchConfiguracionesTask() {
        MaterialDialog progress = Funciones.createProgressDialog(mContext, "Cargando configuraciones...");
        progress.show();
        new ConfiguracionesTask(mContext, (status, data, message) -> {
            if (progress.isShowing())
                progress.dismiss();

            switch (status) {
                case "0":
                    // Sets a shared flag that onDestroy clears when this activity is destroyed.
                    Funciones.webservicesInicio = true;
                    showMenuButtons();

                    if (!glob.getTechnicianName().isEmpty()) {
                        binding.appbarmain.txtNombreTecnico.setText(glob.getTechnicianName());
                    }

                    if (!orderSelected.isEmpty()) {
                        addMeuOrder(orderSelected);
                    } else {
                        loadActivitiesToa();
                    }
                    break;

                // On "-1" the user either leaves the screen with Aceptar or runs this method again
                // with Reintentar.
                case "-1":
                    Funciones.makeAlert(mContext, "Atención", message, true)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchConfiguracionesTask();
                        }
                    }).create().show();
                    break;

                // On "-2" with no data only a permission notice is shown, and accepting it closes
                // the activity. With data, the payload is a Boton whose id holds the published
                // version.
                case "-2":
                    if (data == null) {
                        AlertDialog.Builder alertBuilder = Funciones.makeAlert(mContext, "Alerta de Permiso de Uso", message, false);
                        alertBuilder.setPositiveButton("Aceptar", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        });
                        alertBuilder.create().show();

                    } else {
                        Boton botonUpdate = (Boton) data;
                        // Compared as text with the versioncode resource, so any difference
                        // triggers the update prompt. Installed "15" against published "16" shows
                        // it, and "15" against "15" shows nothing.
                        final String _versionCalced = getResources().getString(R.string.versioncode);

                        try {
                            if (!(_versionCalced.equals(botonUpdate.getId()))) {
                                //-- Compara la versión instalada con la versión publicada.
                                AlertDialog.Builder alertBuilder = Funciones.makeAlert(mContext,
                                        "Hay una nueva versión de la Aplicación",
                                        "Versión Instalada: " + _versionCalced + "\nVersión a Instalar: " + botonUpdate.getId() + "\n\nDebe actualizar la aplicación para continuar utilizándola.",
                                        false);
                                // Removes the LocalText directory and its contents if present,
                                // then runs Update with the button's name.
                                alertBuilder.setPositiveButton("Descargar e Instalar", (dialog, which) -> {
                                    LocalText locatxt = new LocalText();
                                    if (locatxt.isDirExiste())
                                        locatxt.deleteWithChildren();

                                    new Update(mContext, botonUpdate.getName()).execute();
                                });

                                // Closing or cancelling the prompt finishes the activity, so an
                                // outdated version cannot stay on this screen.
                                alertBuilder.setNegativeButton("Cerrar", (dialog, which) -> {
                                    finish();
                                    dialog.dismiss();
                                });

                                alertBuilder.setOnCancelListener(dialog -> finish());
                                alertBuilder.create().show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A window error means the activity is going away; a second dialog
                            // would fail too.
                            if (!isFinishing()) {
                                Funciones.makeAlert(mContext,
                                        ex.getMessage(), String.valueOf(ex.getCause()), false)
                                        .setPositiveButton("Aceptar", (dialog, which) -> {

                                        }).show();
                            }
                        }
                    }

                    break;
                default:
                    // Any other status shows the message in a result alert.
                    Funciones.makeResultAlert(mContext, message, true).create().show();
                    break;
            }

        }).execute();
    }

    /**
     * The globals must be written before consultaResources, because it reads the phone, order
     * number and activity id back from glob, not from the DTOActivity.
     */
    private void setGlobalsOfActivity(DTOActivity dtoActivity) {
        glob.setIdActivity(dtoActivity.getActivityID());
        glob.setToaNumber(dtoActivity.getApptNumber());
        glob.setPhone(dtoActivity.getPhone());
        glob.setActivityAccess(dtoActivity.getAccess());
        consultaResources(dtoActivity);
    }

    /**
     * Queries the selected order's resources and, on success, derives the certification labels and
     * starts the parsing that adds order-specific buttons.
     */
    private void consultaResources(DTOActivity dtoActivity) {
        final MaterialDialog dialog = Funciones.createProgressDialog(
                mContext, "Cargando...");
        dialog.setCancelable(false);
        // The dialog is shown and dismissed only while the activity is not finishing, since a
        // dialog tied to a finishing window can fail.
        if (!isFinishing()) {
            dialog.show();
        }
        new ConsultaResourcesTask(
                mContext,
                glob.getPhone(),
                glob.getToaNumber(),
                glob.getIdActivity(),
                "0",
                "0",
                (status, data, message) -> {
                    if (!isFinishing() && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    switch (status) {
                        case "0":
                            // On status "0" the response body arrives in message, not in data.
                            responseResouce = message;

                            try {
                                listStringCertifications = new ArrayList<>();
                                listStringCertificationsDE = new ArrayList<>();
                                // The first parsed state holds a JSON object whose "cert" array
                                // contains JSON strings, each decoded into an ObjectCert.
                                states = XMLParser.getStateButtonsTopologica(responseResouce);

                                JSONArray ccCertify = new JSONObject(states.get(0).getMessage()).getJSONArray("cert");

                                ArrayList<ObjectCert> listCertf = new ArrayList<>();
                                for (int i = 0; i < ccCertify.length(); i++) {
                                    String oneObject = ccCertify.getString(i);
                                    Gson jsonCC = new Gson();
                                    ObjectCert certify = jsonCC.fromJson(oneObject, ObjectCert.class);
                                    listCertf.add(certify);
                                }

                                // Only certifiable entries count. For VOZ, BA and TV,
                                // getCertifyByToolbox adds VOZ, Banda Ancha or DTH to the main
                                // list only, and getCertifyByHADA adds TOIP, HSI or IPTV to both
                                // lists, each with " (Opcional)" when optional. A VOZ entry with
                                // both buttons shown and only the second optional gives ["VOZ",
                                // "TOIP (Opcional)"] and ["TOIP (Opcional)"].
                                for (ObjectCert listCertifyItem : listCertf) {
                                    if (listCertifyItem.getCanCertify()) {
                                        if (listCertifyItem.getCertName().equals("VOZ")) {
                                            if (listCertifyItem.getCertifyByToolbox().getShowButton()) {
                                                String voz = "VOZ";
                                                if (listCertifyItem.getCertifyByToolbox().isOpcional()) {
                                                    voz = voz + " (Opcional)";
                                                }
                                                listStringCertifications.add(voz);
                                            }
                                            if (listCertifyItem.getCertifyByHADA().getShowButton()) {
                                                String voz = "TOIP";
                                                if (listCertifyItem.getCertifyByHADA().isOpcional()) {
                                                    voz = voz + " (Opcional)";
                                                }
                                                listStringCertificationsDE.add(voz);
                                                listStringCertifications.add(voz);
                                            }
                                        }
                                        if (listCertifyItem.getCertName().equals("BA")) {
                                            if (listCertifyItem.getCertifyByToolbox().getShowButton()) {
                                                String ba = "Banda Ancha";
                                                if (listCertifyItem.getCertifyByToolbox().isOpcional()) {
                                                    ba = ba + " (Opcional)";
                                                }
                                                listStringCertifications.add(ba);
                                            }
                                            if (listCertifyItem.getCertifyByHADA().getShowButton()) {
                                                String ba = "HSI";
                                                if (listCertifyItem.getCertifyByHADA().isOpcional()) {
                                                    ba = ba + " (Opcional)";
                                                }
                                                listStringCertificationsDE.add(ba);
                                                listStringCertifications.add(ba);
                                            }
                                        }
                                        if (listCertifyItem.getCertName().equals("TV")) {
                                            if (listCertifyItem.getCertifyByToolbox().getShowButton()) {
                                                String tv = "DTH";
                                                if (listCertifyItem.getCertifyByToolbox().isOpcional()) {
                                                    tv = tv + " (Opcional)";
                                                }
                                                listStringCertifications.add(tv);
                                            }
                                            if (listCertifyItem.getCertifyByHADA().getShowButton()) {
                                                String tv = "IPTV";
                                                if (listCertifyItem.getCertifyByHADA().isOpcional()) {
                                                    tv = tv + " (Opcional)";
                                                }
                                                listStringCertificationsDE.add(tv);
                                                listStringCertifications.add(tv);
                                            }
                                        }
                                    }
                                }

                                // Runs asynchronously, so the order-specific buttons appear after
                                // this callback returns, and only when the task reports "0".
                                new OrdenarInformacionTask(responseResouce, (status1, data1, message1) -> {
                                    if (status1.equals("0")) {
                                        ArrayList<Bundle> arrayInformacion = (ArrayList<Bundle>) data1;
                                        ordenarInformacionMethod(arrayInformacion);
                                    }
                                }).execute();
                            } catch (ParserConfigurationException | SAXException | IOException | JSONException e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(mContext, dtoActivity.getApptNumber(), Toast.LENGTH_SHORT).show();
                            // Redraws the drawer so the selection made before the query is shown.
                            activitiesAdapter.notifyDataSetChanged();
                            break;

                        // On "-1" Reintentar repeats the query for the same order, and Aceptar
                        // just closes the alert; other statuses show an error alert.
                        case "-1":
                            Funciones.makeAlert(mContext, "Atención", message, false)
                                    .setNegativeButton(mContext.getString(R.string.action_retry), (dialog1, which) -> {
                                        dialog1.dismiss();
                                        consultaResources(dtoActivity);
                                    })
                                    .setPositiveButton(mContext.getString(R.string.action_accept), (dialog12, which) -> dialog12.dismiss())
                                    .create()
                                    .show();
                            break;

                        default:
                            Funciones.makeErrorAlert(mContext, message, true).create().show();
                    }

                }).execute();
    }

    /**
     * Fills the drawer with exactly one order built from the passed JSON.
     */
    private void addMeuOrder(String orderSelectedJson) {
        Gson gson = new Gson();
        OrderMeu orderMeu = gson.fromJson(orderSelectedJson, OrderMeu.class);

        List<DTOActivity> orderList = new ArrayList<>();

        // Forcing "started" makes the row show as Iniciada, so getView auto-selects it and loads
        // its data on the first draw.
        orderMeu.setStatus("started");
        DTOActivity dtoActivity = new DTOActivity(0,
                orderMeu.getIdActivity(),
                orderMeu.getPetitionNumber(),
                orderMeu.getPhoneNumber(),
                orderMeu.getStatus(),
                "",
                false);
        orderList.add(dtoActivity);

        // clear and addAll replace the contents of activityArrayList, the adapter's backing list.
        activitiesAdapter.clear();
        activitiesAdapter.addAll(orderList);
        activitiesAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the base buttons: Soporte, TOA and Ruta in that order, then one button per known
     * entry of the stored main-button list.
     */
    private void showMenuButtons() {
        gridButtons = new ArrayList<>();
        List<MainButton> mainButtons = new ArrayList<>();
        if (!glob.getMainArrayButtons().isEmpty()) {
            try {
                // The stored value must be a JSON array whose elements are strings, each holding a
                // JSON object. On a JSONException the buttons decoded so far are kept.
                org.json.JSONArray jsonArray = new org.json.JSONArray(glob.getMainArrayButtons());
                for (int i = 0; i < jsonArray.length(); i++) {
                    String oneObject = (String) jsonArray.get(i);
                    Gson jsonBoton = new Gson();
                    MainButton objectBoton = jsonBoton.fromJson(oneObject, MainButton.class);
                    mainButtons.add(objectBoton);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        gridButtons.add(Funciones.gridButtons.get("Soporte"));
        gridButtons.add(Funciones.gridButtons.get("TOA"));
        gridButtons.add(Funciones.gridButtons.get("Ruta"));

        // Only ids "1" and "2" produce a button, which keeps the entry's active flag; other ids
        // are skipped.
        for (MainButton button : mainButtons) {
            switch (button.getId()) {
                case "1":
                    gridButtons.add(new GridButton(R.drawable.ic_electric_pole, "Plantas Externas", 0, button.isActive()));
                    break;
                case "2":
                    gridButtons.add(new GridButton(R.drawable.ic_faults, "Localizar Averia", 0, button.isActive()));
                    break;
            }
        }

        loadMenuButtons(gridButtons);
    }

    /**
     * Uses the binding's toolbar as the action bar with the home/up button off; the drawer is
     * opened from the toggle instead.
     */
    private void initToolbar() {
        setSupportActionBar(binding.appbarmain.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    public DatosCliente getDatosCliente() {
        return datosCliente;
    }

    /**
     * Fetches the user's orders and lists in the drawer only those whose status is not "pending".
     */
    private void loadActivitiesToa() {
        progressDialog.setContent("Obteniendo ordenes...");
        progressDialog.setCancelable(false);
        if (!isFinishing()) {
            progressDialog.show();
        }
        binding.txtNoPetitions.setVisibility(View.GONE);

        // Runs with the context and glob's MEU user id; the callback dismisses the shared dialog
        // unless the activity is finishing.
        new GetResourcesRouteActivitiesTask((status, data, message) -> {
            if (!isFinishing())
                progressDialog.dismiss();

            switch (status) {
                case "0":
                    if (binding.txtNoPetitions.getVisibility() == View.VISIBLE) {
                        binding.txtNoPetitions.setVisibility(View.GONE);
                    }
                    List<OrderMeu> orderList = (List<OrderMeu>) data;
                    // When orders arrive but all are pending, the drawer is emptied and a "No
                    // posee ordenes iniciadas" alert is shown. When none arrive, only the
                    // no-petitions text is shown and the drawer keeps its previous rows.
                    if (orderList.size() > 0) {
                        List<DTOActivity> activityList = new ArrayList<>();
                        for (OrderMeu order : orderList) {
                            if (!order.getStatus().equals("pending")) {
                                DTOActivity dtoActivity = new DTOActivity(0,
                                        order.getIdActivity(),
                                        order.getPetitionNumber(),
                                        order.getPhoneNumber(),
                                        order.getStatus(),
                                        "",
                                        false);
                                activityList.add(dtoActivity);
                            }
                        }

                        activitiesAdapter.clear();
                        activitiesAdapter.addAll(activityList);
                        activitiesAdapter.notifyDataSetChanged();

                        if (!isFinishing() && activityList.size() < 1) {
                            Funciones.makeAlert(mContext, "Atención", "No posee ordenes iniciadas",false)
                                    .setPositiveButton(mContext.getString(R.string.action_accept), (dialog12, which) -> dialog12.dismiss())
                                    .create().show();
                        }
                    } else {
                        binding.txtNoPetitions.setVisibility(View.VISIBLE);
                    }
                    break;

                // Status "1" shows the no-petitions text and offers a retry that calls this method
                // again; any other status shows the text and a plain alert.
                case "1":
                    binding.txtNoPetitions.setVisibility(View.VISIBLE);
                    //Construye un AlertDialog con el mensaje indicado
                    if (!((Activity) mContext).isFinishing()) {
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setNegativeButton(mContext.getString(R.string.action_retry), (dialog1, which) -> {
                                    dialog1.dismiss();
                                    loadActivitiesToa();
                                })
                                .setPositiveButton(mContext.getString(R.string.action_accept), (dialog12, which) -> dialog12.dismiss())
                                .create()
                                .show();
                    }
                    break;
                default:
                    binding.txtNoPetitions.setVisibility(View.VISIBLE);
                    Funciones.makeAlert(mContext,
                            "Atención",
                            message,
                            false)
                            .setPositiveButton("Aceptar", (dialog, which) -> dialog.dismiss()).create().show();

            }
        }).execute(mContext, glob.getUserIdMeu());
    }

    /**
     * Writes the placeholder "noexiste" to the order globals and "NE" to each certification state,
     * and empties responseResouce, returning to the no-order state.
     */
    private void resetGlobalValues() {
        glob.setIdActivity("noexiste");
        glob.setToaNumber("noexiste");
        glob.setPhone("noexiste");
        responseResouce = "";
        glob.setVozDE("NE");
        glob.setVozCYC("NE");
        glob.setVozCT("NE");
        glob.setToipDE("NE");
        glob.setToipCYC("NE");
        glob.setToipCT("NE");
        glob.setBaDE("NE");
        glob.setBaCYC("NE");
        glob.setBaCT("NE");
        glob.setDthDE("NE");
        glob.setDthCYC("NE");
        glob.setDthCT("NE");
        glob.setIptvDE("NE");
        glob.setIptvCYC("NE");
        glob.setIptvCT("NE");
    }

    /**
     * Splits the buttons into pager pages. Screens taller than 2000 px use 4 columns and 12
     * buttons per page, others 3 and 9. The width passed on, ancho, is always a third of the
     * screen width.
     */
    public void loadMenuButtons(List<GridButton> btnsArray) {
        int col = 3;
        screenWidth = ScreenUtils.getScreenWidth(mContext);
        screenHeight = ScreenUtils.getScreenHeight(mContext);
        int ancho = screenWidth / 3;
        if (screenHeight > 2000)
            col = 4;
        if (btnsArray.size() > 0) {
            ArrayList<MainMenuButtons> mainMenuButtons = new ArrayList<>();
            int btnsPerPage = 9;
            if (col == 4)
                btnsPerPage = 12;

            // A page is closed every btnsPerPage buttons and at the last button. 14 buttons at 9
            // per page give page 0 with buttons 1–9 and page 1 with 10–14. 18 buttons give exactly
            // two pages, because button 18 matches the size check first, so no empty page is
            // added.
            if (btnsArray.size() > btnsPerPage) {
                List<GridButton> btns = new ArrayList<>();
                int id = 0;
                int count = 0;
                for (int i = 0; i < btnsArray.size(); i++) {
                    count++;
                    btns.add(btnsArray.get(i));
                    if (count == btnsArray.size()) {
                        mainMenuButtons.add(new MainMenuButtons(btns, id, ancho, responseResouce, datosCliente, listStringCertifications, listStringCertificationsDE, binding.drawerLayout));
                    } else if (count % btnsPerPage == 0) {
                        mainMenuButtons.add(new MainMenuButtons(btns, id, ancho, responseResouce, datosCliente, listStringCertifications, listStringCertificationsDE, binding.drawerLayout));
                        btns = new ArrayList<>();
                        id++;
                    }
                }
            } else {
                // A list that fits on one page is passed as it is, with id 0.
                mainMenuButtons.add(new MainMenuButtons(btnsArray, 0, ancho, responseResouce, datosCliente, listStringCertifications, listStringCertificationsDE, binding.drawerLayout));
            }

            // A new pager adapter replaces the old one on each call, so the pages always show the
            // latest button list and data.
            MainMenuPagerAdapter mainMenuPagerAdapter = new MainMenuPagerAdapter(getSupportFragmentManager(), mainMenuButtons);
            binding.appbarmain.vpMainMenuPager.setAdapter(mainMenuPagerAdapter);
            mainMenuPagerAdapter.notifyDataSetChanged();
        } else {
            // An empty list only shows a toast and leaves the current pages in place.
            Toast.makeText(mContext, "Ocurrió algo inesperado al cargar el perfil del usuario", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Back closes an open drawer first; otherwise it asks before leaving instead of closing right
     * away.
     */
    @Override
    public void onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            showExitAppDialog();
        }
    }

    /**
     * Confirming deletes every row under the two Contract URIs (no selection given), marks the MEU
     * customer inactive and finishes the activity.
     */
    private void showExitAppDialog() {
        AlertDialog dialog = Funciones.makeAlert(mContext, null, "¿Desea salir de Toolbox?", true).setPositiveButton("Si, salir", (dialog1, which) -> {
            getContentResolver().delete(Contract.Liv.CONTENT_URI, null, null);
            getContentResolver().delete(Contract.LivDetail.CONTENT_URI, null, null);
            glob.setMeuCustomerActive(false);
            finish();
        }).setNegativeButton("No", (dialog12, which) -> dialog12.dismiss()).create();

        // Dialog buttons exist only once the dialog is shown, so their colors are set in the show
        // listener: white in dark mode, colorPrimaryDark otherwise.
        dialog.setOnShowListener(dialog13 -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(glob.isDarkTheme() ? Color.WHITE : getResources().getColor(R.color.colorPrimaryDark));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(glob.isDarkTheme() ? Color.WHITE : getResources().getColor(R.color.colorPrimaryDark));
        });

        dialog.show();
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute calls; it simply
     * reloads the order list.
     */
    public void refreshActuaciones(View view) {
        loadActivitiesToa();
    }

    /**
     * Builds the order-specific buttons and the client data from the parsed item bundles, then
     * redraws the menu with both sets of buttons.
     */
    private void ordenarInformacionMethod(ArrayList<Bundle> arrayInformacion) {
        isAlreadyTVService = false;
        // The result is the base buttons followed by the activity buttons. The activity buttons
        // start with two fixed entries and end with WifiDesign, Planta Interna, Certificar and
        // Formularios, with the type-driven ones in between. datosCliente is created new here, so no fields carry over
        // from the previous activity.
        List<GridButton> finalButtons = new ArrayList<>(gridButtons);
        gridButtonsActivitySelected = new ArrayList<>();
        datosCliente = new DatosCliente();

        gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_assignment, "Vista Topologica", 0, true));
        gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_liv, "Modulo LIV", 0, true));
        // Each bundle carries a "TYPE" that picks a button. The "SERVICIO TELEVISION" test reads
        // "VALUE" instead and applies whatever the type is.
        for (Bundle item : arrayInformacion) {
            String type = item.getString("TYPE");

            if (type.equals("cajaTerminalOptica"))
                gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_fiber, "Caja Terminal Óptica", 0, true));

            if (type.equals("DIAGEXPRE"))
                gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_diagnostic, "Diagnóstico Express", 0, true));

            if (type.equals("CENTRAL VIRTUAL"))
                gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_diagnostic, "Central Virtual", 0, true));

            if (item.getString("VALUE").equals("SERVICIO TELEVISION") && !isAlreadyTVService) {
                gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_television, "Servicio Televisión", 0, true));
                isAlreadyTVService = true;
            }

            if (type.equals("CAJA"))
                gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_fuse_box, "Caja Terminal", 0, true));

            // IDENTIFICATION strings hold pairs separated by ";" and written as KEY&value, used
            // only for DIRECCION items. "COMUNA&X;PISO&3" sets comuna to X and piso to 3; a
            // repeated key keeps its last value.
            ArrayList<String> info = item.getStringArrayList("IDENTIFICATION");
            if (info != null) {
                for (String s : info) {
                    String[] pairs = s.split(";");
                    for (String pair : pairs) {
                        String[] values = pair.split("&");
                        if (type.equals("DIRECCION")) {
                            if (values[0].equals("RUT"))
                                datosCliente.setRut(values[1]);

                            if (values[0].equals("NOMBRE"))
                                datosCliente.setNombre(values[1]);

                            if (values[0].equals("EMAIL CLIENTE"))
                                datosCliente.setEmail(values[1]);

                            if (values[0].equals("COMUNA"))
                                datosCliente.setComuna(values[1]);

                            if (values[0].equals("CALLE"))
                                datosCliente.setCalle(values[1]);

                            if (values[0].equals("PISO"))
                                datosCliente.setPiso(values[1]);

                            if (values[0].equals("DPTO"))
                                datosCliente.setDpto(values[1]);

                            if (values[0].equals("ESTADO COMERCIAL"))
                                datosCliente.setEstadoComercial(values[1]);
                        }
                    }
                }
            }
        }
        gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_wifi_design, "WifiDesign", 0, true));
        gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_planta_interna, "Planta Interna", 0, true));
        gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_certificate, "Certificar", 0, true));
        gridButtonsActivitySelected.add(new GridButton(R.drawable.ic_form, "Formularios", 0, true));

        // Base buttons come first, so the order's buttons always follow Soporte, TOA, Ruta and any
        // main buttons across the pages.
        finalButtons.addAll(gridButtonsActivitySelected);
        loadMenuButtons(finalButtons);
    }

    /**
     * Matches by class name against the running services the system reports; from API 26 that
     * report covers only this app's own services, which is enough for MQPullService.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * checkTimerPowerGps() valida que se encuentre activado el GPS
     */
    public void checkTimerPowerGps() {
        // The task runs immediately and then every 3000 ms. Because onResume calls this, a new
        // Timer is created on every resume; onPause cancels it.
        timer = new Timer();
        // TimerTask code runs on the Timer's background thread, not the UI thread, and receives
        // the activity and the shared dialog builder.
        timer.scheduleAtFixedRate(new PowerGpsTimerTask(this, dialogBuilder), 0, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the periodic GPS check each time the screen comes back to the foreground.
        checkTimerPowerGps();
    }

    @Override
    protected void onPause() {
        // The GPS check started in onResume runs only while the screen is in the foreground.
        timer.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears the flag that a successful configuration load sets, before the activity is torn
        // down.
        Funciones.webservicesInicio = false;
        super.onDestroy();
    }
}
