/*
 * Fetches the DCT record for one phone number through the STOMP message queue and reports the
 * code, the parsed DCT and a message to an OnTaskFinishedListener on the main thread. execute
 * wraps the App.ParaElectri SOAP request, built from the timestamp, the device IMEI and the phone,
 * in the XML envelope. It then sends it with the timeout held by the Globales application object.
 * The timeout flag lets onError report only failures that happen before the first reply.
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
import com.draritra.toolboxchile.objects.DCT;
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

public class GetDctData {
    private static final String TAG = "GetDctData";
    private boolean timeout;
    private Context mContext;
    private ProgressDialog dialog;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Phone number placed into the SOAP request.
     */
    private String phone;
    /**
     * Return code list of the last parsed reply. It stays null until a reply parses that far, and
     * the final check in onNext depends on that.
     */
    private ArrayList<String> returnResponse;
    private Globales glob;
    private String code = "";
    /**
     * Parsed only when the return code is "0".
     */
    private DCT dctResponse;
    boolean stateOk = false;

    public GetDctData(Context mContext, String phone, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        this.phone = phone;
        this.onTaskFinishedListener = onTaskFinishedListener;
        // The application context must be a Globales, or this cast throws ClassCastException.
        glob = (Globales) mContext.getApplicationContext();
    }

    public void execute() {
        timeout = true;
        String deviceImei = Funciones.getDeviceIMEI(mContext);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String mqRequest = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + timestamp + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.ParaElectri</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\">" +
                "<![CDATA[" +
                SoapRequest.getParaElectri(timestamp, deviceImei, "", phone) +
                "]]>" +
                "</Parameter>" +
                "</Data>" +
                "</Request>";
        final MQRequestMovistar MQ = MQRequestMovistar.getInstance(deviceImei);
        // The timeout in seconds comes from Globales.getTimeOutMQ, and callbacks run on the main
        // thread.
        MQ.sendReplyTo(mqRequest).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).compose(MQ.applySchedulers()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<StompMessage>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A timeout that fires before any reply is reported as a timeout. Other errors
                // before any reply are reported as "-1".
                if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                } else if (timeout) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                }
            }

            @Override
            public void onNext(StompMessage stompMessage) {
                // Cleared first so that any later error on this stream is ignored by onError.
                timeout = false;
                String msg;
                try {
                    String mngData = XMLParser.getMNGData(stompMessage.getPayload());
                    returnResponse = XMLParser.getReturnCode(mngData);
                    code = returnResponse.get(0);
                    // On "0" the DCT is parsed and the message is left empty. Otherwise the server
                    // message is kept and dctResponse keeps whatever it held before.
                    if (returnResponse.get(0).compareTo("0") == 0) {
                        stateOk = true;
                        dctResponse = XMLParser.getDCTinfo(mngData);
                        msg = "";
                    } else {
                        msg = returnResponse.get(1);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    code = "-1";
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    msg = mContext.getString(R.string.error_1005);
                } catch (Exception e) {
                    e.printStackTrace();
                    code = "-1";
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    msg = mContext.getString(R.string.error_1005);
                }
                // Example: code "0" gives onFinish("0", dct, ""), and code "3" gives onFinish("3",
                // null, server message). A throw before getReturnCode returns on the first call
                // leaves returnResponse null and gives ("-1", null, error_1005).
                if (returnResponse != null) {
                    onTaskFinishedListener.onFinish(code, (code.equals("0") ? dctResponse : null), msg);
                } else {
                    onTaskFinishedListener.onFinish("-1", null, msg);
                }
            }
        });
    }
}
