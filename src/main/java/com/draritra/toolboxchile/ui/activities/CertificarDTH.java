/*
 * Shows the DTH decoders of a customer's television service as rows and certifies each one, either
 * by scanning a QR code shown on screen or by a three-photo OCR sequence, then reports the result
 * to a backend. On creation, Ordenar_informacion parses the XML passed in the "XML" intent extra
 * off the main thread, fills decos once and inflates one row per decoder with vistaDecosDTH. A
 * row's camera button goes to ListenerQr for models listed in the global QR set, and to
 * takeOCRPictures for all other models. Photos come back through onActivityResult and go to
 * sendOcr, which steps stateFoto from 1 to 3. QR codes go to sendQr, which sends them through
 * EnviarQR over an MQ reply-to request. Most steps share the activity fields position, stateFoto,
 * Id and the current deco's model and serials, so one certification must finish or be cancelled
 * before another starts; a success marks the deco verified, clears the rows and runs
 * Ordenar_informacion again.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.orhanobut.hawk.Hawk;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.objects.Boton;
import com.draritra.toolboxchile.objects.DecoDTH;
import com.draritra.toolboxchile.tasks.SendOCRTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class CertificarDTH extends AppCompatActivity {

    /**
     * Request code for the camera intent; onActivityResult matches it to decide that a photo, not
     * a scan, has returned.
     */
    private static int TAKE_PICTURE = 1;
    private static int SELECT_PICTURE = 2;
    private static int SCAN_QR = 3; // pasa a 49374 (0xC0DE) al iniciar el escaneo
    /**
     * Fields of the deco row built most recently; each vistaDecosDTH call overwrites it.
     */
    private String[] data;
    /**
     * One DecoDTH per identification index, addressed by position; entries are created only on the
     * first parse, so their verified state and potencia survive each rebuild of the list.
     */
    private ArrayList<DecoDTH> decos;
    private ArrayList<String> decos_reg;
    private ArrayList<String> datos_cliente_reg;
    private ArrayList<String> TypeSerial;
    private ArrayList<String> ActSerial;
    private ArrayList<String> res;
    /**
     * Raw XML from the launching intent; Ordenar_informacion parses it again on every rebuild.
     */
    private String output;
    private NetworkChangeReceiver receiver;
    /**
     * Set only when onPause actually unregistered the receiver, so onResume registers it again
     * only in that case.
     */
    private boolean receiverPaused = false;
    /**
     * File paths for the three OCR photos, one per stateFoto step; the camera writes to them,
     * onActivityResult reads them back, and all three are deleted after step 3 succeeds.
     */
    private String nombreRutaFotoTexto;
    private String nombreRutaFotoFecha;
    private String nombreRutaFotoTv;
    private int indiceDeco; //indice de decos y de icono al mismo tiempo
    private ArrayList<String> pares;
    private String parActual;
    private int left;
    private EditText valor;
    private int cantDecos;
    /**
     * Index of the deco being certified: it comes from the clicked view's id (every view in a row
     * carries the row index as id) and is overwritten from the OCR task's success reply.
     */
    private int position;
    private ArrayList<Integer> ids_botones;
    private ArrayList<Integer> ids_contenidos;
    private Context mContext;
    /**
     * Appointment number taken from the globals and sent with both OCR and QR requests.
     */
    private String apptNumber;
    private ConnectivityManager conMan;
    /**
     * Container for the deco rows; it is emptied after each successful certification and then
     * refilled by Ordenar_informacion.
     */
    private LinearLayout LContenido;
    private String base64Texto = null;
    private String base64Fecha = null;
    private String base64Tv = null;
    /**
     * Current OCR step, 1 to 3. It advances only on a successful sendOcr reply, and returns to 1
     * on cancelling the photo prompt or after step 3 succeeds.
     */
    private Integer stateFoto = 1;
    private Globales glob;
    private AlertDialog alertDialog;
    private AlertDialog alertDialogOcr1;
    private AlertDialog alertDialogOcr2;
    private AlertDialog alertDialogOcr3;
    private String Phone;
    /**
     * Identifier returned by the server for photo 1 and sent with each later photo; the first
     * request carries the empty string.
     */
    private String Id = "";
    private Boolean foto1 = false;
    /**
     * Model and serials of the deco being certified: takeOCRPictures stores them trimmed,
     * ListenerQr stores them as given, and onActivityResult and sendOcr read them later.
     */
    String modeloDeco;
    String serieDeco;
    String serieTarjeta;
    private String TAG = "Certificar_DTH";
    /**
     * True until the first successful parse has filled decos; later rebuilds reuse the existing
     * DecoDTH objects instead of adding new ones.
     */
    boolean firstCreate;


    private int idButton = R.layout.layoutbuttontopologica;
    private int contentlayout = R.layout.contenidolayout;
    private boolean isTV = false;
    private String name = "";
    private ArrayList<Integer> nodesIn;
    private Timer timer;
    private MyLocationListener gps;
    private Geocoder geocoder;
    /**
     * Supplies the coordinates attached to each photo and QR request; they are read when the
     * result arrives, not when the camera or scanner starts.
     */
    private MyLocationListener locationListener;
    public static final int REQUEST_CODE = 0;

    /**
     * Sets up the toolbar and the connectivity receiver, reads the phone and appointment number
     * from the Application object, prepares the Toolbox folder and photo paths, and finally starts
     * the asynchronous parse that builds the rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Gestionar el theme a mostrar en la activity
        ThemeUtils.applyTheme(this);
        // The theme is applied before super.onCreate and setContentView so the views inflated
        // below already use it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_certificar_dth);
        Toolbar dthToolbar = (Toolbar) findViewById(R.id.dthToolbar);
        setSupportActionBar(dthToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        View v = findViewById(R.id.content_certificar__dth);
        receiver = new NetworkChangeReceiver(v, this, null);
        // This registration is paired with the unregister in onPause; onResume registers again
        // only after that pause.
        registerReceiver(receiver,filter);

        // The Application object holds shared settings for this screen: phone, appointment number,
        // QR-capable models, MQ timeout, theme and the DTH status flag.
        glob = ((Globales)getApplicationContext());
        mContext = this;
        Phone = glob.getPhone();
        Intent i = getIntent();
        output = i.getStringExtra("XML");
        conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        apptNumber = glob.getToaNumber();

        LContenido = (LinearLayout) findViewById(R.id.content_cetificar_DTH);

        valor=(EditText)findViewById(R.id.editText11);

        decos = new ArrayList<>();
        decos_reg = new ArrayList();
        datos_cliente_reg= new ArrayList(); //Arreglo para guardar informacion de cliente
        TypeSerial = new ArrayList(); //Arreglo para guardar el tipo de equipo
        ActSerial = new ArrayList();
        indiceDeco=0;
        firstCreate = true;
        locationListener = new MyLocationListener(this);

        // The folder sits at the root of external storage; if mkdir fails an alert is shown but
        // the activity goes on and keeps using paths inside it.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Toolbox");
        // Comprobamos si existe el directorio
        if (!mediaStorageDir.exists()) {
            // si no existe, lo creamos
            if (!mediaStorageDir.mkdir()) {
                Funciones.makeAlertPositive(this, null, "Error al crear la carpeta Toolbox", false, false).show();
            }
        }

        // Fixed file names, so each new photo of a step overwrites the previous file of that step.
        nombreRutaFotoTexto = Environment.getExternalStorageDirectory() + "/Toolbox/test1.jpg";
        nombreRutaFotoFecha = Environment.getExternalStorageDirectory() + "/Toolbox/test2.jpg";
        nombreRutaFotoTv = Environment.getExternalStorageDirectory() + "/Toolbox/test3.jpg";
        // Parsing runs on a background thread; decos and the rows exist only once its
        // onPostExecute has run.
        new Ordenar_informacion().execute(new String[0]);

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered in onCreate and again in onResume after a pause. Unregistering
        // one that is not registered throws IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(receiver);
            receiverPaused = true;
        } catch(IllegalArgumentException e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering only after a real unregister avoids registering the same receiver twice.
        if (receiverPaused) {
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverPaused = false;
        }
    }

    /**
     * Builds one deco row. datos holds three ';'-separated fields, each with the value after '&':
     * "M&ABC-12X;S&123;T&456" gives model "ABC-12X", deco serial "123" and card "456". Fewer
     * fields or a field without '&' throws, and the caller's catch then stops adding later rows.
     * The row's buttons reflect decos.get(posicion), so that entry must already exist.
     */
    public View vistaDecosDTH(String datos, int posicion){
        // Crea la vista de un deco DTH con sus botones de certificación


        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tmp = inflator.inflate(R.layout.layouttexto2, (LinearLayout) findViewById(R.id.rl_item_deco), false);
        // Every view that can be clicked gets the row index as its id, which is how click handlers
        // recover the deco through v.getId().
        tmp.setId(posicion);
        data = datos.split(";");
        String[] serieTC = data[1].split("&");
        String serie = serieTC[1];
        String[] tarjeta = data[2].split("&");
        String desc_tarjeta = tarjeta[1];
        Boolean enable = false;
        String descr_modelo = data[0].split("&")[1];
        // Set of "a&b" entries naming the models certified by QR instead of photos.
        Set<String> qr_modelo = glob.getCertDecoQr();
        // Se habilita la certificación por QR si el modelo figura en la lista de modelos certificables por QR.
        if (qr_modelo != null && !qr_modelo.isEmpty()){
            // Each entry has the form "a&b". A model qualifies when its lower-cased description
            // contains both a and b. For example, "abc&12" matches "ABC-12X". Both sides are
            // compared in lower case. An entry without '&' throws.
            for ( String model : qr_modelo) {
                String[] desc = model.split("&");
                if (descr_modelo.toLowerCase().indexOf(desc[0].toLowerCase()) > -1 && descr_modelo.toLowerCase().indexOf(desc[1].toLowerCase()) > -1) {
                    enable=true;
                }
            }
        }


        String texto= descr_modelo + "\nDeco: "+serie+"\nTarjeta: "+desc_tarjeta;
        TextView tw_DescrDTH = (TextView) tmp.findViewById(R.id.textView2);
        tw_DescrDTH.setId(posicion);
        tw_DescrDTH.setText(texto);
        ImageButton servicio_icono = (ImageButton) tmp.findViewById(R.id.imageButton1);
        servicio_icono.setId(posicion);
        ImageButton bCamera = (ImageButton) tmp.findViewById(R.id.btn_camara_dth);
        bCamera.setId(posicion);
        ImageButton bOk = (ImageButton) tmp.findViewById(R.id.bOK_dth);
        bOk.setId(posicion);
        ImageButton bNoOk = (ImageButton) tmp.findViewById(R.id.bNok_dth);
        bNoOk.setId(posicion);
        TextView tvPotencia = (TextView) tmp.findViewById(R.id.potenciaSeñalDTH);
        tvPotencia.setId(posicion);

        // A verified deco hides the camera and shows the OK button, which displays its stored
        // potencia; a deco marked NOK shows the not-OK button instead.
        if (decos.get(posicion).getVerOK()){
            bCamera.setVisibility(View.INVISIBLE);
            bOk.setVisibility(View.VISIBLE);
            bOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Funciones.makeAlert(mContext, "Resultado", "Potencia: " + decos.get(posicion).getPotencia(), true).show();
                }
            });

        }else if(decos.get(posicion).getVerNOK()){
            if (bCamera.getVisibility() == View.INVISIBLE){
                bCamera.setVisibility(View.VISIBLE);
            } else if (bOk.getVisibility() == View.VISIBLE){
                bOk.setVisibility(View.INVISIBLE);
            }
            bNoOk.setVisibility(View.VISIBLE);
        }
        // Any deco not yet verified keeps its camera button, so a NOK deco can be certified again.
        if (!decos.get(posicion).getVerOK()) {
            bCamera.setVisibility(View.VISIBLE);
        }

        String modelo_deco=data[0].split("&")[1];
        String serie_deco =data[1].split("&")[1];
        String serie_tarjeta = data[2].split("&")[1];

        // The strings are captured per row, so a click always certifies the deco of its own row,
        // even though the activity fields are shared.
        if (enable){
            bCamera.setOnClickListener(new ListenerQr(modelo_deco, serie_deco, serie_tarjeta));
        }else{
            bCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The OCR path starts at whatever stateFoto currently holds, so a sequence
                    // left at step 2 resumes there even from another row.
                    takeOCRPictures(v, modelo_deco, serie_deco, serie_tarjeta);
                }
            });
        }




        indiceDeco++;
        return tmp;
    }

    /**
     * Stores the deco's model and serials trimmed, takes the row index from the view when one is
     * given, and shows the prompt for the current step. For example, with stateFoto 2 the title is
     * "Foto 2" and the prompt asks for the date section of the screen.
     */
    final void takeOCRPictures(View v, String modeloDeco, String serieDeco, String serieTarjeta) {

        this.modeloDeco = modeloDeco.trim();
        this.serieDeco = serieDeco.trim();
        this.serieTarjeta = serieTarjeta.trim();

        // Calls that continue the sequence pass null and so keep the position set by the previous
        // reply.
        if(v!=null) position = v.getId();

        String message="";
        switch(stateFoto){

            case 1:
                message="Tomar foto a sección de códigos en pantalla";
                break;
            case 2:
                message="Tomar foto a sección de fecha en pantalla";
                break;
            case 3:
                message="Tomar foto a televisor";
                break;

        }

        String title= String.format(Locale.getDefault(), "Foto %d", stateFoto);

        // alertDialogOcr1 is reassigned on each call, so the open prompt is dismissed first;
        // otherwise it would stay on screen with nothing holding it.
        dismissPictureDialog();
        showPictureDialog(title, message);


    }

    /**
     * Accepting launches the camera for the current step; cancelling sets the sequence back to
     * photo 1, so the next attempt starts from the first photo.
     */
    private void showPictureDialog(String title, String message){

        alertDialogOcr1 = Funciones.makeAlert(mContext, title, message, false)
                .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        capturarImagen(null);
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stateFoto = 1;
                    }
                }).create();

        alertDialogOcr1.show();
    }

    private void dismissPictureDialog() {
        if (alertDialogOcr1 != null && alertDialogOcr1.isShowing()) {
            alertDialogOcr1.dismiss();
        }
    }

    private Boton getButton(ArrayList<String> id, String st_id){

        Boton bt = null;
        for(String rtuv : id){
            String st_rt_in = rtuv.split(";")[0];
            if(st_rt_in.equalsIgnoreCase(st_id)){

            }

        }
        return bt;
    }



    /**
     * Starts the barcode scanner on camera 0 for every code format, with the beep off and the
     * scanned image kept.
     */
    public void callZXingQR(View v) {
        // Inicia la actividad de escaneo de códigos
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("Escaneando...");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
        // The request code is stored after the scan is launched; the result comes back later
        // through onActivityResult, by which time SCAN_QR already matches.
        SCAN_QR = integrator.REQUEST_CODE;
    }

    /**
     * The camera app writes the full-size photo to the file of the current step. The photo is read
     * back from that path, not from the result intent. If no app handles the capture intent,
     * nothing happens. A stateFoto outside 1 to 3 leaves photoUri null.
     */
    public void capturarImagen(View v) {


        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            Uri photoUri = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

                switch(stateFoto){
                    case 1:
                        photoUri = Uri.fromFile(new File(nombreRutaFotoTexto));

                        break;
                    case 2:
                        photoUri = Uri.fromFile(new File(nombreRutaFotoFecha));
                        break;
                    case 3:
                        photoUri = Uri.fromFile(new File(nombreRutaFotoTv));
                        break;
                }

            } else {
                switch(stateFoto){
                    case 1:
                        photoUri = FileProvider.getUriForFile(mContext, "com.draritra.toolboxchilebeta.provider", new File(nombreRutaFotoTexto));
                        break;
                    case 2:
                        photoUri = FileProvider.getUriForFile(mContext, "com.draritra.toolboxchilebeta.provider", new File(nombreRutaFotoFecha));
                        break;
                    case 3:
                        photoUri = FileProvider.getUriForFile(mContext, "com.draritra.toolboxchilebeta.provider", new File(nombreRutaFotoTv));
                        break;
                }

            }

            // The grant flags let the camera app write to the content Uri it receives.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, TAKE_PICTURE);
        }
    }

    /**
     * Routes by request code: camera results become an OCR send for the current step, and scan
     * results become a QR send for the stored deco.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This activity's result is set to OK with the incoming intent for every returning result,
        // whatever its outcome.
        setResult(RESULT_OK, data);
        String fotoBase64 = "";
        if(requestCode == TAKE_PICTURE){
            if (resultCode == RESULT_OK) {

                Double latPoint = locationListener.getLatitude();
                Double lonPoint = locationListener.getLongitude();
                String Latitud = String.valueOf(latPoint);
                String Longitud = String.valueOf(lonPoint);
                switch(stateFoto){

                    case 1:
                        // Taking photo 1 sets the global DTH status to NOK; only a completed step
                        // 3 or a QR success sets it to OK.
                        glob.setDthCT("NOK");
                        // Step 1 decodes the full file before reducing it, while steps 2 and 3
                        // first decode it scaled with 640 and 480 as arguments and then reduce it
                        // again.
                        Bitmap bitmap=BitmapFactory.decodeFile(nombreRutaFotoTexto);

                        // Para analizar el tamaño real de la imagen
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        Bitmap fotoReducida = Funciones.resizeBitmap(bitmap);
                        // If resizing yields null, fotoBase64 stays empty and sendOcr is still called
                        // with it.
                        if(fotoReducida!=null){
                            base64Texto=Funciones.encodeTobase64(fotoReducida);
                            fotoBase64 = base64Texto;
                        }
                        break;
                    case 2:

                        Bitmap bitmap2=Funciones.resizeBitmap(nombreRutaFotoFecha, 640, 480);

                        // Para analizar el tamaño real de la imagen
                        int width2 = bitmap2.getWidth();
                        int height2 = bitmap2.getHeight();

                        Bitmap fotoReducida2 = Funciones.resizeBitmap(bitmap2);
                        if(fotoReducida2!=null){
                            base64Fecha=Funciones.encodeTobase64(fotoReducida2);
                            fotoBase64 = base64Fecha;
                        }
                        break;
                    case 3:
                        Bitmap bitmap3=Funciones.resizeBitmap(nombreRutaFotoTv, 640, 480);

                        // Para analizar el tamaño real de la imagen
                        int width3 = bitmap3.getWidth();
                        int height3 = bitmap3.getHeight();

                        Bitmap fotoReducida3 = Funciones.resizeBitmap(bitmap3);
                        if(fotoReducida3!=null){
                            base64Tv=Funciones.encodeTobase64(fotoReducida3);
                            fotoBase64 = base64Tv;
                        }
                        break;
                }
                // The current stateFoto decides which step the server receives; fotoBase64 is
                // empty if resizing gave nothing.
                sendOcr(Latitud, Longitud, fotoBase64);

            }else{
                // A cancelled photo leaves stateFoto as it was, so the next camera click prompts
                // for the same step again.
                Toasty.info(mContext, "Operación cancelada").show();
            }
        }else if(requestCode == SCAN_QR){
            IntentResult Result = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
            // A cancelled scan returns no contents and is dropped without any message.
            if(Result != null && Result.getContents() != null){
                String codigoQR = Result.getContents();
                Double latPoint = locationListener.getLatitude();
                Double lonPoint = locationListener.getLongitude();
                String Latitud = String.valueOf(latPoint);
                String Longitud = String.valueOf(lonPoint);
                // Model, serials and position come from ListenerQr, which set them before the
                // scanner opened.
                sendQr(codigoQR, this.Phone, this.modeloDeco, this.serieDeco, this.serieTarjeta, position, Latitud, Longitud, apptNumber);
            }
        }
    }

    /**
     * Sends one photo with the current step and position through SendOCRTask under a progress
     * dialog. The callback code "0" means accepted, "1" rejected with a message, and "-1" a
     * failure that offers a retry.
     */
    private void sendOcr(String Latitud, String Longitud, String fotoBase64) {

        MaterialDialog progressDialog = Funciones.createProgressDialog(mContext, "Certificando DTH...");
        progressDialog.show();

        new SendOCRTask(
                mContext,
                stateFoto,
                position,
                (code, object, msgError) -> {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    switch (code) {
                        case "0":
                            // On success the third callback argument is parsed back into the deco
                            // index.
                            position = Integer.parseInt(msgError);
                            switch (this.stateFoto) {
                                // The step 1 result is a list with the Id at index 0 and the
                                // potencia at index 1. With no break it falls into step 2
                                // handling, so after photo 1 stateFoto becomes 2 and after photo 2
                                // it becomes 3, each followed by the next prompt.
                                case 1:
                                    ArrayList<String> resultados = (ArrayList<String>) object;
                                    this.Id = resultados.get(0);
                                    decos.get(position).setPotencia(resultados.get(1));
                                case 2:
                                    this.stateFoto++;
                                    this.takeOCRPictures(null, this.modeloDeco, this.serieDeco, this.serieTarjeta);
                                    break;
                                // After the third photo the deco is marked verified, CertifyDTH is
                                // stored as true in Hawk and the global status is set to OK; if
                                // any of that throws, both are set back to the failed state.
                                case 3:
                                    decos.get(position).setVerOK(true);
                                    try {
                                        Hawk.put("CertifyDTH", true);
                                        glob.setDthCT("OK");
                                        new Ordenar_informacion().execute(new String[0]);
                                    } catch (Exception Ise) {
                                        Hawk.put("CertifyDTH", false);
                                        glob.setDthCT("NOK");
                                        Ise.printStackTrace();
                                    }
                                    // The rows are cleared right after the rebuild task starts;
                                    // its onPostExecute runs later on the main thread, so the list
                                    // is emptied before the new rows are added.
                                    LContenido.removeAllViews();
                                    // The photo files are deleted and the sequence returns to step
                                    // 1 for the next deco.
                                    new File(this.nombreRutaFotoTexto).delete();
                                    new File(this.nombreRutaFotoFecha).delete();
                                    new File(this.nombreRutaFotoTv).delete();
                                    this.stateFoto = 1;
                            }
                            break;
                        // A rejected photo marks the status NOK and, once accepted, prompts again
                        // for the same step, since stateFoto has not changed.
                        case "1":
                            Funciones.makeAlert(mContext, "Error", msgError, false)
                                    .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            takeOCRPictures(null, modeloDeco, serieDeco, serieTarjeta);
                                        }
                                    }).show();
                            Hawk.put("CertifyDTH", false);
                            glob.setDthCT("NOK");
                            break;
                        // The retry resends the same encoded photo and coordinates without taking
                        // a new picture.
                        case "-1":
                            AlertDialog.Builder msgDialog = Funciones.makeAlert(mContext,
                                    "Atención", msgError, false);
                            msgDialog.setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                dialog.dismiss();
                                sendOcr(Latitud, Longitud, fotoBase64);
                            });

                            msgDialog.setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss());

                            msgDialog.create().show();
                            break;
                    }
                }

        ).execute(Id, modeloDeco, serieDeco, serieTarjeta, Phone, fotoBase64, Latitud, Longitud, apptNumber);
    }

    /**
     * Sends a scanned code for the deco at Position. Code "0" marks it verified, stores success
     * and rebuilds the rows; "1" stores failure and shows the error; "-1" offers a retry that
     * resends the same code.
     */
    private void sendQr(String codigoQR, String Phone, String ModeloDeco, String SerieDeco,
                        String TarjetaDeco, int Position, String Latitud, String Longitud,
                        String ApptNumber){

        MaterialDialog progressDialog = Funciones.createProgressDialog(mContext, "Certificando DTH...");
        progressDialog.show();
        new EnviarQR(codigoQR, Phone, ModeloDeco, SerieDeco, TarjetaDeco, Position, Latitud, Longitud, ApptNumber)
                .execute(new OnTaskFinishedListener() {
                    @Override
                    public void onFinish(String response, Object obj, String msgError) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        switch (response) {
                            case "0":
                                Hawk.put("CertifyDTH", true);
                                glob.setDthCT("OK");
                                decos.get(Position).setVerOK(true);
                                try {
                                    new Ordenar_informacion().execute(new String[0]);
                                } catch (Exception ise) {
                                    ise.printStackTrace();
                                }
                                // As on the OCR path, clearing happens before the new rows of the
                                // rebuild arrive.
                                LContenido.removeAllViews();
                                break;
                            case "1":
                                Hawk.put("CertifyDTH", false);
                                glob.setDthCT("NOK");
                                Funciones.makeErrorAlert(mContext, msgError, true).show();
                                break;
                            case "-1":
                                AlertDialog.Builder msgDialog = Funciones.makeAlert(mContext,
                                        "Atención", msgError, false);
                                msgDialog.setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                    dialog.dismiss();
                                    sendQr(codigoQR, Phone, ModeloDeco, SerieDeco, TarjetaDeco, Position, Latitud, Longitud, ApptNumber);
                                });

                                msgDialog.setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss());

                                msgDialog.create().show();
                                break;
                        }
                    }
                });
    }

    /**
     * Rebuilds the deco list: parses output in the background and, on the main thread, creates the
     * DecoDTH entries on the first run and adds one row per television identification.
     */
    private class Ordenar_informacion extends AsyncTask<String,Integer,ArrayList<Bundle>> {
        /**
         * The dialog is created together with the task, using a dark or light Holo theme to match
         * the global setting.
         */
        private final ProgressDialog dialog = new ProgressDialog(mContext, glob.isDarkTheme() ? ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Consultando Información Cliente...");
            this.dialog.setCanceledOnTouchOutside(false);
            // Back presses and touches outside cannot dismiss the dialog while parsing runs.
            this.dialog.setCancelable(false);
            this.dialog.setOnCancelListener(di -> {
                Funciones.makeResultAlert(mContext, "Operación Interrumpida", false).show();
            });
            dialog.show();
        }

        @Override
        protected ArrayList<Bundle> doInBackground(String[] params) {
            ArrayList<Bundle> recursos = null;

            try {

                // Any parse exception is swallowed and leaves recursos null, which selects the
                // error branch below.
                recursos = XMLParser.getResourcesNew(output);

            } catch (Exception ioe) {
                ioe.printStackTrace();
            }

            return recursos;
        }

        @Override
        protected void onPostExecute(ArrayList<Bundle> recursos) {

            ids_botones = new ArrayList<>();
            ids_contenidos = new ArrayList<>();
            nodesIn = new ArrayList<>();

            // When parsing failed, an error alert with code 1003 is shown, and accepting it closes
            // the activity.
            if(recursos == null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                AlertDialog.Builder alertaerror = Funciones.makeAlert(mContext, null, mContext.getString(R.string.msg_error_service) + " (1003)", false)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) mContext).finish();
                            }
                        });
                alertaerror.show();
            } else {


                try {
                    // Only bundles whose VALUE is "SERVICIO TELEVISION" give rows, one per entry
                    // of IDENTIFICATION, each at its index. A bundle without VALUE throws here,
                    // and the catch below stops the loop with the list partly built.
                    for (Bundle b : recursos) {
                        String value = b.getString("VALUE");
                        if (value.equals("SERVICIO TELEVISION")) {
                            ArrayList<String> identificaciones = b.getStringArrayList("IDENTIFICATION");
                            for(int i=0; i < identificaciones.size(); i++) {
                                // New entries start with "Sin información" and two false flags; on
                                // later runs the existing entries are used, so a verified deco
                                // comes back with its OK button.
                                if (firstCreate) {
                                    DecoDTH dth = new DecoDTH("Sin información", false, false);
                                    decos.add(i, dth);
                                }
                                LContenido.addView(vistaDecosDTH(identificaciones.get(i),i));
                            }
                            firstCreate = false;
                        }
                    }
                }catch (Exception Ise){
                    Ise.printStackTrace();
                }

                // The progress dialog is closed on both branches, including after a swallowed
                // exception.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Click handler for QR-capable models: it copies its row's untrimmed model and serials into
     * the activity fields, asks for confirmation, and on accept records the row index and opens
     * the scanner.
     */
    private class ListenerQr implements View.OnClickListener {

        private String modeloDecoL;
        private String serieDecoL;
        private String serieTarjetaL;

        public ListenerQr(String modeloDecoL, String serieDecoL, String serieTarjetaL){
            this.modeloDecoL = modeloDecoL;
            this.serieDecoL = serieDecoL;
            this.serieTarjetaL = serieTarjetaL;
        }

        @Override
        public void onClick(View v) {

            modeloDeco = modeloDecoL;
            serieDeco = serieDecoL;
            serieTarjeta = serieTarjetaL;
            AlertDialog.Builder alert = Funciones.makeAlert(mContext, "Código QR", "Escanear código QR en pantalla", false);
            alert.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    position = v.getId();
                    callZXingQR(v);
                }
            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();

        }
    }

    /**
     * Its constructor writes the deco fields into the activity as soon as it is built, not when it
     * is clicked.
     */
    private class ListenerOcr implements View.OnClickListener {

        public ListenerOcr(String modeloDeco, String serieDeco, String serieTarjeta){

            CertificarDTH.this.modeloDeco = modeloDeco;
            CertificarDTH.this.serieDeco = serieDeco;
            CertificarDTH.this.serieTarjeta = serieTarjeta;
        }

        @Override
        public void onClick(View v) {

            position=v.getId();
            String message="";
            switch(stateFoto){

                case 1:
                    message="Tomar foto a sección de códigos en pantalla";
                    break;
                case 2:
                    message="Tomar foto a sección de fecha en pantalla";
                    break;
                case 3:
                    message="Tomar foto a televisor";
                    break;

            }
            String title= String.format(Locale.getDefault(), "Foto %d", stateFoto);
            AlertDialog.Builder alert = Funciones.makeAlert(mContext, title, message, false);
            alert.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    capturarImagen(v);
                }
            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    stateFoto = 1;
                }
            });

        }
    }

    /**
     * Sends one QR certification as an MQ request and reports a single outcome to an
     * OnTaskFinishedListener, using the same "0", "1" and "-1" codes as sendQr.
     */
    private class EnviarQR
    {

        private String code="";
        private String codigoQR = "";
        private String Phone = "";
        private String ApptNumber = "";
        private String Latitud  = "";
        private String Longitud = "";
        private String SerieDeco = "";
        private String SerieTarjeta = "";
        private String ModeloDeco = "";
        private int Position = 0;
        /**
         * timeout starts true for each send and is cleared by the first reply.
         */
        private boolean timeout, ok;
        private MQRequestMovistar MQ;

        public EnviarQR(String codigoQR, String Phone, String ModeloDeco, String SerieDeco,
                        String SerieTarjeta, int Position, String Latitud, String Longitud,
                        String ApptNumber){
            this.codigoQR = codigoQR;
            this.Phone = Phone;
            this.Position = Position;
            this.Longitud = Longitud;
            this.Latitud = Latitud;
            this.ApptNumber = ApptNumber;
            this.ModeloDeco = ModeloDeco;
            this.SerieDeco = SerieDeco;
            this.SerieTarjeta = SerieTarjeta;
        }

        protected void execute(OnTaskFinishedListener onTaskFinishedListener){

            // The IMEI appears in the SOAP body and also selects the MQRequestMovistar instance.
            String deviceIMEI = Funciones.getDeviceIMEI(mContext);
            // The same local timestamp goes into both the outer header and the SOAP request.
            String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            String id = "555562515";
            // An outer XML envelope carries the SOAP request inside a CDATA parameter, so its
            // markup passes through unparsed.
            String cmd = "<Request>" +
                    "<Header>" +
                    "<Id>" + id + "</Id>" +
                    "<Datetime>" + datetime + "</Datetime>" +
                    "<SourceSystem>App</SourceSystem>" +
                    "<DestinationSystem>MANAGER</DestinationSystem>" +
                    "</Header>" +
                    "<Data>" +
                    "<RequestType>App.RequestCertifyQR</RequestType>" +
                    "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                    SoapRequest.getCertifyQr(datetime, codigoQR, Phone, deviceIMEI, "",
                            Latitud, Longitud,
                            SerieDeco, SerieTarjeta, ApptNumber, glob.getIdActivity(), "4.2") +
                    "]]></Parameter>" +
                    "</Data>" +
                    "</Request>";

            // timeout stays true until a reply arrives. onError reports to the listener only while
            // it is still set.
            timeout = true;
            MQ = MQRequestMovistar.getInstance(deviceIMEI);
            // The reply must arrive within the MQ timeout from the globals, in seconds, and
            // results are delivered on the main thread so the listener can update the UI.
            MQ.sendReplyTo(cmd)
                    .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(MQ.applySchedulers())
                    .subscribe(new Subscriber<StompMessage>() {
                        @Override
                        public void onError(Throwable e) {
                            // The error is classified by its class's simple name: a
                            // TimeoutException from the timeout operator gives the timeout text,
                            // any other error the network failure text.
                            String msg = e.getClass().getSimpleName();
                            if (timeout && msg.contains("TimeoutException")) {
                                String message = mContext.getString(R.string.error_timeout);
                                onTaskFinishedListener.onFinish("-1", null, message);
                            } else if (timeout) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }

                        @Override
                        public void onNext(StompMessage stompMessage) {
                            String message = "";
                            String Mng_Data;
                            ArrayList<String> returnCode;
                            ArrayList<String> returnCodidosQR;
                            String PayLoad = "";

                            // Cleared before parsing, so an error that follows a reply is not
                            // reported a second time.
                            timeout = false;
                            try {
                                PayLoad = stompMessage.getPayload();
                                Mng_Data = XMLParser.getMNGData(PayLoad);
                                returnCode = XMLParser.getReturnCode(Mng_Data);
                                // Any return code other than "0" or "101" is a rejection.
                                // Otherwise the QR list holds the potencia at index 0 and the
                                // verdict at index 1: for example ["-45","OK"] stores -45 on the
                                // deco and gives code "0", while "NOK" stores it but gives "1".
                                if (!returnCode.get(0).equals("0") && !returnCode.get(0).equals("101")){
                                    code = "1";
                                    ok = false;
                                }else{
                                    returnCodidosQR = XMLParser.getReturnCodidosQR(Mng_Data);
                                    if (returnCodidosQR.get(1).equals("OK")){
                                        decos.get(Position).setPotencia(returnCodidosQR.get(0));
                                        code = "0";
                                        ok = true;
                                    }else{
                                        if (returnCodidosQR.get(1).equals("NOK")){
                                            decos.get(Position).setPotencia(returnCodidosQR.get(0));
                                            code = "1";
                                            ok = false;
                                        }else{
                                            code = "1";
                                            ok = false;
                                        }
                                    }
                                }
                                // The message is the return code's second element, whether the
                                // result is a success or a rejection.
                                message = returnCode.get(1);
                            }catch (ConnectTimeoutException Cte){
                                message = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                                code = "-1";
                                Cte.printStackTrace();
                            }catch (SAXException SAe) {
                                message = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                                code = "1";
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(SAe) + "##response: " + PayLoad);
                                FirebaseCrashlytics.getInstance().recordException(SAe);
                                SAe.printStackTrace();
                            }catch (ParserConfigurationException PCe){
                                message = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                                code = "1";
                                PCe.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(PCe) + "##response: " + PayLoad);
                                FirebaseCrashlytics.getInstance().recordException(PCe);
                            }catch (IOException IOe){
                                message = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                                code = "1";
                                IOe.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(IOe) + "##response: " + PayLoad);
                                FirebaseCrashlytics.getInstance().recordException(IOe);
                            }catch (Exception e){
                                message = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                                code = "1";
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + PayLoad);
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // Each reply produces exactly one listener call, with code set on
                            // every path above.
                            onTaskFinishedListener.onFinish(code, null, message);
                        }

                        @Override
                        public void onCompleted() { }
                    });
        }
    }

}
