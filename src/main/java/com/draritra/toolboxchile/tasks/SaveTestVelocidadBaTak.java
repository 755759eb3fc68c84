/*
 * Sends speed test results (host ID, IP, ping, upload and download) over the message queue and
 * reports the outcome to an OnTaskFinishedListener. execute builds a SOAP body from these values
 * plus the device ID and the activity ID and phone held by Globales. It wraps that body in an XML
 * queue envelope, sends it, and subscribes to the reply stream. The first reply is parsed into a
 * return code and message. The timeout field is shared by onNext and onError, so an error that
 * comes after a reply is not reported a second time.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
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

import org.apache.http.conn.ConnectTimeoutException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SaveTestVelocidadBaTak {

    private static final String TAG = SaveTestVelocidadBaTak.class.getSimpleName();
    /**
     * Return code from the parsed reply. Every parse failure in onNext sets it to "-1".
     */
    private String responseCode = "";
    private Context mContext;
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Measured values as strings, passed unchanged into the SOAP body.
     */
    private String idHost, ip, ping, upload, download;

    /**
     * True from execute until the first reply arrives. onError reports a failure only while it is
     * true.
     */
    private boolean timeout;

    public SaveTestVelocidadBaTak(Context c, String idHost, String ip, String ping, String upload, String download, OnTaskFinishedListener onTaskFinishedListener){

        this.mContext = c;
        // The application object must be a Globales, or the cast throws ClassCastException in the
        // constructor.
        this.glob = (Globales) c.getApplicationContext();
        this.idHost = idHost;
        this.ip = ip;
        this.ping = ping;
        this.upload = upload;
        this.download = download;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute(){

        String deviceId = Funciones.getDeviceIMEI(mContext);
        // Local time in the default locale with second precision, used as the envelope Datetime.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        String idActivity = glob.getIdActivity();
        String recurso = glob.getPhone();

        //Prepare xml request to ifaz
        String idEvent = "555562515";

        //Service request
        String soap_request = SoapRequest.saveTestVelocidadBa(idHost, idActivity, recurso, deviceId, ip, ping, upload, download);

        // The SOAP body goes inside CDATA, so its markup is carried as the text of the
        // SOAP_REQUEST parameter and is not parsed as part of the envelope.
        String mq_request = "<Request><Header><Id>" + idEvent + "</Id><Datetime>" + timestamp + "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>Ifaz.saveTestVelocidadBa</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soap_request + "]]></Parameter></Data></Request>";

        //Send Request
        timeout = true;
        MQRequestMovistar ifaz = MQRequestMovistar.getInstanceIfaz(deviceId);
        // Rx timeout raises an error when no item arrives within getTimeOutMQ() seconds. Any error
        // before the first reply reaches the listener as "-1".
        ifaz.sendReplyToIfaz(mq_request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(ifaz.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable t) {

                        // Matching on the simple class name catches any exception type whose name
                        // contains "TimeoutException", including the one raised by the Rx timeout
                        // operator.
                        if(timeout && t.getClass().getSimpleName().contains("TimeoutException")){

                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        }else if(timeout){
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }

                    }

                    @Override
                    public void onNext(StompMessage message) {

                        // Cleared first, so an error raised later on the same stream is ignored by
                        // onError.
                        timeout = false;
                        String response ="";

                        try {

                            response = message.getPayload();
                            // getMNGData pulls the data section out of the envelope, and
                            // getReturnCode gives a list whose index 0 is the code and index 1 is
                            // the message.
                            ArrayList<String> returnArray = XMLParser.getReturnCode(XMLParser.getMNGData(response));
                            responseCode = returnArray.get(0);
                            response = returnArray.get(1);

                        }catch(ConnectTimeoutException e){

                            e.printStackTrace();
                            responseCode = "-1";
                            response = Funciones.getMessageFromResource(mContext, R.string.error_timeout);

                        }catch(IOException e){

                            e.printStackTrace();
                            // At this point response holds either the raw payload or empty text,
                            // depending on where the failure happened.
                            FirebaseCrashlytics.getInstance().log("class: SaveTestVelocidadBaTak" + "##cause: " + Log.getStackTraceString(e) + "##response: " + response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            responseCode = "-1";
                            response = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);

                        }catch(Exception e){

                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SaveTestVelocidadBaTak" + "##cause: " + Log.getStackTraceString(e) + "##response: " + response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            responseCode = "-1";
                            response = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // Runs for every reply, success or failure, always with null data and with
                        // the message or error text as the third argument.
                        onTaskFinishedListener.onFinish(responseCode, null, response);
                    }
                });
    }
}
