/*
 * Requests DCT data for one phone over the MQ link, sending the IMEI and glob's TOA number with a
 * timestamp, and waits glob.getTimeOutMQ() seconds. The listener given to the constructor is
 * called once per execute, either from onError while no reply has come or from onNext. The timeout
 * flag is set by execute and cleared by the first reply, which keeps the two callbacks from both
 * reporting. On code "0" the reply is turned into a DCTResponse holding the resource bundles and
 * the buttons state.
 */
package com.draritra.toolboxchile.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.DCTResponse;
import com.draritra.toolboxchile.objects.ReturnResponse;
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

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Requests DCT data for one phone and reports once to the listener. Code "0" comes with a
 * DCTResponse. A server error code comes with null data and the server description. "-1" covers
 * timeouts, other request errors and parse failures.
 */
public class DCTButtonTask
{

    private static final String TAG = DCTButtonTask.class.getSimpleName();
    /**
     * code holds the server's code and is overwritten with "-1" by any parse failure; it is what
     * the listener receives.
     */
    private String phone, code;
    private Context mContext;
    private Globales glob;
    private ProgressDialog dialog;
    /**
     * Null until getResponseCode first returns. It decides between reporting code and reporting a
     * plain "-1".
     */
    private ReturnResponse returnResponse;
    private OnTaskFinishedListener onTaskFinishedListener;
    private boolean timeout;
    /**
     * Assigned only when a code "0" reply parses fully.
     */
    private DCTResponse dctResponse;

    public DCTButtonTask(Context mContext, String phone, OnTaskFinishedListener listener)
    {
        this.mContext = mContext;
        this.phone = phone;
        this.onTaskFinishedListener = listener;
        this.glob = (Globales) mContext.getApplicationContext();
    }

    public void execute()
    {
        // Set before sending, so an error that comes before any reply is reported.
        timeout = true;
        String imei = Funciones.getDeviceIMEI(mContext);

        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        String request = "<Request>"
                + "<Header>"
                + "<Id>555562515</Id>"
                + "<Datetime>" + date + "</Datetime>"
                + "<SourceSystem>App</SourceSystem>"
                + "<DestinationSystem>MANAGER</DestinationSystem>"
                + "</Header>"
                + "<Data>"
                + "<RequestType>App.ParaElectri</RequestType>"
                + "<Parameter Name=\"SOAP_REQUEST\">"
                + "<![CDATA[" + SoapRequest.getDCTOnDemand(date, imei, "", phone, glob.getToaNumber()) + "]]>"
                + "</Parameter>"
                + "</Data>"
                + "</Request>";

        MQRequestMovistar MQ = MQRequestMovistar.getInstance(imei);
        // observeOn comes after compose, so the subscriber runs on the Android main thread and can
        // call the listener and getString directly.
        MQ.sendReplyTo(request).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).compose(MQ.applySchedulers()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<StompMessage>()
        {
            // Si se cumple el tiempo de defecto, se deja de escuchar al websocket
            @Override
            public void onError(Throwable e) {
                // An error is reported only while no reply has arrived. It uses "-1", the same
                // code as a parse failure.
                if (timeout) {
                    // Matching is by substring, so ConnectTimeoutException or
                    // SocketTimeoutException also get the timeout message.
                    if (e.getClass().getSimpleName().contains("TimeoutException")) {
                        onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                    } else {
                        onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                    }
                }
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(StompMessage message)
            {
                // Cleared first so a later error on the stream does not call the listener again.
                timeout = false;
                String output;
                try
                {
                    String payload = message.getPayload();
                    String mngData = XMLParser.getMNGData(payload);
                    returnResponse = XMLParser.getResponseCode(mngData);
                    code = returnResponse.getCode();
                    if (code.equals("0")) {
                        // The inner try gives a bad resource list its own message,
                        // msg_error_service, while a bad envelope falls to the outer catches.
                        try {
                            ArrayList<Bundle> resources = XMLParser.getResourcesNew(mngData);
                            boolean buttonsState = XMLParser.getStateButtonsDCT(mngData);
                            dctResponse = new DCTResponse(resources, buttonsState);
                            output = "";
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + android.util.Log.getStackTraceString(e) + "##" + "response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // returnResponse is already set at this point, so without this line
                            // the final check would report code "0".
                            code = "-1";
                            output = mContext.getString(R.string.msg_error_service);
                        }
                    } else {
                        // Example: a reply with code "3" and a description reaches the listener as
                        // ("3", null, description).
                        output = returnResponse.getDescription();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Reached when reading the envelope or the code fails. code is "-1" either
                    // way, and returnResponse stays null on the first run, so the else branch
                    // reports it.
                    code = "-1";
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + android.util.Log.getStackTraceString(e) + "##" + "response: " + message.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    output = mContext.getString(R.string.error_1005);
                } catch (Exception e) {
                    // The catch-all handles everything else the same way as IOException, with
                    // error_1005.
                    e.printStackTrace();
                    code = "-1";
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + android.util.Log.getStackTraceString(e) + "##" + "response: " + message.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    output = mContext.getString(R.string.error_1005);
                }

                // The two branches differ only in whether code or a literal "-1" is sent. Each
                // failure has already set code to "-1", so both report it.
                if (returnResponse != null)
                {
                    onTaskFinishedListener.onFinish(code, code.equals("0") ? dctResponse : null, output);
                }
                else
                {
                    onTaskFinishedListener.onFinish("-1", null, output);
                }
            }

        });
    }

}
