/*
 * Renders one step of a Liv workflow from the LivResponse in the fragment arguments, collects the
 * technician's answer and submits it with InstructionsFlowStepTask. The answer can be a radio
 * choice, a single-button value, typed text, a scanned code, a photo or the client IP.
 * initResponseOptionsView builds the controls and sets per-step fields (mapButtons, btnValue,
 * macAddressList, btnImageMandatory, answerWithClientIp), and nextStep reads them back on
 * submission. Each reply chooses the next screen: a new instance for the next step, a specialised
 * fragment or activity, or the end of the flow through LivActivity. Activity results come back
 * through onActivityResult, which mostly resubmits with nextStep. Dynamic form definitions are
 * downloaded, written to a local SQLite database by deleting and then inserting rows, and opened
 * in FormActivity.
 */
package com.draritra.toolboxchile.ui.liv.instruction;

import static android.app.Activity.RESULT_OK;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.orhanobut.hawk.Hawk;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.FormActivity;
import com.draritra.toolboxchile.dynamicforms.helpers.DFSQLite;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.FlowsData;
import com.draritra.toolboxchile.liv.model.InfoParameter;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.model.SendPossibleAnswer;
import com.draritra.toolboxchile.liv.task.GetFlowsLivTask;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.liv.task.StartFlowStepTask;
import com.draritra.toolboxchile.meu_customer.tasks.DownloadDfDataTask;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.objects.central_virtual.CentralVirtualResponse;
import com.draritra.toolboxchile.objects.central_virtual.Row;
import com.draritra.toolboxchile.tasks.MigrateCuToFOTask;
import com.draritra.toolboxchile.ui.activities.CasaCerrada;
import com.draritra.toolboxchile.ui.activities.CertifySTBActivity;
import com.draritra.toolboxchile.ui.activities.DiagnosticoExpressActivity;
import com.draritra.toolboxchile.ui.activities.DropTagActivity;
import com.draritra.toolboxchile.ui.activities.FactActivity;
import com.draritra.toolboxchile.ui.cambio_pelo.CambioPeloFragment;
import com.draritra.toolboxchile.ui.certificacion_ba.BandaAnchaFragment;
import com.draritra.toolboxchile.ui.correccion_y_certificacion.CorreccionCertificacionActivity;
import com.draritra.toolboxchile.ui.heat_map.HeatMapFragment;
import com.draritra.toolboxchile.ui.heat_map_tutorial.HeatMapTutorialFragment;
import com.draritra.toolboxchile.ui.heatmap_plant.HeatmapPlantFragment;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.liv.LivViewModel;
import com.draritra.toolboxchile.ui.main.MainActivity;
import com.draritra.toolboxchile.ui.meu_customer.MeuMainFragment;
import com.draritra.toolboxchile.ui.seleccion_canal.SeleccionCanalFragment;
import com.draritra.toolboxchile.ui.speed_test.SpeedTestFragment;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;
import com.draritra.volley.RequestQueue;
import com.draritra.volley.toolbox.JsonObjectRequest;
import com.draritra.volley.toolbox.Volley;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Each instance holds the state of a single step. Moving on to another step usually replaces it
 * with a fresh instance built by newInstance, so answers, the captured image and client IP start
 * empty again unless the bundle carries them.
 */
public class InstructionsFragment extends Fragment {
    private static final String TAG = "InstructionsFragment";
    private TextView tvInstruccion;
    private LinearLayout contentLayout;
    private Button btnNext;
    private RadioGroup btnGroup;
    /**
     * Value submitted when the step has a single possible answer and no radio buttons are shown;
     * getResponseOptionsAnswer returns it whenever mapButtons is null.
     */
    private String btnValue;
    private TextInputLayout clientNumberContent, clientNameContent;
    private TextInputEditText clientNumber, clientName;
    private Fragment fragment;
    private Activity activity;
    private Context context;
    private LivResponse livResponse;
    /**
     * Base64 text of the compressed captured photo. It stays null until onActivityResult has
     * processed a camera result, and nextStep refuses to submit while it is null and the step
     * requires an image. It is sent as one of the task arguments.
     */
    private String b64image;
    /**
     * Size label inside the inflated image block; onActivityResult writes the compressed size into
     * it, which is why it is kept as a field instead of a local.
     */
    private Button sizeButton;
    /**
     * Request codes must stay distinct from each other and from the LivActivity and LivViewModel
     * request codes handled in onActivityResult.
     */
    static int TAKE_PHOTO_CODE = 0;
    static int SCAN_CODE= 3;
    static int RESULT_LOAD_IMAGE = 1;
    static int SCAN_VIEW_ID = 0;
    /**
     * Passed as the second argument to Funciones.imageCompress when the captured photo is encoded.
     */
    static int COMPRESS_VALUE = 40;
    /**
     * folderPath is the external-storage directory where captured photos are written, created in
     * onViewCreated; imei identifies the device in every request this fragment sends.
     */
    private String folderPath, imei;
    /**
     * Tint for the radio buttons built in initResponseOptionsView: dark gray when unchecked, and
     * white or black when checked depending on the app theme.
     */
    ColorStateList colorStateList;
    private Globales glob;
    private InstructionsViewModel viewModel;
    /**
     * Copied from the LivResponse in initResponseOptionsView, so it is only set after the view has
     * been built; nextStep reads it first when validating.
     */
    private Boolean btnImageMandatory;
    /**
     * Maps each RadioButton to the value submitted when it is checked. It is left null in
     * single-answer mode, which makes getResponseOptionsAnswer fall back to btnValue. It is
     * rebuilt when the step message carries rows.
     */
    private HashMap<RadioButton, String> mapButtons;
    /**
     * True only for a SOLICITA_MAC step; nextStep then takes the answer from the serial input
     * created by the view model instead of the radio group.
     */
    private boolean isReadingMAC;
    /**
     * Read from the arguments. When true, a voice certification activity has already been launched
     * for this step, and initResponseOptionsView does not launch CertifySTBActivity again.
     */
    private boolean vozIsRunning = false;

