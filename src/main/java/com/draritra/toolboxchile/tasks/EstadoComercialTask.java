/*
 * Queries the commercial status of the line given as ani and reports it to a listener. execute
 * wraps the SOAP body from SoapRequest.getStatusCom in an XML request envelope and sends it over
 * the MQ client for the device IMEI. It then waits for one reply or a timeout. onNext turns the
 * reply into a numeric code and a text, then maps them to "OK", "NOK" or "-1" for the listener,
 * always with null data. A timeout flag shared by the callbacks keeps a late error from reaching
 * the listener after a reply.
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
import java.text.DateFormat;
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

public class EstadoComercialTask {

    private static final String TAG = "EstadoComercialTask";
    private Context mContext;
    private MQRequestMovistar MQ;
    private Globales glob;
    /**
     * Line identifier passed unchanged into the SOAP request.
     */
    private String ani;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Numeric status taken from the reply; every path through onNext assigns it before it is read.
     */
    private int code = 3;
    /**
     * True from the send until onNext runs; onError reports only while it is still set.
     */
    private boolean timeout;

    public EstadoComercialTask(Context context, String ani, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = context;
        this.glob = (Globales) context.getApplicationContext();

        this.ani = ani;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }


    public void execute() {
        String imei = Funciones.getDeviceIMEI(mContext);
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String fecha = dateFormat.format(date);

        String strRequest = "" +
                "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + fecha + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.getStatusCom</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\">" +
                "<![CDATA[" +
                SoapRequest.getStatusCom(ani) +
                "]]>" +
                "</Parameter>" +
                "</Data>" +
                "</Request>";

        timeout = true;
        MQ = MQRequestMovistar.getInstance(imei);
        // Fails with a timeout when no reply arrives within glob.getTimeOutMQ() seconds; delivery
        // moves to the main thread before the MQ client's scheduler transformer is applied.
        MQ.sendReplyTo(strRequest)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (timeout) {
                            String simpleName = e.getClass().getSimpleName();
                            // Any exception whose simple class name contains TimeoutException,
                            // such as ConnectTimeoutException, is reported as a timeout; all
                            // others are reported as a connection failure.
                            if (simpleName.contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {



                        // Cleared before parsing, so an error arriving after this reply is ignored
                        // even if the reply cannot be parsed.
                        timeout = false;
                        String response = "";
                        ArrayList<String> stateClient = new ArrayList<>();
                        try {
                            response = stompMessage.getPayload();
                            String mngData = XMLParser.getMNGData(response);
                            // Index 0 of the list is the status code, index 1 the error text and
                            // index 2 the text used on success; reading a missing index ends in
                            // the generic catch.
                            stateClient = XMLParser.getStateClient(mngData);
                            // 0 es código de que todo está ok; 201 indica portabilidad.
                            code = Funciones.stringToInt(stateClient.get(0));
                            // Example: a list starting with "201" leaves code 0 and the text
                            // PORTABILIDAD, which the listener later receives as "OK".
                            if (code == 0) {
                                response = stateClient.get(2);
                            } else if (code == 201) {
                                code = 0;
                                response = "PORTABILIDAD";
                            } else {
                                response = stateClient.get(1);
                            }

                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            code = -1;
                            response = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            response = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            response = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            response = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            response = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // Code -1 or an empty text gives "-1"; otherwise code 0 gives "OK" and any
                        // other code gives "NOK". Example: status "0" with an empty index 2 is
                        // still reported as "-1".
                        if (code == -1 || response.isEmpty()) {
                            onTaskFinishedListener.onFinish(String.valueOf("-1"), null, response);
                        } else {
                            if (code == 0) {
                                onTaskFinishedListener.onFinish(String.valueOf("OK"), null, response);
                            } else {
                                onTaskFinishedListener.onFinish(String.valueOf("NOK"), null, response);
                            }
                        }
                    }
                });
    }
}
