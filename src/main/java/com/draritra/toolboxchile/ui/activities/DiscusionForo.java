/*
 * Shows one forum thread with its replies and lets the user post a reply. onCreate reads the
 * thread from the launching intent, sizes the layout by screen density, applies the
 * write-permission flags from the application object and asks for the first page of replies.
 * GetComentariosForo wraps a SOAP listing request in an XML envelope, sends it through
 * MQRequestMovistar and passes the parsed result to getComentarios, which appends one view per
 * reply built by ListAdapter2. The paging fields are shared by the load-more button, that callback
 * and sendComentario, which resets them after a successful post.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.objects.DataForum;
import com.draritra.toolboxchile.objects.DataRespuestaForo;
import com.draritra.toolboxchile.tasks.SetComentarioForoTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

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

public class DiscusionForo extends AppCompatActivity {
    TextView titForo;
    TextView asuForo;
    ProgressBar progressCircular;
    private LinearLayout listLayout;
    Button cargaComentarios;
    /**
     * Holds only the replies of the most recently loaded page, because getComentarios builds a new
     * adapter for each page. The load-more button reads its count to advance the offset.
     */
    private ArrayAdapter<DataRespuestaForo> adapter;
    Context mContext;
    EditText comentario;
    /**
     * Text captured on the last send click, or empty before any. Both the post and the listing
     * request read it.
     */
    String nuevoComentario = "";
    String titulo;
    String contenido;
    String id;
    TextView cont;
    TextView titul;
    Globales glob;
    /**
     * Offset sent as the record number of the next listing request. It is 0 for the first page and
     * after a successful post.
     */
    Integer contadorNumbRecors = 0;
    /**
     * Return code of the last failed listing response, cleared at the start of every request.
     * getComentarios treats "-1" as the end of the list rather than as an error.
     */
    String controlComentariosForo = "";
    private MaterialDialog progressDialog;
    NetworkChangeReceiver receiver;
    /**
     * Total reply count reported by the latest response, overwritten on every reply received.
     */
    Integer CantidadRespuesta = 0;
    /**
     * Set by the first load-more click and not cleared in this class, so the end-of-list alert
     * appears only after the user has paged at least once.
     */
    boolean banderaCantidadComentarios = false;
    /**
     * Running total of replies loaded so far, compared with the reported total to decide when the
     * load-more button is hidden.
     */
    Integer cuentaComentarios = 0;
    LocationManager locationManager;
    MyLocationListener locationListener;
    /**
     * Starts false so the first onResume after creation never shows the GPS dialog.
     */
    Boolean status = false;
    String TAG = "DISCUSION FORO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discusion_foro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.discusionForoToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mContext = this;
        glob = ((Globales) getApplicationContext());

        progressDialog = Funciones.createProgressDialog(this, "");

        titForo = (TextView) findViewById(R.id.titulo_foro);
        asuForo = (TextView) findViewById(R.id.asunto_foro);
        progressCircular = (ProgressBar) findViewById(R.id.progressBarCircular);
        listLayout = (LinearLayout) findViewById(R.id.listLayout_item_comentarios);
        cargaComentarios = (Button) findViewById(R.id.carga_comentarios);

        locationListener = new MyLocationListener(this);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // From API 23 on, location updates are requested only if fine or coarse permission is
        // already granted. No permission is requested here, so without it no listener is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } else {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("fores");
        // The launching intent must carry a "fores" bundle with a parcelable "foroRespuestas"
        // list. Without it this line throws.
        ArrayList<DataForum> responses = bundle.getParcelableArrayList("foroRespuestas");

        ImageView btnEnviar = (ImageView) findViewById(R.id.btn_enviar);
        comentario = (EditText) findViewById(R.id.txt_comentario);

        // Adjust layout heights to the screen density
        Globales global = (Globales) getApplicationContext();
        final int densidad = global.getDensidadTelefono();
        // Heights are fixed pixel values and match only these three exact density buckets. A
        // device at, say, 420 dpi matches none of them and keeps the heights from the layout file.
        if (densidad == DisplayMetrics.DENSITY_XHIGH) {
            ScrollView sv = (ScrollView) findViewById(R.id.scrollNuevoForo);
            sv.getLayoutParams().height = 900;
            comentario.getLayoutParams().height = 150;
        }
        if (densidad == DisplayMetrics.DENSITY_XXHIGH) {
            ScrollView sv = (ScrollView) findViewById(R.id.scrollNuevoForo);
            sv.getLayoutParams().height = 1400;
            comentario.getLayoutParams().height = 180;
        }
        if (densidad == DisplayMetrics.DENSITY_XXXHIGH) {
            ScrollView sv = (ScrollView) findViewById(R.id.scrollNuevoForo);
            sv.getLayoutParams().height = 2000;
            comentario.getLayoutParams().height = 250;
        }
        final String blockForumDate = global.getBlockForumDate();
        final String blockForumResponse = global.getBlockForumResponse();
        // A "0" in either flag disables the input. The send button stays clickable and shows the
        // permission dialog instead.
        if(blockForumDate.equals("0") || blockForumResponse.equals("0")){
            comentario.setEnabled(false);
            comentario.setHint("No tiene permisos de escritura");
        }

        // Checks run in order: date block, response block, empty text, then connectivity. Only
        // when all pass is the comment posted.
        btnEnviar.setOnClickListener(v -> {
            nuevoComentario = comentario.getText().toString();
            if (blockForumDate.equals("0")) {
                Funciones.permissionForumDate(DiscusionForo.this, "No tiene permiso para escribir una respuesta", false).show();
            } else if (blockForumResponse.equals("0")) {
                Funciones.permissionForumDate(DiscusionForo.this, "No tiene permiso para escribir una respuesta", false).show();
            } else if (nuevoComentario.isEmpty() || nuevoComentario.equals("")) {
                Funciones.makeErrorAlert(DiscusionForo.this, "Campo comentario vacío, ingrese por favor", false).show();
            } else {

                ConnectivityManager cm = (ConnectivityManager) DiscusionForo.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo.State wifiState = null;
                NetworkInfo.State mobileState = null;

                NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                wifiState = wifiInfo != null ? wifiInfo.getState() : null;
                mobileState = mobileInfo != null ? mobileInfo.getState() : null;

                // Wi-Fi and mobile are checked separately. If a type is absent its state is null,
                // which counts as not connected, so both must be missing or down to show the
                // alert.
                if (wifiState != NetworkInfo.State.CONNECTED && mobileState != NetworkInfo.State.CONNECTED) {
                    Funciones.makeResultAlert(mContext, "Para enviar un comentario necesita conexión a internet.", false).show();
                } else {
                    sendComentario();
                }
            }
        });

        cargaComentarios.setOnClickListener(v -> {
            // The offset grows by the size of the last page only. For example, a first page of 5
            // gives offset 5, and a second page of 5 brings it to 10. Clicking before any page has
            // loaded leaves adapter null.
            contadorNumbRecors = contadorNumbRecors + adapter.getCount();
            banderaCantidadComentarios = true;
            getComentarios(String.valueOf(contadorNumbRecors));
        });

        // Only the last entry's title, content and id remain. The id is the one every later
        // comment request and post uses, so the first page is requested after the loop.
        for (DataForum data : responses) {
            titulo = data.getTitulo().toString();
            contenido = data.getContenido().toString();
            id = String.valueOf(data.getIdForo());
            titul = (TextView) findViewById(R.id.titulo_foro_respuesta);
            cont = (TextView) findViewById(R.id.contenido_respuesta_foro);
            titul.setText(titulo);
            cont.setText(contenido);
        }
        // The first page always starts at record 0.
        getComentarios("0");

        View view = this.findViewById(R.id.content_discusion_foro);
        // The receiver is registered in onResume and unregistered in onPause. A second unregister
        // throws IllegalArgumentException, which is ignored there.
        receiver = new NetworkChangeReceiver(view, this.mContext);
    }

    /**
     * Runs one listing request per instance. It reports through the listener once per reply
     * received, or once on error if no reply came first.
     */
    private class GetComentariosForo {

        private int code;
        private boolean timeout;
        ArrayList<DataRespuestaForo> data;
        private OnTaskFinishedListener onTaskFinishedListener;

        public GetComentariosForo(OnTaskFinishedListener onTaskFinishedListener) {
            this.onTaskFinishedListener = onTaskFinishedListener;
        }

        /**
         * The record number is sent as given. The thread id and comment text are read from the
         * activity fields at call time, so id must already be set from the intent.
         */
        public void execute(String RecordsNumber) {
            String imei = Funciones.getDeviceIMEI(mContext);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = new Date();
            String createdDate = simpleDateFormat.format(date);
            // The SOAP body goes into a CDATA section, so it is not escaped inside the outer XML
            // envelope.
            String soap = SoapRequest.getListComentarioForum(imei, id, nuevoComentario, RecordsNumber);
            String transactionId = "555562515";
            String mqRequest = "<Request>" +
                    "<Header>" +
                    "<Id>" + transactionId + "</Id>" +
                    "<Datetime>" + createdDate + "</Datetime>" +
                    "<SourceSystem>App</SourceSystem>" +
                    "<DestinationSystem>MANAGER</DestinationSystem>" +
                    "</Header>" +
                    "<Data>" +
                    "<RequestType>App.ForumAnswer</RequestType>" +
                    "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["
                    + soap +
                    "]]></Parameter>" +
                    "</Data>" +
                    "</Request>";

            // Clearing the code here keeps a "-1" from an earlier request from steering this
            // result into the end-of-list branch.
            controlComentariosForo = "";
            // Stays true until a reply arrives. onError reports only while it is still true, so an
            // error after a reply is not reported to the listener.
            timeout = true;
            MQRequestMovistar mqr = MQRequestMovistar.getInstance(imei);
            // The timeout in seconds comes from the application object. Both observeOn and the
            // schedulers from mqr.applySchedulers are applied; which thread runs the callbacks
            // depends on that helper.
            mqr.sendReplyTo(mqRequest)
                    .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(mqr.applySchedulers())
                    .subscribe(new Subscriber<StompMessage>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors are sent with code "1" and null data, so getComentarios shows
                            // its retry-or-close dialog.
                            if (timeout) {
                                String exeption = e.getClass().getSimpleName();
                                // Errors are matched by class simple name. Names containing
                                // "TimeoutException" report the timeout message; any other error
                                // reports a connection failure.
                                if (exeption.contains("TimeoutException")) {
                                    onTaskFinishedListener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                                } else {
                                    onTaskFinishedListener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                                }
                            }
                        }

                        @Override
                        public void onNext(StompMessage stompMessage) {
                            // Cleared first so a later onError from the same stream is not
                            // reported as a second result.
                            timeout = false;
                            String mensaje = "";
                            String response = "";
                            try {
                                response = stompMessage.getPayload();
                                String mngData = XMLParser.getMNGData(response);
                                ArrayList<String> rCode = XMLParser.getReturnCode(mngData);
                                ArrayList<String> returnCantComentarios = XMLParser.getReturnCantidadComentarios(mngData);
                                // The total is stored before the code is checked, so a failed
                                // response can still change it. The parser must return at least
                                // one value or get(0) throws into the generic catch.
                                CantidadRespuesta = Funciones.stringToInt(returnCantComentarios.get(0));
                                code = Funciones.stringToInt(rCode.get(0));
                                // Code 0 is the only success. Any other code leaves data null and
                                // records the code so getComentarios can tell "-1" (no more
                                // replies) from other errors.
                                if (code == 0) {
                                    data = XMLParser.getListForumComentarios(mngData);
                                    mensaje = rCode.get(1);
                                } else {
                                    data = null;
                                    controlComentariosForo = rCode.get(0);
                                    mensaje = rCode.get(1);
                                }
                            } catch (ConnectTimeoutException ex) {
                                ex.printStackTrace();
                                code = 1;
                                mensaje = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                            } catch (SAXException ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(ex)+"##response: "+response);
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                code = 1;
                                mensaje = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                            } catch (ParserConfigurationException ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(ex)+"##response: "+response);
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                code = 1;
                                mensaje = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(ex)+"##response: "+response);
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                code = 1;
                                mensaje = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: "+TAG+"##cause: "+ Log.getStackTraceString(ex)+"##response: "+response);
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                code = 1;
                                mensaje = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                            }
                            // Reached after success or any caught exception. getComentarios looks
                            // at whether data is null, not at the code string.
                            onTaskFinishedListener.onFinish(String.valueOf(code), data, mensaje);
                        }
                    });
        }
    }

    /**
     * Shows the spinner and hides the list until the result callback runs. Views from earlier
     * pages stay in the layout, and each new page is added below them.
     */
    private void getComentarios(String numbRecords) {
        progressCircular.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.INVISIBLE);
        new GetComentariosForo(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String code, Object result, String message) {
                ArrayList<DataRespuestaForo> dataRespuesta = (ArrayList<DataRespuestaForo>) result;
                if (dataRespuesta != null) {
                    // The button appears only when the server reports more than 4 replies, and is
                    // hidden again once the loaded count equals that total. For example, with a
                    // total of 7 and a first page of 5, it shows and 5 ≠ 7 keeps it visible; a
                    // second page of 2 makes 7 and hides it.
                    if (CantidadRespuesta > 4) {
                        cargaComentarios.setVisibility(View.VISIBLE);
                    }
                    cuentaComentarios += dataRespuesta.size();
                    // Integer.equals compares values, so this works even for counts above the
                    // Integer cache range.
                    if (cuentaComentarios.equals(CantidadRespuesta)) {
                        cargaComentarios.setVisibility(View.GONE);
                    }
                    progressCircular.setVisibility(View.INVISIBLE);
                    // Rows are built by calling getView directly with no parent and added to a
                    // LinearLayout rather than a ListView, so every reply gets its own inflated
                    // view.
                    adapter = new ListAdapter2(DiscusionForo.this, R.layout.item_listview, dataRespuesta);
                    for (int i = 0, count = adapter.getCount(); i < count; i++) {
                        View view = adapter.getView(i, null, null);
                        listLayout.addView(view);
                    }
                    listLayout.setVisibility(View.VISIBLE);
                } else {
                    // A "-1" code from the latest request takes this branch. Each request clears
                    // it first. The alert shows only for load-more requests.
                    if (controlComentariosForo.equals("-1")) {
                        cargaComentarios.setVisibility(View.GONE);
                        listLayout.setVisibility(View.VISIBLE);
                        progressCircular.setVisibility(View.INVISIBLE);
                        if (banderaCantidadComentarios) {
                            Funciones.makeAlert(DiscusionForo.this, null, message, false)
                                    .setPositiveButton("OK", (dialog, which) -> {
                                        if (controlComentariosForo.equals("-1")) {
                                            controlComentariosForo = "";
                                        }
                                    }).show();
                        }
                        return;
                    }
                    // Any other failure offers a retry with the same record number. Closing
                    // finishes the activity.
                    Funciones.makeAlert(mContext, "Atención", message, false)
                            .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                dialog.dismiss();
                                getComentarios(numbRecords);
                            }).setNegativeButton(getString(R.string.action_close), (dialog, which) -> DiscusionForo.this.finish())
                            .create().show();
                }
            }
        }).execute(numbRecords);
    }

    /**
     * Adapter over one page of replies. It is used only to build row views one by one, not
     * attached to a list widget.
     */
    public class ListAdapter2 extends ArrayAdapter<DataRespuestaForo> {
        private Context activity;
        private List<DataRespuestaForo> respuestas;
        private int Resource;

        public ListAdapter2(Context context, int resource, List<DataRespuestaForo> objects) {
            super(context, resource, objects);
            activity = context;
            respuestas = objects;
            Resource = resource;
        }


        /**
         * Counts are taken from the list passed in, so the adapter reflects any change to that
         * list without copying it.
         */
        @Override
        public int getCount() {
            return respuestas.size();
        }

        @Override
        public DataRespuestaForo getItem(int position) {
            return respuestas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; rows have no stable identifier.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The tag holds a ViewHolder so a reused view skips the lookups. getComentarios always
            // passes null, so each call here inflates a new row.
            if (convertView == null) {
                convertView = inflater.inflate(Resource, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The row's title view shows the reply content, followed by its author and entry date.
            holder.titulo.setText(getItem(position).getContenido());
            holder.usuario.setText(getItem(position).getUsuario());
            holder.fecha.setText(getItem(position).getFechaIngreso());
            return convertView;
        }

        /**
         * Caches the three text views of one row, found once when the row is inflated.
         */
        private class ViewHolder {
            private TextView titulo;
            private TextView usuario;
            private TextView fecha;

            public ViewHolder(View v) {
                titulo = (TextView) v.findViewById(R.id.tvPregunta);
                usuario = (TextView) v.findViewById(R.id.tvUsuario);
                fecha = (TextView) v.findViewById(R.id.tvFecha);
            }
        }
    }

    /**
     * Posts the captured text for the current thread id. A blocking dialog covers the screen until
     * the task reports back.
     */
    private void sendComentario() {
        showProgressDialog("Enviando comentario...");
        new SetComentarioForoTask(mContext, id, nuevoComentario, (code, result, message) -> {
            dismissProgressDialog();
            // The default label is placed before "-1", but a switch still matches "-1" to its own
            // case, so the order does not change the result.
            switch (code) {
                case "0":
                    Toast.makeText(this, "Comentario Ingresado con Éxito", Toast.LENGTH_LONG).show();
                    comentario.setText("");
                    listLayout.removeAllViews();
                    // A successful post reloads from the start. The old rows are removed and the
                    // offset is reset first so the new list is not added below the old one.
                    this.contadorNumbRecors = 0;
                    getComentarios(String.valueOf(contadorNumbRecors));
                    InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(comentario.getWindowToken(), 0);
                    // Reset so the reloaded first page counts toward the hide-button check from
                    // zero.
                    cuentaComentarios = 0;
                    break;
                default:
                    Funciones.makeErrorAlert(this, message, false)
                            .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                            .show();
                    break;
                // Retry posts again with the same captured text, since nuevoComentario is not
                // changed by the dialog.
                case "-1":
                    Funciones.makeAlert(mContext, "Atención", message, false)
                            .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                                dialog.dismiss();
                                sendComentario();
                            }).setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss())
                            .create().show();
                    break;
            }
        }).execute();
    }


    /**
     * The shared dialog is reused for every post and set non-cancelable, so only
     * dismissProgressDialog closes it.
     */
    public void showProgressDialog(String message) {
        progressDialog.setContent(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Safe to call when the dialog is missing or already closed.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The receiver may not be registered, for example if this runs without a matching
            // onResume, so the exception is ignored.
            this.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called even when no updates were requested because permission was missing.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume to match the unregister in onPause, so connectivity changes
        // are only handled while the activity is in the foreground.
        this.registerReceiver(receiver, filter);
        Log.w("MainActivity", "onResume");

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The dialog appears only when GPS is off and this is not the first resume after
            // creation. It cannot be cancelled, so the user must go to location settings to close
            // it.
            if (status == true) {

                AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setTitle("GPS está desactivado!")
                        .setMessage("Active GPS RESUMEN.")
                        .setPositiveButton("Ir a Configuración", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                mContext.startActivity(intent);
                                dialog.dismiss();

                            }
                        })
                        .show();

            } else {
                // Either branch sets the flag, so from now on any resume with GPS off shows the
                // dialog.
                status = true;
            }

        } else {
            status = true;
        }
    }
}
