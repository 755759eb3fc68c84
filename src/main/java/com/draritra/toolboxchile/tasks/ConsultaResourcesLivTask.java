/*
 * Queries the manager backend over the message queue for resource data of a phone and activity,
 * and hands the raw SOAP reply or an error message to an OnTaskFinishedListener. The constructor
 * stores the lookup parameters. execute wraps them into an App.ResourceLiv SOAP request and sends
 * it with a reply-to and a timeout. onNext reduces the reply to two outcomes: "0" with the full
 * SOAP text or "-1" with a message. The timeout field lets onError report only failures that
 * happen before a reply arrives.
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

public class ConsultaResourcesLivTask {

    /**
     * Prefix written into each Crashlytics log line from the catch blocks.
     */
    private static String TAG = "ConsultaResourceTASK";
    private Context mContext;
    private Globales glob;
    private String phone;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Starts at 1, a failure value, and is set from the server return code or by a failure path
     * before dispatch.
     */
    private int code = 1;
    private String errorMessage="";
    /**
     * This and the stored parameters around it are passed unchanged, in constructor order, to
     * SoapRequest.getResourceLiv.
     */
    private String toaSelect;
    private String idActivity;
    private String idAccess;
    private String operationId;

    private boolean timeout;

    public ConsultaResourcesLivTask(Context context, String phone, String toaSelect,String idActivity,String idAccess,String operationId,OnTaskFinishedListener onTaskFinishedListener) {
        mContext = context;
        // Requires the application object to be Globales, or the cast throws ClassCastException;
        // it also supplies the MQ timeout.
        glob = (Globales) context.getApplicationContext();
        this.phone = phone;
        this.toaSelect= toaSelect;
        this.idActivity = idActivity;
        this.idAccess = idAccess;
        this.operationId = operationId;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute() {
        String deviceId = Funciones.getDeviceIMEI(mContext);
        Date d = new Date();
        // The same timestamp goes into the envelope header and the SOAP body.
        String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(d);

        // The SOAP text is wrapped in CDATA so it travels as the SOAP_REQUEST parameter value
        // rather than as envelope markup; the third SOAP argument is empty and the last is false.
        final String request = "<Request><Header><Id>555562515</Id><Datetime>" + fecha +
                "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.ResourceLiv</RequestType>"+
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                SoapRequest.getResourceLiv(fecha,deviceId,"",this.phone,this.toaSelect,this.idActivity,this.idAccess,this.operationId,false) +
                "]]></Parameter></Data></Request>";

        // Raised before subscribing so onError reports errors until the first reply; onNext lowers
        // it.
        timeout = true;
        MQRequestMovistar MQ = MQRequestMovistar.getInstance(deviceId);
        // The Rx timeout operator turns a missing reply after glob.getTimeOutMQ() seconds into a
        // TimeoutException, which onError matches by class simple name.
        MQ.sendReplyTo(request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    String resultado;
                    // The empty default keeps the Crashlytics log text defined when reading the
                    // payload itself throws.
                    String xmlResponse = "";
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error before any reply is reported, as "-1": a timeout with the
                        // timeout message, any other with the connection one.
                        if(timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        else if(timeout)
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Once a reply is received, onError drops any later stream error.
                        timeout = false;
                        try {
                            xmlResponse = stompMessage.getPayload();
                            String xmlSoap = XMLParser.getMNGData(xmlResponse);
                            // An empty inner SOAP is handled like a parse failure: code 1 with the
                            // error_1001 message.
                            if(!xmlSoap.isEmpty()){
                                // On code 0 the caller receives the whole SOAP response to parse,
                                // not just a status.
                                resultado = xmlSoap;
                                ArrayList<String> returnCode = XMLParser.getReturnCode(xmlSoap);
                                // For example, return code "0" keeps resultado as the full SOAP,
                                // while "5" replaces it with the server message from index 1.
                                code = Funciones.stringToInt(returnCode.get(0));
                                if(code != 0)
                                    resultado = returnCode.get(1);
                            }else{
                                code = 1;
                                resultado = Funciones.getMessageFromResource(mContext,R.string.error_1001);
                            }
                        }catch (ConnectTimeoutException cte){
                            // A connection timeout yields -1 and the other failures 1, but both
                            // are reported as "-1" below, so the listener cannot tell them apart.
                            // Only the other catches log the raw response to Crashlytics.
                            cte.printStackTrace();
                            code = -1;
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        }catch (SAXException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        }catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        }catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        }catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }
                        // Any nonzero code collapses to "-1": server code 5 gives ("-1", null,
                        // server message), and code 0 gives ("0", null, full SOAP). An empty
                        // resultado falls back to the error_1005 message.
                        if (!resultado.isEmpty()) {
                            if(code==0){
                                onTaskFinishedListener.onFinish("0", null, resultado);
                            }else{
                                onTaskFinishedListener.onFinish("-1", null, resultado);
                            }
                        }else{
                            onTaskFinishedListener.onFinish("-1", null, Funciones.getMessageFromResource(mContext, R.string.error_1005));
                        }

                    }
                });
    }

}
