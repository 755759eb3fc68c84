/*
 * Queries the manager backend over the message queue for resource data of a phone and activity,
 * and passes the raw SOAP reply or an error message to an OnTaskFinishedListener. The constructor
 * stores the lookup parameters. execute wraps them into an App.Resource SOAP request and sends it
 * with a reply-to and a timeout. onNext parses the single reply and forwards the numeric code
 * unchanged as text, with the full SOAP on code 0 and a message otherwise. The timeout field makes
 * onError report only failures that come before a reply.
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

public class ConsultaResourcesTask {

    /**
     * Prefix written into each Crashlytics log line from the catch blocks.
     */
    private static String TAG = "ConsultaResourceTASK";
    private Context mContext;
    private Globales glob;
    private String phone;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Starts at 1, a failure value; the listener receives whatever this holds after the reply is
     * handled.
     */
    private int code = 1;
    private String errorMessage="";
    /**
     * This and the neighbouring stored parameters are passed unchanged, in constructor order, to
     * SoapRequest.getResource.
     */
    private String toaSelect;
    private String idActivity;
    private String idAccess;
    private String operationId;


    private boolean timeout;

    public ConsultaResourcesTask(Context context, String phone, String toaSelect,String idActivity,String idAccess,String operationId,OnTaskFinishedListener onTaskFinishedListener) {
        mContext = context;
        // The application object must be Globales, or this cast throws ClassCastException; it also
        // supplies the MQ timeout.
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
        // One timestamp is used in both the envelope header and the SOAP body.
        String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(d);


        // The SOAP text sits in CDATA so it travels as the SOAP_REQUEST value rather than as
        // envelope markup; the third SOAP argument is empty and the last is false.
        final String request = "<Request><Header><Id>555562515</Id><Datetime>" + fecha +
                "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.Resource</RequestType>"+
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                SoapRequest.getResource(fecha,deviceId,"",this.phone,this.toaSelect,this.idActivity,this.idAccess,this.operationId,false) +
                "]]></Parameter></Data></Request>";

        // Set before subscribing so onError reports failures until the first reply; onNext clears
        // it.
        timeout = true;
        MQRequestMovistar MQ = MQRequestMovistar.getInstance(deviceId);
        // A missing reply after glob.getTimeOutMQ() seconds becomes a TimeoutException from the Rx
        // timeout operator, recognised in onError by class simple name.
        MQ.sendReplyTo(request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    String resultado;
                    // The empty default gives the Crashlytics log a defined response text if
                    // reading the payload throws.
                    String xmlResponse = "";
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only errors before any reply reach the listener, as "-1": a timeout
                        // with error_timeout, any other error with error_network_connection_failed.
                        if(timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        else if(timeout)
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // After a reply arrives, onError ignores any later stream error.
                        timeout = false;
                        try {
                            xmlResponse = stompMessage.getPayload();
                            String xmlSoap = XMLParser.getMNGData(xmlResponse);
                            // An empty inner SOAP is handled like a parse failure: code 1 with the
                            // error_1001 message.
                            if(!xmlSoap.isEmpty()){
                                resultado = xmlSoap;
                                ArrayList<String> returnCode = XMLParser.getReturnCode(xmlSoap);
                                // For example, return code "0" keeps the full SOAP for the caller,
                                // while "4" replaces resultado with the server message at index 1.
                                code = Funciones.stringToInt(returnCode.get(0));
                                if(code != 0)
                                    resultado = returnCode.get(1);
                            }else{
                                code = 1;
                                resultado = Funciones.getMessageFromResource(mContext,R.string.error_1001);
                            }
                        }catch (ConnectTimeoutException cte){
                            // This ConnectTimeoutException is the one from the cz.msebera
                            // httpclient package; it yields -1, while every other failure yields 1
                            // and also logs the raw response to Crashlytics.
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

                        // The code is passed through as text: ("0", null, full SOAP) on success,
                        // the server's own code with its message, "1" for a parse failure or empty
                        // reply, and "-1" for a connection timeout.
                        onTaskFinishedListener.onFinish(String.valueOf(code), null, resultado);
                    }
                });
    }

}
