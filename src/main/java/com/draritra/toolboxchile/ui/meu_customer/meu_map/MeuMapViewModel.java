/*
 * Draws a route between the device position and a destination on a Google Map, lists its
 * turn-by-turn instructions, and advances a workflow. cargarData stores both points and, when
 * reDraw is set, starts ReadTask. ReadTask downloads a Directions API response, keeps its routes
 * array, parses it into point lists and draws a polyline. It then calls getDirectionInstructions,
 * which adds the markers, fills the instruction list and arms setTimer to allow the next redraw.
 * nextStep and startFlow run workflow tasks and, depending on the result code, swap LivActivity
 * fragments or show dialogs, so activity and mContext must both be a LivActivity.
 */
package com.draritra.toolboxchile.ui.meu_customer.meu_map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.liv.task.InstructionsFlowStepTask;
import com.draritra.toolboxchile.liv.task.StartFlowStepTask;
import com.draritra.toolboxchile.meu_customer.adapter.RouteInstructionsAdapter;
import com.draritra.toolboxchile.meu_customer.map.MapHttpConnection;
import com.draritra.toolboxchile.meu_customer.map.PathJSONParser;
import com.draritra.toolboxchile.meu_customer.objects.RouteInstructions;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.ui.liv.EndFragment;
import com.draritra.toolboxchile.ui.liv.LivActivity;
import com.draritra.toolboxchile.ui.liv.instruction.InstructionsFragment;
import com.draritra.toolboxchile.ui.meu_customer.MeuMainFragment;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.network.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the activity, fragment, views and map it is given, plus the route state that the async
 * task, marker code and timer share on the main thread.
 */
public class MeuMapViewModel extends ViewModel {

    /**
     * Looked up in the constructor from the view passed in, and given a new layout manager and
     * adapter on each successful route draw.
     */
    RecyclerView rvInstructions;
    private Activity activity;
    private Fragment fragment;
    private Context mContext;
    private Globales glob;
    private GoogleMap googleMap;
    private View rootView;
    /**
     * Sent as the mode parameter of the Directions URL, so a change affects only the next route
     * request.
     */
    private String TIPO_MOVILIZACION = "driving";
    private double distanciaRestante;
    /**
     * Info-window body text: it keeps this placeholder until a Directions response gives a
     * distance and duration, and is replaced on each later draw.
     */
    private String textTimeDistance = "Cargando información...";
    /**
     * Shown after the "Destino: " prefix in the bold title of the info window.
     */
    private String textTimeDistanceTitle = "";
    /**
     * The routes array of the last Directions response: doInBackground writes it and
     * getDirectionInstructions reads it, and only its first route and first leg are used.
     */
    private JSONArray routeInstructions;
    /**
     * Both markers are kept so the next draw can remove the old ones before adding new ones.
     */
    private Marker markerMyLocation;
    private Marker markerDestiny;
    /**
     * The last points passed to cargarData, which marker placement and info-window refresh clicks
     * reuse.
     */
    private LatLng inicio;
    private LatLng destino;
    private boolean searchMatrix = false;
    private double primeraDistanciaEstimada;
    private boolean primeraVezTiempo = true;
    /**
     * Gate for route requests: true after construction, false as soon as ReadTask starts, true
     * again only when setTimer's delay ends, so at most one request runs per interval.
     */
    private boolean reDraw;
    private NetworkChangeReceiver networkChangeReceiver;
    private static boolean isNetworkActive;
    private boolean oldNetworkState = true;

    /**
     * The view must contain R.id.rvInstructions, because the instruction list is taken from it
     * here and used after each download.
     */
    MeuMapViewModel(Activity activity, Fragment fragment, Context context, Globales g, View v) {
        this.activity = activity;
        this.fragment = fragment;
        this.mContext = context;
        this.glob = g;
        this.reDraw = true;
        this.rvInstructions = (RecyclerView) v.findViewById(R.id.rvInstructions);
    }

    public void setTipoMovilizacion(String tipo) {
        this.TIPO_MOVILIZACION = tipo;
    }

    public String getTipoMovilizacion() {
        return this.TIPO_MOVILIZACION;
    }


