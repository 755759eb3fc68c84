/*
 * Requests map markers near a latitude and longitude over the message queue, using request type
 * App.Cto and the queue timeout from Globales. The first reply's data section is kept in
 * outputCtoFibra and read as a return code list. The second-to-last entry of that list is the
 * status: "OK" leads to marker parsing, and any other value makes the last entry the error text.
 * On success the listener receives "0", the markers and the raw data section. Otherwise it
 * receives "-1" and an error text. The timeout field suppresses error reports once a reply has
 * arrived.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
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

public class SearchPointsFFTX {

    private static final String TAG = SearchPointsFFTX.class.getSimpleName();
    private Context mContext;
    private String latitude;
    private String longitude;
    /**
     * Kept as a field across replies. It stays null unless a branch below assigns it.
     */
    private String errorMessage;
    /**
     * Raw data section of the latest reply, passed as the third argument on success.
     */
    private String outputCtoFibra = "";
    private OnTaskFinishedListener onTaskFinishedListener;

    /**
     * True from execute until the first reply, and it gates onError.
     */
    private boolean timeout;
    private Globales glob;

    public SearchPointsFFTX(Context c, String latitude, String longitude, OnTaskFinishedListener onTaskFinishedListener){

        this.latitude = latitude;
        this.longitude = longitude;
        this.mContext = c;
        this.onTaskFinishedListener = onTaskFinishedListener;
        // The application object must be a Globales, since it supplies the timeout.
        this.glob = (Globales) c.getApplicationContext();
    }

    public void execute(){

        timeout = true;

        String deviceId = Funciones.getDeviceIMEI(mContext);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        //Prepare xml request
        String idEvent = "555562515";

        //Service request
        String soap_request = SoapRequest.getMapMarkersFFTX(timestamp, deviceId, latitude, longitude);

        // The SOAP body is embedded as CDATA text of the SOAP_REQUEST parameter.
        String mq_request = "<Request><Header><Id>" + idEvent + "</Id><Datetime>" + timestamp + "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.Cto</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soap_request + "]]></Parameter></Data></Request>";

        //Send Request
        MQRequestMovistar mq = MQRequestMovistar.getInstance(deviceId);
        // The timeout is applied before the schedulers, and observeOn comes last, so callbacks run
        // on the main thread.
        mq.sendReplyTo(mq_request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .compose(mq.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {

                        // Only an error before any reply is reported. A timeout gives
                        // error_timeout, any other error gives error_network_connection_failed.
                        if(timeout && t.getClass().getSimpleName().contains("TimeoutException")){

                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        } else if(timeout){

                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {

                        // Cleared first, so an error after this reply is not reported again.
                        timeout = false;

                        ArrayList<MapMarker> mapMarkers = null;

                        try {

                            String output = message.getPayload();

                            outputCtoFibra = XMLParser.getMNGData(output);

                            ArrayList<String> list = XMLParser.getReturnCode(outputCtoFibra);

                            // Reading from the end works for lists of any length of two or more.
                            // For example, a size-2 list gives status at index 0 and message at
                            // index 1. A shorter list throws IndexOutOfBoundsException, which the
                            // general catch turns into error_1005.
                            String exitCode = list.get(list.size() - 2);

                            // Case-sensitive comparison, so only the exact text "OK" counts as
                            // success.
                            if (exitCode.equals("OK") ) {

                                mapMarkers = XMLParser.getMapMarkersFFTX(outputCtoFibra);

                            } else {

                                // The last entry carries the service's error text.
                                errorMessage = list.get(list.size() - 1);
                            }

                        }catch(SAXException e){

                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SearchPointsFFTX" + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1001);

                        }catch(ParserConfigurationException e) {

                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SearchPointsFFTX" + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1002);

                        }catch(IOException e){

                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SearchPointsFFTX" + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1005);

                        }catch(Exception e){

                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SearchPointsFFTX" + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1005);
                        }

                        // Success requires both an "OK" status and a non-null result from
                        // getMapMarkersFFTX.
                        if(mapMarkers != null) {

                            onTaskFinishedListener.onFinish("0", mapMarkers, outputCtoFibra);

                        }else{

                            // Every failure, whether a status other than "OK" or a parse
                            // exception, is reported as "-1".
                            onTaskFinishedListener.onFinish("-1", null, errorMessage);
                        }

                    }
                });
    }
}
