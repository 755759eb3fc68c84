/*
 * Requests neighbor-node map markers for a latitude and longitude over the message queue. execute
 * builds a SOAP body from the timestamp, the device ID, a single-space argument and the
 * coordinates. It wraps that body in the XML envelope with request type App.NeighborNode and waits
 * at most 60 seconds for a reply. The first reply's data section is parsed into MapMarker objects.
 * The listener is given to execute rather than the constructor and is captured by the subscriber.
 * The timeout field works as in the other queue tasks: it is set before sending and cleared on the
 * first reply.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.MapMarker;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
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
 * Asks the queue for map markers around a coordinate. Reports "0" with the markers, "-5" when none
 * were parsed, or "-1" on a timeout or other error before any reply.
 */
public class SearchPointsCobreTask {

    private static final String TAG = SearchPointsCobreTask.class.getSimpleName();
    private Context mContext;
    private String latitude;
    private String longitude;

    /**
     * True until a reply arrives. While it is true, onError reports an error as "-1".
     */
    private boolean timeout;

    public SearchPointsCobreTask(Context c, String latitud, String longitud){

        this.latitude = latitud;
        this.longitude = longitud;
        this.mContext = c;
    }

    public void execute(OnTaskFinishedListener onTaskFinishedListener){

        // Set before subscribing, so an error that arrives before any reply is reported.
        timeout = true;

        String deviceId = Funciones.getDeviceIMEI(mContext);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        //Prepare xml request
        String idEvent = "555562515";

        //Service request
        String soap_request = SoapRequest.getMapMarkers(timestamp, deviceId, " ", latitude, longitude);

        // The SOAP body sits inside CDATA as the text of the SOAP_REQUEST parameter.
        String mq_request = "<Request><Header><Id>" + idEvent + "</Id><Datetime>" + timestamp + "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.NeighborNode</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soap_request + "]]></Parameter></Data></Request>";

        //Send Request
        MQRequestMovistar mq = MQRequestMovistar.getInstance(deviceId);
        // observeOn comes last in the chain, so all subscriber callbacks run on the Android main
        // thread.
        mq.sendReplyTo(mq_request)
                .timeout(60, TimeUnit.SECONDS)
                .compose(mq.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {

                        if(timeout && t.getClass().getSimpleName().contains("TimeoutException")){

                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        }else if(timeout){

                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {

                        timeout = false;

                        // Stays null when any parsing step throws, and that choice selects the
                        // "-5" branch.
                        ArrayList<MapMarker> mapMarkers = null;

                        String errorMessage = "";

                        try {

                            String output = message.getPayload();
                            String mngData = XMLParser.getMNGData(output);

                            mapMarkers = XMLParser.getMapMarkers(mngData);

                        }catch(SAXException e){

                            e.printStackTrace();
                            // Logs the full payload so a failed reply can be inspected in
                            // Crashlytics.
                            FirebaseCrashlytics.getInstance().log("class: SearchPointsCobreTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // Each catch stores a different resource text: error_1001 for SAX,
                            // error_1002 for parser setup, and error_1005 for IO or any other
                            // error.
                            errorMessage = mContext.getString(R.string.error_1001);

                        }catch(ParserConfigurationException e) {

                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SearchPointsCobreTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1002);

                        }catch(IOException e) {

                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SearchPointsCobreTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1005);

                        }catch (Exception e){

                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SearchPointsCobreTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1005);
                        }

                        // Any non-null list, even an empty one, is reported as "0" with an empty
                        // errorMessage.
                        if(mapMarkers != null) {

                            onTaskFinishedListener.onFinish("0", mapMarkers, errorMessage);

                        }else{

                            // Reached when parsing threw or getMapMarkers returned null, with that
                            // failure's text, or with empty text if getMapMarkers returned null.
                            onTaskFinishedListener.onFinish("-5", null, errorMessage);
                        }

                    }
                });
    }

}