    /**
     * Must be called before a route download finishes, since drawing and marker placement use
     * googleMap with no null check.
     */
    public void setMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }


    /**
     * The points are stored even when reDraw is false, so a later refresh click sends the newest
     * positions. For example, a call made during the timer window updates inicio and destino but
     * starts no download.
     */
    public void cargarData(LatLng myLocation, LatLng endPoint) {
        inicio = myLocation;
        destino = endPoint;
        if(reDraw == true){
           drawRoute(myLocation, endPoint);
        }
    }

    /**
     * Does not check reDraw itself: ReadTask clears the flag in onPreExecute, and callers that
     * need throttling check it first.
     */
    void drawRoute(LatLng myLocation, LatLng endPoint){
        String url = getMapsApiDirectionsUrl(myLocation, endPoint);
        ReadTask downloadTask = new ReadTask();
        downloadTask.execute(url);
    }

    /**
     * The newest Liv row id is read first, then the newest LivDetail row for that id, and its
     * response column is parsed as JSON into LivResponse. The LIMIT 1 sits in the sort argument,
     * so each query returns at most the newest row. Both cursors are positioned with moveToFirst
     * without checking its result.
     */
    public LivResponse getLivResponse() {
        Cursor c = this.activity.getContentResolver().query(Contract.Liv.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC LIMIT 1");
        c.moveToFirst();
        long id_liv = c.getInt(c.getColumnIndex("_id"));
        c.close();
        Cursor c1 = this.activity.getContentResolver().query(Contract.LivDetail.CONTENT_URI, new String[]{"response"}, "id_liv_app = ?", new String[]{String.valueOf(id_liv)}, "_id DESC LIMIT 1");
        c1.moveToFirst();
        String livResponseJson = c1.getString(c1.getColumnIndex("response"));
        c1.close();
        Gson gson = new Gson();
        return gson.fromJson(livResponseJson, LivResponse.class);
    }


    /**
     * Shows a progress dialog, turns the activity timeout off, then sends the current step with
     * InstructionsFlowStepTask. The listener below picks the next screen or dialog from the task's
     * result code.
     */
    public void nextStep(final LivResponse mLivResponse) {
        ((LivActivity) this.activity).showProgressDialog("Continuando...");
        ((LivActivity) this.activity).setTimeout(false);
        InstructionsFlowStepTask task = new InstructionsFlowStepTask(new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object data, String message) {
                // "0" means success with a LivResponse in data. "2" and "-1" show the message with
                // retry or restart options. "1" acts only if the activity reports a timeout for
                // this fragment and the progress dialog is still showing.
                switch (result) {
                    case "0":
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        LivResponse response = (LivResponse) data;
                        // Tipo 0 ends or chains the flow, tipos 1 to 3 show another instruction
                        // screen, and any other tipo only closes the progress dialog.
                        switch (response.getTipoId()) {
                            case 0:
                                Bundle bResp = new Bundle();
                                if (response.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                    ((LivActivity) activity).getResourceToaAndGoToToolbox();
                                } else if (response.getTipoName().equals("CONTINUAR_ACTIVIDAD_LIV")) {
                                    // The content must hold a colon with a number after it: for
                                    // example "x:42" splits into ["x","42"] and starts flow 42.
                                    // Content with no colon makes index 1 throw.
                                    String id_flujo = response.getTipoContent().split(":")[1];
                                    startFlow(Integer.parseInt(id_flujo));
                                } else {
                                    // For the closed-house subtypes a progress dialog is opened
                                    // before EndFragment is shown, and it is left showing here.
                                    if (response.getTipoName().equals("CASA_CERRADA") || response.getTipoName().equals("FORM_CASA_CERRADA")) {
                                        ((LivActivity) activity).showProgressDialog("Abriendo Casa Cerrada");
                                    }

                                    bResp.putSerializable("LivResponse", response);
                                    ((LivActivity) activity).selectFragment(EndFragment.newInstance(bResp), false);
                                }
                                break;
                            case 1:
                            case 2:
                            case 3:
                                Bundle b = new Bundle();
                                b.putSerializable("LivResponse", response);
                                ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(b), false);
                                break;
                        }
                        break;
                    // This branch uses mContext rather than activity, and its only button sends
                    // the same response again through nextStep.
                    case "2":
                        ((LivActivity) mContext).setTimeout(false);
                        ((LivActivity) mContext).dismissProgressDialog();
                        Dialog retryDialog = Funciones.makeAlert(mContext, "Atención", message, false)
                                .setNegativeButton(mContext.getString(R.string.action_retry), (dialog1, id) -> {
                                    dialog1.dismiss();
                                    nextStep(mLivResponse);
                                }).create();
                        retryDialog.show();
                        break;
                    case "1":
                        // Both checks must pass before the dialog appears. Retry sends the same
                        // step again, while accept clears stored Liv data and restarts the Liv
                        // flow.
                        if (((LivActivity) activity).isTimeout(fragment)) {
                            if (((LivActivity) activity).getProgressDialog().isShowing()) {
                                ((LivActivity) activity).setTimeout(false);
                                ((LivActivity) activity).dismissProgressDialog();
                                Dialog dialog = Funciones.makeAlert(activity, "Atención", message, false)
                                        .setNegativeButton(activity.getString(R.string.action_retry), (dialog1, id) -> {
                                            dialog1.dismiss();
                                            nextStep(mLivResponse);
                                        }).setPositiveButton(activity.getString(R.string.action_accept), (dialog1, id) -> {
                                            dialog1.dismiss();
                                            ((LivActivity) activity).clearLivData();
                                            ((LivActivity) activity).iniciarLiv();

                                        }).create();
                                dialog.show();
                            }
                        }
                        break;
                    // One accept button clears the stored Liv data and restarts the Liv flow, so
                    // the user cannot retry this step.
                    case "-1":
                        ((LivActivity) activity).setTimeout(false);
                        ((LivActivity) mContext).dismissProgressDialog();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((LivActivity) activity).clearLivData();
                                ((LivActivity) activity).iniciarLiv();
                            }
                        });
                        dialog.show();
                        break;
                }
            }
        });
        // Arguments are positional and must match the order InstructionsFlowStepTask reads them.
        // "OK" and "" are sent as literal values (the map has no text input), and the coordinates
        // are passed as strings.
        task.execute(mContext, Funciones.getDeviceIMEI(mContext), mLivResponse.getIdWorkflowEvent(), mLivResponse.getIdLiv().toString(), mLivResponse.getIdLivDetail().toString(), "OK", "", null, mLivResponse.getSendRequestType(), String.valueOf(((LivActivity) activity).getLatitude()), String.valueOf(((LivActivity) activity).getLongitude()), mLivResponse.getIdFlow(), "", mLivResponse.getTipoContentFormId(),null);

    }

    /**
     * Unlike nextStep, this turns the activity timeout on before running, so a slow
     * StartFlowStepTask can reach the "1" timeout branch. Flows can chain: a
     * CONTINUAR_ACTIVIDAD_LIV result calls this again with the next flow id.
     */
    private void startFlow(Integer flowId) {

        ((LivActivity) activity).showProgressDialog("Iniciando flujo...");
        ((LivActivity) mContext).setTimeout(true);
        StartFlowStepTask task = new StartFlowStepTask("", false, new OnTaskFinishedListener() {
            @Override
            public void onFinish(String result, Object data, String message) {
                switch (result) {
                    case "0":
                        ((LivActivity) mContext).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        LivResponse mLivResponse = (LivResponse) data;
                        Bundle mBundle = new Bundle();
                        // Here tipos 1 to 3 cover the trip start and intermediate screens, and
                        // tipo 0 covers ending or chaining.
                        switch (mLivResponse.getTipoId()) {
                            case 1:
                            case 2:
                            case 3:
                                mBundle = new Bundle();
                                mBundle.putSerializable("LivResponse", mLivResponse);
                               // When the trip starts, tracking is started and the meu-customer
                               // flag is set before the main trip fragment is shown. The inner
                               // break leaves the switch early, so the other branches never run
                               // for this subtype.
                               if (mLivResponse.getTipoName().equals("VIAJE_INICIADO")) {
                                    // Iniciamos el seguimiento del viaje
                                    ((LivActivity) activity).iniciarGpsTracker();
                                    ((LivActivity) activity).iniciarGeoReferenciacion();

                                    glob.setMeuCustomerActive(true);
                                    ((LivActivity) activity).selectFragment(MeuMainFragment.newInstance(mBundle), false);
                                    break;
                                } else if (mLivResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                    ((LivActivity) activity).getResourceToaAndGoToToolbox();
                                }else {

                                    ((LivActivity) activity).selectFragment(InstructionsFragment.newInstance(mBundle), false);
                                }
                                break;
                            case 0:
                            {
                                if (mLivResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_TOOLBOX")) {
                                    ((LivActivity) activity).getResourceToaAndGoToToolbox();
                                }
                                    /* Caso especial ::: Debe continuar con otro flujo */
                                else if (mLivResponse.getTipoName().equals("CONTINUAR_ACTIVIDAD_LIV")) {
                                    String id_flujo = mLivResponse.getTipoContent().split(":")[1];
                                    // Parses the next flow id the same way nextStep does, so "x:7"
                                    // starts flow 7 and the progress dialog is shown again.
                                    startFlow(Integer.parseInt(id_flujo));
                                }
                                else {
                                    /* Si el SubType es Casa Cerrada se muestra el progreso antes de abrir el fragmento final */
                                    if(mLivResponse.getTipoName().equals("CASA_CERRADA") ||
                                            mLivResponse.getTipoName().equals("FORM_CASA_CERRADA")){
                                        /* Caso especial */
                                        ((LivActivity) activity).showProgressDialog("Abriendo Casa Cerrada");
                                    }
                                    mBundle.putSerializable("LivResponse", mLivResponse);
                                    ((LivActivity) activity).selectFragment(EndFragment.newInstance(mBundle), false);
                                }
                            }
                            break;
                        }
                        break;
                    // Retry runs the same flowId again. Accept only closes the dialog, which
                    // differs from nextStep, where accept also restarts the Liv flow.
                    case "1":
                        if (((LivActivity) activity).isTimeout(fragment)) {
                            if (((LivActivity) activity).getProgressDialog().isShowing()) {
                                ((LivActivity) activity).setTimeout(false);
                                ((LivActivity) activity).dismissProgressDialog();
                                Dialog dialog = Funciones.makeAlert(activity, "Atención", message, false)
                                        .setNegativeButton(activity.getString(R.string.action_retry), (dialog1, id) -> {
                                            dialog1.dismiss();
                                            startFlow(flowId);
                                        }).setPositiveButton(activity.getString(R.string.action_accept), (dialog1, id) -> {
                                            dialog1.dismiss();
                                        }).create();
                                dialog.show();
                            }
                        }
                        break;
                    // Accept restarts the Liv flow without clearing stored Liv data first, which
                    // also differs from nextStep's "-1" branch.
                    case "-1":
                        ((LivActivity) mContext).setTimeout(false);
                        ((LivActivity) activity).dismissProgressDialog();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                        dialog.setMessage(message);
                        dialog.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((LivActivity) activity).iniciarLiv();
                            }
                        });
                        dialog.show();
                        break;
                }


            }
        });
        // Arguments are positional: context, device id, the three meu-customer identifiers from
        // Globales, the current latitude and longitude as doubles, then the flow id.
        task.execute(mContext, glob.getIMEI(), glob.getMeuCustomerNumPet(), glob.getMeuCustomerIdActivity(), glob.getMeuCustomerOrderId(),((LivActivity) activity).getLatitude(), ((LivActivity) activity).getLongitude(),flowId);

    }

    private String getMapsDistancematrix(LatLng myLocation, LatLng endPoint) {
        String originLatLng = myLocation.latitude + "," + myLocation.longitude;
        String destinationLatLng = endPoint.latitude + "," + endPoint.longitude;

        String distanceMatrixUrl = "https://maps.googleapis.com/maps/api/distancematrix/json?";
        String paramOrigin = String.format(Locale.getDefault(),
                "origins=%s&destinations=%s&mode=%s&language=%s&sensor=%s&key=%s",
                originLatLng, destinationLatLng, TIPO_MOVILIZACION, "es-ES", "false", mContext.getString(R.string.google_maps_key));
        return distanceMatrixUrl + paramOrigin;
    }

    /**
     * Coordinates are joined with Double's default text, so the decimal point is always a dot. For
     * example, origin (-33.45, -70.66), destination (-33.44, -70.65) and mode driving give
     * "...json?origin=-33.45,-70.66&destination=-33.44,-70.65&sensor=true&mode=driving&key=...&language=es-ES".
     */
    private String getMapsApiDirectionsUrl(LatLng myLocation, LatLng endPoint) {
        String str_mode = "mode=" + TIPO_MOVILIZACION;
        String str_origin = "origin=" + myLocation.latitude + "," + myLocation.longitude;
        String str_dest = "destination=" + endPoint.latitude + "," + endPoint.longitude;
        String keyParam = "key=" + glob.getGoogleMapsApiKey();
        String parameters = str_origin + "&" + str_dest + "&sensor=true&" + str_mode + "&" + keyParam + "&language=es-ES";
        return "https://maps.googleapis.com/maps/api/directions/json?" + parameters;
    }

    /**
     * Replaces the green start marker at inicio and opens its info window. The map holds one
     * InfoWindowAdapter, so the adapter set here is replaced by the one agregarMarkerDestino sets
     * right after, and both build the same content.
     */
    void agregarMarkerMiUbicacion(){

        if(markerMyLocation != null){
            markerMyLocation.remove();
        }

        MarkerOptions options = new MarkerOptions();
        options.position(inicio);

        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        // Make sure to set the custom window adapters associated with the map.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // The click listener is registered again each time the window contents are built.
                // A tap on the window redraws the route with the stored points, but only once the
                // timer has set reDraw again.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if(reDraw == true){
                            cargarData(inicio,destino);
                        }
                    }
                });

                return markerMessage();
            }
        });

        markerMyLocation = googleMap.addMarker(options);
        // Only the start marker opens its window automatically, which shows the refreshed distance
        // text after each draw.
        markerMyLocation.showInfoWindow();
    }

    /**
     * Adds a red marker at destino without opening its window. Its adapter replaces the start
     * marker's, with the same content and click behaviour.
     */
    void agregarMarkerDestino(){
        if(markerDestiny != null){
            markerDestiny.remove();
        }
        MarkerOptions options = new MarkerOptions();
        options.position(destino);
        options.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if(reDraw == true){
                            cargarData(inicio,destino);
                        }
                    }
                });
                return markerMessage();
            }
        });

        markerDestiny = googleMap.addMarker(options);
    }

    // Métodos para mostrar los datos en el MarkerInfo
    private LinearLayout markerMessage(){
        LinearLayout info = new LinearLayout(mContext);
        info.setOrientation(LinearLayout.VERTICAL);

        String texto = String.format(Locale.getDefault(),"Destino: %s", textTimeDistanceTitle);

        TextView title = newTextView(mContext,Color.BLACK,texto);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);

        TextView tvTimeDistance = newTextView(mContext,Color.GRAY,textTimeDistance);
        TextView tvPhone = newTextView(mContext,Color.GRAY,"Teléfono: "+glob.getMeuCustomePhoneNumber());

        ImageView iv = new ImageView(mContext);
        // The refresh icon is tinted with the primary text color using MULTIPLY. It only suggests
        // a tap: the click is handled by the listener on the whole window.
        iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_refresh));
        iv.setColorFilter(ContextCompat.getColor(mContext, R.color.primary_text), android.graphics.PorterDuff.Mode.MULTIPLY);

        info.addView(title);
        info.addView(tvTimeDistance);
        info.addView(tvPhone);
        info.addView(iv);

        return info;
    }

    private TextView newTextView(Context context, int color, String text){
        TextView tv = new TextView(context);
        tv.setTextColor(color);
        tv.setText(text);
        return tv;
    }

    /**
     * Reads the first route's first leg to build the distance and time text, then places the
     * markers so their window shows the new text. Each step's HTML is stripped to plain text for a
     * new list adapter. A JSONException skips whatever remains, but setTimer still runs so that
     * redrawing comes back.
     */
    private void getDirectionInstructions(){
        ArrayList<RouteInstructions> instructions = new ArrayList<>();
        try {
            JSONArray legs = this.routeInstructions.getJSONObject(0).getJSONArray("legs");
            JSONObject distance = legs.getJSONObject(0).getJSONObject("distance");
            JSONObject duration = legs.getJSONObject(0).getJSONObject("duration");
            // For example, a distance text of "3,2 km" and a duration of "8 min" give "Distancia
            // restante: 3,2 km\nTiempo estimado: 8 min".
            this.textTimeDistance = "Distancia restante: " + distance.getString("text") + "\nTiempo estimado: " + duration.getString("text");

            // onPostExecute has already cleared the map before this runs, so the markers must be
            // added again after the polyline.
            agregarMarkerMiUbicacion();
            agregarMarkerDestino();

            JSONArray steps = legs.getJSONObject(0).getJSONArray("steps");

            for (int i = 0; i < steps.length(); i++) {
                String dirInstruction = steps.getJSONObject(i).getString("html_instructions");
                // Html.fromHtml turns tags such as bold street names into plain text, and trim
                // drops surrounding whitespace before the item is stored.
                dirInstruction = Html.fromHtml(dirInstruction).toString();

                instructions.add(new RouteInstructions(dirInstruction.trim()));
            }

            rvInstructions.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            RouteInstructionsAdapter adapter = new RouteInstructionsAdapter(mContext, instructions);
            rvInstructions.setAdapter(adapter);
            // Esto mejora el rendimiento porque se deja el tamaño ya definido
            rvInstructions.setHasFixedSize(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setTimer();
    }

    /**
     * The Handler binds to the calling thread's looper, which is the main thread when this is
     * called from onPostExecute. The configured interval is in seconds, so "30" turns into a 30000
     * ms delay before reDraw is set again.
     */
    private void setTimer(){
        // Tras el intervalo configurado (en segundos) se permite volver a dibujar la ruta
        Handler h = new Handler();
        h.postDelayed(() -> {
            reDraw = true;
        }, Integer.parseInt(glob.getMeuCustomerInterval())*1000);
    }

    /**
     * Fetches and parses a Directions response in the background, then draws it and triggers the
     * instruction and marker update on the main thread.
     */
    private class ReadTask extends AsyncTask<String, Void, List<List<HashMap<String, String>>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download, so calls to cargarData and refresh
            // clicks start no second request while this one is running.
            MeuMapViewModel.this.reDraw = false;
        }

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... url) {

            String data = "";
            List<List<HashMap<String, String>>> routes = null;
            try {
                MapHttpConnection http = new MapHttpConnection();
                try {
                    data = http.readUr(url[0]);
                } catch (Exception e) {
                    return null;
                }
                JSONObject jObject;
                try {
                    jObject = new JSONObject(data);
                    // This is stored before PathJSONParser runs, so a parse failure after this
                    // point still leaves the new routes array for getDirectionInstructions.
                    MeuMapViewModel.this.routeInstructions = jObject.getJSONArray("routes");

                    PathJSONParser parser = new PathJSONParser();
                    routes = parser.parse(jObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                return null;
            }
            return routes;
        }


        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            PolylineOptions lineOptions = null;
            try {
                if(result != null){
                    for (int i = 0; i < result.size(); i++) {
                        ArrayList<LatLng> misPuntos = new ArrayList<>();
                        lineOptions = new PolylineOptions();
                        List<HashMap<String, String>> caminos = result.get(i);

                        for (int j = 0; j < caminos.size(); j++) {
                            HashMap<String, String> punto = caminos.get(j);

                            // Each point map carries "lat" and "lng" as strings, which are parsed
                            // back to doubles here.
                            double lat = Double.parseDouble(punto.get("lat"));
                            double lng = Double.parseDouble(punto.get("lng"));
                            LatLng position = new LatLng(lat, lng);

                            misPuntos.add(position);
                        }

                        lineOptions.addAll(misPuntos);
                        lineOptions.width(8);
                        lineOptions.color(Color.RED);
                    }
                    // With an empty route list lineOptions stays null, and the map is neither
                    // cleared nor redrawn. getDirectionInstructions then fails on the missing
                    // route, catches the error and still arms the timer.
                    if(lineOptions != null){
                        // Con esto elimino todo lo dibujado en el mapa
                        googleMap.clear();
                        // Agrego las líneas
                        googleMap.addPolyline(lineOptions);
                    }
                    // setTimer is armed inside getDirectionInstructions on this path, so it is not
                    // called again here.
                    getDirectionInstructions();
                }else{
                    // A failed download or parse draws nothing but still arms the timer, so reDraw
                    // comes back and a later click can try again.
                    setTimer();
                }
            }catch (Exception e){
                // Any other exception while drawing also arms the timer, so the reDraw flag never
                // stays false.
                setTimer();
                e.printStackTrace();
            }
        }
    }
}
