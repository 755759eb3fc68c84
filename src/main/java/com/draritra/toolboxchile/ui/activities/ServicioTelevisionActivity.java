/*
 * Shows the television-service details for the phone held in Globales and lets a technician add,
 * replace, reactivate and resend signal to decoders through background tasks. onCreate reads the
 * "responseXML" extra and hands it to OrdenarInformacionTask. That task's callback enables or
 * greys out the action buttons from the parsed button lists and fills the decoder list shown in
 * the RecyclerView. New decoders entered in the add dialog are kept in tempDeco and
 * tmpDecoHistorico, drawn as rows in linearLayoutDecos, and sent together by sendAltaDeco. Every
 * dialog writes into the shared serieDeco and serieTarjeta fields, and onActivityResult routes a
 * scan into one of them according to positionEdittext.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.ListDecosAdapter;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.Boton;
import com.draritra.toolboxchile.tasks.ActionButtonTask;
import com.draritra.toolboxchile.tasks.ActivateDeco;
import com.draritra.toolboxchile.tasks.ChangeDecoTask;
import com.draritra.toolboxchile.tasks.OrdenarInformacionTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;

import java.util.ArrayList;

public class ServicioTelevisionActivity extends AppCompatActivity {
    static String TAG = "ServicioTelevision";
    /**
     * Descriptor for the "CambiarDeco" button, assigned by the parsing callback.
     * vistaDecoHistorico reads its enabled state, so it must be set before any historic row is
     * built.
     */
    Boton BOTONCambiarDeco;
    private Activity activity;
    private Bundle servTelevisionBundle;
    private LinearLayout linearLayoutDecos;
    private LinearLayout linearLayoutDecosHistoricos;
    private RecyclerView decosRecycler;
    private Button btnAddDeco;
    private Button btnEnviarDeco;
    private Button btnReenviarSenal;
    private Button btnReactivarDeco;
    private Context mContext;
    /**
     * Holds one string per television identification entry, with fields joined by "&" and each key
     * and value joined by ";". Filled by the parsing callback.
     */
    private ArrayList<String> decos_reg;
    private ListDecosAdapter decosAdapter;
    private MaterialDialog progressDialog;
    /**
     * Raw XML from the launching intent. Both cantDecos and the sections handed to
     * OrdenarInformacionTask come from it.
     */
    private String output;
    /**
     * Decoder count read from the XML, or 0 when reading it fails. The add-button check and the
     * greying in changeDeco only run when it is above 0.
     */
    private int cantDecos;
    /**
     * Turns true once a television section leaves the add or reset action available. After that
     * the button-gating blocks are skipped for later rows and sections.
     */
    private boolean isTV;
    private boolean isCertTV;
    /**
     * Shared by every deco dialog. Each dialog reassigns them when it opens, so confirm handlers
     * and onActivityResult act on the inputs of the most recently opened dialog.
     */
    EditText serieDeco, serieTarjeta;
    /**
     * Pending decoders entered on this screen, each in the form "Deco
     * N;SerieDeco&...;SerieTarjeta&...". Row i of linearLayoutDecos shows entry i, and
     * sendAltaDeco sends the whole list.
     */
    private ArrayList<String> tempDeco;
    /**
     * Last request payload built by a dialog: "deco;tarjeta", or in the replacement flow the new
     * pair and the old pair joined by "-".
     */
    String tipo;
    private ImageButton btnScan;
    private ImageButton btnScan1;
    private ImageButton btnEditar;
    /**
     * Backing list of the RecyclerView adapter. Code that adds to or removes from it calls
     * notifyDataSetChanged afterwards to refresh the list.
     */
    ArrayList<String> tmpDecoHistorico;
    /**
     * Lets only the first television identification list be copied into tmpDecoHistorico; cleared
     * after that first copy.
     */
    boolean banderaDeco = true;
    Globales glob;
    /**
     * Edit buttons of historic rows, collected so changeDeco can disable all of them after a
     * change goes through.
     */
    private ArrayList<ImageButton> btnsEditar = new ArrayList<>();
    // 1 = scan result goes to serieDeco, 2 = to serieTarjeta, 0 = none
    private int positionEdittext = 1;
    /**
     * Count of send attempts, raised before each sendAltaDeco call and passed on to ActivateDeco.
     */
    private int altadecoNumintento = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicio_television);
        Toolbar toolbar = (Toolbar) findViewById(R.id.servicioTeleToolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar above has run.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mContext = this;
        activity = this;
        // Globales is the application object; it supplies the phone, the theme flag and the
        // identifiers used further down.
        glob = (Globales) getApplicationContext();
        // One progress dialog is reused by every request; showProgressDialog only replaces its
        // text.
        progressDialog = Funciones.createProgressDialog(mContext, "");
        linearLayoutDecos = (LinearLayout) findViewById(R.id.contentLayout);
        btnAddDeco = (Button) findViewById(R.id.btn_add_deco);
        btnEnviarDeco = (Button) findViewById(R.id.btn_enviar_decos);
        btnReenviarSenal = (Button) findViewById(R.id.btn_reenviar_señal);
        btnReactivarDeco = (Button) findViewById(R.id.btn_reactivar_deco);
        decosRecycler = findViewById(R.id.decos_recycler);
        decos_reg = new ArrayList<>();
        isCertTV = false;
        tempDeco = new ArrayList<>();
        tmpDecoHistorico = new ArrayList<>();
        linearLayoutDecosHistoricos = new LinearLayout(getApplicationContext());
        // The adapter is bound to tmpDecoHistorico before parsing starts, so the callback only has
        // to fill that list and notify the adapter.
        initListDecos(tmpDecoHistorico);
        output = getIntent().getStringExtra("responseXML");

        try {
            // A failure in either the count lookup or the number conversion leaves cantDecos at 0,
            // which skips the add-button checks below.
            cantDecos = Funciones.stringToInt(XMLParser.getCantDeco(output));
        } catch (Exception e) {
            e.printStackTrace();
            cantDecos = 0;
        }

        // The callback reacts only to code "0". Its data is a list of Bundles, each with a "VALUE"
        // title and optional "BOTONES" and "IDENTIFICATION" string lists. Any other code leaves
        // every button in its initial state.
        OrdenarInformacionTask ordenarinformacionTask = new OrdenarInformacionTask(output, (code, data, message) -> {
            switch (code) {
                case "0":
                    ArrayList<Bundle> result = (ArrayList<Bundle>) data;

                    for (Bundle aResult : result) {
                        ArrayList<String> alBotones = aResult.getStringArrayList("BOTONES");
                        ArrayList<String> alIdentification = aResult.getStringArrayList("IDENTIFICATION");

                        // Sections with identification entries are handled field by field.
                        // Sections without them only drive the button gating in the else branch.
                        if (alIdentification != null) {
                            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                            for (int j = 0; j < alIdentification.size(); j++) {
                                // Reset for every identification entry. flagActionButton turns
                                // true once the pencil is wired, so at most the first row of each
                                // entry gets the pencil button.
                                Boolean flagActionButton = false;
                                Boolean flagCambiarDeco = false;
                                Boolean flagReactivarDeco = false;

                                // Each entry is a ";" list of "key&value" fields, for example
                                // "Deco&X;SerieDeco&123;SerieTarjeta&456". The menu handlers below
                                // read the serials from fields 1 and 2.
                                String[] itemData = alIdentification.get(j).split(";");
                                String identificacion = "";
                                for (int i = 0; i < itemData.length; i++) {
                                    String[] line1 = itemData[i].split("&");
                                    // One label/value row is inflated for each field, without a
                                    // parent.
                                    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layouttextotexto, null, false);
                                    TextView txt1 = (TextView) view.findViewById(R.id.textView1);
                                    if(glob.isDarkTheme()){
                                        txt1.setTextColor(Color.WHITE);
                                    }else {
                                        txt1.setTextColor(getResources().getColor(R.color.primary_text));
                                    }
                                    String title = aResult.getString("VALUE");

                                    if (title.equals("SERVICIO TELEVISION")) {
                                        if (alBotones != null) {

                                            // Each lookup returns the last BOTONES entry with that
                                            // key, or null when the key is absent.
                                            Boton lapiz = getButton(alBotones, "Lapiz");
                                            BOTONCambiarDeco = getButton(alBotones, "CambiarDeco");
                                            Boton botonReactivarDeco = getButton(alBotones, "ReactivarDeco");
                                            Boton remplazarDeco = getButton(alBotones, "RemplazarDeco");

                                            if (!flagActionButton && lapiz != null && lapiz.isEnabled()) {
                                                ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton1);
                                                imageButton.setVisibility(View.VISIBLE);
                                                imageButton.setOnClickListener(view1 -> {
                                                    // Options depend on ReactivarDeco and RemplazarDeco.
                                                    // With only replace enabled the menu offers
                                                    // ACTION103, with only reactivate it offers
                                                    // ACTION102, with neither it offers one "SIN
                                                    // FUNCION" entry (ACTION000), and with both it
                                                    // offers both. charCode stays aligned with charSeq,
                                                    // so which picks the matching code.
                                                    CharSequence[] charSeq;
                                                    CharSequence[] charCode;

                                                    if (!botonReactivarDeco.isEnabled() && remplazarDeco.isEnabled()) {
                                                        charSeq = new CharSequence[]{remplazarDeco.getName()};
                                                        charCode = new CharSequence[]{"ACTION103"};
                                                    } else if (botonReactivarDeco.isEnabled() && !remplazarDeco.isEnabled()) {
                                                        charSeq = new CharSequence[]{botonReactivarDeco.getName()};
                                                        charCode = new CharSequence[]{"ACTION102"};
                                                    } else if (!botonReactivarDeco.isEnabled() && !remplazarDeco.isEnabled()) {
                                                        charSeq = new CharSequence[]{"SIN FUNCION"};
                                                        charCode = new CharSequence[]{"ACTION000"};
                                                    } else {
                                                        charSeq = new CharSequence[]{botonReactivarDeco.getName(), remplazarDeco.getName()};
                                                        charCode = new CharSequence[]{"ACTION102", "ACTION103"};
                                                    }

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                    builder.setTitle("Selecione una opción:");

                                                    builder.setItems(charSeq, (dialogInterface, which) -> {

                                                        // Serials are the value parts of fields 1 and 2 of
                                                        // this entry, so "SerieDeco&123" gives "123". The
                                                        // entry needs at least three fields, each containing
                                                        // "&".
                                                        String decoSerial = itemData[1].split("&")[1];
                                                        String cardSerial = itemData[2].split("&")[1];

                                                        if (charCode[which].equals("ACTION101")) {
                                                            Log.w(TAG, "ACTION101" + "--" + "TYPE" + "=" + decoSerial + ";" + cardSerial);
                                                            actionButton(glob.getPhone(), decoSerial + ";" + cardSerial, charCode[which].toString());
                                                        }
                                                        // Reactivation sends the current pair as
                                                        // "deco;tarjeta" with no further input.
                                                        if (charCode[which].equals("ACTION102")) {
                                                            Log.w(TAG, "ACTION102" + "--" + "TYPE" + "=" + decoSerial + ";" + cardSerial);
                                                            actionButton(glob.getPhone(), decoSerial + ";" + cardSerial, charCode[which].toString());
                                                        }
                                                        // Replacement opens the new-deco dialog and carries
                                                        // the old pair into confirmNewDeco, together with
                                                        // the new pair entered there.
                                                        if (charCode[which].equals("ACTION103")) {

                                                            Dialog dialogEditar = new Dialog(mContext);
                                                            dialogEditar.setContentView(R.layout.dialog_new_deco);
                                                            TextView title1 = (TextView) dialogEditar.findViewById(R.id.tv_title);

                                                            // Assigned to the activity fields rather than
                                                            // locals, so a scan handled in onActivityResult
                                                            // lands in this dialog's inputs.
                                                            serieDeco = (EditText) dialogEditar.findViewById(R.id.editText);
                                                            serieTarjeta = (EditText) dialogEditar.findViewById(R.id.editText2);

                                                            // Tapping the deco field starts a scan aimed at it.
                                                            // Setting positionEdittext after the launch still
                                                            // happens before the result, which arrives later in
                                                            // onActivityResult.
                                                            serieDeco.setOnClickListener(view11 -> {
                                                                callZXing(view11);
                                                                positionEdittext = 1;
                                                            });
                                                            // Focus changes on the card field also start a scan:
                                                            // it targets the card when the field gains focus and
                                                            // the deco field when it loses focus.
                                                            serieTarjeta.setOnFocusChangeListener((view12, hasFocus) -> {
                                                                if(hasFocus){
                                                                    positionEdittext = 2;
                                                                    callZXing(view12);
                                                                }else {
                                                                    callZXing(view12);
                                                                    positionEdittext = 1;
                                                                }
                                                            });

                                                            ImageButton bOK = (ImageButton) dialogEditar.findViewById(R.id.bOK);
                                                            ImageButton bNOK = (ImageButton) dialogEditar.findViewById(R.id.bNOK);

                                                            title1.setText("Ingrese datos nuevo DECO:");

                                                            // bOK hands the length check and the request to
                                                            // confirmNewDeco, passing which so that the code
                                                            // chosen in the menu is the one sent.
                                                            bOK.setOnClickListener(view12 -> confirmNewDeco(decoSerial, cardSerial, charCode, which, dialogEditar, view12));

                                                            bNOK.setOnClickListener(view13 -> dialogEditar.dismiss());

                                                            dialogEditar.show();
                                                        }

                                                        if (charCode[which].equals("ACTION402")) {

                                                            Dialog dialogEditar = new Dialog(mContext);
                                                            dialogEditar.setContentView(R.layout.dialog_new_deco);
                                                            TextView title1 = (TextView) dialogEditar.findViewById(R.id.tv_title);

                                                            final EditText serieDeco = (EditText) dialogEditar.findViewById(R.id.editText);
                                                            final EditText serieTarjeta = (EditText) dialogEditar.findViewById(R.id.editText2);

                                                            serieDeco.setText(decoSerial);
                                                            serieTarjeta.setText(cardSerial);
                                                            serieDeco.setEnabled(false);
                                                            serieTarjeta.setEnabled(false);

                                                            ImageButton bOK = (ImageButton) dialogEditar.findViewById(R.id.bOK);
                                                            ImageButton bNOK = (ImageButton) dialogEditar.findViewById(R.id.bNOK);

                                                            title1.setText("Eliminar DECO:");

                                                            bOK.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    tipo = decoSerial + ";" + cardSerial;
                                                                    Log.w(TAG, "ACTION402" + "--" + "TYPE" + "=" + tipo);
                                                                    actionButton(glob.getPhone(), tipo, "ACTION402");
                                                                    dialogEditar.dismiss();
                                                                }
                                                            });

                                                            bNOK.setOnClickListener(v -> dialogEditar.dismiss());

                                                            dialogEditar.show();
                                                        }

                                                        // The "SIN FUNCION" option only closes the menu.
                                                        if (charCode[which].equals("ACTION000")) {
                                                            dialogInterface.dismiss();
                                                        }
                                                    });
                                                    // The menu is not cancelable, so it closes only
                                                    // through an option or through "Cerrar", whose empty
                                                    // handler just lets the dialog dismiss.
                                                    builder.setCancelable(false);
                                                    builder.setNeutralButton("Cerrar", (dialog, which) -> {

                                                    });
                                                    builder.show();
                                                });
                                                flagActionButton = true;
                                            }

                                            TextView txt2 = (TextView) view.findViewById(R.id.textView2);

                                            // The value text colour follows the theme flag, like
                                            // the label above.
                                            if(glob.isDarkTheme()){
                                                txt2.setTextColor(getResources().getColor(R.color.information_color2));
                                            }else {
                                                txt2.setTextColor(getResources().getColor(R.color.information_color));
                                            }

                                            // The first field of each entry is the header row and
                                            // is drawn white on blue.
                                            if (i == 0) {
                                                title = aResult.getString("VALUE");
                                                if (title.equals("SERVICIO TELEVISION")) {
                                                    txt2.setBackgroundColor(Color.BLUE);
                                                    txt1.setBackgroundColor(Color.BLUE);
                                                    txt2.setTextColor(Color.WHITE);
                                                    txt1.setTextColor(Color.WHITE);
                                                }
                                            }
                                            // A field whose key is empty is labelled " DECO :  ".
                                            if (line1[0].equalsIgnoreCase("")) {
                                                txt1.setText(" DECO :  ");
                                            } else {
                                                txt1.setText(" " + line1[0] + ":  ");
                                            }

                                            if (line1[0].equals("Código COF")) {
                                                txt1.setTextSize(18);
                                                txt2.setTextSize(18);
                                                txt2.setText("\n" + line1[1]);
                                            }

                                            if (line1[0].equals("Descripción COF")) {
                                                txt1.setVisibility(View.GONE);
                                                txt2.setTextSize(15);
                                                txt2.setText("\n" + line1[1]);
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                params.setMargins(10, 10, 10, 10);
                                                txt2.setLayoutParams(params);
                                            }

                                            // A field without "&" has no value and shows "---".
                                            // Otherwise the row shows the value followed by a
                                            // space.
                                            if (line1.length == 1) {
                                                txt2.setText("---");
                                            } else {
                                                txt2.setText(line1[1] + " ");
                                            }

                                            // Runs only until isTV turns true and marks with
                                            // isCertTV that a television section was seen. When
                                            // cantDecos is above 0, a disabled AgegarDeco greys
                                            // out the add button. A disabled ResetDeco greys out
                                            // the resend-signal button. An enabled or missing
                                            // button sets isTV instead, so later rows skip this
                                            // block.
                                            if (title.equals("SERVICIO TELEVISION") && !isTV) {
                                                Boton agregarDeco = getButton(alBotones, "AgegarDeco");
                                                Boton reactivarDeco = getButton(alBotones, "ResetDeco");
                                                isCertTV = true;

                                                if (cantDecos > 0) {
                                                    if (agregarDeco != null && !agregarDeco.isEnabled()) {
                                                        btnAddDeco.setEnabled(false);
                                                        btnAddDeco.setBackgroundColor(Color.LTGRAY);
                                                    } else {
                                                        isTV = true;
                                                    }
                                                }
                                                if (reactivarDeco != null && !reactivarDeco.isEnabled()) {
                                                    btnReenviarSenal.setEnabled(false);
                                                    btnReenviarSenal.setBackgroundColor(Color.LTGRAY);
                                                } else {
                                                    isTV = true;
                                                }
                                            }

                                            if (title.equals("SERVICIO TELEVISION")) {
                                                // Rebuilds the entry with the separators swapped:
                                                // each field becomes "key;value" and fields are
                                                // joined by "&". For "Deco&X;SerieDeco&123" the
                                                // result is "Deco;X&SerieDeco;123", stored in
                                                // decos_reg once the last field has been processed.
                                                String decoInfo = line1.length == 1 ? line1[0] : line1[0] + ";" + line1[1];
                                                identificacion = identificacion.compareTo("") == 0
                                                        ? identificacion + decoInfo
                                                        : identificacion + "&" + decoInfo;

                                                if (i == itemData.length - 1) {
                                                    decos_reg.add(identificacion);
                                                }

                                                // Runs only on the first pass. It clears the pending
                                                // decos and copies the raw entries of this
                                                // identification list into the recycler's list. The
                                                // catch logs any failure, and the flag is still
                                                // cleared.
                                                if (banderaDeco) {
                                                    try {
                                                        if(tempDeco.size() > 0){
                                                            tempDeco.clear();
                                                        }
                                                        tmpDecoHistorico.addAll(alIdentification);
                                                        decosRecycler.getAdapter().notifyDataSetChanged();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    banderaDeco = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Sections without identification entries still gate the buttons. They
                            // apply the same add and reset rules as above, and they also show the
                            // reactivate button when ReactivarDeco is enabled and its name does
                            // not contain "REENVIO DE".
                            String title = aResult.getString("VALUE");
                            if (title.equals("SERVICIO TELEVISION") && !isTV) {
                                Boton agregarDeco = getButton(alBotones, "AgegarDeco");
                                Boton reactivarDecoButton = getButton(alBotones, "ReactivarDeco");
                                Boton activarDecoButton = getButton(alBotones, "ResetDeco");

                                if (cantDecos > 0) {
                                    if (agregarDeco != null && !agregarDeco.isEnabled()) {
                                        btnAddDeco.setEnabled(false);
                                        btnAddDeco.setBackgroundColor(Color.LTGRAY);
                                    } else {
                                        isTV = true;
                                    }
                                }
                                if (reactivarDecoButton != null && reactivarDecoButton.isEnabled() && !reactivarDecoButton.getName().contains("REENVIO DE")) {
                                    btnReactivarDeco.setVisibility(View.VISIBLE);
                                }

                                if (activarDecoButton != null && !activarDecoButton.isEnabled()) {
                                    btnReenviarSenal.setEnabled(false);
                                    btnReenviarSenal.setBackgroundColor(Color.LTGRAY);
                                } else {
                                    isTV = true;
                                }
                            }
                        }
                    }
                    break;
            }
        });
        ordenarinformacionTask.execute();

        // Asks for confirmation first, then sends ACTION102 with no serial pair.
        btnReactivarDeco.setOnClickListener(view -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext)
                    .setMessage("¿Desea reactivar DECO?")
                    .setPositiveButton("Si", (dialogInterface, i) -> {
                        actionButton(glob.getPhone(), null, "ACTION102");
                        dialogInterface.dismiss();
                    }).setNegativeButton("No", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });
            alertDialog.show();
        });

        // Adds a decoder to the pending list only; nothing is sent until btnEnviarDeco is pressed.
        btnAddDeco.setOnClickListener((view) -> {
            Dialog dialogEditar = new Dialog(mContext);
            dialogEditar.setContentView(R.layout.dialog_new_deco);
            TextView title = (TextView) dialogEditar.findViewById(R.id.tv_title);

            serieDeco = (EditText) dialogEditar.findViewById(R.id.editText);
            serieTarjeta = (EditText) dialogEditar.findViewById(R.id.editText2);

            // btnScan targets the card field (2) and btnScan1 the deco field (1). The target is
            // set before the scanner starts.
            btnScan = (ImageButton) dialogEditar.findViewById(R.id.btnScan);
            btnScan.setOnClickListener(view1 -> {
                positionEdittext = 2;
                callZXing(view1);
            });

            btnScan1 = (ImageButton) dialogEditar.findViewById(R.id.btnScan1);
            btnScan1.setOnClickListener(view12 -> {
                positionEdittext = 1;
                callZXing(view12);
            });

            ImageButton bOK = (ImageButton) dialogEditar.findViewById(R.id.bOK);
            ImageButton bNOK = (ImageButton) dialogEditar.findViewById(R.id.bNOK);

            title.setText("Ingrese datos nuevo deco:");

            bOK.setOnClickListener(view13 -> {
                boolean seriesUnicas = false;
                // Both serials must be exactly 10 characters. The pair must then differ from each
                // other and must not appear inside any pending entry.
                if (serieDeco.getText().toString().length() == 10 && serieTarjeta.getText().toString().length() == 10) {
                    // A true result means the pair passed the repeat check.
                    seriesUnicas = validaSeriesRepetidas(serieDeco.getText().toString(), serieTarjeta.getText().toString(), tempDeco);
                    if (seriesUnicas) {
                        tipo = serieDeco.getText().toString() + ";" + serieTarjeta.getText().toString();
                        // The label number is the list size at insertion. For deco 1234567890 and
                        // card 0987654321 added to an empty list, the entry is "Deco
                        // 0;SerieDeco&1234567890;SerieTarjeta&0987654321".
                        int pos = tempDeco.size();
                        String cadena = "Deco " + pos + ";SerieDeco&" + serieDeco.getText().toString() + ";SerieTarjeta&" + serieTarjeta.getText().toString();
                        tempDeco.add(pos, cadena);
                        tmpDecoHistorico.add(cadena);
                        decosRecycler.getAdapter().notifyDataSetChanged();
                        // Pending rows are rebuilt from tempDeco so that row index and list index
                        // stay aligned; the delete handler in vistaDecoPendiente relies on this.
                        linearLayoutDecos.removeAllViews();
                        for (int h = 0; h < tempDeco.size(); h++) {
                            linearLayoutDecos.addView(vistaDecoPendiente(tempDeco.get(h), h));
                        }
                        dialogEditar.dismiss();
                    } else {
                        Funciones.makeResultAlert(mContext, "Códigos de series están repetidos", false).show();
                    }
                } else {
                    Funciones.makeResultAlert(mContext, "Debe ingresar ambos números de serie de 10 dígitos", false).show();
                }
            });

            bNOK.setOnClickListener(view14 -> dialogEditar.dismiss());

            dialogEditar.show();
        });

        btnEnviarDeco.setOnClickListener(view -> {
            // An empty list only shows a toast. Otherwise the attempt counter is raised before
            // sending, so the first send passes 1.
            if (tempDeco.isEmpty()) {
                Toast.makeText(mContext, "No hay decos agregados", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "Sr técnico Gestion en Curso tiempo de espera de 8 minutos - Favor  espere antes de llamar a plataforma", Toast.LENGTH_LONG).show();
                altadecoNumintento++;
                sendAltaDeco();
            }
        });

        // Resend signal sends ACTION102 with "0" in place of a serial pair.
        btnReenviarSenal.setOnClickListener(view -> actionButton(glob.getPhone(), "0", "ACTION102"));
    }

    /**
     * Checks and sends a replacement. With a new pair 1111111111/2222222222 and an old pair
     * 123/456, the payload is "1111111111;2222222222-123;456". It reads the shared serieDeco and
     * serieTarjeta fields, so they must belong to the dialog being confirmed. Input that is not 10
     * characters shows an alert and keeps the dialog open.
     */
    public void confirmNewDeco(String decoSerial, String cardSerial, CharSequence[] charCode, int which, Dialog dialogEditar, View view) {
        if (serieDeco.getText().toString().length() == 10 && serieTarjeta.getText().toString().length() == 10) {
            tipo = serieDeco.getText().toString() + ";" + serieTarjeta.getText().toString() + "-" + decoSerial + ";" + cardSerial;
            Log.w(TAG, "ACTION103" + "--" + "TYPE" + "=" + tipo);
            actionButton(glob.getPhone(), tipo, charCode[which].toString());
            dialogEditar.dismiss();
        } else {
            Funciones.makeResultAlert(mContext, "Debe ingresar ambos números de serie de 10 digitos.", false).show();
        }
    }

    /**
     * Sends one action request for the phone with the given payload and action code while the
     * progress dialog is up. Code "-1" offers a retry that calls actionButton again with the same
     * arguments and shows the progress dialog again. Any other code shows the returned message.
     */
    final void actionButton(String telefono, String tipo, String action) {
        showProgressDialog("Enviando solicitud de accion...");
        ActionButtonTask actionButtonTask = new ActionButtonTask(mContext, telefono, tipo, action);
        actionButtonTask.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String code, Object data, String message) {
                dismissProgressDialog();
                switch (code) {
                    case "-1":
                        Funciones.makeAlert(mContext, "Atención", message, false)
                                .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    actionButton(telefono, tipo, action);
                                })
                                .setNegativeButton(getString(R.string.action_close), (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .create().show();
                        break;

                    default:
                        Funciones.makeResultAlert(mContext, message, false).show();
                        break;
                }
            }
        });
    }

    /**
     * Sends every pending deco with the attempt count. Code "0" shows the message, "200" drops the
     * rejected entries, and "-5" shows a notice. Codes "1", "100", "101" and "102" grey out and
     * disable the add and send buttons. Any other code shows an error alert.
     */
    private void sendAltaDeco() {
        showProgressDialog("Activando Decos...\nEste proceso podría tardar unos segundos.");
        ActivateDeco activateDeco = new ActivateDeco(mContext, tempDeco, altadecoNumintento, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String code, Object data, String message) {
                dismissProgressDialog();
                switch (code) {
                    case "0":
                        Funciones.makeResultAlert(mContext, message, false).show();
                        break;
                    case "200":
                        // data holds the indexes of the rejected decos, separated by "-"
                        String str = data.toString();

                        // The indexes refer to tempDeco as it was sent. All of them are collected
                        // before removeAll, so earlier removals cannot shift later ones. For data
                        // "0-2" and pending [A, B, C], tData is [A, C] and only B remains, redrawn
                        // as row 0.
                        String[] resp = str.split("-");
                        int pos[] = new int[resp.length];

                        for (int m = 0; m < resp.length; m++) {
                            pos[m] = Integer.parseInt(resp[m]);
                        }
                        if (pos.length > 0) {
                            ArrayList<String> tData = new ArrayList<>();
                            for (int i = 0; i < pos.length; i++) {
                                tData.add(tempDeco.get(pos[i]));
                            }
                            if (tData.size() > 0) {
                                // removeAll matches entries by string equality. The rows are then
                                // rebuilt so view positions match the shorter list.
                                tempDeco.removeAll(tData);
                                linearLayoutDecos.removeAllViews();
                                for (int h = 0; h < tempDeco.size(); h++) {
                                    linearLayoutDecos.addView(vistaDecoPendiente(tempDeco.get(h), h));
                                }
                                Funciones.makeResultAlert(mContext, "Series no validas, intentar nuevamente", false).show();
                            }
                        }
                        break;

                    case "-5":
                        Funciones.makeAlertPositive(mContext, "Aviso", message, false, false).show();
                        break;

                    case "1":
                    case "100":
                    case "101":
                    case "102":
                        btnAddDeco.setEnabled(false);
                        btnEnviarDeco.setEnabled(false);
                        btnAddDeco.setBackgroundColor(Color.LTGRAY);
                        btnEnviarDeco.setBackgroundColor(Color.LTGRAY);
                        Funciones.makeResultAlert(mContext, message, false).show();
                        break;
                    default:
                        Funciones.makeAlertPositive(mContext, "Error", message, false, false).show();
                        break;
                }
            }
        });
        activateDeco.execute();
    }

    /**
     * Reuses the dialog created in onCreate and only changes its text. The user cannot cancel it,
     * so every caller's finish callback calls dismissProgressDialog.
     */
    public void showProgressDialog(String content) {
        progressDialog.setContent(content);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when the dialog is not showing, so finish callbacks can call it without
     * checking first.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Finds a button descriptor among BOTONES entries of three ";" fields. The first field is
     * compared to key ignoring case, and all three fields are passed to Boton. The loop does not
     * stop at a match, so the last matching entry wins; a null list or no match returns null. A
     * matching entry needs at least three fields.
     */
    private Boton getButton(ArrayList<String> alBotones, String key) {
        Boton boton = null;
        if (alBotones == null) return boton;
        for (String data : alBotones) {
            String[] array = data.split(";");
            if (array[0].equalsIgnoreCase(key)) {
                boton = new Boton(array[0], array[1], array[2]);
            }
        }

        return boton;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts the ZXing scanner for any barcode format on camera 0, with no beep and with the
     * barcode image kept. The result comes back through onActivityResult, where positionEdittext
     * chooses the target field.
     */
    public void callZXing(View view) {
        IntentIntegrator cam = new IntentIntegrator(activity);
        cam.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        cam.setPrompt("Escaneando...");
        cam.setCameraId(0);
        cam.setBeepEnabled(false);
        cam.setBarcodeImageEnabled(true);
        cam.initiateScan();
    }

    /**
     * Builds the row for one pending deco. The row, its text and its delete button all take pos as
     * their id.
     */
    private View vistaDecoPendiente(String textoDeco, int pos) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The look-up result is passed as the inflate root. The parent check at the end detaches
        // the returned view, because addView on linearLayoutDecos throws for a view that already
        // has a parent.
        View decoView = inflater.inflate(
                R.layout.item_list_deco, // Custom view/ layout
                (RelativeLayout) findViewById(R.id.rl_item_deco)
        );
        decoView.setId(pos);

        TextView decoTextView = (TextView) decoView.findViewById(R.id.name);
        decoTextView.setId(pos);
        decoTextView.setText(textoDeco);

        ImageButton btnBorrarDeco = (ImageButton) decoView.findViewById(R.id.btnBorrarDeco);
        btnBorrarDeco.setId(pos);
        btnBorrarDeco.setOnClickListener((view) -> {
            try {
                // Removes the row whose delete button is being pressed
                int n = linearLayoutDecos.getChildCount();
                int i = 0;
                while (i < n) {

                    View childView = linearLayoutDecos.getChildAt(i);
                    if (childView instanceof RelativeLayout) {
                        RelativeLayout rl = (RelativeLayout) childView;
                        View subChild = rl.getChildAt(2);
                        if (subChild instanceof ImageButton) {
                            ImageButton ib = (ImageButton) subChild;
                            if (ib.isPressed()) {
                                rl.removeAllViews();
                                linearLayoutDecos.removeView(rl);
                                tmpDecoHistorico.remove(tempDeco.remove(i));
                                decosRecycler.getAdapter().notifyDataSetChanged();
                                n--;
                                continue;
                            }
                            i++;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while scanning the rows is logged and leaves both lists as they were
                // at that point.
                e.printStackTrace();
            }
        });

        if (decoView.getParent() != null) {
            ((ViewGroup) decoView.getParent()).removeView(decoView);
        }

        return decoView;
    }

    /**
     * Returns false when the deco and card serials are equal, or when either one appears as a
     * substring anywhere in a pending entry; an empty list always passes. With pending "Deco
     * 0;SerieDeco&1234567890;SerieTarjeta&0987654321", a new deco 0987654321 is rejected even
     * though that value was a card serial.
     */
    private boolean validaSeriesRepetidas(String deco, String testDeco, ArrayList<String> decosPendientes) {
        if (deco.equals(testDeco)) return false;
        if (decosPendientes.size() <= 0) return true;
        for (String value : decosPendientes) {
            if (value.contains(deco) || value.contains(testDeco)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Binds the RecyclerView to tmpDecoHistorico. Tapping an item opens the edit dialog and, after
     * confirmation, sends a change through changeDeco. Elsewhere the activity changes
     * tmpDecoHistorico and then calls notifyDataSetChanged to refresh the list.
     */
    private void initListDecos(ArrayList<String> tmpDecoHistorico) {
        decosAdapter = new ListDecosAdapter(mContext, tmpDecoHistorico, (position, data) -> {

            Dialog dialogEditar = new Dialog(mContext);
            dialogEditar.setContentView(R.layout.dialog_new_deco);
            TextView title = (TextView) dialogEditar.findViewById(R.id.tv_title);

            serieDeco = (EditText) dialogEditar.findViewById(R.id.editText);
            serieTarjeta = (EditText) dialogEditar.findViewById(R.id.editText2);

            btnScan = (ImageButton) dialogEditar.findViewById(R.id.btnScan);
            btnScan.setOnClickListener(view1 -> {
                positionEdittext = 2;
                try {
                    callZXing(view1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            btnScan1 = (ImageButton) dialogEditar.findViewById(R.id.btnScan1);
            btnScan1.setOnClickListener(view12 -> {
                positionEdittext = 1;
                try {
                    callZXing(view12);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            ImageButton bOK = (ImageButton) dialogEditar.findViewById(R.id.bOK);
            ImageButton bNOK = (ImageButton) dialogEditar.findViewById(R.id.bNOK);

            title.setText("Ingrese datos nuevo deco:");

            bOK.setOnClickListener(view13 -> {
                boolean seriesUnicas = false;
                // Uses the same checks as the add dialog: 10 characters each, then uniqueness
                // against the pending decos only.
                if (serieDeco.getText().toString().length() == 10 && serieTarjeta.getText().toString().length() == 10) {
                    seriesUnicas = validaSeriesRepetidas(serieDeco.getText().toString(), serieTarjeta.getText().toString(), tempDeco);
                    if (seriesUnicas) {
                        String decoModificado = "";
                        try {
                            tipo = serieDeco.getText().toString() + ";" + serieTarjeta.getText().toString();
                            decoModificado = ";" + data + "&SerieDeco;" + serieDeco.getText() + "&SerieTarjeta;" + serieTarjeta.getText();
                            // The change is sent only from the confirmation's positive button. The
                            // edit dialog closes right after the confirmation is shown, and the
                            // serials are still read from its inputs.
                            Funciones.makeResultAlert(mContext, "Está seguro de enviar el Deco modificado?.\nEsta acción solo se puede realizar una vez.", false).setPositiveButton("Si, Enviar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Recycler entries are parsed as three ";" fields, each split
                                    // on "&". For example, "p&q;r&s;t&u" sends
                                    // "<deco>&<tarjeta>" as the new value, "s&u" as the previous
                                    // one, and "q" as the third argument. A first field without
                                    // "&" (a deco added here) has no model and sends "".
                                    String[] decoInicial = tmpDecoHistorico.get(position).split(";");
                                    String[] SerieDecoInicial = decoInicial[1].split("&");
                                    String[] SerieTarjetaInicial = decoInicial[2].split("&");
                                    String[] modeloData = decoInicial[0].split("&");
                                    String SerieDecoFinal = serieDeco.getText().toString() + "&" + serieTarjeta.getText().toString();
                                    String serieAnterior = SerieDecoInicial[1] + "&" + SerieTarjetaInicial[1];
                                    String modeloDeco = modeloData.length > 1 ? modeloData[1] : "";
                                    changeDeco(SerieDecoFinal, serieAnterior, modeloDeco);
                                }
                            })
                                    .setNegativeButton("Cancelar", (dialog, which) -> {
                                    })
                                    .show();
                        } catch (Exception e) {
                        }
                        dialogEditar.dismiss();
                    } else {
                        Funciones.makeResultAlert(mContext, "Códigos de series están repetidos", false).show();
                    }
                } else {
                    Funciones.makeResultAlert(mContext, "Debe ingresar ambos números de serie de 10 dígitos", false).show();
                }
            });

            bNOK.setOnClickListener(view14 -> dialogEditar.dismiss());

            dialogEditar.show();
        });
        // Fixed size tells the RecyclerView that item changes do not change its own size.
        decosRecycler.setHasFixedSize(true);
        decosRecycler.setLayoutManager(new LinearLayoutManager(this));
        decosRecycler.setAdapter(decosAdapter);
    }

    /**
     * Sends a decoder replacement made of the new "deco&tarjeta" pair, the previous pair and the
     * model. Code "0" disables every collected edit button, "200" reports invalid serials, and
     * "-5" shows a notice. Codes "1", "100", "101" and "102" grey out add and send when cantDecos
     * is above 0, and the edit buttons when the Globales activity id is not "-1". Any other code
     * shows the message.
     */
    final void changeDeco(String SerieDecoFinal, String serieAnterior, String modeloDeco) {
        showProgressDialog("Efectuando el cambio de Deco...\nEste proceso podría tardar unos segundos.");
        ChangeDecoTask changeDecoTask = new ChangeDecoTask(mContext, glob.getPhone(), SerieDecoFinal, serieAnterior, modeloDeco, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String code, Object data, String message) {
                dismissProgressDialog();
                switch (code) {
                    case "0":

                        Funciones.makeResultAlert(mContext, message, false).show();

                        for (ImageButton btn : btnsEditar) {
                            btn.setEnabled(false);
                            btn.setBackgroundColor(Color.LTGRAY);
                        }

                        break;
                    case "200":
                        Funciones.makeResultAlert(mContext, "Series no validas, intentar nuevamente", false).show();
                        break;
                    case "-5":
                        Funciones.makeAlertPositive(mContext, "Aviso importante", message, false, false).show();
                        break;
                    case "1":
                    case "100":
                    case "101":
                    case "102":
                        if (cantDecos > 0) {
                            btnAddDeco.setEnabled(false);
                            btnEnviarDeco.setEnabled(false);
                            btnAddDeco.setBackgroundColor(Color.LTGRAY);
                            btnEnviarDeco.setBackgroundColor(Color.LTGRAY);
                        }
                        if (!glob.getIdActivity().equals("-1")) {
                            for (ImageButton btn : btnsEditar) {
                                btn.setEnabled(false);
                                btn.setBackgroundColor(Color.LTGRAY);
                            }
                        }
                        Funciones.makeResultAlert(mContext, message, false).show();
                        break;
                    default:
                        Funciones.makeAlertPositive(mContext, "Aviso", message, false, false).show();
                        break;
                }
            }
        });
        changeDecoTask.execute();
    }

    /**
     * Appends each entry to tmpDecoHistorico, inserts its row at index i of
     * linearLayoutDecosHistoricos, and returns that container.
     */
    public LinearLayout getlinearLayoutDecosHistoricos(ArrayList<String> identificacionDecosHistoricos) {
        int n = identificacionDecosHistoricos.size();

        for (int i = 0; i < identificacionDecosHistoricos.size(); i++) {
            tmpDecoHistorico.add(identificacionDecosHistoricos.get(i));
            linearLayoutDecosHistoricos.addView(vistaDecoHistorico(i, identificacionDecosHistoricos.get(i)), i);
        }

        return linearLayoutDecosHistoricos;
    }

    /**
     * Builds a historic row whose text comes from "##" pairs. For "a##M;b##D;c##T" it shows
     * "M\nDeco: D\nTarjeta: T" and keeps "b" as the id; every field needs a "##". The edit
     * confirmation instead splits tmpDecoHistorico.get(pos) on "&" and passes the model value as
     * changeDeco's third argument.
     */
    private View vistaDecoHistorico(int pos, String elemento) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false the inflater returns the row itself, not attached to any parent.
        View decoHistView = inflater.inflate(
                R.layout.item_list_deco_historico, // Custom view/ layout
                (RelativeLayout) findViewById(R.id.rl_item_deco), false
        );
        decoHistView.setId(pos);

        String[] datosDeco = elemento.split(";");
        String[] camposDeco = datosDeco[1].split("##");
        String[] camposTarjeta = datosDeco[2].split("##");
        String tmpIdDeco = camposDeco[0];
        String tmpTipo = camposDeco[1];
        String tmpError = camposTarjeta[1];


        String modeloDeco = datosDeco[0].split("##")[1];
        String texto = modeloDeco + "\nDeco: " + tmpTipo + "\nTarjeta: " + tmpError;


        TextView decoName = (TextView) decoHistView.findViewById(R.id.name);
        decoName.setId(pos);
        decoName.setText(texto);

        ImageView btnEnvioCambioDeco = (ImageView) decoHistView.findViewById(R.id.btnEnvioCambioDeco);
        btnEnvioCambioDeco.setVisibility(View.INVISIBLE);
        btnEnvioCambioDeco.setOnClickListener((view) -> {

            Funciones.makeResultAlert(mContext, "Está seguro de enviar el Deco modificado?.\nEsta acción solo se puede realizar una vez.", false).setPositiveButton("Si, Enviar", (dialog, which) -> {

            })
                    .setNegativeButton("Cancelar", (dialog, which) -> {
                    })
                    .show();
        });

        ImageView btnPlataforma = (ImageView) decoHistView.findViewById(R.id.btnReenvioSenalDeco);
        btnPlataforma.setOnClickListener((view) -> {
            Funciones.makeResultAlert(mContext, "Message", false).show();
        });

        // The btnEditar field is overwritten by every row, so at this point it refers to the row
        // being built; btnsEditar keeps all of them.
        btnEditar = (ImageButton) decoHistView.findViewById(R.id.btnEditarDeco);
        btnEditar.setId(pos);
        btnEditar.setOnClickListener((view) -> {

            Dialog dialogEditar = new Dialog(mContext);
            dialogEditar.setContentView(R.layout.dialog_new_deco);
            TextView title = (TextView) dialogEditar.findViewById(R.id.tv_title);

            serieDeco = (EditText) dialogEditar.findViewById(R.id.editText);
            serieTarjeta = (EditText) dialogEditar.findViewById(R.id.editText2);

            btnScan = (ImageButton) dialogEditar.findViewById(R.id.btnScan);
            btnScan.setOnClickListener(view1 -> {
                positionEdittext = 2;
                try {
                    callZXing(view1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            btnScan1 = (ImageButton) dialogEditar.findViewById(R.id.btnScan1);
            btnScan1.setOnClickListener(view12 -> {
                positionEdittext = 1;
                try {
                    callZXing(view12);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            ImageButton bOK = (ImageButton) dialogEditar.findViewById(R.id.bOK);
            ImageButton bNOK = (ImageButton) dialogEditar.findViewById(R.id.bNOK);

            title.setText("Ingrese datos nuevo deco:");

            bOK.setOnClickListener(view13 -> {
                boolean seriesUnicas = false;
                if (serieDeco.getText().toString().length() == 10 && serieTarjeta.getText().toString().length() == 10) {
                    seriesUnicas = validaSeriesRepetidas(serieDeco.getText().toString(), serieTarjeta.getText().toString(), tempDeco);
                    if (seriesUnicas) {
                        String decoModificado = "";
                        try {
                            tipo = serieDeco.getText().toString() + ";" + serieTarjeta.getText().toString();
                            decoModificado = ";" + tmpIdDeco + "&SerieDeco;" + serieDeco.getText() + "&SerieTarjeta;" + serieTarjeta.getText();
                            Funciones.makeResultAlert(mContext, "Está seguro de enviar el Deco modificado?.\nEsta acción solo se puede realizar una vez.", false).setPositiveButton("Si, Enviar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // pos is both the row id and the index into tmpDecoHistorico
                                    // used to find the previous serials.
                                    String[] decoInicial = tmpDecoHistorico.get(pos).split(";");
                                    String[] SerieDecoInicial = decoInicial[1].split("&");
                                    String[] SerieTarjetaInicial = decoInicial[2].split("&");
                                    String[] modeloData = decoInicial[0].split("&");
                                    String SerieDecoFinal = serieDeco.getText().toString() + "&" + serieTarjeta.getText().toString();
                                    String serieAnterior = SerieDecoInicial[1] + "&" + SerieTarjetaInicial[1];
                                    String SerieTarjetaFinal = modeloData[1];
                                    changeDeco(SerieDecoFinal, serieAnterior, SerieTarjetaFinal);
                                }
                            })
                                    .setNegativeButton("Cancelar", (dialog, which) -> {
                                    })
                                    .show();
                        } catch (Exception e) {
                        }
                        dialogEditar.dismiss();
                    } else {
                        Funciones.makeResultAlert(mContext, "Códigos de series están repetidos", false).show();
                    }
                } else {
                    Funciones.makeResultAlert(mContext, "Debe ingresar ambos números de serie de 10 dígitos", false).show();
                }
            });
            bNOK.setOnClickListener(view14 -> dialogEditar.dismiss());
            dialogEditar.show();
        });

        // Edit is hidden when the Globales TOA number is "-1" or CambiarDeco is disabled, so
        // BOTONCambiarDeco must already be set. btnPlataforma ends hidden in both branches.
        if (glob.getToaNumber().equalsIgnoreCase("-1") || !BOTONCambiarDeco.isEnabled()) {
            btnEditar.setVisibility(View.GONE);
            btnPlataforma.setVisibility(View.GONE);
        } else {
            btnEditar.setVisibility(View.VISIBLE);
            btnPlataforma.setVisibility(View.VISIBLE);
            btnPlataforma.setVisibility(View.GONE);
        }

        // Collected so that changeDeco can disable every edit button.
        btnsEditar.add(btnEditar);

        return decoHistView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not scans, and those go to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // Null contents means the user cancelled the scan.
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "Escaneo Cancelado", Toast.LENGTH_LONG).show();

            } else {
                String contents = scanResult.getContents();
                // Keeps at most 10 characters, matching the dialogs' 10-character check:
                // "12345678901234" becomes "1234567890", and shorter codes stay whole. The target
                // resets to 0 after writing, so the second check cannot also fire and a later
                // result with no new target is dropped.
                if(positionEdittext == 1 ){
                    serieDeco.setText(contents.substring(0, Math.min(10, contents.length())));
                    positionEdittext = 0;
                }
                if(positionEdittext == 2 ){
                    serieTarjeta.setText(contents.substring(0, Math.min(10, contents.length())));
                    positionEdittext = 0;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
