/*
 * Fetches the notification list for this device through the STOMP message queue and delivers the
 * code, the list and a message to an OnTaskFinishedListener on the main thread. execute wraps the
 * App.RequestNotificaciones SOAP request for the device IMEI in the XML envelope and keeps the
 * MQRequestMovistar instance in a field. It then subscribes with the timeout held by Globales.
 * onNext stores the parsed list in the data field, and the list reaches the listener only for code
 * "0". onError reports only while the timeout flag shows no reply has arrived.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.Notification;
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

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GetListNotifications {
    private static final String TAG = "GetListNotifications";
    private OnTaskFinishedListener onTaskFinishedListener;
    private Context mContext;
    /**
     * Notification list from the last reply. It is set to null for codes other than "0" and left
     * as it was when parsing throws before it is assigned.
     */
    private ArrayList<Notification> data;
    private String code = "";
    private boolean timeout;
    /**
     * Reassigned on each call to execute.
     */
    private MQRequestMovistar MQ;
    private Globales glob;

    public GetListNotifications(Context mContext, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        this.glob = (Globales) mContext.getApplicationContext();
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute() {
        // The same IMEI keys the MQ instance and goes into the SOAP body.
        final String imei = Funciones.getDeviceIMEI(mContext);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String mqRequest = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + timestamp + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.RequestNotificaciones</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\">" +
                "<![CDATA[" +
                SoapRequest.getListNotifications(imei) +
                "]]>" +
                "</Parameter>" +
                "</Data>" +
                "</Request>";
        // Set just before subscribing so that onError can tell whether any reply has arrived.
        timeout = true;
        MQ = MQRequestMovistar.getInstance(imei);
        MQ.sendReplyTo(mqRequest).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).compose(MQ.applySchedulers()).subscribe(new Subscriber<StompMessage>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Only an error before the first reply reaches the listener.
                if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                } else if (timeout) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                }
            }

            @Override
            public void onNext(StompMessage stompMessage) {
                // Cleared first so that a later error on this stream is not reported.
                timeout = false;

                String msg = "", payload = "";
                try {
                    payload = stompMessage.getPayload();
                    String xml = XMLParser.getMNGData(payload);
                    // This local list hides the data field inside the try block, so the field is
                    // written through GetListNotifications.this.
                    ArrayList<String> data = XMLParser.getReturnCode(xml);
                    code = data.get(0);
                    if (data.get(0).equals("0")) {
                        GetListNotifications.this.data = XMLParser.getListNotificaciones(xml);
                    } else {
                        GetListNotifications.this.data = null;
                    }
                    msg = data.get(1);
                } catch (ConnectTimeoutException e) {
                    code = "-1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Failures inside parsing use code "1".
                    code = "1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    code = "1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    code = "1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    code = "1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                }
                // Outside the try, data is the field again. Example: code "0" with two
                // notifications gives onFinish("0", list, msg), while code "2" nulls the field and
                // gives onFinish("-1", null, server message). A parse failure on the first call
                // also lands here as "-1".
                if (data != null) {
                    onTaskFinishedListener.onFinish(code, (code.equals("0") ? data : null), msg);
                } else {
                    onTaskFinishedListener.onFinish("-1", null, msg);
                }
            }
        });
    }
}
