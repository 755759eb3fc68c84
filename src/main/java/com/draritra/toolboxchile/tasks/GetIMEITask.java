/*
 * Asks the server for the technician's IMEI, given an encrypted IMEI and the Android ID, and
 * stores the returned IMEI in the Globales application object. execute wraps the
 * App.getIMEITecnicosAndroid SOAP body in the XML envelope and sends it through the
 * MQRequestMovistar instance keyed by the Android ID. onNext parses the reply and sets the IMEI
 * only for code "0". It always reports the code and message to the listener with a null data
 * object. onError reports only while no reply has arrived.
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

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GetIMEITask {
    private static String TAG = "GetIMEITask";
    private Context mContext;
    /**
     * Last return code: the server value, "-1" for a connect timeout, or "1" for parse and other
     * failures.
     */
    private String responseCode = "";
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Keys the MQ instance and is sent inside the SOAP request.
     */
    private String androidID;
    private Globales glob;
    private boolean timeout;

    public GetIMEITask(Context mContext, String androidID, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        this.androidID = androidID;
        this.onTaskFinishedListener = onTaskFinishedListener;
        glob = (Globales) mContext.getApplicationContext();
    }

    /**
     * imeiEncrypted goes into the SOAP body as given, together with androidID.
     */
    public void execute(String imeiEncrypted) {
        Funciones.getDeviceIMEI(mContext);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String mqRequest = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + timestamp + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.getIMEITecnicosAndroid</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\">" +
                "<![CDATA[" +
                SoapRequest.getIMEITecnico(imeiEncrypted, androidID) +
                "]]>" +
                "</Parameter>" +
                "</Data>" +
                "</Request>";
        // Set just before subscribing so that onError knows no reply has come yet.
        timeout = true;
        MQRequestMovistar MQ = MQRequestMovistar.getInstance(androidID);
        // The timeout in seconds comes from Globales.getTimeOutMQ, and replies are observed on the
        // main thread.
        MQ.sendReplyTo(mqRequest).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).compose(MQ.applySchedulers()).subscribe(new Subscriber<StompMessage>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // Matched by class simple name. Non-timeout errors before any reply report code "-1"
                // to the listener.
                if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                } else if (timeout) {
                    onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                }
            }

            @Override
            public void onNext(StompMessage stompMessage) {
                timeout = false;
                String msg = "";
                // Declared outside the try so the catch blocks can log the payload. It is still
                // empty if getPayload itself threw.
                String payload = "";
                try {
                    payload = stompMessage.getPayload();
                    String mngData = XMLParser.getMNGData(payload);
                    ArrayList<String> data = XMLParser.getReturnCode(mngData);
                    responseCode = data.get(0);
                    if (responseCode.equals("0")) {
                        // Only a "0" reply overwrites the IMEI held in Globales, and other codes
                        // leave it unchanged.
                        String imeiServer = XMLParser.getIMEIFromService(mngData);
                        glob.setIMEI(imeiServer);
                    }
                    msg = data.get(1);
                } catch (ConnectTimeoutException e) {
                    e.printStackTrace();
                    responseCode = "-1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                } catch (SAXException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Parse and setup failures use code "1", which keeps them apart from the "-1"
                    // used for timeouts and for errors before any reply.
                    responseCode = "1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    responseCode = "1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    responseCode = "1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    responseCode = "1";
                    msg = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                }
                // Example: code "0" with message "OK" stores the server IMEI and gives
                // onFinish("0", null, "OK").
                onTaskFinishedListener.onFinish(responseCode, null, msg);
            }
        });
    }
}
