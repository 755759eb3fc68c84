/*
 * Requests a DSL line check for the phone number held in the application object and reports the
 * result to a listener. execute wraps a SOAP body from SoapRequest.getDSL in an XML request
 * envelope and sends it over the MQ client obtained for the device IMEI. It then waits for one
 * reply or a timeout. The reply is reduced to a response code and, on success, a list of Bundles,
 * and the listener receives a code string, the data or null, and a message. A timeout flag shared
 * by the subscriber's callbacks keeps a late error from producing a second result.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.os.Bundle;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DSLTask {

    private static final String TAG = "DSLTask";
    private Context mContext;
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Rows parsed from a successful reply; set only when the reply code is "0" and passed to the
     * listener as the data argument.
     */
    private ArrayList<Bundle> newData;
    /**
     * Parsed code and description of a reply; while it is still null, onNext reports "-1" because
     * parsing failed before a code was read.
     */
    private ReturnResponse returnResponse;
    private String code;
    /**
     * True from the send until a reply arrives; onError reports only while it is still set.
     */
    private boolean timeout;

    public DSLTask(Context context, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = context;
        this.glob = (Globales) context.getApplicationContext();

        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute() {
        String imei = Funciones.getDeviceIMEI(mContext);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String fecha = dateFormat.format(date);
        // The SOAP body sits in a CDATA section so its markup travels as the text of the
        // SOAP_REQUEST parameter instead of being parsed as part of the envelope; it must not
        // itself contain the sequence ]]>.
        String strRequest = "" +
                "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + fecha + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.DLSExpress</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\">" +
                "<![CDATA[" +
                SoapRequest.getDSL(glob.getPhone(), imei)+
                "]]>" +
                "</Parameter>" +
                "</Data>" +
                "</Request>";

        timeout = true;
        MQRequestMovistar mq = MQRequestMovistar.getInstance(imei);
        // The stream fails with a timeout when no message arrives within glob.getTimeOutMQ()
        // seconds; delivery is moved to the main thread before the MQ client's scheduler
        // transformer is applied.
        mq.sendReplyTo(strRequest)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mq.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Skipped once onNext has run, because the timeout operator can still fire
                        // after the reply if the stream does not complete, and the listener must
                        // hear only one result.
                        if (timeout) {
                            String simpleName = e.getClass().getSimpleName();
                            // Matching on the simple class name counts any type whose name
                            // contains TimeoutException, such as ConnectTimeoutException or
                            // SocketTimeoutException, as a timeout.
                            if (simpleName.contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        timeout = false;
                        String responseText = "";
                        try {
                            responseText = stompMessage.getPayload();
                            String mngData = XMLParser.getMNGData(responseText);
                            returnResponse = XMLParser.getResponseCode(mngData);
                            // Code "0" is success; code "2" gets the generic error_1005 text; any
                            // other code leaves the message empty and is passed on as the
                            // listener's code.
                            if (returnResponse.getCode().equals("0")) {
                                newData = XMLParser.getDSLExpress(mngData);

                                responseText = returnResponse.getDescription();
                            } else if (returnResponse.getCode().equals("2")) {
                                responseText = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                            } else {
                                responseText = "";
                            }
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            code = "-1";
                            responseText = Funciones.getMessageFromResource(mContext ,R.string.error_timeout);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + responseText);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            responseText = Funciones.getMessageFromResource(mContext ,R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + responseText);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            responseText = Funciones.getMessageFromResource(mContext ,R.string.error_1005);
                        }

                        // returnResponse decides the reported code whenever it is set, even if a
                        // later step threw. Example: a reply with code "2" yields onFinish("2",
                        // null, error_1005 text).
                        if (returnResponse != null) {
                            if (returnResponse.getCode().equals("0")) {
                                onTaskFinishedListener.onFinish("0", newData, "");
                            } else {
                                onTaskFinishedListener.onFinish(returnResponse.getCode(), null, responseText);
                            }
                        } else {
                            onTaskFinishedListener.onFinish("-1", null, responseText);
                        }
                    }
                });
    }
}
