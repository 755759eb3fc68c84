/*
 * Posts a new forum answer through the message queue: execute builds a SOAP body with
 * SoapRequest.setComentarioForo, wraps it in an App.NewAnswerForum MQ request and waits for a
 * reply, with a timeout. onNext parses the reply into a list holding a code and a message and
 * reports it to the listener; onError reports a timeout or a connection failure. The timeout flag
 * links the two callbacks so that no error is reported once a reply has been handled. The response
 * field tells onNext whether parsing got far enough to trust the code.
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

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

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

public class SetComentarioForoTask
{
    private Context mContext;
    private OnTaskFinishedListener onTaskFinishedListener;

    private String id;
    private String nuevoComentario;
    /**
     * Holds the code taken from the reply or set by a catch block; it is read after the try in
     * onNext.
     */
    private String code = "";
    /**
     * Stays null unless XMLParser.getReturnCode returns; the check at the end of onNext relies on
     * this.
     */
    ArrayList<String> response = null;

    private Globales glob;
    /**
     * Set to true before subscribing and to false on the first reply; onError checks it.
     */
    private boolean timeout;

    private static final String TAG = "SetComentarioForoTask";

    public SetComentarioForoTask(Context mContext, String id, String nuevoComentario, OnTaskFinishedListener listener)
    {
        this.mContext = mContext;
        // Supplies the MQ timeout, in seconds, used in execute.
        this.glob = (Globales) mContext.getApplicationContext();
        this.id = id;
        this.nuevoComentario = nuevoComentario;
        this.onTaskFinishedListener = listener;
    }

    public void execute()
    {
        String IMEI = Funciones.getDeviceIMEI(mContext);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String now = dateFormat.format(new Date());

        String soapRequest = SoapRequest.setComentarioForo(IMEI, id, nuevoComentario);
        // The SOAP text goes inside CDATA as the SOAP_REQUEST parameter, and the header Datetime
        // is the timestamp formatted above.
        String mqRequest = "<Request><Header><Id>555562515</Id><Datetime>" + now + "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.NewAnswerForum</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter></Data></Request>";

        timeout = true;
        MQRequestMovistar MQ = MQRequestMovistar.getInstance(IMEI);
        // If no reply arrives within glob.getTimeOutMQ() seconds, the timeout operator raises an
        // error, which onError reports with the timeout message.
        MQ.sendReplyTo(mqRequest)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>()
                {
                    @Override
                    public void onCompleted()
                    {
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // Once onNext has run, later errors, such as the timeout elapsing while
                        // waiting for another item, are ignored, so the listener is not called
                        // twice.
                        if (timeout)
                        {
                            String className = e.getClass().getSimpleName();

                            // Errors whose simple class name contains "TimeoutException" are
                            // reported as a timeout; other errors as a connection failure.
                            if (className.contains("TimeoutException"))
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            else
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage)
                    {
                        timeout = false;

                        String payload = "";
                        String message = "";

                        try
                        {
                            // Read before parsing so the Crashlytics logs can attach the raw
                            // payload; if getPayload throws, the logs show an empty string.
                            payload = stompMessage.getPayload();

                            message = XMLParser.getMNGData(payload);
                            response = XMLParser.getReturnCode(message);
                            // The list from getReturnCode holds the code at index 0 and the
                            // message at index 1.
                            code = response.get(0);
                            message = response.get(1);
                        }
                        catch (ConnectTimeoutException ex1)
                        {
                            // The ConnectTimeoutException caught here is the one imported from the
                            // cz.msebera HTTP client package.
                            ex1.printStackTrace();

                            code = "-1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        }
                        catch (SAXException ex2)
                        {
                            ex2.printStackTrace();

                            FirebaseCrashlytics.getInstance()
                                    .log("class: " + TAG + "##cause: " + Log.getStackTraceString(ex2) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(ex2);

                            code = "1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        }
                        catch (ParserConfigurationException ex3)
                        {
                            ex3.printStackTrace();

                            FirebaseCrashlytics.getInstance()
                                    .log("class: " + TAG + "##cause: " + Log.getStackTraceString(ex3) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(ex3);

                            code = "1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        }
                        catch (IOException ex4)
                        {
                            ex4.printStackTrace();

                            FirebaseCrashlytics.getInstance()
                                    .log("class: " + TAG + "##cause: " + Log.getStackTraceString(ex4) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(ex4);

                            code = "1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        }
                        catch (Exception ex5)
                        {
                            ex5.printStackTrace();

                            FirebaseCrashlytics.getInstance()
                                    .log("class: " + TAG + "##cause: " + Log.getStackTraceString(ex5) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(ex5);

                            // An IndexOutOfBoundsException from response.get on a one-element list
                            // lands here with response already set, so the listener receives code
                            // "1" and the error_1005 message.
                            code = "1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // A null response means getReturnCode threw, so the catch's code is
                        // replaced with "-1". For example, a SAXException gives onFinish("-1",
                        // null, error_1001 text) rather than code "1".
                        if (response != null)
                        {
                            onTaskFinishedListener.onFinish(code,
                                    null,
                                    message);
                        }
                        else
                        {
                            onTaskFinishedListener.onFinish("-1", null, message);
                        }
                    }
                });
    }
}