    private OnFragmentInteractionListener mListener;
    /**
     * File path the camera writes into, set when the capture button is clicked and read in
     * onActivityResult; it is reset to null after the image has been encoded.
     */
    private String pathImageCaptured;
    private String imageSize;
    /**
     * Volley queue created with the view and stopped in onDestroyView; it only carries the client
     * IP lookup made by getClientIp.
     */
    private RequestQueue mRequestQueue;
    /**
     * Holds MAC addresses in the same order as the radio buttons built from message rows, so
     * getResponseOptionsAnswer can pick the MAC by the index of the checked button.
     */
    private ArrayList<String> macAddressList;
    /**
     * answerWithClientIp makes nextStep send clientIp instead of the radio answer; it is set for
     * VALIDAR_WIFI_CLIENTE steps and cleared once a submission is accepted. clientIp stays empty
     * until getClientIp succeeds.
     */
    private Boolean answerWithClientIp = false;
    private String clientIp = "";
    public InstructionsFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is expected to hold a serializable "LivResponse" and may hold the boolean
     * "vozIsRunning"; these are the only keys onCreate reads.
     */
    public static InstructionsFragment newInstance(Bundle bundle) {
        InstructionsFragment fragment = new InstructionsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments livResponse remains null and onViewCreated would fail on its first
            // use, so every caller passes the bundle from newInstance.
            livResponse = (LivResponse) getArguments().get("LivResponse");
            vozIsRunning = getArguments().getBoolean("vozIsRunning", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model is rebuilt each time the view is created and is bound to the host
        // activity, this fragment and the context, so it can add views and launch work on their
        // behalf.
        viewModel = new InstructionsViewModel(getActivity(), this,
                getContext());
        return inflater.inflate(R.layout.fragment_instructions, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        fragment = this;
        // The host must be a LivActivity; the cast is unchecked. The options menu (cancel flow,
        // client info, support) is only offered when the flow was opened from the MEU screen.
        if(((LivActivity)activity).fromMeu) {
            setHasOptionsMenu(true);
        }
        context = getContext();
        // The queue is tied to the view's lifetime because onDestroyView stops it.
        mRequestQueue = Volley.newRequestQueue(context);
        glob = ((Globales) this.context.getApplicationContext());
        imei = Funciones.getDeviceIMEI(context);
        folderPath = Environment.getExternalStorageDirectory() + "/Toolbox/Liv/Files/";
        // A negative attribute id means the state is absent, so the first row matches unchecked
        // buttons. ColorStateList uses the first matching row, which pairs it with DKGRAY and the
        // checked row with the theme colour.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };

        int[] colors = new int[] {
                Color.DKGRAY,
                glob.isDarkTheme() ? Color.WHITE : Color.BLACK
        };
        colorStateList = new ColorStateList(states, colors);

        tvInstruccion = view.findViewById(R.id.tvInstruccion);
        // The instruction text for this step is shown as delivered in the LivResponse.
        tvInstruccion.setText(livResponse.getTipoContent());
        contentLayout = view.findViewById(R.id.contentLayout);

        btnGroup = view.findViewById(R.id.radioGroup);
        btnNext = view.findViewById(R.id.btnNext);

        // The button is disabled at once so a second tap cannot send the same step twice; the
        // validation failures inside nextStep and most server replies enable it again.
        btnNext.setOnClickListener(view1 -> {
            btnNext.setEnabled(false);
            nextStep("", "");
        });

        // A form id of "106" asks the activity to load Wi-Fi configurations for this Liv, and
        // "107" asks it to create an order; both run before the answer controls are built.
        if(livResponse.getTipoContentFormId().equals("106")) {
            ((LivActivity)activity).loadWifiConfigurations(this, livResponse.getIdLiv());
        }

        if(livResponse.getTipoContentFormId().equals("107")) {
            ((LivActivity)activity).createOrder(livResponse.getIdLiv());
        }

        // This call needs btnGroup, btnNext, contentLayout and colorStateList, so it must stay
        // after they are assigned above.
        initResponseOptionsView(livResponse.getSendPossibleAnswer());
        ((LivActivity)activity).setToolbarTitle("Liv");
        // Makes sure the photo directory exists before the capture button can write into it.
        viewModel.createDirectory(folderPath, "");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_cancel_flow, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Accepting the confirmation clears the stored Liv data and restarts the flow from the
            // beginning; cancelling only closes the dialog.
            case R.id.menu_cancel_flow:
                Funciones.makeAlert(context, getString(R.string.title_aviso), getString(R.string.msg_confirm_cancel_flow),
                        false)
                        .setPositiveButton(getString(R.string.action_accept), (di, i) -> {
                            ((LivActivity)activity).clearLivData();
                            ((LivActivity)activity).iniciarLiv();
                        })
                        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
                break;

            case R.id.menu_info_client:
                ((LivActivity)activity).getDatosCliente();
                break;
            case R.id.menu_support:
                ((LivActivity)activity).openSupportDialog();
                break;
        }

        // The superclass result is always returned, even after one of the items above has been
        // handled.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Validates and submits the current step. statusCertification and ipClient are empty for
     * ordinary submissions and filled when a certification activity returns. A non-empty
     * statusCertification replaces the chosen answer in the request, so a returned status "OK" is
     * sent instead of the radio value. The checks run in order: mandatory image, selected option,
     * then client data or text input. Each failed check re-enables btnNext and stops.
     */
    public void nextStep(String statusCertification, String ipClient) {
        try {
            // Example: a step with a mandatory image where no photo has been taken yet stops here
            // with a dialog, even if a radio option is already checked.
            if (btnImageMandatory && b64image == null) {
                viewModel.getInputtextValue(contentLayout);
                AlertDialog.Builder alert = new AlertDialog.Builder(context, glob.isDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                alert.setMessage("Debe capturar una imagen para continuar");
                alert.setPositiveButton(R.string.action_accept, (di, i) -> {
                    di.dismiss();
                });
                alert.show();
                btnNext.setEnabled(true);
            } else if(getResponseOptionsAnswer() == null) {
                viewModel.getInputtextValue(contentLayout);
                AlertDialog.Builder alert = new AlertDialog.Builder(context, glob.isDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                alert.setMessage("Debe seleccionar una opción para continuar");
                alert.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                btnNext.setEnabled(true);
            } else {
                String rbAnswer = "";
                // Answer source by priority: the MAC serial input on SOLICITA_MAC steps, then the
                // fetched client IP on VALIDAR_WIFI_CLIENTE steps, then the checked radio value or
                // btnValue.
                if(isReadingMAC) {
                    rbAnswer = viewModel.getInputserialtextValue(contentLayout, btnNext);
                } else {
                    if(answerWithClientIp) {
                        rbAnswer = clientIp;
                    } else {
                        rbAnswer = getResponseOptionsAnswer();
                    }
                }
                ((LivActivity)activity).setRbAnswer(rbAnswer);
                // An INFO_ANEXOS answer is remembered as the annex, and a later
                // VALIDA_CERTIFICACION_VOZ step sends that stored annex instead of its own answer.
                if(livResponse.getTipoName().equals("INFO_ANEXOS")) {
                    ((LivActivity)activity).setAnexo(rbAnswer);
                }
                if(livResponse.getTipoName().equals("VALIDA_CERTIFICACION_VOZ")) {
                    rbAnswer = ((LivActivity)activity).getAnexo();
                }


                String inputValue;
                // Client registration needs both fields. They are joined with "##", so number
                // "12345" and name "abc" are sent as "12345##abc" in the input value.
                if(livResponse.getTipoName().equals("REGISTRAR_TELEFONO_CLIENTE")) {
                    // Errors from an earlier attempt are cleared first so a corrected field does
                    // not keep showing its old message.
                    clientNumberContent.setError(null);
                    clientNameContent.setError(null);
                    if(clientNumber.getText().toString().isEmpty()) {
                        btnNext.setEnabled(true);
                        clientNumberContent.setError("Valor requerido");
                        return;
                    }
                    if(clientName.getText().toString().isEmpty()) {
                        btnNext.setEnabled(true);
                        clientNameContent.setError("Valor requerido");
                        return;
                    }
                    inputValue = clientNumber.getText().toString() + "##" + clientName.getText().toString();
                } else {
                    // An empty value only blocks submission when the view model also reports an
                    // input error; an empty optional field is sent as is.
                    inputValue = viewModel.getInputtextValue(contentLayout);
                    if (inputValue != null && inputValue.isEmpty() && viewModel.getTextInputError()) {
                        btnNext.setEnabled(true);
                        return;
                    }
                }
                ((LivActivity)activity).showProgressDialog("Continuando...");
                ((LivActivity)activity).setTimeout(true);
                InstructionsFlowStepTask task = new InstructionsFlowStepTask(new OnTaskFinishedListener() {
                    @Override
                    public void onFinish(String result, Object object, String message) {
                        // Result codes: "0" means the step was accepted and carries the next
                        // LivResponse, "1" and "2" offer a retry with the same arguments, and "-1"
                        // ends the flow.
                        switch (result) {
                            case "0":
                                ((LivActivity)activity).setTimeout(false);
                                ((LivActivity)activity).dismissProgressDialog();
                                btnNext.setEnabled(true);
                                // The flag is cleared once the step has been accepted. Later
                                // submissions fall back to the radio answer.
                                answerWithClientIp = false;
                                // From here on this instance works on the next step's response,
                                // and the bundle carries it to whatever screen is opened.
                                livResponse = (LivResponse) object;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("LivResponse", livResponse);
                                // tipoId 0 ends the flow or chains into another one, and tipoId 1,
                                // 2, 3 and 6 continue it. Any other value leaves the current
                                // screen as it is after the dialog has been dismissed.
                                switch (livResponse.getTipoId()) {
                                    case 0:
                                        if(livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                            ((LivActivity)activity).getResourceToaAndGoToToolbox();
                                        } else if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_LIV")) {
                                            // The content is split on ':' and the second part is
                                            // parsed as the flow id; for "FLOW:12" startFlow(12)
                                            // is called. Content without a second part, or with a
                                            // part that is not a number, throws and ends in the
                                            // catch block of nextStep.
                                            String[] strArray = livResponse.getTipoContent().split(":");
                                            int idFlow = Integer.parseInt(strArray[1]);
                                            startFlow(idFlow);
                                        } else if(livResponse.getTipoName().equals("CASA_CERRADA") || livResponse.getTipoName().equals("FORM_CASA_CERRADA")) {
                                            ((LivActivity)activity).showProgressDialog("Abriendo Casa Cerrada");
                                            ((LivActivity)activity).selectFragment(EndFragment.newInstance(bundle), false);
                                        } else {
                                            ((LivActivity)activity).selectFragment(EndFragment.newInstance(bundle), false);
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 6:
                                        if(livResponse.getTipoName().equals("FORMULARIO_QUIEBRE")) {
                                            // The dynamic form is fetched with the MEU order id,
                                            // petition number and this step's form id;
                                            // downloadDfData opens the form and then moves to the
                                            // next step itself.
                                            downloadDfData(glob.getMeuCustomerOrderId(), glob.getMeuCustomerNumPet(), livResponse.getTipoContentFormId(), bundle);
                                        } else if (livResponse.getTipoName().equals("MSG_AL_TECNICO")) {
                                            // For TBX processing the technician goes back to
                                            // MainActivity and the Liv data is reset. Otherwise
                                            // the message is shown as an ordinary step.
                                            if(glob.getMeuCustomerProcessingType().equals("TBX")) {
                                                Intent intent = new Intent(context, MainActivity.class);
                                                startActivity(intent);
                                                ((LivActivity)activity).clearLivData();
                                                ((LivActivity)activity).iniciarLiv();
                                            } else {
                                                ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                                            }
                                        } else if(livResponse.getTipoName().equals("ENVIAR_FORM_SIN_VALIDACION_FO")) {
                                            // The download runs asynchronously while the next step
                                            // is shown at once; its callback opens FormActivity
                                            // when the data arrives.
                                            downloadDataDF(livResponse.getTipoContentFormId(), glob.getMeuCustomerNumPet(), glob.getMeuCustomePhoneNumber(), bundle);
                                            ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                                        } else if(livResponse.getTipoName().equals("QUIEBRE")) {
                                            viewModel.getOnlyFlowOfFibra();
                                        } else if(livResponse.getTipoName().equals("COMPLETAR_FORMULARIO_ACEPTACION") || livResponse.getTipoName().equals("ENVIAR_FATC_NO_PERMITE_REVISAR")) {
                                            // The same order lookup serves both step names; the
                                            // flag only tells the view model that the review was
                                            // not allowed.
                                            Boolean noPermiteRevisar = false;
                                            if(livResponse.getTipoName().equals("ENVIAR_FATC_NO_PERMITE_REVISAR")) {
                                                noPermiteRevisar = true;
                                            }
                                            viewModel.getOrderById(bundle, true, noPermiteRevisar);
                                        } else if(livResponse.getTipoName().equals("VIAJE_INICIADO")) {
                                            ((LivActivity)activity).iniciarGpsTracker();
                                            ((LivActivity)activity).iniciarGeoReferenciacion();
                                            // Marks the MEU customer as active after GPS tracking
                                            // and geo-referencing have been started for the trip.
                                            glob.setMeuCustomerActive(true);
                                            ((LivActivity)activity).selectFragment(MeuMainFragment.newInstance(bundle), false);
                                        } else if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                            ((LivActivity)activity).getResourceToaAndGoToToolbox();
                                        } else if (livResponse.getTipoName().equals("CAMBIAR_PELO")) {
                                            ((LivActivity)activity).selectFragment(CambioPeloFragment.newInstance(bundle), false);
                                        } else if (livResponse.getTipoName().equals("NO_PERMITE_REVISAR") || livResponse.getTipoName().equals("FORM_NO_PERMITE_REVISAR")) {
                                            ((LivActivity)activity).showProgressDialog("Abriendo No permite revisión");
                                            // NO_PERMITE_REVISAR matches the branch in
                                            // onActivityResult that resubmits with nextStep.
                                            // REQUEST_DROP_TAG and REQUEST_CERTIFICATIONS below
                                            // are matched the same way.
                                            activity.startActivityForResult(new Intent(context, CasaCerrada.class)
                                                    .putExtra("title", "No permite revisión").putExtra("viewNum", 3).putExtra("fromLiv", true), LivViewModel.NO_PERMITE_REVISAR);
                                            ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                                        } else if (livResponse.getTipoName().equals("REGISTRAR_DROP_NFC")) {
                                            ((LivActivity)activity).showProgressDialog("Abriendo NFC Drop...");
                                            Intent intentDrop = new Intent(context, DropTagActivity.class).putExtra("phone_number", glob.getMeuCustomePhoneNumber()).putExtra("fromMeu", true);
                                            activity.startActivityForResult(intentDrop, LivViewModel.REQUEST_DROP_TAG);
                                            ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                                        } else if (livResponse.getTipoName().equals("CERTIFICAR_BANDA_ANCHA")) {
                                            ((LivActivity)activity).selectFragment(BandaAnchaFragment.newInstance(bundle), false);
                                        } else if (livResponse.getTipoName().equals("CERTIFICAR_IPTV") || livResponse.getTipoName().equals("CERTIFICAR_HSI")) {
                                            ((LivActivity)activity).showProgressDialog("Abriendo Corrección y Certificación...");
                                            // Maps the step name to the technology extra expected
                                            // by CorreccionCertificacionActivity: CERTIFICAR_IPTV
                                            // becomes "IPTV" and CERTIFICAR_HSI becomes "HSI".
                                            String techType = "";
                                            switch (livResponse.getTipoName()) {
                                                case "CERTIFICAR_IPTV":
                                                    techType = "IPTV";
                                                    break;
                                                case "CERTIFICAR_HSI":
                                                    techType = "HSI";
                                                    break;
                                            }
                                            Intent srIntent = new Intent(context, CorreccionCertificacionActivity.class);
                                            srIntent.putExtra("TECH_TYPE", techType);
                                            srIntent.putExtra("fromLIV", true);
                                            ((LivActivity)context).startActivityForResult(srIntent, LivViewModel.REQUEST_CERTIFICATIONS);
                                            ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                                        } else if (livResponse.getTipoName().equals("CERTIFICAR_IPTV_DIAG_EXPRESS")) {
                                            ((LivActivity)activity).showProgressDialog("Abriendo Diagnóstico Express...");
                                            // Express diagnosis receives the MEU petition number,
                                            // activity id and phone number, and is always run as
                                            // IPTV.
                                            Intent intent = new Intent(context, DiagnosticoExpressActivity.class);
                                            intent.putExtra("apptNumber", glob.getMeuCustomerNumPet());
                                            intent.putExtra("activityId", glob.getMeuCustomerIdActivity());
                                            intent.putExtra("subscriberId", glob.getMeuCustomePhoneNumber());
                                            intent.putExtra("fromLIV", true);
                                            intent.putExtra("TECH_TYPE", "IPTV");
                                            ((LivActivity)context).startActivityForResult(intent, LivViewModel.REQUEST_CERTIFICATIONS);
                                            ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                                        } else if (livResponse.getTipoName().equals("CERTIFICAR_VOZ")) {
                                            // clientIp is only filled in this instance when it was
                                            // fetched on this step, for example by a
                                            // VALIDAR_WIFI_CLIENTE step. Otherwise getClientIp
                                            // fetches it and then launches the certification
                                            // itself.
                                            if(clientIp.isEmpty()) {
                                                getClientIp(bundle);
                                            } else {
                                                String phone = glob.getMeuCustomePhoneNumber();
                                                // In multi-line mode the phone chosen on an earlier
                                                // step replaces the customer's main phone number.
                                                if(((LivActivity)activity).isNLineas() && ((LivActivity)activity).getRbAnswer() != null && !((LivActivity)activity).getRbAnswer().isEmpty()) {
                                                    phone = ((LivActivity)activity).getRbAnswer();
                                                }
                                                Intent intent = new Intent(context, CertifySTBActivity.class);
                                                Petition petition = new Petition(glob.getTechnicianName(), new ToaPetitionItem(glob.getMeuCustomerIdActivity(), glob.getMeuCustomerNumPet(), phone, "", "", "", "", ""), null);
                                                intent.putExtra("CurrentPetition", petition);
                                                intent.putExtra("origen", "liv");
                                                ((LivActivity)context).startActivityForResult(intent, LivViewModel.REQUEST_CERTIFICATIONS);
                                                // The next instance receives vozIsRunning so that
                                                // initResponseOptionsView does not start a second
                                                // CertifySTBActivity for the same step.
                                                bundle.putBoolean("vozIsRunning", true);
                                                ((LivActivity)context).selectFragment(newInstance(bundle), false);
                                            }
                                        } else {
                                            // Other steps are routed by form id: "100" to channel
                                            // selection, "101" to the heat map tutorial, "102" to
                                            // the heat map, "103" to the speed test, "104" to an
                                            // order lookup and "105" to the plant heat map.
                                            // Anything else is shown as a normal step.
                                            if (livResponse.getTipoContentFormId().equals("100")) {
                                                ((LivActivity)activity).selectFragment(SeleccionCanalFragment.newInstance(bundle), false);
                                            } else if (livResponse.getTipoContentFormId().equals("101")) {
                                                ((LivActivity)activity).selectFragment(HeatMapTutorialFragment.newInstance(bundle), false);
                                            } else if (livResponse.getTipoContentFormId().equals("102")) {
                                                // Floor label: content "1" gives "piso 1", and
                                                // content "3" gives "piso 2" because one is
                                                // subtracted. Content that is not numeric leaves
                                                // "piso", since the exception is swallowed.
                                                String floorName = "piso";
                                                try {
                                                    if (livResponse.getTipoContent().equals("1")) {
                                                        floorName = floorName + " 1";
                                                    } else {
                                                        int floor = Integer.parseInt(livResponse.getTipoContent()) - 1;
                                                        floorName = floorName + " " + floor;
                                                    }
                                                } catch (Exception e) {

                                                }
                                                bundle.putString("name", floorName);
                                                // The heat map keeps the data it already has
                                                // (resetData false) when a new floor is opened.
                                                bundle.putBoolean("resetData", false);
                                                ((LivActivity)activity).selectFragment(HeatMapFragment.newInstance(bundle), false);
                                            } else if (livResponse.getTipoContentFormId().equals("103")) {
                                                ((LivActivity)activity).selectFragment(SpeedTestFragment.newInstance(bundle), false);
                                            } else if (livResponse.getTipoContentFormId().equals("104")) {
                                                viewModel.getOrderById(bundle, false, false);
                                            } else if (livResponse.getTipoContentFormId().equals("105")) {
                                                ((LivActivity)activity).selectFragment(HeatmapPlantFragment.newInstance(bundle), false);
                                            } else {
                                                ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                                            }
                                        }

                                        break;

                                }
                                break;

                            // A "1" reply only counts while this request is still marked as
                            // pending and its progress dialog is showing. Otherwise it is ignored
                            // apart from re-enabling the button.
                            case "1":
                                btnNext.setEnabled(true);
                                if(((LivActivity)activity).isTimeout(fragment) && ((LivActivity)activity).getProgressDialog().isShowing()) {
                                    ((LivActivity)activity).setTimeout(false);
                                    ((LivActivity)activity).dismissProgressDialog();
                                    Funciones.makeAlert(activity, "Atención", message, false)
                                            .setNegativeButton(activity.getString(R.string.action_retry), (di, i) -> {
                                                di.dismiss();
                                                // Retry repeats the submission with the same
                                                // certification status and IP that were used the
                                                // first time.
                                                nextStep(statusCertification, ipClient);
                                            }).create().show();
                                }
                                break;

                            // Unlike "1", a "2" reply always clears the pending flag and offers
                            // the retry, whether or not the dialog is still showing.
                            case "2":
                                ((LivActivity)activity).setTimeout(false);
                                ((LivActivity)activity).dismissProgressDialog();
                                Funciones.makeAlert(activity, "Atención", message, false)
                                        .setNegativeButton(activity.getString(R.string.action_retry),(di, i) -> {
                                            di.dismiss();
                                            nextStep(statusCertification, ipClient);
                                }).create().show();
                                break;
                            // An unrecoverable reply: after the message is accepted the Liv data
                            // is cleared and the flow restarts.
                            case "-1":
                                ((LivActivity)activity).setTimeout(false);
                                ((LivActivity)activity).dismissProgressDialog();
                                btnNext.setEnabled(true);
                                AlertDialog.Builder alert = new AlertDialog.Builder(context, glob.isDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
                                alert.setMessage(message);
                                alert.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ((LivActivity)activity).clearLivData();
                                        ((LivActivity)activity).iniciarLiv();
                                    }
                                });
                                alert.show();
                                break;
                        }
                    }
                });
                // Argument order follows what InstructionsFlowStepTask expects. The answer is
                // statusCertification when that is non-empty, and coordinates are sent as strings.
                // A null b64image means no photo is attached.
                task.execute(context, imei, livResponse.getIdWorkflowEvent(), livResponse.getIdLiv().toString(),
                        livResponse.getIdLivDetail().toString(), statusCertification.isEmpty() ? rbAnswer : statusCertification,
                        ipClient, b64image, livResponse.getSendRequestType(),
                        String.valueOf(((LivActivity)activity).getLatitude()), String.valueOf(((LivActivity)activity).getLongitude()), livResponse.getIdFlow(), inputValue, livResponse.getTipoContentFormId(), null);
            }
        } catch (Exception e) {
            // Any exception during validation or dispatch is shown with its message. Accepting
            // reloads the same step in a fresh instance using the current livResponse, which
            // discards entered text and the captured image.
            Funciones.makeAlert(context, "Instruction Fragment Exception", String.valueOf(e.getMessage()),
                            false)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("LivResponse", livResponse);
                            ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                        }
                    }).create()
                    .show();
        }
    }

    /**
     * Asks the server for the flows that match the MEU activity and starts the first one returned.
     * The "-1" reply is handled like a timeout with retry, and any other non-zero reply restarts
     * Liv.
     */
    private void getFlowWorkType() {
        ((LivActivity)activity).showProgressDialog("Obteniendo flujo...");
        ((LivActivity)activity).setTimeout(true);
        GetFlowsLivTask task = new GetFlowsLivTask("Flows.getFlowWorkType", (value, object, message) -> {
            switch (value) {
                case "0":
                    ((LivActivity)activity).setTimeout(false);
                    ((LivActivity)activity).dismissProgressDialog();
                    List<FlowsData> flowsData = (List<FlowsData>) object;
                    startFlow(flowsData.get(0).getFlowId());
                    break;
                case "-1":
                    if(((LivActivity)activity).isTimeout(fragment) && ((LivActivity)activity).getProgressDialog().isShowing()) {
                        ((LivActivity)activity).setTimeout(false);
                        ((LivActivity)activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", message, false).setNegativeButton(activity.getString(R.string.action_retry), (di, i) -> {
                            di.dismiss();
                            getFlowWorkType();
                        }).setPositiveButton(activity.getString(R.string.action_accept), (di, i) -> {
                            di.dismiss();
                        }).create().show();
                    }
                    break;
                default:
                    ((LivActivity)activity).setTimeout(false);
                    ((LivActivity)activity).dismissProgressDialog();
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(message);
                    alert.setPositiveButton(R.string.action_accept, (di, i) -> {
                        di.dismiss();
                        ((LivActivity)activity).iniciarLiv();
                    });
                    alert.show();
                    break;
            }
        });
        task.execute(context, Funciones.getDeviceIMEI(context), glob.getMeuCustomerIdActivity());
    }

    /**
     * Starts a flow by id and opens its first step. A CONTINUAR_ACTIVIDAD_LIV response chains into
     * another flow by calling this method again with the id parsed from the content. The "1" reply
     * offers a retry of the same flowId while the request is still pending, and "-1" restarts Liv.
     */
    private void startFlow(Integer flowId) {
        ((LivActivity)activity).showProgressDialog("Iniciando flujo...");
        ((LivActivity)activity).setTimeout(true);
        StartFlowStepTask task = new StartFlowStepTask("", false, (value, object, message) -> {
            switch (value) {
                case "0":
                    ((LivActivity)activity).setTimeout(false);
                    ((LivActivity)activity).dismissProgressDialog();
                    livResponse = (LivResponse) object;
                    // Here only tipoId 0 to 3 are handled. Unlike nextStep, tipoId 6 and other
                    // values just dismiss the dialog and keep the current screen.
                    switch (livResponse.getTipoId()) {
                        case 0:
                            Bundle bundle = new Bundle();
                            if(livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                ((LivActivity)activity).getResourceToaAndGoToToolbox();
                            } else if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_LIV")) {
                                String[] strArray = livResponse.getTipoContent().split(":");
                                int idFlow = Integer.parseInt(strArray[1]);
                                startFlow(idFlow);
                            } else {
                                // Casa cerrada steps show an extra progress dialog before the
                                // EndFragment; all other tipoId 0 responses go straight to the
                                // EndFragment.
                                if(livResponse.getTipoName().equals("CASA_CERRADA") || livResponse.getTipoName().equals("FORM_CASA_CERRADA")) {
                                    ((LivActivity)activity).showProgressDialog("Abriendo Casa Cerrada");
                                }
                                bundle.putSerializable("LivResponse", livResponse);
                                ((LivActivity)activity).selectFragment(EndFragment.newInstance(bundle), false);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            Bundle bundle1 = new Bundle();
                            bundle1.putSerializable("LivResponse", livResponse);
                            if(livResponse.getTipoName().equals("VIAJE_INICIADO")) {
                                ((LivActivity)activity).iniciarGpsTracker();
                                ((LivActivity)activity).iniciarGeoReferenciacion();
                                glob.setMeuCustomerActive(true);
                                ((LivActivity)activity).selectFragment(MeuMainFragment.newInstance(bundle1), false);
                            } else if (livResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                ((LivActivity)activity).getResourceToaAndGoToToolbox();
                            } else {
                                ((LivActivity)activity).selectFragment(newInstance(bundle1), false);
                            }

                            break;
                    }
                    break;

                case "1":
                    if(((LivActivity)activity).isTimeout(fragment) && ((LivActivity)activity).getProgressDialog().isShowing()) {
                        ((LivActivity)activity).setTimeout(false);
                        ((LivActivity)activity).dismissProgressDialog();
                        Funciones.makeAlert(activity, "Atención", message, false).setNegativeButton(activity.getString(R.string.action_retry), (di, i) -> {
                            di.dismiss();
                            startFlow(flowId);
                        }).setPositiveButton(activity.getString(R.string.action_accept), (di, i) -> {
                            di.dismiss();
                        }).create().show();
                    }
                    break;
                case "-1":
                    ((LivActivity)activity).setTimeout(false);
                    ((LivActivity)activity).dismissProgressDialog();
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(message);
                    alert.setPositiveButton(R.string.action_accept, (di, i) -> {
                        di.dismiss();
                        ((LivActivity)activity).iniciarLiv();
                    });
                    alert.show();
                    break;
            }
        });
        // Coordinates are passed as numbers here, while nextStep turns them into strings.
        task.execute(context, glob.getIMEI(), glob.getMeuCustomerNumPet(), glob.getMeuCustomerIdActivity(),
                glob.getMeuCustomerOrderId(), ((LivActivity)activity).getLatitude(),
                ((LivActivity)activity).getLongitude(), flowId);
    }

    /**
     * Builds the "open form" button, sized from btnNext's layout parameters. In central-virtual
     * mode it opens FactActivity with a petition built from the global activity data. Otherwise it
     * downloads the form, taking the petition number and phone from MEU globals or from the
     * launching intent's "apptNumber" and "phoneNumber" extras.
     */
    private Button createFormButton(String formId) {
        Button button = new Button(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
        button.setWidth(btnNext.getLayoutParams().width);
        button.setHeight(btnNext.getLayoutParams().height);
        button.setText("ABRIR FORMULARIO");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String numpet = "";
                String numero = "";
                if(((LivActivity)activity).isCentralVirual) {
                    Petition petition = new Petition(glob.getTechnicianName(), new ToaPetitionItem(glob.getIdActivity(), glob.getToaNumber(), glob.getPhone(), "", "", "", "", ""), null);
                    Intent intent = new Intent(activity, FactActivity.class);
                    intent.putExtra("Petition", petition);
                    startActivity(intent);
                } else {
                    if(((LivActivity)activity).fromMeu) {
                        numpet = glob.getMeuCustomerNumPet();
                        numero = glob.getMeuCustomePhoneNumber();
                    } else {
                        Intent intent = getActivity().getIntent();
                        numpet = intent.getStringExtra("apptNumber");
                        numero = intent.getStringExtra("phoneNumber");
                    }

                    // A null bundle means the download only opens the form and does not navigate
                    // to another step.
                    downloadDataDF(formId, numpet, numero, null);
                }
            }
        });

        return button;
    }

    /**
     * Downloads the form configuration through DownloadData and, when a response arrives, replaces
     * the stored form with it before opening FormActivity. A response that cannot be parsed offers
     * a retry with the same arguments, and a null response shows the message returned by the
     * download.
     */
    private void downloadDataDF(String formId, String numpet, String numero, Bundle bundle) {
        ((LivActivity)context).showProgressDialog("Los datos del formulario están siendo descargados desde la web...");
        DownloadData downloadData = new DownloadData(context, Funciones.getDeviceIMEI(context), formId, numpet, numero, bundle);
        downloadData.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String status, Object object, String message) {
                ((LivActivity)context).dismissProgressDialog();
                JSONObject json = null;
                String response = (String) object;

                if (response != null) {
                    try {
                        json = new JSONObject(response);
                        try {
                            // Rows are deleted before inserting because saveDownloadedData inserts
                            // with the server ids as _id, and a repeated download would otherwise
                            // collide with the rows already stored.
                            deleteDownloadedData(json);
                            saveDownloadedData(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // FormActivity is opened even if storing the rows failed, because those
                        // failures are only printed above; it is started without waiting for a
                        // result.
                        Intent i = new Intent(activity, FormActivity.class);
                        i.putExtra("formId", formId);
                        i.putExtra("NUMPET", numpet);
                        i.putExtra("NUMERO", numero);
                        i.putExtra("fromMEU", ((LivActivity)activity).fromMeu);
                        i.putExtra("idOrder", glob.getMeuCustomerOrderId());
                        activity.startActivity(i);
                    } catch (Throwable t) {
                        String error = Funciones.getMessageFromResource(context, R.string.error_1005);
                        Funciones.makeAlert(context, "Atención", error, false).setPositiveButton(context.getString(R.string.action_retry), (di, i) -> {
                            di.dismiss();
                            downloadDataDF(formId, numpet, numero, bundle);
                        }).setNegativeButton(context.getString(R.string.action_close), (di, i) -> {
                            di.dismiss();
                        }).create().show();
                    }
                } else {
                    Funciones.makeAlert(context, "Atención", message, false).setPositiveButton(context.getString(R.string.action_accept), (di, i) -> {
                        di.dismiss();
                    }).create().show();

                }
            }
        });
    }

    /**
     * Builds the final validation summary: each parameter becomes a row of URL-decoded name and
     * trimmed value, except "Result", whose value picks the animation. For [("Result","OK"),
     * ("Nivel","-20")] this gives one row plus the success animation; any other Result, or none,
     * shows the error animation. An empty list returns an empty layout without an animation.
     */
    private View createValidacionFinal(List<InfoParameter> infoParameters) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        layout.setOrientation(LinearLayout.VERTICAL);
        if(infoParameters.size() > 0) {
            String res = "";
            for (InfoParameter infoParameter : infoParameters) {
                try {
                    String name = URLDecoder.decode(infoParameter.getName().trim(), "UTF-8");
                    String value = infoParameter.getValue().trim();
                    if(name.equals("Result")) {
                        res = value;
                    } else {
                        LinearLayout linearContentLayout = new LinearLayout(context);
                        linearContentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
                        linearContentLayout.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT, 1
                        );
                        TextView tvTitle = new TextView(context);
                        tvTitle.setTextColor(glob.isDarkTheme() ? context.getResources().getColor(android.R.color.white) : context.getResources().getColor(R.color.secondary_text));
                        tvTitle.setText(name);
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        tvTitle.setLayoutParams(params);
                        TextView tvContent = new TextView(context);
                        tvContent.setTextColor(glob.isDarkTheme() ? context.getResources().getColor(android.R.color.white) : context.getResources().getColor(R.color.secondary_text));
                        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        tvContent.setText(value);
                        tvContent.setLayoutParams(params);

                        linearContentLayout.addView(tvTitle);
                        linearContentLayout.addView(tvContent);
                        layout.addView(linearContentLayout);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + Log.getStackTraceString(e));
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
            ConstraintLayout view = (ConstraintLayout) LayoutInflater.from(activity).inflate(R.layout.liv_lottie_view, null);
            LottieAnimationView lottieAnimationView = view.findViewById(R.id.livLottie);
            if(res.equals("OK")) {
                lottieAnimationView.setAnimation(R.raw.check_ok);
            } else {
                lottieAnimationView.setAnimation(R.raw.error_animation);
            }
            layout.addView(view);
        }
        return layout;
    }

    /**
     * Button shown on MIGRACION steps; each tap runs migrateCuToFo, which is independent of the
     * step submission.
     */
    private Button createMigrateButton(String formId) {
        Button button = new Button(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
        button.setText("MIGRACIÓN Cu a FO y ACTIVACIÓN DE TRASLADO");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                migrateCuToFo();
            }
        });

        return button;
    }

    /**
     * Runs the migration task with the MEU phone, petition number and technician name. Status "0"
     * and "1" only show the message, and "-1" offers a retry that calls this method again.
     */
    private void migrateCuToFo() {
        ((LivActivity)activity).showProgressDialog("Realizando migración de Cu a FO...");
        MigrateCuToFOTask migrateCuToFOTask = new MigrateCuToFOTask(context, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String status, Object object, String message) {
                ((LivActivity)activity).dismissProgressDialog();
                switch (status) {
                    case "0":
                        Funciones.makeAlertPositive(context, null, message, false, false).show();
                        break;
                    case "1":
                        Funciones.makeAlertPositive(context, "Aviso", message, false, false).show();
                        break;
                    case "-1":
                        Funciones.makeAlert(context, "Aviso", message, false)
                                .setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        migrateCuToFo();
                                    }
                                })
                                .setNegativeButton(R.string.action_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                        break;
                }
            }
        });
        migrateCuToFOTask.execute(glob.getMeuCustomePhoneNumber(), glob.getMeuCustomerNumPet(), glob.getTechnicianName(), "", imei);
    }

    /**
     * Looks up the client's public IP from the url_requestip resource and stores the "ip" field in
     * clientIp. With a null bundle it only stores the IP, as on VALIDAR_WIFI_CLIENTE steps. With a
     * bundle it also launches CertifySTBActivity with the IP and replaces this fragment with
     * vozIsRunning set. Parse and network errors show a non-cancelable dialog whose only button
     * retries with the same bundle.
     */
    private void getClientIp(Bundle bundle) {
        ((LivActivity)context).showProgressDialog("Obteniendo ip del cliente...");
        String url = context.getResources().getString(R.string.url_requestip);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
            ((LivActivity)context).dismissProgressDialog();
            try {
                clientIp = response.getString("ip");
                if(bundle != null) {
                    String phone = glob.getMeuCustomePhoneNumber();
                    // Same phone choice as in nextStep: the earlier answer replaces the main
                    // number when several lines exist.
                    if(((LivActivity)activity).isNLineas() && ((LivActivity)activity).getRbAnswer() != null && !((LivActivity)activity).getRbAnswer().isEmpty()) {
                        phone = ((LivActivity)activity).getRbAnswer();
                    }
                    Intent intent = new Intent(context, CertifySTBActivity.class);
                    Petition petition = new Petition(glob.getTechnicianName(), new ToaPetitionItem(glob.getMeuCustomerIdActivity(), glob.getMeuCustomerNumPet(), phone, "", "", "", "", ""), null);
                    intent.putExtra("CurrentPetition", petition);
                    intent.putExtra("origen", "liv");
                    intent.putExtra("ipClient", clientIp);
                    ((LivActivity)context).startActivityForResult(intent, LivViewModel.REQUEST_CERTIFICATIONS);
                    bundle.putBoolean("vozIsRunning", true);
                    ((LivActivity)context).selectFragment(newInstance(bundle), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ((LivActivity)context).dismissProgressDialog();
                AlertDialog.Builder alert = new AlertDialog.Builder(context, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                alert.setTitle("Atención");
                alert.setMessage("No fue posible obtener la IP del cliente, intente nuevamente");
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.action_retry, (di, t) -> {
                    getClientIp(bundle);
                    di.dismiss();
                });
                alert.show();
            }
        }, error -> {
            ((LivActivity)context).dismissProgressDialog();
            AlertDialog.Builder alert = new AlertDialog.Builder(context, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alert.setTitle("Atención");
            alert.setMessage("No fue posible obtener la IP del cliente, intente nuevamente");
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.action_retry, (di, i) -> {
                getClientIp(bundle);
                di.dismiss();
            });
            alert.show();
        });
        mRequestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds answer controls from central-virtual rows. Several rows become radio buttons mapped
     * to their group id. A single row turns btnNext into that answer, with the label falling back
     * from group name to device name to first plus last name, and btnValue set to its group id.
     */
    private View createCentralVirtual(CentralVirtualResponse centralVirtualResponse) {
        LinearLayout centralVirtualLayout = new LinearLayout(context);
        centralVirtualLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        centralVirtualLayout.setOrientation(LinearLayout.VERTICAL);
        List<Row> rows = centralVirtualResponse.getResponse().getRow();
        // A null row list leaves both the radio group and btnNext untouched.
        if(rows != null){
            if(rows.size() > 1 ) {
                mapButtons = new HashMap<>();
                for (Row row: rows){
                    RadioButton radioButton = new RadioButton(context);
                    radioButton.setText(row.getGroupName() != null ? row.getGroupName() : row.getDeviceName() != null ? row.getDeviceName() : row.getFirstName() + "" + row.getLastName());
                    mapButtons.put(radioButton, row.getGroupId());
                    btnGroup.addView(radioButton);
                    centralVirtualLayout.addView(btnGroup);
                }
            } else {
                btnGroup.setVisibility(View.GONE);
                btnNext.setText(rows.get(0).getGroupName() != null ? rows.get(0).getGroupName() : rows.get(0).getDeviceName() != null ? rows.get(0).getDeviceName() : rows.get(0).getFirstName() + "" + rows.get(0).getLastName());
                btnValue = rows.get(0).getGroupId();
            }
        }
        return  centralVirtualLayout;
    }

    /**
     * Inflates the photo block, hides its title and quantity button, and gives its views generated
     * ids and tags. The capture button launches the camera to write into folderPath with the
     * step's detail id as the file name.
     */
    private LinearLayout createImageButton() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 6, 0, 10);
        LinearLayout imageViewGroup = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.liv_image_model, null);
        imageViewGroup.setLayoutParams(params);

        TextView defaultImageQuestion = imageViewGroup.findViewById(R.id.defaultImageQuestion);
        // Generated ids keep these inflated views distinct from others built from the same layout
        // in the hierarchy.
        imageViewGroup.setId(View.generateViewId());
        defaultImageQuestion.setId(View.generateViewId());

        TextView txtTitle02 = imageViewGroup.findViewById(R.id.txtTitle02);
        txtTitle02.setVisibility(View.GONE);

        ImageButton captureButton = imageViewGroup.findViewById(R.id.captureButton);
        captureButton.setId(View.generateViewId());
        // The tags mark the capture and size buttons with the string resources used for image
        // controls, so code searching by tag can tell them apart.
        captureButton.setTag(getString(R.string.tag_button_image_create));

        Button quantityButton = imageViewGroup.findViewById(R.id.qtyButton);
        quantityButton.setVisibility(View.GONE);

        sizeButton = imageViewGroup.findViewById(R.id.sizeButton);
        sizeButton.setId(View.generateViewId());
        sizeButton.setText("0 MB");
        sizeButton.setTag(getString(R.string.tag_button_image_size));

        captureButton.setImageResource(R.drawable.ic_camera_gray);

        sizeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file name depends only on idLivDetail, so taking another photo for the same
                // step overwrites the previous file.
                pathImageCaptured = folderPath + livResponse.getIdLivDetail() + ".jpg";
                File photo = new File(pathImageCaptured);
                Uri imageUri = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Uri.fromFile(photo) : FileProvider.getUriForFile(activity, "com.draritra.toolboxchilebeta.provider", photo);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Started from the fragment, so the result arrives in this fragment's
                // onActivityResult under TAKE_PHOTO_CODE.
                startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
            }
        });

        return imageViewGroup;
    }

    /**
     * Dispatches results by request code. A photo is rotated, compressed and encoded; a scan fills
     * the scan input; the form, drop tag and no-review activities resubmit the current step;
     * certification results resubmit with their status and IP. btnNext is re-enabled for every
     * result, including cancelled ones.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap finalImage = null;
        // The toast and error dialog are prepared up front, but only the photo branch uses them.
        Toast imageAddedToast = Toast.makeText(activity, "Imagen agregada exitosamente", Toast.LENGTH_SHORT);
        btnNext.setEnabled(true);
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity, glob.isDarkTheme() ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        alert.setTitle("Error");
        alert.setPositiveButton(getString(R.string.action_accept), (di, which) -> {
            di.dismiss();
        });
        if (requestCode == TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
            File imgFile = new File(pathImageCaptured);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bitmap is decoded at full size and then straightened from its EXIF orientation:
            // 90, 180 and 270 degree tags are rotated by that angle, and normal or unknown tags go
            // through a 0 degree rotation.
            Bitmap bitmap = BitmapFactory.decodeFile(pathImageCaptured, options);
            try {
                ExifInterface exif = new ExifInterface(imgFile.getPath());
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        finalImage = Funciones.rotateImage(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        finalImage = Funciones.rotateImage(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        finalImage = Funciones.rotateImage(bitmap, 270);
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                        bitmap = Funciones.rotateImage(bitmap, 0);
                        finalImage = Funciones.rotateImage(bitmap, 0);
                        break;
                    default:
                        finalImage = Funciones.rotateImage(bitmap, 0);
                        break;
                }

                // The size label is computed from the compressed bytes, so it shows what is
                // actually sent, not the size of the file on disk.
                byte[] bitarray = Funciones.imageCompress(finalImage, COMPRESS_VALUE);
                imageSize = Funciones.roundSize(Funciones.calculateImageSize(bitarray, "MB")) + " MB";
                if(sizeButton != null) {
                    sizeButton.setText(imageSize);
                }
                b64image = Funciones.encodeTobase64(bitarray);
                // The path is cleared after encoding; b64image now holds the image for the next
                // submission.
                pathImageCaptured = null;
                imageAddedToast.show();
            } catch (Exception e) {
                alert.setMessage("Ha ocurrido un error al obtener la imagen inténtelo nuevamente");
                alert.show();
            }
        } else if(requestCode == InstructionsViewModel.SCAN_CODE && resultCode == RESULT_OK) {
            // The scanner result is parsed with the ZXing helper and its text is written into the
            // input view that InstructionsViewModel registered under SCAN_VIEW_ID.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(result != null && result.getContents() != null) {
                viewModel.setInputtextValue(contentLayout, InstructionsViewModel.SCAN_VIEW_ID, result.getContents());
            } else {
                Toast.makeText(activity, "Error al escanear, intenta nuevamente", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == LivViewModel.REQUEST_DROP_TAG && resultCode == RESULT_OK) {
            // These external activities complete the current step on their own; a RESULT_OK
            // submits the step again with the answer already selected.
            nextStep("", "");
        } else if(requestCode == LivViewModel.FATC_FORM && resultCode == RESULT_OK) {
            nextStep("", "");
        } else if(requestCode == LivActivity.REQUEST_DINAMIC_FORM && resultCode == RESULT_OK) {
            nextStep("", "");
        } else if(requestCode == LivViewModel.NO_PERMITE_REVISAR && resultCode == RESULT_OK) {
            nextStep("", "");
        } else if(requestCode == LivViewModel.REQUEST_CERTIFICATIONS && resultCode == RESULT_OK) {
            // Missing extras leave both values empty, and nextStep then sends the ordinary answer.
            String ipClient = "";
            String status = "";
            if(data != null && data.getExtras() != null) {
                if(data.getExtras().containsKey("status")){
                    status = data.getExtras().getString("status");
                }
                if(data.getExtras().containsKey("ipClient")){
                    ipClient = data.getExtras().getString("ipClient");
                }
            }
            nextStep(status, ipClient);
        }
    }

    /**
     * Builds the answer controls and step content in a fixed order. First the possible answers
     * become radio buttons, or a single labelled button when there is only one. Rows in the step
     * message replace them as the radio options. Then type-specific extras are added (client IP,
     * MAC input, migration, voice certification, info parameters, photo, text input, form button).
     */
    private void initResponseOptionsView(List<SendPossibleAnswer> sendPossibleAnswers) {
        isReadingMAC = false;
        // More than one answer gives radio buttons; otherwise the first answer becomes the button
        // label and btnValue, so the list must contain at least one entry.
        if(sendPossibleAnswers.size() > 1) {
            mapButtons = new HashMap<>();
            for(SendPossibleAnswer s : sendPossibleAnswers) {
                RadioButton radioButton = new RadioButton(context);
                radioButton.setButtonTintList(colorStateList);
                radioButton.setText(s.getDisplay());
                radioButton.setTextColor(glob.isDarkTheme() ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.secondary_text));
                mapButtons.put(radioButton, s.getValue());
                btnGroup.addView(radioButton);
            }
        } else {
            btnGroup.setVisibility(View.GONE);
            btnNext.setText(sendPossibleAnswers.get(0).getDisplay());
            btnValue = sendPossibleAnswers.get(0).getValue();
        }
        btnImageMandatory = livResponse.getTipoContentImageMandatory();
        if(livResponse.getTipoContentMsg() != null) {
            if(livResponse.getTipoContentMsg().getResponse() != null && livResponse.getTipoContentMsg().getResponse().getRow() != null) {
                List<Row> rows = livResponse.getTipoContentMsg().getResponse().getRow();
                // An empty row list shows the header's error message instead of options.
                if (rows.size() == 0) {
                    contentLayout.addView(viewModel.createTextView(livResponse.getTipoContentMsg().getHeader().getMsgError()));
                } else {
                    // Non-empty rows make the radio group visible even in single-answer mode, and
                    // a new mapButtons means only these rows are looked up when reading the
                    // answer.
                    btnGroup.setVisibility(View.VISIBLE);
                    mapButtons = new HashMap<>();
                    for (int i = 0; i < rows.size(); i++) {
                        Row row = rows.get(i);
                        // The MAC list survives only while each row read so far has a MAC. A row
                        // without one sets it to null, and a later row with a MAC starts a new
                        // list. For rows with MACs A, none, C the list ends as [C].
                        if(row.getMacaddress() != null) {
                            if(macAddressList == null) {
                                macAddressList = new ArrayList<>();
                            }
                        } else {
                            macAddressList = null;
                        }
                        if(row.getMacaddress() != null && macAddressList != null) {
                            macAddressList.add(row.getMacaddress());
                        }
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setTextColor(glob.isDarkTheme() ? getResources().getColor(android.R.color.white) : getResources().getColor(R.color.secondary_text));
                        radioButton.setButtonTintList(colorStateList);
                        // Label and value by row kind: a branch id is used for both. An order row
                        // shows the phone followed by the order, or by "Port" and the order when
                        // it is not "0" ("5551 Port 2"), submits the phone and switches the
                        // activity to multi-line mode. Other rows fall back to group, device or
                        // name labels, and submit the group id, else "device###mac", else the
                        // community id.
                        if(row.getSucursalId() != null) {
                            radioButton.setText(row.getSucursalId());
                            mapButtons.put(radioButton, row.getSucursalId());
                        } else if(row.getOrder() != null) {
                            ((LivActivity)activity).setNLineas(true);
                            if(row.getOrder().equals("0")) {
                                radioButton.setText(row.getPhoneNumber() + " " + row.getOrder());
                            } else {
                                radioButton.setText(row.getPhoneNumber() + " Port " + row.getOrder());
                            }
                            mapButtons.put(radioButton, row.getPhoneNumber());
                        } else {
                            radioButton.setText(row.getGroupName() != null ? row.getGroupName() : row.getDeviceName() != null ? row.getDeviceName() :  row.getFirstName() + row.getLastName());
                            mapButtons.put(radioButton, row.getGroupId() != null ? row.getGroupId() : row.getDeviceName() != null && row.getMacaddress() != null ? row.getDeviceName() + "###" + row.getMacaddress() : row.getCommunityId());
                        }
                        btnGroup.addView(radioButton);
                    }
                }
            }
        }
        // On this step the answer sent is the client IP, fetched now without a bundle so nothing
        // is launched when it arrives.
        if (livResponse.getTipoName() != null && livResponse.getTipoName().equals("VALIDAR_WIFI_CLIENTE")) {
            answerWithClientIp = true;
            getClientIp(null);
        }
        if (livResponse.getTipoName() != null && livResponse.getTipoName().equals("SOLICITA_MAC")) {
            isReadingMAC = true;
            contentLayout.addView(viewModel.createInputSerialtext("", InputType.TYPE_CLASS_TEXT));
        }
        if(livResponse.getTipoName() != null && livResponse.getTipoName().equals("MIGRACION")) {
            contentLayout.addView(createMigrateButton(livResponse.getTipoContentFormId()));
        }
        // Voice certification starts on its own unless this step already launched it
        // (vozIsRunning) or Hawk holds the "CertifySTBDone" key. The line-zero variant always uses
        // the activity's petition; otherwise a phone chosen earlier builds a new petition, falling
        // back to the activity's petition.
        if(livResponse.getTipoName() != null && (livResponse.getTipoName().equals("CERTIFICAR_VOZ") || livResponse.getTipoName().equals("CERTIFICAR_VOZ_LINEA_CERO")) && !vozIsRunning && !Hawk.contains("CertifySTBDone")) {
            Intent srIntent = new Intent(context, CertifySTBActivity.class);
            Petition petition = null;
            if(livResponse.getTipoName().equals("CERTIFICAR_VOZ_LINEA_CERO")) {
                petition = ((LivActivity)activity).getPetition();
            } else {
                if(((LivActivity)activity).getRbAnswer() != null && !((LivActivity)activity).getRbAnswer().isEmpty()) {
                    String phone = ((LivActivity)activity).getRbAnswer();
                    petition = new Petition(glob.getTechnicianName(), new ToaPetitionItem(glob.getIdActivity(), glob.getToaNumber(), phone, "", "", "", "", ""), null);
                } else {
                    petition = ((LivActivity)activity).getPetition();
                }
            }
            srIntent.putExtra("CurrentPetition", petition);
            srIntent.putExtra("origen", "liv");
            // Started without a result request, so finishing it does not resubmit this step.
            startActivity(srIntent);
        }
        if(livResponse.getTipoContentInfoParam() != null && !livResponse.getTipoContentInfoParam().isEmpty()) {
            // Neighbour-status, client Wi-Fi and power results share one view-model layout,
            // VALIDACION_FINAL uses createValidacionFinal, and all other steps get the generic
            // parameter list.
            if (livResponse.getTipoName().equals("RESULTADO_ESTADO_VECINOS") || livResponse.getTipoName().equals("VALIDAR_WIFI_CLIENTE") || livResponse.getTipoName().equals("RESULTADO_WEB_POTENCIA")) {
                contentLayout.addView(viewModel.createInfoResEstadoVecinos(livResponse.getTipoContentInfoParam()));
            } else if (livResponse.getTipoName().equals("VALIDACION_FINAL")) {
                contentLayout.addView(createValidacionFinal(livResponse.getTipoContentInfoParam()));
            } else {
                contentLayout.addView(viewModel.createInfoParameters(livResponse.getTipoContentInfoParam()));
            }
        }
        if(livResponse.getTipoContentImage()) {
            contentLayout.addView(createImageButton());
        }
        if(livResponse.getTipoContentInputtext()) {
            // Client registration gets the two-field view whose fields nextStep reads directly;
            // other steps get the view model's single input with the step's hint.
            if (livResponse.getTipoName().equals("REGISTRAR_TELEFONO_CLIENTE")) {
                contentLayout.addView(createClientDataView(InputType.TYPE_CLASS_TEXT));
            } else {
                contentLayout.addView(viewModel.createInputtext(livResponse.getTipoContentInputtextHint(), InputType.TYPE_CLASS_TEXT));
            }
        }

        // The form button appears only when the flag is set, the form id parses to a positive
        // number, and the id is not "104", which is handled by the order lookup instead.
        if(livResponse.getTipoContentFormIdButton() != null && livResponse.getTipoContentFormIdButton() && Integer.parseInt(livResponse.getTipoContentFormId()) > 0 && !livResponse.getTipoContentFormId().equals("104")) {
            contentLayout.addView(createFormButton(livResponse.getTipoContentFormId()));
        }
    }

    /**
     * Builds the two required inputs for client registration and keeps them in fields so nextStep
     * can validate and join them. Both are marked with the question tag and the required flag, and
     * get generated ids so the two copies of the same inflated layout stay distinct.
     */
    public View createClientDataView(int inputTypeOption) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 6, 0, 10);

        clientNumberContent = (TextInputLayout) LayoutInflater.from(activity).inflate(R.layout.default_input_model, null);
        clientNumber = clientNumberContent.findViewById(R.id.defaultInput);
        clientNumber.setInputType(inputTypeOption);
        clientNumber.setId(View.generateViewId());
        clientNumber.setEnabled(true);
        clientNumber.setText("");
        clientNumberContent.setHint("Número");
        clientNumberContent.setId(View.generateViewId());
        clientNumberContent.setLayoutParams(params);

        clientNumberContent.setTag(context.getString(R.string.tag_question));
        clientNumberContent.setTag(R.string.tag_required, true);

        linearLayout.addView(clientNumberContent);

        clientNameContent = (TextInputLayout) LayoutInflater.from(activity).inflate(R.layout.default_input_model, null);
        clientName = clientNameContent.findViewById(R.id.defaultInput);
        clientName.setInputType(inputTypeOption);
        clientName.setId(View.generateViewId());
        clientName.setEnabled(true);
        clientName.setText("");
        clientNameContent.setHint("Nombre Cliente");
        clientNameContent.setId(View.generateViewId());
        clientNameContent.setLayoutParams(params);

        clientNameContent.setTag(context.getString(R.string.tag_question));
        clientNameContent.setTag(R.string.tag_required, true);

        linearLayout.addView(clientNameContent);

        return linearLayout;
    }

    /**
     * Returns the value of the first checked radio button, or btnValue when no map exists, and
     * null when buttons exist but none is checked. Every child of btnGroup is cast to RadioButton.
     * CLAVES_DERIVACION appends the label, so value "7" with label "Clave A" gives "7:Clave A". As
     * a side effect, the MAC at the checked index is stored on the activity.
     */
    private String getResponseOptionsAnswer() {
        if(mapButtons != null) {
            for (int i = 0; i < btnGroup.getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) btnGroup.getChildAt(i);
                if (radioButton.isChecked()) {
                    if(macAddressList != null) {
                        ((LivActivity)activity).setMacAddressSelected(macAddressList.get(i));
                    }
                    if(livResponse.getTipoName().equals("CLAVES_DERIVACION")) {
                        return mapButtons.get(radioButton) + ":" + radioButton.getText();
                    } else {
                        return mapButtons.get(radioButton);
                    }
                }
            }
        } else {
            return btnValue;
        }
        return null;
    }

    /**
     * Forwards the URI to the host listener when one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener interface throws, so only such
        // hosts can show this fragment.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    /**
     * Sends a dynamic-form configuration request over the MQ connection and reports once through
     * the listener: "0" with the form JSON string, or "-1" with a null object and an error
     * message. Being an inner class, it reads the MQ timeout from the fragment's globals.
     */
    public class DownloadData {

        Context context;
        String imei;
        String formId;
        String numpet;
        String numero;
        Bundle bundle;
        /**
         * True from sending until the first reply; onError only reports while it is still true, so
         * an error after a reply has arrived is not reported a second time.
         */
        boolean timeout;

        DownloadData(Context context, String imei, String formId, String numpet, String numero, Bundle bundle) {
            this.context = context;
            this.imei = imei;
            this.formId = formId;
            this.numpet = numpet;
            this.numero = numero;
            this.bundle = bundle;
        }

        public void execute(OnTaskFinishedListener onTaskFinishedListener) {
            final String RESULT = "-1";
            // The same timestamp, in default-locale "yyyy-MM-dd HH:mm:ss" form, goes into the SOAP
            // body and the outer header so both describe one request.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDateTime = sdf.format(new Date());
            String SOAP_REQUEST = SoapRequest.getDymamicFormConfig(currentDateTime, imei, numpet, formId, numero);
            // The SOAP request travels inside CDATA so its markup is carried as text and not
            // parsed as part of the outer request XML.
            String request = "<Request><Header><Id>555562515</Id><Datetime>" + currentDateTime + "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>Ifaz.getDynamicFormConfig</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + SOAP_REQUEST + "]]></Parameter></Data></Request>";

            timeout = true;
            MQRequestMovistar mq = MQRequestMovistar.getInstanceIfaz(imei);
            // The reply must arrive within glob.getTimeOutMQ() seconds or the timeout error
            // reaches onError. Callbacks are delivered on the main thread, which lets the listener
            // touch views.
            mq.sendReplyToIfaz(request).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).compose(mq.applySchedulers()).subscribe(new Subscriber<StompMessage>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                    // Errors before a reply reach the listener, with a timeout message or a
                    // connection message, so the caller's progress dialog is dismissed.
                    if (timeout)
                        onTaskFinishedListener.onFinish(RESULT, null, e.getClass().getSimpleName().contains("TimeoutException")
                                ? context.getString(R.string.error_timeout)
                                : Funciones.getMessageFromResource(context, R.string.error_network_connection_failed));

                }

                @Override
                public void onNext(StompMessage s) {

                    // The result starts as "-1", so any parse failure reports failure with a null
                    // JSON string and the chosen message; downloadDataDF then takes its
                    // null-response branch.
                    String result = RESULT;
                    String json = null;
                    timeout = false;
                    String message = "";
                    String response = "";

                    try {

                        response = s.getPayload();
                        // The payload's data section is extracted first and then converted into
                        // the form JSON that saveDownloadedData expects.
                        json = XMLParser.getJSONdynamicForm(XMLParser.getMNGData(response));
                        result = "0";
                    } catch (ConnectTimeoutException e) {
                        e.printStackTrace();
                        message = Funciones.getMessageFromResource(context, R.string.error_timeout);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + Log.getStackTraceString(ex) + "##" + "response: " + response);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        message = Funciones.getMessageFromResource(context, R.string.error_network_connection_failed);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + Log.getStackTraceString(e) + "##" + "response: " + response);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        message = Funciones.getMessageFromResource(context, R.string.error_1005);
                    }

                    onTaskFinishedListener.onFinish(result, json, message);
                }
            });
        }
    }

    /**
     * Deletes the local rows of the downloaded form: its answers, the form row, and every section,
     * question, section link, option, option link, restriction and category listed in the JSON.
     * moveToFirst is what runs each DELETE, since rawQuery only prepares a cursor. There is no
     * transaction, so an exception stops the remaining deletes, keeps those already done and is
     * only printed.
     */
    private void deleteDownloadedData(JSONObject datos) {
        DFSQLite dbDynamicForm = new DFSQLite(context);
        SQLiteDatabase db = dbDynamicForm.getWritableDatabase();

        try {
            JSONArray jsonarray;

            Integer id = datos.getInt("form_id");

            if (id == null) throw new Exception("Form id es null");

            // Stored answers for the form are removed together with its definition, so answers
            // saved earlier for this form id do not survive a fresh download.
            Cursor c = db.rawQuery("DELETE FROM answer" + " WHERE form_id = " + id, null);
            c.moveToFirst();
            c.close();

            // The JSON parsing sits in the same try as the deletes, so a missing "section" or
            // "category" key ends the method after the form row is gone.
            c = db.rawQuery("DELETE FROM form WHERE _id = " + id, null);
            c.moveToFirst();
            c.close();

            jsonarray = datos.getJSONArray("section");

            JSONObject section;

            for (int i = 0; i < jsonarray.length(); i++) {
                section = jsonarray.getJSONObject(i);

                c = db.rawQuery("DELETE FROM section WHERE _id = " + section.getInt("section_id"), null);
                c.moveToFirst();
                c.close();

                JSONObject question;
                JSONArray questions = section.getJSONArray("question");

                for (int j = 0; j < questions.length(); j++) {
                    question = questions.getJSONObject(j);

                    Integer question_id = question.getInt("question_id");

                    c = db.rawQuery("DELETE FROM question WHERE _id = " + question_id, null);
                    c.moveToFirst();
                    c.close();

                    if (question.has("section")) {
                        c = db.rawQuery("DELETE FROM section_question WHERE question_id = " + question_id, null);
                        c.moveToFirst();
                        c.close();
                    }

                    if (question.has("option")) {
                        JSONObject option;
                        JSONArray options = question.getJSONArray("option");

                        for (int k = 0; k < options.length(); k++) {
                            option = options.getJSONObject(k);

                            Integer option_id = option.getInt("option_id");

                            c = db.rawQuery("DELETE FROM option WHERE _id = "+option_id, null);
                            c.moveToFirst();
                            c.close();

                            if (!option.isNull("section")) {
                                c = db.rawQuery("DELETE FROM section_option WHERE option_id = "+option_id, null);
                                c.moveToFirst();
                                c.close();
                            }
                        }
                    }

                    if (question.has("restriction")) {
                        JSONObject restriction;
                        JSONArray restrictions = question.getJSONArray("restriction");

                        for (int k = 0; k < restrictions.length(); k++) {
                            restriction = restrictions.getJSONObject(k);

                            c = db.rawQuery("DELETE FROM restriction" + " WHERE question_id = " + question_id, null);
                            c.moveToFirst();
                            c.close();
                        }
                    }

                }
            }

            // Categories listed in the JSON are removed here and added again by saveDownloadedData
            // if they are missing.
            jsonarray = datos.getJSONArray("category");

            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject category = jsonarray.getJSONObject(i);
                c = db.rawQuery("DELETE FROM category WHERE _id = " + category.getInt("category_id"), null);
                c.moveToFirst();
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The database is closed on every path, including after a failed delete.
            db.close();
        }
    }

    /**
     * Inserts the form, its sections, questions, section links, options, option links,
     * restrictions and missing categories inside one transaction. An exception before
     * setTransactionSuccessful makes endTransaction roll everything back. Failures of
     * SQLiteDatabase.insert itself only return -1 and do not stop the loop.
     */
    private void saveDownloadedData(JSONObject datos) {
        DFSQLite dbDynamicForm = new DFSQLite(context);
        SQLiteDatabase db = dbDynamicForm.getWritableDatabase();
        db.beginTransaction();

        try {
            JSONArray jsonarray;

            Integer id = datos.getInt("form_id");

            if(id == null) throw new Exception("Form id es null");

            ContentValues form = new ContentValues();
            form.put("title", datos.getString("title"));
            // The server's form id becomes the row _id, which is why deleteDownloadedData must
            // remove the old row first.
            form.put("_id", id);

            db.insert("form", null, form);

            jsonarray = datos.getJSONArray("section");

            JSONObject section;

            for (int i = 0; i < jsonarray.length(); i++) {
                section = jsonarray.getJSONObject(i);

                Integer section_id = section.getInt("section_id");

                ContentValues sectionContentValues = new ContentValues();
                sectionContentValues.put("_id", section_id);
                // The section row's section_id column receives the form id, linking each section
                // to the form.
                sectionContentValues.put("section_id", id);

                db.insert("section", null, sectionContentValues);

                JSONObject question;
                JSONArray questions = section.getJSONArray("question");

                for (int j = 0; j < questions.length(); j++) {
                    question = questions.getJSONObject(j);

                    Integer question_id = question.getInt("question_id");

                    ContentValues q = new ContentValues();
                    q.put("_id", question_id);
                    q.put("category_id", question.getString("category_id"));
                    q.put("input_type_id", question.getInt("input_type_id"));
                    q.put("required", question.getInt("required"));
                    q.put("section_id", section_id);
                    q.put("text", question.getString("text"));

                    String typeName = "";
                    String pretext = "";
                    String question_type_id = "";

                    // Optional fields; a failure here only skips them and the question is still stored
                    try {
                        // Optional keys are matched case-insensitively by scanning all key names;
                        // any that are absent are stored as empty strings.
                        for (int y = 0; y < question.length(); y++) {
                            if (question.names().get(y).toString().equalsIgnoreCase("pretext")) {
                                pretext = question.getString("pretext");
                            } else {
                                if (question.names()
                                        .get(y)
                                        .toString()
                                        .equalsIgnoreCase("typeName")) {
                                    typeName = question.getString("typeName");
                                } else if (question.names()
                                        .get(y)
                                        .toString()
                                        .equalsIgnoreCase("question_type_id")) {
                                    question_type_id = question.getString("question_type_id");
                                }
                            }
                        }

                        q.put("question_type_id", question_type_id);
                        q.put("typeName", typeName);

                        q.put("pretext", pretext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A failing question insert is printed and skipped, but its options and
                    // restrictions are still inserted afterwards.
                    try {
                        db.insert("question", null, q);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (question.has("section")) {
                        ContentValues section_question = new ContentValues();
                        section_question.put("question_id", question_id);
                        section_question.put("section_id",question.getInt("section"));

                        db.insert("section_question", null, section_question);
                    }

                    if (question.has("option")) {
                        JSONObject option;
                        JSONArray options = question.getJSONArray("option");

                        for (int k = 0; k < options.length(); k++) {
                            option = options.getJSONObject(k);

                            Integer option_id = option.getInt("option_id");

                            ContentValues o = new ContentValues();
                            o.put("_id", option_id);
                            o.put("question_id", question_id);
                            o.put("text", option.getString("text"));

                            db.insert("option", null, o);

                            // An option only gets a section link when its "section" value is
                            // present and not JSON null.
                            if (!option.isNull("section")) {
                                ContentValues section_option = new ContentValues();
                                section_option.put("option_id", option_id);
                                section_option.put("section_id", option.getInt("section"));

                                db.insert("section_option", null, section_option);
                            }
                        }
                    }

                    if (question.has("restriction")) {
                        JSONObject restriction;
                        JSONArray restrictions = question.getJSONArray("restriction");

                        for (int k = 0; k < restrictions.length(); k++) {
                            restriction = restrictions.getJSONObject(k);

                            ContentValues r = new ContentValues();
                            r.put("question_id",question_id);
                            r.put("value", restriction.getInt("value"));
                            r.put("restriction_type", restriction.getInt("restriction_id"));

                            db.insert("restriction", null, r);
                        }
                    }
                }
            }

            JSONArray categories = datos.getJSONArray("category");

            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.getJSONObject(i);
                ContentValues ct = new ContentValues();

                // Categories already stored are not inserted again, so a category listed twice in
                // the JSON, or kept from earlier, produces no duplicate row.
                Cursor c = db.rawQuery("SELECT COUNT( _id) FROM category WHERE _id = "
                        + category.getInt("category_id"), null);
                c.moveToFirst();
                int count = c.getInt(0);
                c.close();

                if (count == 0) {
                    ct.put("_id", category.getInt("category_id"));
                    if (!category.isNull("cat_category_id"))
                        ct.put("cat_category_id", category.getInt("cat_category_id"));
                    ct.put("name", category.getString("name"));

                    db.insert("category", null, ct);
                }
            }
            // Marked successful only after all sections and categories have been processed;
            // endTransaction below commits or rolls back accordingly.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stopping the queue ends its dispatchers, so no further queued IP lookup runs after the view
     * is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }

    /**
     * Downloads a form definition for a MEU order with the MEU user id and uses its own progress
     * dialog. Status "0" stores the JSON, opens FormActivity for REQUEST_DINAMIC_FORM and shows
     * the next step; onActivityResult then resubmits when the form returns RESULT_OK. Other
     * statuses show the message.
     */
    private void downloadDfData(String idOrden, String numpet, String tipoId, Bundle bundle) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("Cargando formulario...");
        pd.show();
        DownloadDfDataTask downloadDfDataTask = new DownloadDfDataTask(context, glob.getUserIdMeu(), idOrden, tipoId);
        downloadDfDataTask.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String status, Object object, String message) {
                pd.dismiss();
                switch (status) {
                    case "0":
                        // On status "0" the form JSON arrives in the message argument, not in the
                        // object, and a null message means the petition has no access to the form.
                        if (message != null) {
                            try {
                                JSONObject json = new JSONObject(message);
                                try {
                                    deleteDownloadedData(json);
                                    saveDownloadedData(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Intent i = new Intent(context, FormActivity.class);
                                i.putExtra("formId", tipoId);
                                i.putExtra("NUMPET", numpet);
                                // Here NUMERO carries the order id, while downloadDataDF sends the
                                // phone number under the same key.
                                i.putExtra("NUMERO", idOrden);
                                i.putExtra("fromMEU", true);
                                getActivity().startActivityForResult(i, LivActivity.REQUEST_DINAMIC_FORM);
                                ((LivActivity)activity).selectFragment(newInstance(bundle), false);
                            } catch (Throwable t) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Formulario inactivo o inexistente");
                                builder.setMessage("El formulario se encuentra inactivo o no existe, contáctese con el administrador para más información");
                                builder.setCancelable(true);
                                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.show();
                            }
                        } else {
                            new AlertDialog.Builder(context)
                                    .setTitle("Error")
                                    .setMessage("Esta petición no tiene permisos para acceder a este formularios...")
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                        break;
                    // Every non-"0" status only shows the returned message, and the current step
                    // stays on screen.
                    default:
                        Funciones.makeAlert(context, "Aviso", message, false)
                                .setPositiveButton(getString(R.string.action_accept), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).show();
                        break;
                }
            }
        });
    }
}
