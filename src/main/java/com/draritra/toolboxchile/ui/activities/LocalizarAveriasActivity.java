/*
 * Lets the user report a located fault: pick a classification, element, damage type and
 * affectation from spinners, write an observation, take a photo, and send it all with the device
 * position. The option lists come from "01" and "02" requests that SearchElement sends and whose
 * XML replies it parses; the report goes out through Enviar_Averia. Both classes wrap their
 * payload in the same request envelope, send it with sendReplyTo, and hand a code ("0", "1" or
 * "-1"), data and a message to an OnTaskFinishedListener on the main thread. The photo passes from
 * the camera through the shared file field into the Base64 field b64image, which
 * guardarInformacion checks and Enviar_Averia reads.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Holds the form state between the camera result, the confirmation dialog and the send. The
 * activity's listeners, dialogs and both request classes read and change its fields.
 */
public class LocalizarAveriasActivity extends AppCompatActivity {

    /**
     * Parsed reply of the last successful report; element 1 is the text shown to the user.
     */
    private ArrayList<String> res;
    private String TAG = "Localizar Avería";
    /**
     * Never assigned, so it keeps the int default 0; capturarImagen sends that as the request code
     * and onActivityResult matches against it.
     */
    private static int TAKE_PICTURE;
    /**
     * Base64 of the 640x480 scaled photo. Null means no usable photo yet; it is reset to null
     * after a report is accepted.
     */
    private String b64image = null;
    /**
     * Absolute path of the capture file; the confirmation preview is read from it.
     */
    private String pathimage = "";
    /**
     * Capture target handed to the camera through FileProvider and read back with decodeFile when
     * the result has no bitmap extra.
     */
    private File file;

    private Spinner spElemento, dano, clas, afec;
    private EditText et;

