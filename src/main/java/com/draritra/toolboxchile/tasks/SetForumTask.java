/*
 * Posts a new forum entry with the given title and body to the back end over a message queue and
 * reports the outcome to a listener. The constructor stores the inputs, and execute builds an XML
 * request around a SOAP body from SoapRequest.setForum, sends it and waits up to the configured
 * number of seconds for a reply. A reply is parsed into a return code and message. An error before
 * any reply becomes code "-1" with a timeout or connection message. The timeout flag is shared by
 * the subscriber callbacks so that an error arriving after a reply is not reported as well.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.DataForum;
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

/**
 * Each call to execute resets the timeout flag, so calls on one instance share that flag and the
 * code field.
 */
public class SetForumTask {

    private static final String TAG = SetForumTask.class.getSimpleName();

    ArrayList<DataForum> data;
    private Context mContext;
    /**
     * Application object cast from the context, which must be a Globales or the constructor throws
     * ClassCastException; here it supplies the MQ timeout in seconds.
     */
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;

    /**
     * code is assigned on every path through onNext before it is passed to the listener, so its
     * empty start value is never reported.
     */
    private String tituloForo, contenidoForo, code = "";

    /**
     * True from sending until the first reply; onError reports only while it is still true.
     */
    private boolean timeout;

    /**
     * The context must be non-null because its application context is read here; the listener is
     * called later from the subscriber callbacks.
     */
    public SetForumTask(Context mContext, String tituloForo, String contenidoForo, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        glob = (Globales) mContext.getApplicationContext();
        this.onTaskFinishedListener = onTaskFinishedListener;
        this.tituloForo = tituloForo;
        this.contenidoForo = contenidoForo;
    }

    /**
     * Builds and sends the request and returns at once; the result arrives asynchronously through
     * the listener.
     */
    public void execute() {
        // The device identifier goes both into the SOAP body and into the choice of request
        // instance.
        final String deviceIMEI = Funciones.getDeviceIMEI(mContext);
        // Timestamp for the Datetime header, formatted in the device's default locale at call
        // time.
        SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currenttime = format.format(new Date());

        // The SOAP body sits in a CDATA section so its own tags travel as the text of the
        // SOAP_REQUEST parameter instead of being parsed as part of the outer request.
        final String REQUEST = "<Request><Header><Id>555562515</Id><Datetime>"+currenttime+"</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.NewForum</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA["+ SoapRequest.setForum(deviceIMEI,tituloForo,contenidoForo) +"]]></Parameter></Data></Request>";
        // Set before subscribing so any error raised while sending counts as an error before a
        // reply.
        timeout = true;
        MQRequestMovistar mqRequest = MQRequestMovistar.getInstance(deviceIMEI);
        // The timeout operator fails the stream with a TimeoutException if no reply arrives in
        // time; with getTimeOutMQ() returning 30, the listener gets error_timeout after 30 seconds
        // without a reply.
        mqRequest.sendReplyTo(REQUEST).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).compose(mqRequest.applySchedulers()).subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onError(Throwable e) {
                        // A timeout reaches the listener as a timeout. Any other error before a
                        // reply is reported as a failed connection.
                        if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        } else if (timeout) {
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage response) {
                        // Cleared first, so a later timeout error after this reply is ignored by
                        // onError.
                        timeout = false;
                        String errorMessage = "";
                        String payload = "";
                        try {
                            payload = response.getPayload();
                            // getMNGData extracts data from the payload, and getReturnCode turns
                            // it into a list holding the code at index 0 and the message at index
                            // 1; a list shorter than two throws IndexOutOfBoundsException, which
                            // the last clause catches.
                            ArrayList<String> values = XMLParser.getReturnCode(XMLParser.getMNGData(payload));
                            code = values.get(0);
                            errorMessage =values.get(1);
                        } catch (ConnectTimeoutException cte) {
                            cte.printStackTrace();
                            code = "-1";
                            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        } catch (IOException io) {
                            io.printStackTrace();
                            // The log entry carries the stack trace and the raw payload, and
                            // recordException then files a non-fatal report.
                            FirebaseCrashlytics.getInstance().log("class: SetForumTask" + "##cause: " + Log.getStackTraceString(io) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(io);
                            code = "-1";
                            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        }catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SetForumTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }
                        // Called once per reply on every path; the second argument is always null
                        // here.
                        onTaskFinishedListener.onFinish(code, null, errorMessage);
                    }

                    // Completion without any reply calls nothing, so the listener is not notified
                    // in that case.
                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
