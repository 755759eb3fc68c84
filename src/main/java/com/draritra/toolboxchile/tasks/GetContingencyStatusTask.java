/*
 * Asks the server whether operations are in contingency and hands the result to an
 * OnTaskFinishedListener on the Android main thread. execute builds an XML envelope around a SOAP
 * body, sends it through the Ifaz instance of MQRequestMovistar with a 60-second limit, and
 * subscribes to the STOMP reply stream. The timeout flag links the callbacks. execute sets it,
 * onNext clears it on the first reply, and onError reports a failure only while it is still set,
 * so an error after a reply never reaches the listener.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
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

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GetContingencyStatusTask {
    private static final String TAG = "GetContingencyStatusTask";
    private OnTaskFinishedListener onTaskFinishedListener;
    private Context mContext;
    /**
     * True from execute until the first reply arrives, and read by onError to decide whether to
     * report.
     */
    private boolean timeout;
    /**
     * Contingency flag from the last reply whose code was "0". It is passed to the listener only
     * when code is "0".
     */
    private boolean isContingency;
    /**
     * Return code of the last parsed reply. It starts empty and keeps its previous value when
     * parsing throws before it is assigned.
     */
    private String code = "";

    public GetContingencyStatusTask(Context mContext, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute() {
        timeout = true;
        String imei = Funciones.getDeviceIMEI(mContext);
        // Value for the Datetime header, on a 24-hour clock in the device's default time zone.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // The Header names the source and destination systems and the Data names the request type.
        // The SOAP body goes inside CDATA so its tags stay text of the Parameter element instead
        // of becoming envelope elements.
        String mqRequest = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + timestamp + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>Ifaz.getIncidentToaContinuidadOperacional</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\">" +
                "<![CDATA[" +
                SoapRequest.getContingencyStatus() +
                "]]>" +
                "</Parameter>" +
                "</Data>" +
                "</Request>";
        // Uses the Ifaz instance keyed by the device IMEI and sendReplyToIfaz, with a fixed
        // 60-second timeout instead of the Globales setting used by the other tasks.
        final MQRequestMovistar MQ = MQRequestMovistar.getInstanceIfaz(imei);
        // observeOn puts onNext and onError, and with them the listener calls, on the main thread.
        MQ.sendReplyToIfaz(mqRequest).timeout(60L, TimeUnit.SECONDS).compose(MQ.applySchedulers()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<StompMessage>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // The match is on the simple class name, so any exception whose name contains
                // "TimeoutException" counts. Errors of other types before a reply are reported
                // as a generic error.
                if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                } else if (timeout) {
                    timeout = false;
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                }
            }

            @Override
            public void onNext(StompMessage stompMessage) {
                // Cleared before parsing so that a later error on this stream is not reported as a
                // second outcome.
                timeout = false;
                String msg;
                try {
                    String xml = XMLParser.getMNGData(stompMessage.getPayload());
                    // The returned list holds the return code at index 0 and the server message at
                    // index 1.
                    ArrayList<String> data = XMLParser.getReturnCode(xml);
                    if ("0".equals(data.get(0))) {
                        // The status is read only for code "0". If this parse throws, code is not
                        // set, and the listener gets its current value and an error message.
                        isContingency = XMLParser.getContingencyStatus(xml);
                    }
                    code = data.get(0);
                    msg = data.get(1);
                } catch (SAXException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    msg = mContext.getString(R.string.error_1001);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    msg = mContext.getString(R.string.error_1002);
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    msg = mContext.getString(R.string.error_1005);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    msg = mContext.getString(R.string.error_1005);
                }
                // Example: a "0" reply with contingency true gives onFinish("0", true, msg). A
                // reply with code "7" gives onFinish("7", null, msg).
                if (code != null) {
                    onTaskFinishedListener.onFinish(code, (code.equals("0") ? isContingency : null), msg);
                } else {
                    onTaskFinishedListener.onFinish("-1", null, msg);
                }
            }
        });
    }
}