    private MyLocationListener gps;
    NetworkChangeReceiver receiver;
    Geocoder geocoder;
    private Context mContext;
    private MaterialDialog progressDialog;
    Globales glob;
    AlertDialog.Builder dialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, ahead of any layout inflation.
        ThemeUtils.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_localizar_averias);
        Toolbar toolbar = findViewById(R.id.averiasToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mContext = this;
        // Used in the Enviar_Averia constructor to turn the GPS position into an address line.
        geocoder = new Geocoder(this);
        // Created on the application context; its latitude and longitude are read at send time,
        // both for geocoding and for the request.
        gps = new MyLocationListener(getApplicationContext());
        glob = (Globales) getApplicationContext();

        // One progress dialog reused by every request; showProgressDialog only changes its text.
        progressDialog = Funciones.createProgressDialog(mContext,"");

        // The photo always lands at Toolbox/test.jpg on external storage, so each new capture
        // overwrites the previous one.
        File jpgFileDir = new File(Environment.getExternalStorageDirectory(), "Toolbox");
        file = new File(jpgFileDir.getPath(), "test.jpg");
        pathimage = file.getAbsolutePath();

        // Deleting first means decodeFile in onActivityResult cannot pick up a photo left from an
        // earlier visit. A failed delete only shows a toast and the screen still opens.
        if(file.exists()){ //Borrar archivo si existe al entrar al activity
            if (!file.delete()){
                Toast.makeText(mContext, "Error al borrar archivo temporal", Toast.LENGTH_SHORT).show();
            }
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Save validates the form and opens the confirmation dialog; it sends nothing by itself.
        fab.setOnClickListener(view -> guardarInformacion(view));

        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab1);
        // Second button starts the camera.
        fab2.setOnClickListener(view -> capturarImagen(view));

        View v = findViewById(R.id.relative_notificar_averias);
        // The receiver is registered in onResume, and onPause unregisters it.
        receiver = new NetworkChangeReceiver(v,mContext,null);

        dialogBuilder = new AlertDialog.Builder(mContext);

        spElemento = (Spinner)findViewById(R.id.Spinner021);
        dano = (Spinner)findViewById(R.id.Spinner011);
        clas = (Spinner)findViewById(R.id.Spinner013);
        afec = (Spinner)findViewById(R.id.Spinner012);
        et = (EditText)findViewById(R.id.editText11);

        // Choosing a classification asks for its elements (operation "02") by list position and
        // fills the element spinner spElemento. The "01" result sets this spinner's adapter, and that makes
        // it select position 0, so the first load also leads into a "02" request.
        clas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position is the zero-based index as a string, so picking the third
                // classification sends "2"; the item text only feeds the progress message.
                searchElement("02", String.valueOf(position), parent.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // First load: one "01" request fills the classification, affectation and damage spinners.
        searchElement("01","","");

    }

    /**
     * Shows the progress dialog, sends the request and, on the main thread, fills spinners or
     * shows an error dialog by result code. Each retry calls this method again with the same three
     * arguments, so a retry repeats the request exactly.
     */
    public void searchElement(String operationId, String position, String elementSelected) {

        // An empty elementSelected (the "01" call) gives the generic "Cargando..." text; otherwise
        // the chosen classification is named.
        showProgressDialog(!elementSelected.isEmpty() ? "Buscando elementos de " + elementSelected + "..."
                : "Cargando...");

        new SearchElement(operationId, position, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String code, Object res, String error) {

                // Dismissed before any branch so the error dialogs below are not hidden behind it.
                dismissProgressDialog();

                switch (code){

                    case "0":

                        // On "0" res holds lists whose first entry is a tag and whose remaining
                        // entries are the options, for example ["TYPE","X","Y"] gives the options
                        // X and Y.
                        ArrayList<ArrayList<String>> tagLists = (ArrayList<ArrayList<String>>) res;

                        // The "01" and "02" checks are separate ifs, but only one can match a
                        // given operationId.
                        if(operationId.equals("01")) {

                            List<String> clas = null;
                            List<String> afec = null;
                            List<String> dan = null;

                            // A tag that appears more than once keeps the last list found;
                            // subList(1, size) is a view over the parsed list without its tag.
                            for (ArrayList<String> list : tagLists) {
                                if (list.get(0).equals("CLASSIFICATION")) {
                                    clas = list.subList(1, list.size());
                                }

                                if (list.get(0).equals("AFFECTATION")) {
                                    afec = list.subList(1, list.size());
                                }

                                if (list.get(0).equals("TYPE")) {
                                    dan = list.subList(1, list.size());
                                }
                            }

                            // All three lists are needed before any spinner is touched, so a
                            // partial reply leaves all three unchanged and offers a retry of the
                            // same request.
                            if(clas == null || afec == null || dan == null) {

                                Funciones.makeAlert(mContext,
                                        null,
                                        "Problema al obtener la respuesta. Por favor reintente",
                                        false)
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                searchElement(operationId, position, elementSelected);
                                            }
                                        }).show();
                                return;
                            }

                            // Setting this adapter makes the classification spinner select
                            // position 0, which starts the "02" request through the listener set
                            // in onCreate.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_material, clas);
                            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            LocalizarAveriasActivity.this.clas.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(mContext, R.layout.spinner_item_material, afec);
                            adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            LocalizarAveriasActivity.this.afec.setAdapter(adapter2);
                            adapter2.notifyDataSetChanged();

                            ArrayAdapter<String> adapter3 = new ArrayAdapter<>(mContext, R.layout.spinner_item_material, dan);
                            adapter3.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            LocalizarAveriasActivity.this.dano.setAdapter(adapter3);
                            adapter3.notifyDataSetChanged();
                        }

                        // Only the element spinner changes; classification, affectation and damage
                        // keep their lists.
                        if(operationId.equals("02")){

                            List<String> element = null;

                            // Same tag scan as above; only the "ELEMENT" list is used and a later
                            // duplicate wins.
                            for (List<String> list : tagLists){
                                if (list.get(0).equals("ELEMENT")){
                                    element = list.subList(1, list.size());
                                }
                            }

                            // A reply without an "ELEMENT" list leaves the element spinner as it
                            // was and offers the same request again.
                            if(element == null){

                                Funciones.makeAlert(mContext,
                                        null,
                                        "Problema al obtener la respuesta. Por favor reintente",
                                        false)
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                searchElement(operationId, position, elementSelected);
                                            }
                                        }).show();
                                return;
                            }

                            // Replacing the adapter drops the earlier element choice; the new
                            // first item is selected.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_material, element);
                            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                            LocalizarAveriasActivity.this.spElemento.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                        }

                        break;

                    // Code "1" is a parse or data failure from SearchElement; the only button
                    // closes the screen.
                    case "1":

                        Funciones.makeAlert(mContext, null, error, false)
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).show();

                        break;

                    // Code "-1" is a timeout or connection failure. Closing leaves the spinners as
                    // they were, so a "01" failure can leave them empty and an "02" failure keeps
                    // the previous elements.
                    case "-1":

                        Funciones.makeAlert(mContext, "Atención", error, false)
                                .setPositiveButton(getString(R.string.action_retry), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    searchElement(operationId, position, elementSelected);
                                }).setNegativeButton(getString(R.string.action_close), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                }).create().show();

                        break;

                }

            }
        }).execute();

    }

    /**
     * Sets text, blocks cancelling, then shows; calling it while already showing only updates the
     * text.
     */
    public void showProgressDialog(String message){
        progressDialog.setContent(message);
        // Not cancellable, so the dialog stays up until the listener's dismiss, and the user
        // cannot start a second request over it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Safe to call when nothing is showing; both request listeners call it first on every outcome.
     */
    public void dismissProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the receiver only listens while the screen is in the foreground.
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That case is ignored.
        try {
            unregisterReceiver(receiver);
        }catch (IllegalArgumentException e){
        }
    }

    /**
     * Starts the camera with the shared capture file as output. The result arrives in
     * onActivityResult with request code TAKE_PICTURE.
     */
    public void capturarImagen(View view){

        Intent intentCapturar = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // getUriForFile throws IllegalArgumentException when no provider is declared for this
        // authority or when the file is outside the provider's configured paths.
        Uri uri2 = FileProvider.getUriForFile(mContext, "com.draritra.toolboxchilebeta.provider", file);

        // From API 24 the camera app needs explicit read and write grants on the content URI.
        // setFlags replaces any flags already on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentCapturar.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // With EXTRA_OUTPUT the camera writes the full image to the file instead of returning a
        // thumbnail.
        intentCapturar.putExtra(MediaStore.EXTRA_OUTPUT, uri2);
        startActivityForResult(intentCapturar, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Results for other request codes pass through without effect.
            if (requestCode == TAKE_PICTURE)
            {
                if (resultCode == RESULT_OK)
                {
                    Bitmap foto = null;

                    // A result with an "output" extra gives the bitmap. Any other result is read back
                    // from the output file.
                    if(data != null && data.hasExtra("output")) {
                        foto = (Bitmap) data.getParcelableExtra("output");
                    }else{
                        foto = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }

                    if (foto != null){

                        try {
                            // Scales to exactly 640x480 whatever the source proportions, so a
                            // 3000x4000 portrait shot is squeezed into landscape size. A failure
                            // here is only printed and b64image keeps its earlier value.
                            Bitmap fotoNew = Bitmap.createScaledBitmap(foto, 640, 480, true);

                            if (fotoNew != null) {
                                b64image = Funciones.encodeTobase64(fotoNew);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                }
                else
                {
                    Toast.makeText(mContext, "Error al tomar la foto.", Toast.LENGTH_SHORT).show();
                }
            }
        }catch(OutOfMemoryError oome) {
            // Decoding a full camera image can exhaust the heap; the screen is closed instead of
            // continuing with a partial photo.
            oome.printStackTrace();
            Funciones.makeAlert(mContext, "Error", "No hay suficiente memoria para tomar la foto. Por favor liberar espacio e intentarlo nuevamente", false)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((Activity)mContext).finish();
                        }
                    }).show();
        }catch (Exception ex) {
            // Any other failure while handling the result also closes the screen after the alert.
            ex.printStackTrace();
            Funciones.makeAlert(mContext, "Error", "Hubo un error por favor intentarlo nuevamente", false)
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((Activity)mContext).finish();
                        }
                    }).show();
        }
    }

    /**
     * Checks that an observation, a photo and an element exist, in that order, then shows a
     * confirmation dialog with the four spinner choices, the observation and a preview.
     */
    public void guardarInformacion(View view){

        // Validation stops at the first missing item: with no observation and no photo, only the
        // observation message appears.
        String observacion = et.getText().toString();

        if(observacion.isEmpty()){
            Funciones.makeResultAlert(mContext,"Debe ingresar una observación",false).show();
        }else if(b64image == null){
            Funciones.makeResultAlert(mContext,"Debe tomar una fotografía",false).show();
        }else if(spElemento.getSelectedItem() == null){
            Funciones.makeResultAlert(mContext,"Debe seleccionar un elemento",false).show();
        }else {

            // The other three spinners are assumed to have a selection once elements are loaded,
            // since their lists come from the same "01" reply.
            final String objeto = spElemento.getSelectedItem().toString();
            final String tipodano = dano.getSelectedItem().toString();
            final String afectacion = afec.getSelectedItem().toString();
            final String clasificacion = clas.getSelectedItem().toString();

            Bitmap imgbtm;

            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_averia);

            dialog.setTitle("¿Todo Correcto?");

            TextView tv1 = (TextView) dialog.findViewById(R.id.dialogaveria_elemento);
            TextView tv2 = (TextView) dialog.findViewById(R.id.dialogaveria_siniestro);
            TextView tv3 = (TextView) dialog.findViewById(R.id.dialogaveria_comentario);

            TextView tv4 = (TextView) dialog.findViewById(R.id.dialogaveria_afectacion);
            TextView tv5 = (TextView) dialog.findViewById(R.id.dialogaveria_clasificacion);

            tv1.setText(objeto);
            tv2.setText(tipodano);
            tv3.setText(observacion);

            tv4.setText(afectacion);
            tv5.setText(clasificacion);


            // The preview is decoded again from the capture file at 200x200 rather than from
            // b64image; if memory runs out the dialog opens without a preview.
            try {
                imgbtm = Funciones.resizeBitmap(pathimage, 200, 200);

                ImageView imwiew = (ImageView) dialog.findViewById(R.id.dialogaveria_captura);
                imwiew.setImageBitmap(imgbtm);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }


            // Green confirms and sends, red only closes. Confirming leaves this dialog open behind
            // the progress dialog and the result alert.
            final FloatingActionButton ok_diagreenbtn = (FloatingActionButton) dialog.findViewById(R.id.dialogaveria_ok);
            final FloatingActionButton ok_diagredbtn = (FloatingActionButton) dialog.findViewById(R.id.dialogaveria_nok);
            ok_diagreenbtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The values come from toString on selected items, so the "Falta información"
                    // branch is reached only if one of them is null.
                    if (objeto != null && tipodano != null && afectacion != null && clasificacion != null) {
                        enviarAveria(objeto, tipodano, afectacion, clasificacion, observacion);
                    } else{
                        Funciones.makeResultAlert(mContext, "Falta información", false).show();
                    }
                }
            });
            ok_diagredbtn.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        }

    }

    /**
     * Shows the progress dialog and sends the report. On success it reads the reply, clears the
     * form and finishes on acknowledgement; on any other code it offers a retry with the same
     * arguments.
     */
    private void enviarAveria(String element, String damage, String affectation, String classification, String observation) {

        showProgressDialog("Enviando Avería Localizada...");

        // The constructor runs geocoding at once, before execute sends anything.
        new Enviar_Averia(element, damage, affectation, classification, observation).execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String code, Object res, String respuesta) {

                dismissProgressDialog();

                // Enviar_Averia only reports "0" or "-1", so default in practice handles the "-1"
                // failures.
                switch (code){

                    case "0":

                        // With code "0" the respuesta argument carries the parsed response data, not
                        // an error message. The literal "GPS" marks a location failure.
                        if (respuesta.equals("GPS")){
                            Funciones.makeResultAlert(mContext,"Error con GPS",false).show();
                        }else {

                            try {
                                // setLocation splits the reply into a list; entry 1 is the message
                                // shown below. A parse error is only printed, leaving the form
                                // filled and no alert shown.
                                LocalizarAveriasActivity.this.res = XMLParser.setLocation(respuesta);
                                et.setText("");
                                b64image = null;

                                // Aceptar closes the screen, so a report that is accepted ends the
                                // flow.
                                Funciones.makeAlert(mContext, null, LocalizarAveriasActivity.this.res.get(1), false)
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                            }
                                        }).show();

                                // A 50 ms vibration confirms the send alongside the alert.
                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(50);

                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        break;

                    // respuesta here carries the failure message from Enviar_Averia.
                    default:

                        Funciones.makeAlert(mContext, "Atención", respuesta, false)
                                .setPositiveButton(getString(R.string.action_retry), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    // Retrying builds a new Enviar_Averia, so the address is
                                    // geocoded again from the current GPS values and the still-set
                                    // b64image is sent again.
                                    enviarAveria(element, damage, affectation, classification, observation);
                                }).setNegativeButton(getString(R.string.action_close), (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                }).create().show();

                        break;

                }

            }
        });

    }

    /**
     * Sends a damage catalogue request ("01" for the option lists, "02" for the elements of one
     * classification) and parses the reply into tagged lists for the listener.
     */
    private class SearchElement{

        private String operationId;
        private String positionSelected;
        private MQRequestMovistar MQ;
        /**
         * True until a reply arrives, so onError reports only when nothing was received.
         */
        private boolean timeout;
        private OnTaskFinishedListener onTaskFinishedListener;
        /**
         * code and errorMSG stay "" unless a catch sets them; the success call passes errorMSG as
         * "".
         */
        String errorMSG = "", code = "";

        /**
         * positionSelected is "" for "01" and the classification index for "02".
         */
        public SearchElement(String operationId, String positionSelected, OnTaskFinishedListener onTaskFinishedListener){
            this.operationId = operationId;
            this.positionSelected = positionSelected;
            this.onTaskFinishedListener = onTaskFinishedListener;
        }

        /**
         * Builds the request, sends it, and reports exactly one outcome through the listener, from
         * onError or from onNext.
         */
        public void execute(){

            final String imei = Funciones.getDeviceIMEI(mContext);
            // Timestamp in yyyy-MM-dd HH:mm:ss in the device time zone; the same value goes into
            // the envelope header and the inner SOAP body.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            // The SOAP body sits inside CDATA so its markup is not parsed as part of the envelope.
            String request = "<Request><Header><Id>555562515</Id><Datetime>"+timestamp+"</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.RequestDamage</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                    SoapRequest.getDamage(operationId,timestamp,imei,positionSelected)+
                    "]]></Parameter></Data></Request>";

            // Reset before sending so a reused instance starts in the waiting state.
            timeout = true;

            // The helper is fetched by the device IMEI read above.
            MQ = MQRequestMovistar.getInstance(imei);

            // The timeout is given in seconds. The listener gets "-1" only when no reply came: with
            // the timeout message when the error's class name contains "TimeoutException", else
            // with the connection message.
            MQ.sendReplyTo(request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                        if (timeout){

                            // The error type is matched by simple class name, so any class whose
                            // name contains TimeoutException gets the timeout message.
                            if (e.getClass().getSimpleName().contains("TimeoutException")){
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {

                        // items stays null when a step fails, which sends the else branch below.
                        ArrayList<ArrayList<String>> items = null;
                        // Cleared first so a later onError on this stream does not add a second
                        // report.
                        timeout = false;
                        String response = "", mngResponse= "";

                        try {
                            response =  stompMessage.getPayload();
                            // Two steps: getMNGData pulls the inner data from the payload, then
                            // getDamage turns it into tagged lists.
                            mngResponse = XMLParser.getMNGData(response);
                            items = XMLParser.getDamage(mngResponse);
                        }catch (ConnectTimeoutException e){
                            // ConnectTimeoutException extends IOException, so its catch has to
                            // come before the IOException catch or the code does not compile. It
                            // maps to "-1", which lets the user retry; the parse failures below
                            // map to "1", which closes the screen.
                            e.printStackTrace();
                            code = "-1";
                            errorMSG = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        }catch (SAXException e){
                            e.printStackTrace();
                            // Each Crashlytics record holds the tag, the stack trace and the raw
                            // response payload.
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "1";
                            errorMSG = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        }catch (ParserConfigurationException e){
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "1";
                            errorMSG = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        }catch (IOException e){
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "1";
                            errorMSG = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        }catch (Exception e){
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "1";
                            errorMSG = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // Success needs the damage data parsed. Otherwise the code and message set
                        // by the matching catch are passed on.
                        if (items != null){
                            onTaskFinishedListener.onFinish("0", items, errorMSG);
                        }else{
                            onTaskFinishedListener.onFinish(code, null, errorMSG);
                        }

                    }
                });

        }

    }

    /**
     * Geocodes the current position, then sends the report with the photo and the four choices,
     * and reports "0" with the reply data or "-1" with a message.
     */
    private class Enviar_Averia{

        /**
         * The four spinner values and the observation, copied unchanged into the SOAP body.
         */
        private String element, damage, affectation, classification, observation;
        private String code;
        private String address;
        /**
         * Same rule as in SearchElement: only a missing reply lets onError report.
         */
        private boolean timeout;

        /**
         * Geocoding runs here on the calling thread, the UI thread when called from the
         * confirmation button, before any network request.
         */
        public Enviar_Averia(String element, String damage, String affectation, String classification, String observation){

            List<Address> addresses = null;

            // Any failure, such as no geocoder service or invalid coordinates, is only printed and
            // leaves addresses null.
            try {
                addresses = geocoder.getFromLocation(gps.getLatitude(),
                        gps.getLongitude(),
                        1); // 1 for one result

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Null or empty results send the fallback "desconocida"; otherwise the first Address's
            // toString() is sent as is.
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0).toString();
            } else {
                address = "desconocida";
            }

            this.element = element;
            this.damage = damage;
            this.affectation = affectation;
            this.classification = classification;
            this.observation = observation;
        }

        /**
         * Sends the report and calls the listener once, from onError or onNext.
         */
        public void execute(OnTaskFinishedListener onTaskFinishedListener){

            // Same IMEI and timestamp format as SearchElement; the timestamp is read at send time,
            // not when the object was built.
            final String imei = Funciones.getDeviceIMEI(mContext);
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // b64image is read here at send time, and the empty last argument goes into the SOAP
            // body unchanged.
            String request = "<Request><Header><Id>555562515</Id><Datetime>"+timestamp+"</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.Location</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                    SoapRequest.setLocation( timestamp, b64image,
                            element, damage, classification, affectation, address, observation,
                            Double.toString(gps.getLatitude()),
                            Double.toString(gps.getLongitude()),
                            imei, "")+
                    "]]></Parameter></Data></Request>";

            // Set before subscribing so onError can tell a missing reply from one that has already
            // been handled.
            timeout = true;

            MQRequestMovistar MQ = MQRequestMovistar.getInstance(imei);

            MQ.sendReplyTo(request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        // After a reply, onError stays silent and the listener is not called
                        // twice.
                        if (timeout){

                            if (e.getClass().getSimpleName().contains("TimeoutException")){
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }

                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {

                        // Marks the reply as handled before parsing, whether or not parsing works.
                        timeout = false;
                        String response = "", mngResponse = null;
                        String errorMSG;

                        try {
                            response = stompMessage.getPayload();
                            mngResponse = XMLParser.getMNGData(response);
                            // Entry 0 is stored as code and entry 1 as errorMSG; neither reaches
                            // the listener when mngResponse was extracted.
                            ArrayList<String> list = XMLParser.getReturnCode(mngResponse);
                            code = list.get(0);
                            errorMSG = list.get(1);
                        }catch (ConnectTimeoutException e){
                            // Every failure maps to "-1", so enviarAveria always offers a retry.
                            // The ConnectTimeoutException catch comes before IOException because
                            // it is a subclass.
                            e.printStackTrace();
                            code = "-1";
                            errorMSG = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        }catch (IOException e){
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            errorMSG = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        }catch (Exception e){
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            errorMSG = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // Success depends only on getMNGData: once it returns non-null, "0" goes
                        // out with the raw data even if getReturnCode then threw, and enviarAveria
                        // parses that data itself.
                        if(mngResponse != null){
                            onTaskFinishedListener.onFinish("0", null, mngResponse);
                        }else{
                            onTaskFinishedListener.onFinish(code, null, errorMSG);
                        }

                    }
                });

        }

    }

}
