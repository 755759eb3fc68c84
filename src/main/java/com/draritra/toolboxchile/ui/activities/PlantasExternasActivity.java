/*
 * Shows a map of copper and fiber network points near the device and lets the user open their
 * details. Tapping the floating button clears the map and runs the copper search. Its callback
 * then starts the fiber search, and both searches send the listener's latitude and longitude.
 * Fiber results are kept as raw text in outputCtoFibra, and a fiber marker's info window parses
 * that text for CTO ids and details before asking DetailCTOTask for more. Copper info windows
 * instead send a request through a STOMP message observable and show the reply as a table, while a
 * GPS power check timer runs whenever the activity is resumed.
 */
package com.draritra.toolboxchile.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.Tabla;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.objects.MapMarker;
import com.draritra.toolboxchile.tasks.DetailCTOTask;
import com.draritra.toolboxchile.tasks.PowerGpsTimerTask;
import com.draritra.toolboxchile.tasks.SearchPointsCobreTask;
import com.draritra.toolboxchile.tasks.SearchPointsFFTX;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Registers itself as the map callback in onCreate, so all setup that needs the map waits for
 * onMapReady.
 */
public class PlantasExternasActivity extends AppCompatActivity implements OnMapReadyCallback{
    private Geocoder geoCoder;
    /**
     * Gives the coordinates sent by both searches and used to place the camera; it is created in
     * onCreate before the map is requested, so onMapReady finds it set.
     */
    private MyLocationListener gps;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private FloatingActionButton fab;
    /**
     * One progress dialog shared by every search; showProgressDialog only swaps its text, so the
     * copper and fiber searches reuse the same window one after the other.
     */
    private MaterialDialog progressDialog;
    /**
     * Replaced on every onResume and cancelled in onPause and onStop, because a cancelled Timer
     * cannot schedule further tasks.
     */
    private Timer timer;
    /**
     * Built once with the theme that matches the dark setting and handed to each
     * PowerGpsTimerTask.
     */
    private AlertDialog.Builder dialogBuilder;
    private final String TAG = "Plantas_Externas";
    /**
     * Zoom level for the first camera move in onMapReady; the info window click recenters at 15
     * instead.
     */
    public static int ZOOM = 17;
    Context mContext;
    Globales glob;
    /**
     * Null until the first successful fiber search; getIdCtoFibra checks it before parsing.
     */
    private String outputCtoFibra;
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy.
     */
    private NetworkChangeReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Check For Dark Theme..
        ThemeUtils.applyTheme(this);
        // The theme is applied before super.onCreate and setContentView so the views inflated
        // below pick it up.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plantas_externas);

        Toolbar toolbar = (Toolbar) findViewById(R.id.plantasExternasToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mContext = this;

        gps = new MyLocationListener(PlantasExternasActivity.this);
        geoCoder = new Geocoder(PlantasExternasActivity.this);
        // The application object is cast to Globales to read the dark theme flag and the NFC
        // profile used further on.
        glob = (Globales)getApplicationContext();

        // Created with empty text; showProgressDialog sets the message each time before showing
        // it.
        progressDialog = Funciones.createProgressDialog(mContext, "");

        fab = findViewById(R.id.plantas_externas_fab);

        mMapView = (MapView) findViewById(R.id.map_plantas_externas);
        if (mMapView != null) {
            // MapView needs the activity lifecycle forwarded by hand. onCreate and onResume are
            // called here and again in the matching callbacks, and getMapAsync later calls
            // onMapReady on this activity.
            mMapView.onCreate(null);
            mMapView.onResume();
            mMapView.getMapAsync(this);
        }

        dialogBuilder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        fab.setOnClickListener(view -> {
            // Clears both copper and fiber markers. The copper search starts the fiber search when
            // it finishes, so one tap redraws both. Does nothing until onMapReady has assigned
            // mGoogleMap.
            if (mGoogleMap == null) {
                return;
            }
            mGoogleMap.clear();
            searchPointsCobre();
        });

        // The receiver stays registered until onDestroy, so it also gets connectivity broadcasts
        // while the activity is paused or stopped.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        View view = findViewById(R.id.map_plantas_externas);
        receiver = new NetworkChangeReceiver(view, mContext, null);
        registerReceiver(receiver, filter);
    }

