/*
 * Sends an "App.ActionButton" request for a phone, type and action over a STOMP message queue and
 * reports the outcome once to an OnTaskFinishedListener. execute builds a SOAP body with
 * SoapRequest.getActionButton and wraps it as CDATA inside an XML envelope with a header. It sends
 * the envelope through MQRequestMovistar.sendReplyTo, with a timeout taken from Globales, and
 * handles the reply on the main thread. The timeout field links the two callbacks: after onNext
 * has run, onError no longer reports anything. The listener gets "0" plus a message on success, or
 * "-1" plus an error string.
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

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ActionButtonTask {

    /**
     * Prefix used in the Crashlytics log lines written when parsing fails.
     */
    private static final String TAG = "ActionButtonTask";

    //----------------------------------------------------------------------------------------------
    // CLASS OBJECTS
    //----------------------------------------------------------------------------------------------

    private Context mContext;
    /**
     * Type, Action and Phone are passed unchanged into SoapRequest.getActionButton.
     */
    private String Type;
    private String Action;
    private String Phone;
    private Globales glob;
    /**
     * True while no reply has arrived; onError checks it and onNext clears it.
     */
    private boolean timeout;

    //----------------------------------------------------------------------------------------------
    // TASK
    //----------------------------------------------------------------------------------------------

    public ActionButtonTask(Context context, String Phone, String Type, String Action){
        this.mContext = context;
        // Requires the application object to be Globales; otherwise this cast throws
        // ClassCastException.
        this.glob = (Globales) mContext.getApplicationContext();
        this.Phone = Phone;
        this.Type = Type;
        this.Action = Action;
    }

    public void execute(final OnTaskFinishedListener onTaskFinishedListener){
        // Reset on every call so that a reply to an earlier call does not silence errors for this
        // one.
        timeout = true;

        // ------------------------------------ CREACION ENCABEZADOS REQUEST ------------------------------------

        String deviceIMEI = Funciones.getDeviceIMEI(mContext);
        // One timestamp, in the device's default locale, is used in both the SOAP body and the
        // envelope header.
        String Fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Fixed header Id, the same on every request.
        String idINT = "555562515";

        String soapRequest = SoapRequest.getActionButton(Fecha, deviceIMEI, "", this.Phone, this.Type, this.Action);

        // Con XML
        String payloadXML = "<Request>" +
                "<Header>" +
                "<Id>" + idINT + "</Id>" +
                "<Datetime>" + Fecha + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.ActionButton</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // The MQ client instance is looked up by device IMEI.
        MQRequestMovistar MQR = MQRequestMovistar.getInstance(deviceIMEI);
        // If no message arrives within glob.getTimeOutMQ() seconds, timeout raises a
        // TimeoutException in onError. Because of observeOn, both callbacks and the listener run
        // on the main thread.
        MQR.sendReplyTo(payloadXML)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .compose(MQR.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The listener hears of an error only when no reply has come yet. A
                        // timeout gives error_timeout; any other error gives error_network_connection_failed.
                        if (timeout){
                            // The match is on a substring of the simple class name, so
                            // SocketTimeoutException would also count as a timeout.
                            String errorClass = e.getClass().getSimpleName();
                            if (errorClass.contains("TimeoutException"))
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            else
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared first, so that an error arriving later on this subscription does
                        // not call the listener a second time.
                        timeout = false;

                        // Stays empty when parsing succeeds. If the return code list is then too
                        // short, the listener gets "-1" with an empty message.
                        String errorMessage = "";
                        ArrayList<String> returnCode = null;

                        // PARSEO RESPUESTA
                        try {
                            // getMNGData takes the inner data out of the envelope, and
                            // getReturnCode reads it into a list of strings.
                            String payloadResponse = XMLParser.getMNGData(stompMessage.getPayload());
                            returnCode = XMLParser.getReturnCode(payloadResponse);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // Each parse failure is logged with the raw payload and mapped to a
                            // message: SAX gives error_1001, parser configuration gives
                            // error_1002, I/O and anything else give error_1005.
                            errorMessage = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1005);
                        }

                        // Only the list's size is checked, not its first value. For a two-element
                        // list the second element becomes the message with code "0"; a null or
                        // one-element list gives "-1" with errorMessage.
                        if (returnCode != null && returnCode.size() > 1)
                            onTaskFinishedListener.onFinish("0", null, returnCode.get(1));
                        else
                            onTaskFinishedListener.onFinish("-1", null, errorMessage);

                    }
                });
    }



}
