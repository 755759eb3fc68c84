/*
 * Sends an App.UpdateApel request for the given SN and id and reports the server's code and
 * description to a listener. execute derives a call-center type from the value of getToaNumber on
 * the application object, builds the SOAP body with SoapRequest.setUpdateApel and sends it with
 * the configured MQ timeout. A reply is parsed into a ReturnResponse whose code and description go
 * to the listener. If parsing fails, the code is "-1" with a generic message. A timeout flag, set
 * before sending and cleared on the first reply, limits error reporting to failures that occur
 * before any reply.
 */
package com.draritra.toolboxchile.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Each reply overwrites returnResponse, and the listener is called once per reply, or once for an
 * error before any reply.
 */
public class UpdateApelTask {

    private static final String TAG = UpdateApelTask.class.getSimpleName();

    private Context mContext;
    /**
     * Application object read for the getToaNumber value and the MQ timeout; the context's
     * application must be a Globales.
     */
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Cleared when each reply arrives, before it is parsed.
     */
    private ReturnResponse returnResponse;
    /**
     * True until a reply arrives; onError uses it to skip errors that follow a reply.
     */
    private boolean timeout;
    // Cuadro de dialog
    private ProgressDialog dialog;

    /**
     * Only stores references; nothing is sent until execute.
     */
    public UpdateApelTask(Context mContext, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        glob = (Globales) mContext.getApplicationContext();
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    /**
     * SN and id go unchanged to the SOAP builder; the method returns at once and the outcome
     * arrives through the listener.
     */
    public void execute(final String SN, final String id) {
        timeout = true;
        final String deviceIMEI = Funciones.getDeviceIMEI(mContext);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currenttime = format.format(new Date());
        // The same value is sent to setUpdateApel as its last argument.
        String toa = glob.getToaNumber();
        String callCenterType;
        // A value starting with "INC", such as "INC123", selects "R"; null, empty or any other
        // start, such as "ABC1", selects "I". The test is case-sensitive, so "inc123" also gives
        // "I".
        if (toa != null && !toa.isEmpty() && toa.startsWith("INC")) {
            callCenterType = "R";
        } else {
            callCenterType = "I";
        }

        // currenttime is used both in the header and as the first argument of setUpdateApel, so
        // both carry the same timestamp.
        final String REQUEST = "<Request><Header><Id>555562515</Id><Datetime>" + currenttime + "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.UpdateApel</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + SoapRequest.setUpdateApel( currenttime, deviceIMEI, "", SN, id, callCenterType,toa) + "]]></Parameter></Data></Request>";

        MQRequestMovistar mqRequest = MQRequestMovistar.getInstance(deviceIMEI);
        // compose precedes observeOn, so callbacks reach the listener on the Android main thread;
        // no reply within getTimeOutMQ() seconds ends in a TimeoutException handled in onError.
        mqRequest.sendReplyTo(REQUEST).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).compose(mqRequest.applySchedulers()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<StompMessage>() {
            @Override
            public void onError(Throwable e) {
                // Any error with no reply yet reaches the listener.
                if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                } else if (timeout) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                }
            }

            @Override
            public void onNext(StompMessage response) {
                // Cleared before parsing, so even a reply that fails to parse stops a later error
                // from being reported.
                timeout = false;
                String message = "";
                returnResponse = null;
                try {
                    String mngData = XMLParser.getMNGData(response.getPayload());
                    // If this throws, returnResponse stays null.
                    returnResponse = XMLParser.getResponseCode(mngData);
                    // If getResponseCode returns null, this throws NullPointerException, which the
                    // generic clause catches; returnResponse is then null and "-1" is sent.
                    message = returnResponse.getDescription();
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: UpdateApelTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + response.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    message = mContext.getString(R.string.error_1005);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: UpdateApelTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + response.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    message = mContext.getString(R.string.error_1005);
                }
                // Null means this reply was not parsed, and "-1" is sent.
                if (returnResponse != null) {
                    // On success the message is the description from the same response.
                    onTaskFinishedListener.onFinish(returnResponse.getCode(), null, message);
                } else {
                    onTaskFinishedListener.onFinish("-1", null, message);
                }
            }

            // Completion without any reply does not call the listener.
            @Override
            public void onCompleted() {

            }
        });
    }
}