    /**
     * Realiza la tarea de buscar los marcadores de cobre asociadas a la zona según el gps del dispositivo.
     *
     */
    private void searchPointsCobre() {
        showProgressDialog("Buscando en lugares cercanos...");
        // Coordinates are read once, when the search starts, and passed as strings, so a later
        // position change does not affect this search.
        SearchPointsCobreTask ctoTask = new SearchPointsCobreTask(mContext, String.valueOf(gps.getLatitude()), String.valueOf(gps.getLongitude()));

        ctoTask.execute(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String output, Object result, String errorMessage) {
                // The progress dialog closes and the fiber search starts before the copper result
                // is even examined, so the fiber search also runs when the copper search fails.
                dismissProgressDialog();

                //  Buscar Plantas Externas FFTX
                searchPointsFFTX();

                ArrayList<MapMarker> response = (ArrayList<MapMarker>) result;

                switch (output){
                    case "0":
                        // On output "0" the result is taken as a marker list, and each marker is
                        // tagged "cobre"; the info window click uses that tag to choose the copper
                        // detail path.
                        for (MapMarker mapMarker : response) {
                            MarkerOptions markerOptions = new MarkerOptions().position(mapMarker.getLocate()).title(mapMarker.getName()).snippet(mapMarker.getDescription());
                            Marker marker = mGoogleMap.addMarker(markerOptions);
                            marker.setTag("cobre");
                        }
                        break;
                    // Any output other than "0" shows the task's error message and adds no
                    // markers.
                    default:
                        Funciones.makeResultAlert(mContext, errorMessage, false).show();
                        break;
                }
            }
        });
    }

    /**
     * Realiza la tarea de buscar los marcadores de fibra asociadas a la zona según el gps del dispositivo.
     *
     */
    private void searchPointsFFTX() {
        // Reuses the progress dialog that the copper callback has just dismissed.
        showProgressDialog("Buscando en lugares cercanos Fftx...");

        // The callback gets an output code, the marker list and a text that holds the raw response
        // on success or the message to show on "-1".
        SearchPointsFFTX task = new SearchPointsFFTX(mContext, String.valueOf(gps.getLatitude()), String.valueOf(gps.getLongitude()), (output, objResponse, respuesta) -> {
            dismissProgressDialog();
            ArrayList<MapMarker> response = (ArrayList<MapMarker>) objResponse;

            // Any output other than "0" or "-1" only closes the progress dialog.
            switch (output) {
                case "0":
                    // On success respuesta carries the raw fiber response. It is cached here so
                    // the CTO ids and details of a tapped marker can be parsed later without
                    // another request. Each successful search overwrites it.
                    outputCtoFibra = respuesta;
                    // Fiber markers get their own icon and carry the marker data as their tag;
                    // that tag later selects the CTO ids parsed from outputCtoFibra.
                    if(response != null){
                        for (MapMarker mapMarker : response) {
                            MarkerOptions markerOptions = new MarkerOptions().position(mapMarker.getLocate()).icon(Funciones.bitmapDescriptorFromVector(mContext, R.drawable.ic_marker_fibra)).title(mapMarker.getName()).snippet(mapMarker.getDescription());
                            Marker marker = mGoogleMap.addMarker(markerOptions);
                            marker.setTag(mapMarker.getData());
                        }
                    }
                    break;
                case "-1":
                    AlertDialog.Builder alert = Funciones.makeAlert(mContext, "FFTX", respuesta, false);
                    alert.setPositiveButton("Aceptar", (dialog, which) -> dialog.dismiss());
                    alert.show();
                    break;
            }
        });

        // This task takes its listener in the constructor, while the copper task takes it in
        // execute.
        task.execute();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The map style follows the same dark theme flag as the dialogs.
        mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mContext, glob.isDarkTheme() ? R.raw.map_dark_style : R.raw.map_retro_style));

        // The location layer is switched on only when at least one location permission is held;
        // otherwise both permissions are requested with request code 0.
        if (!mGoogleMap.isMyLocationEnabled()) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }else{
                mGoogleMap.setMyLocationEnabled(true);
            }
        }

        // requestPermissions returns at once, so this second check only turns the layer on when a
        // permission was already held before this call.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        mGoogleMap.getUiSettings().setCompassEnabled(true);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

        // Returning null from getInfoWindow keeps the default window frame and makes the map call
        // getInfoContents, which fills a custom layout with the marker's title and snippet.
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.map_marker_info_view, null);
                TextView titulo = (TextView) v.findViewById(R.id.infoWindow_Titulo);
                TextView descripcion = (TextView) v.findViewById(R.id.infoWindow_descripcion);
                String id = marker.getSnippet();
                titulo.setText(marker.getTitle());
                descripcion.setText(marker.getSnippet());
                return v;
            }
        });

        // Copper markers are tagged "cobre"; any other tag is fiber marker data and opens the CTO
        // picker built from the cached fiber response. Both paths pass the marker position as
        // strings.
        mGoogleMap.setOnInfoWindowClickListener(marker -> {
            String lat, lng;

            lat = String.valueOf(marker.getPosition().latitude);
            lng = String.valueOf(marker.getPosition().longitude);

            String markerTag = marker.getTag().toString();

            if(!markerTag.equals("cobre")){
                dialogSelectCtoFibra(markerTag, lat, lng).show();
            }else{
                // The copper path sends a new request on every tap, through a fresh DataMarker
                // instance.
                showProgressDialog("Buscando información de planta...");
                new DataMarker(new OnTaskFinishedListener() {
                    @Override
                    public void onFinish(String output, Object result, String errorMessage) {
                        dismissProgressDialog();
                        ArrayList<String> response = (ArrayList<String>) result;

                        switch (output){
                            case "0":
                                if (response != null) {
                                    TableLayout tableLayout = new TableLayout(mContext);
                                    Tabla table = new Tabla(PlantasExternasActivity.this, tableLayout);
                                    table.agregarCabecera(R.array.cabecera_tabla_plEx);

                                    // Each list entry becomes one table row whose cells are split
                                    // on semicolons, so "A;B;C" becomes a row of three cells under
                                    // the header from cabecera_tabla_plEx.
                                    for(String value: response){
                                        String[] data = value.split(";");
                                        ArrayList<String> fila = new ArrayList<>();
                                        for (int i = 0; i < data.length; i++){
                                            fila.add(data[i]);
                                        }
                                        table.agregarFilaTabla2(fila);
                                    }

                                    // The table is built in code and added to the layoutTable
                                    // container of an inflated dialog layout.
                                    LayoutInflater inflater = getLayoutInflater();
                                    View view = inflater.inflate(R.layout.dialog_custom_pl_ex, null);

                                    LinearLayout parentLayout = view.findViewById(R.id.layoutTable);
                                    parentLayout.addView(tableLayout);

                                    // This dialog always uses the dark device theme, while the
                                    // other dialogs follow the theme flag.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                    builder.setView(view);
                                    builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            break;
                            default:
                                Funciones.makeResultAlert(mContext, errorMessage, false).show();
                                break;

                        }
                    }
                }).execute(lat, lng);
            }

            // Once either path has started, the camera recenters at zoom 15 on the map's own
            // location fix, or on the listener's coordinates when the map has none; any exception
            // from that fallback is ignored.
            if (mGoogleMap != null) {
                if(mGoogleMap.getMyLocation() != null){
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mGoogleMap.getMyLocation().getLatitude(), mGoogleMap.getMyLocation().getLongitude()), 15));
                }else{
                    try {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), 15));
                    } catch (Exception ignored) {

                    }
                }
            }
        });

        // First camera move, animated to ZOOM around the listener's coordinates.
        if (gps != null) {
            mGoogleMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), ZOOM));

        } else {
            gps = new MyLocationListener(mContext);
            if(gps != null){
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), ZOOM));
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same route as the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Busca los datos de los marcadores de cobre seleccionados.
     *
     */
    private class DataMarker {
        private ProgressDialog dialog;
        Boolean isCancel = false;
        ArrayList<String> respuesta;
        boolean ok = true;
        String type = "";
        /**
         * Reset on every reply and passed to the listener with either outcome; it is empty on
         * success.
         */
        String errorMessage;
        /**
         * Called once for each reply, or once by onError or onCompleted when no reply arrived.
         */
        OnTaskFinishedListener onTaskFinishedListener;
        boolean timeout;

        public DataMarker(OnTaskFinishedListener listener){
            onTaskFinishedListener = listener;
        }

        public void execute(String latitud, String longitud){
            // Stays true until a reply arrives. onError and onCompleted report only when no reply
            // came; a timeout gets its own message.
            timeout = true;
            String imei = Funciones.getDeviceIMEI(mContext);

            // Header timestamp in year-month-day hour:minute:second form, on a 24-hour clock.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDate = sdf.format(new Date());

            String messageId = "555562515";
            // The envelope names the request type App.NeighborNodeDetail and wraps the SOAP body
            // built from the coordinates in CDATA, so its markup is not parsed as part of the
            // envelope.
            String request = "<Request><Header><Id>"+messageId+"</Id><Datetime>"+ currentDate +"</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.NeighborNodeDetail</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA["+ SoapRequest.getDataMarkers(latitud, longitud) +"]]></Parameter></Data></Request>";

            MQRequestMovistar mqRequestMovistar = MQRequestMovistar.getInstance(imei);
            // sendReplyTo returns an observable of reply messages; the listener hears nothing
            // until the subscription below.
            Observable<StompMessage> mqttObservable = mqRequestMovistar.sendReplyTo(request);

            // timeout raises a TimeoutException when no item arrives within 60 seconds. The
            // helper's schedulers are applied, and results are delivered on the main thread so the
            // listener can update views.
            mqttObservable
                    .timeout(60, TimeUnit.SECONDS)
                    .compose(mqRequestMovistar.applySchedulers())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<StompMessage>() {
                        @Override
                        public void onCompleted() {
                            // A stream that ends without any reply is reported as error_1005.
                            if(timeout){
                                timeout = false;
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_1005));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if(timeout){
                                timeout = false;
                                // The exception is matched by its simple class name; any other
                                // failure is reported as a failed network connection.
                                if(e.getClass().getSimpleName().contains("TimeoutException")){
                                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                                }else{
                                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                                }
                            }
                        }

                        @Override
                        public void onNext(StompMessage stompMessage) {
                            timeout = false;
                            errorMessage = "";

                            try{
                                // The payload is unwrapped first, then its return code list is
                                // read, with entry 0 as the code and entry 1 as the message. Only
                                // code "0" with non-null data produces rows.
                                String returnData = XMLParser.getMNGData(stompMessage.getPayload());
                                ArrayList<String> respuestaCodigo = XMLParser.getReturnCode(returnData);
                                if(respuestaCodigo.get(0).equalsIgnoreCase("0")){
                                    if(returnData != null){
                                        respuesta = XMLParser.getInfoMarkers(returnData);
                                        ok = true;

                                    }else{
                                        respuesta = null;
                                        errorMessage = respuestaCodigo.get(1);
                                    }
                                }else{
                                    errorMessage = respuestaCodigo.get(1);
                                    respuesta = null;
                                }

                            }catch (SAXException e){
                                // Each parse failure is logged to Crashlytics with the raw payload
                                // and mapped to an error string: SAX to error_1001, parser setup
                                // to error_1002, and IO or anything else to error_1005.
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                                FirebaseCrashlytics.getInstance().recordException(e);
                                errorMessage = mContext.getString(R.string.error_1001);
                            }  catch (ParserConfigurationException e){
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                                FirebaseCrashlytics.getInstance().recordException(e);
                                errorMessage = mContext.getString(R.string.error_1002);
                            }  catch (IOException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                                FirebaseCrashlytics.getInstance().recordException(e);
                                errorMessage = mContext.getString(R.string.error_1005);
                            }catch(Exception e){
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                                FirebaseCrashlytics.getInstance().recordException(e);
                                errorMessage = mContext.getString(R.string.error_1005);
                            }

                            // The outcome depends only on whether respuesta is set: success passes
                            // the rows with an empty message, and anything else passes "-1" with
                            // the message picked above.
                            if(respuesta != null){
                                onTaskFinishedListener.onFinish("0", respuesta, errorMessage);
                            }else{
                                onTaskFinishedListener.onFinish("-1", null, errorMessage);
                            }
                        }
                    });
        }
    }

    /**
     * Lists the CTO ids found in the cached fiber response for the tapped marker's tag. Choosing
     * one parses that CTO's detail from the same cache and hands it to getDetailCto with the
     * marker position, and parse failures show an error alert instead. The builder is returned for
     * the caller to show.
     */
    private AlertDialog.Builder dialogSelectCtoFibra(final String markerTag, final String lat, final String lng) {
        ArrayList<String> ctos = getIdCtoFibra(markerTag);

        String[] idCtosFibra = ctos.toArray(new String[ctos.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, glob.isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("Ctos");
        builder.setItems(idCtosFibra, (dialog, which) -> {
            try {
                // which is the index of the chosen entry in idCtosFibra, in the order shown.
                ArrayList<String> data = XMLParser.getCTODetailFFTX(outputCtoFibra, idCtosFibra[which]);
                getDetailCto(idCtosFibra[which], data, lat, lng);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                Funciones.makeResultAlert(mContext, mContext.getString(R.string.error_1002), false).show();
            } catch (SAXException e) {
                e.printStackTrace();
                Funciones.makeResultAlert(mContext, mContext.getString(R.string.error_1001), false).show();
            } catch (IOException e) {
                e.printStackTrace();
                Funciones.makeResultAlert(mContext, mContext.getString(R.string.error_1005), false).show();
            }
        });
        builder.create();
        return builder;
    }

    /**
     * Fields are seeded from the cached fiber data. The remote reply then fills the model and
     * adds brand, OLT, PON, region code, cable code, street and number. The positions read are 0
     * terminal code, 1 type, 3 infrastructure, 4 office, 5 equipment code, and 6 to 11
     * capacity, occupied, assigned, vacant, street and number, so data needs at least 12 entries.
     */
    private void getDetailCto(String id, ArrayList<String> data, String lat, String lng){
        showProgressDialog("Buscando información de CTO...");

        DetailCTOTask ctoTask = new DetailCTOTask(mContext, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String output, Object result, String errorMessage) {
                dismissProgressDialog();
                // output and errorMessage are not read here; the dialog opens with the cached
                // values even when the remote call fails, and result only decides whether they are
                // refined.
                String codigoTerminal, tipoTerminal, modeloTerminal, marcaTerminal, tipoInfraestructura, codigoOficina, codigoEquipo, capacidad, ocupados, asignados, vacantes, nombreCalle, alturaPrincipal, olt, pon;
                String siteRegionCode = "";
                String cableCode = "";

                codigoTerminal = data.get(0);
                tipoTerminal = data.get(1);
                // Model, brand, OLT, PON, region code and cable code have no cached source, so
                // they stay empty unless the reply provides them.
                modeloTerminal = "";
                marcaTerminal = "";
                tipoInfraestructura = data.get(3);
                codigoOficina = data.get(4);
                codigoEquipo = data.get(5);
                capacidad = data.get(6);
                ocupados = data.get(7);
                asignados = data.get(8);
                vacantes = data.get(9);
                nombreCalle = data.get(10);
                alturaPrincipal = data.get(11);
                olt = "";
                pon = "";

                // A plain Dialog with no title, full width, height that wraps its content, a
                // transparent background so the layout draws its own frame, and the
                // DialogAnimation style.
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_content_cto);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                TextView cod_terminal = (TextView) dialog.findViewById(R.id.ans_cod_terminal);
                TextView tipo_terminal = (TextView) dialog.findViewById(R.id.ans_tipo_terminal);
                TextView modelo_terminal = (TextView) dialog.findViewById(R.id.ans_modelo_terminal);
                TextView marca_terminal = (TextView) dialog.findViewById(R.id.ans_marca_terminal);
                TextView tipo_infraestructura = (TextView) dialog.findViewById(R.id.ans_tipo_infraestructura);
                TextView codigo_ofic = (TextView) dialog.findViewById(R.id.ans_codigo_ofic);
                TextView capacidad_t = (TextView) dialog.findViewById(R.id.ans_capacidad);
                TextView ocupados_t = (TextView) dialog.findViewById(R.id.ans_ocupados);
                TextView asignados_t = (TextView) dialog.findViewById(R.id.ans_asignados);
                TextView vacantes_t = (TextView) dialog.findViewById(R.id.ans_vacantes);
                TextView nombre_calle = (TextView) dialog.findViewById(R.id.ans_nombre_calle);
                TextView altura_p = (TextView) dialog.findViewById(R.id.ans_altura_principal);
                TextView identificacion_olt = (TextView) dialog.findViewById(R.id.ans_identificacion_olt);
                TextView identificacion_pon = (TextView) dialog.findViewById(R.id.ans_identificacion_pon);
                Button cerrar_boton = (Button) dialog.findViewById(R.id.close_nfc_button);
                Button acercar_boton = (Button) dialog.findViewById(R.id.nfc_button);

                String workResponseData;

                // result is read as a JSON string with a root Property array. Each entry has a
                // Name and a ListValue array, and each item in that array holds a Property object
                // with a Name and a Value.
                if(result != null){
                    workResponseData = (String) result;
                    JSONObject js;
                    JSONArray parentArray;

                    try{
                        js = new JSONObject(workResponseData);
                        parentArray = js.getJSONArray("Property");

                        for (int i = 0; i < parentArray.length(); i++) {
                            JSONObject objeto = parentArray.getJSONObject(i);
                            String nombre = objeto.getString("Name");
                            // Data-Equipment entries fill the model and brand, the OLT from
                            // PON-Slot, the PON from PON-Position, and the cable code.
                            if (nombre.equals("Data-Equipment")) {
                                JSONArray valueArray = objeto.getJSONArray("ListValue");
                                for (int j = 0; j < valueArray.length(); j++) {
                                    JSONObject propertyEquipment = valueArray.getJSONObject(j);
                                    JSONObject dataEquipment = propertyEquipment.getJSONObject("Property");
                                    String name = dataEquipment.getString("Name");
                                    if (name.equals("Equipment-Model")) {
                                        modeloTerminal = dataEquipment.getString("Value");
                                    }
                                    if (name.equals("Brand-Model")) {
                                        marcaTerminal = dataEquipment.getString("Value");
                                    }
                                    if(name.equals("PON-Slot")) {
                                        olt = dataEquipment.getString("Value");
                                    }
                                    if(name.equals("PON-Position")) {
                                        pon = dataEquipment.getString("Value");
                                    }
                                    if(name.equals("Cable-Code")) {
                                        // The literal text "null" is replaced by "?", so that
                                        // string is never passed on as the cable code.
                                        cableCode = dataEquipment.getString("Value").equals("null") ? "?" : dataEquipment.getString("Value");
                                    }
                                }

                            }
                            // Data-Address entries override the cached office code and fill the
                            // region code; street and number replace the cached ones unless the
                            // reply says Sin informacion.
                            if (nombre.equals("Data-Address")) {
                                JSONArray valueArray = objeto.getJSONArray("ListValue");
                                for (int j = 0; j < valueArray.length(); j++) {
                                    JSONObject propertyAddress = valueArray.getJSONObject(j);
                                    JSONObject dataAddress = propertyAddress.getJSONObject("Property");
                                    String name = dataAddress.getString("Name");
                                    if (name.equals("Prov-Code")) {
                                        codigoOficina = dataAddress.getString("Value");
                                    }
                                    if (name.equals("Code-CNL")) {
                                        siteRegionCode = dataAddress.getString("Value");
                                    }
                                    if (name.equals("Street-Name")) {
                                        String calle = dataAddress.getString("Value");
                                        if(!calle.equals("Sin informacion")){
                                            nombreCalle = calle;
                                        }
                                    }
                                    if (name.equals("Street-Number")) {
                                        String altura = dataAddress.getString("Value");
                                        if(!altura.equals("Sin informacion")){
                                            alturaPrincipal = altura;
                                        }
                                    }
                                }
                            }
                        }
                    }catch (JSONException e){
                        // A malformed reply stops parsing at the failing entry; values read before
                        // it are kept and the dialog still opens.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //Recupera los valores de texto desde el array de string
                cod_terminal.setText(codigoTerminal);
                tipo_terminal.setText(tipoTerminal);
                modelo_terminal.setText(modeloTerminal);
                marca_terminal.setText(marcaTerminal);
                tipo_infraestructura.setText(tipoInfraestructura);
                codigo_ofic.setText(codigoOficina);
                capacidad_t.setText(capacidad);
                ocupados_t.setText(String.valueOf(ocupados));
                asignados_t.setText(String.valueOf(asignados));
                vacantes_t.setText(String.valueOf(vacantes));
                nombre_calle.setText(nombreCalle);
                altura_p.setText(alturaPrincipal);
                identificacion_olt.setText(olt);
                identificacion_pon.setText(pon);

                cerrar_boton.setOnClickListener(view -> dialog.dismiss());

                // These are copied into locals because the click lambda can only capture
                // effectively final variables, and the originals were reassigned during parsing.
                String cto_olt = olt;
                String cto_pon = pon;
                String cto_region = siteRegionCode;
                String cto_cable = cableCode;
                String cto_calle = nombreCalle;
                String cto_altura = alturaPrincipal;

                acercar_boton.setOnClickListener(view -> {
                    // Only NFC profile "1" may open the CTO tag screen. It receives the CTO id,
                    // terminal and equipment codes, OLT, PON, region, cable, type, address and
                    // marker position as extras.
                    if(glob.getNFCProfile().equals("1")){
                        dialog.dismiss();
                        startActivity(new Intent(mContext, CtoTagActivity.class).putExtra("cto_id", id).putExtra("cto_codigo", codigoTerminal).putExtra("cto_olt", cto_olt).putExtra("cto_pon", cto_pon).putExtra("siteRegionCode", cto_region).putExtra("eq_co_code", codigoEquipo).putExtra("cableCode", cto_cable).putExtra("equipmenType", tipoTerminal).putExtra("cto_calle", cto_calle).putExtra("cto_num", cto_altura).putExtra("cto_lat", lat).putExtra("cto_long", lng));
                    }else{
                        AlertDialog.Builder alert = Funciones.makeAlert(mContext, "Atención", "No tienes permiso para escribir Tag de CTO", true);
                        alert.setPositiveButton("Aceptar", (dialogInterface, i) -> dialogInterface.dismiss());
                        alert.show();
                    }
                });

                dialog.show();
            }
        });

        // Sends the terminal code, office code and equipment code from cached entries 0, 4 and 5;
        // the office code sent is the cached one, not the one from the reply.
        ctoTask.execute(data.get(0), data.get(4), data.get(5));

    }

    /**
     * Parses the cached fiber response for the CTO ids under the given tag. It returns null when
     * no fiber search has succeeded yet, and an empty list when parsing throws, because those
     * exceptions are only printed.
     */
    private ArrayList<String> getIdCtoFibra(String markerTag) {
        ArrayList<String> ctos = new ArrayList<>();

        if(outputCtoFibra != null){
            try{
                ctos = XMLParser.getIdMarkersFFTX(outputCtoFibra, markerTag);
            }catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            ctos = null;
        }

        return ctos;
    }

    public void checkTimerPowerGps() {
        timer = new Timer();
        // Runs the GPS power check at once and then every 3000 ms on the new Timer.
        timer.scheduleAtFixedRate(new PowerGpsTimerTask(PlantasExternasActivity.this, dialogBuilder), 0, 3000);
    }

    public void showProgressDialog(String texto){
        // With cancel turned off, back presses do not close the dialog; only dismissProgressDialog
        // does.
        progressDialog.setContent(texto);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog(){
        if(progressDialog != null){
            // Checks isShowing so callbacks may call this even when the dialog was never shown or
            // is already closed.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.w(TAG, "RESUME");
        // A fresh timer on every resume, paired with the cancel in onPause.
        checkTimerPowerGps();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "PAUSE");

        // Cancelling stops the GPS check while the activity is hidden; the repeat call in onStop
        // has no effect on a Timer that is already cancelled.
        timer.cancel();

        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
    }

    @Override
    protected void onDestroy() {
        // Map resources are released before the connectivity receiver is removed.
        if (mMapView != null) {
            mMapView.onDestroy();
        }

        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is ignored here so teardown continues.
            unregisterReceiver(receiver);
        }catch(IllegalArgumentException ignored){}
        super.onDestroy();
    }
}
