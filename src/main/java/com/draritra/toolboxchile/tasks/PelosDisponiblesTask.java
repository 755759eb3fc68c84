/*
 * Asks a remote manager, over a request/reply message channel, for the resource-terminal data tied
 * to this device, a TOA value and a phone number, and reports the outcome to an
 * OnTaskFinishedListener. execute() wraps a SOAP body in an XML envelope and sends it through the
 * shared MQRequestMovistar instance. The reply, or an error, lands in an anonymous Subscriber. The
 * listener is then called with a status code, a JSONObject (only on "OK") and a message. The
 * timeout flag links the two callbacks so that errors arriving after a reply are not reported a
 * second time.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;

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
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class PelosDisponiblesTask {
    private static final String TAG = "PelosDisponiblesTask";

    /**
     * TOA and tel are not checked here; they go straight into the SOAP body built by
     * SoapRequest.getResourceTerminal together with the device identifier.
     */
    private String TOA = "";
    private String tel="";
    private OnTaskFinishedListener onTaskFinishedListener;

    private Context mContext;
    private Globales glob;

    private MQRequestMovistar MQ;
    /**
     * Set to true just before sending and cleared on the first reply, so onError only reports when
     * no reply has been handled.
     */
    private boolean timeout;

    /**
     * A field rather than a local, so it keeps its last value between replies; it starts as "" on
     * a new instance.
     */
    private String responseCode = "";
    /**
     * Filled only when the return code is "OK", and read only in that same case to build the
     * JSONObject.
     */
    private String responseJson;

    public PelosDisponiblesTask(Context context, String toa,String tel, OnTaskFinishedListener onTaskFinishedListener)
    {
        mContext = context;
        glob = (Globales)context.getApplicationContext();
        this.onTaskFinishedListener = onTaskFinishedListener;
        TOA = toa;
        this.tel = tel;
    }

    public void execute()
    {

        String deviceINEI = Funciones.getDeviceIMEI(mContext);
        // The timestamp uses the device's default locale and the pattern yyyy-MM-dd HH:mm:ss, and
        // is taken once per execute() call.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).format(new Date());


        // The SOAP request sits inside a CDATA section of the SOAP_REQUEST parameter, so its
        // markup is carried as text rather than parsed as part of the envelope.
        String sendRequest = "<Request><Header><Id>555562515</Id><Datetime>"+ timeStamp +"</Datetime>" +
                "<SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header><Data><RequestType>App.resourceTerminal</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + SoapRequest.getResourceTerminal(deviceINEI,TOA,tel) + "]]>" +
                "</Parameter></Data></Request>";

        timeout = true;
        // The channel instance is looked up by the device identifier, the same value that is
        // embedded in the request.
        MQ = MQRequestMovistar.getInstance(deviceINEI);
        // If no message arrives within glob.getTimeOutMQ() seconds (for example 30), the timeout
        // operator ends the stream with a TimeoutException, which reaches onError below.
        MQ.sendReplyTo(sendRequest)
            .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(MQ.applySchedulers()).subscribe(new Subscriber<StompMessage>() {
                // Left empty because every outcome is already reported from onNext or onError.
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // Errors after a reply has been processed are dropped, so the listener is not
                    // called twice for one request.
                    if(timeout)
                    {
                        // Timeouts are recognised by the class's simple name, so any exception
                        // type whose name contains "TimeoutException" is reported as code "-1";
                        // everything else is reported as "1" with the network message.
                        if(e.getClass().getSimpleName().contains("TimeoutException"))
                        {
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        }
                        else
                        {
                            onTaskFinishedListener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                        }
                    }
                }

                @Override
                public void onNext(StompMessage stompMessage) {
                    String errorMessage = "";
                    // Cleared before parsing so that a later stream error after this reply is
                    // ignored by onError.
                    timeout = false;
                    String response = "";
                    try
                    {
                        response = stompMessage.getPayload();

                        String MNGData = XMLParser.getMNGData(response);
                        // An empty MNGData block leaves responseCode untouched, so the listener
                        // gets its previous value ("" on a fresh instance) together with the
                        // error_1001 message.
                        if(!MNGData.equals(""))
                        {

                            //Obtener código y glosa de respuesta
                            ArrayList<String> responses = XMLParser.getReturnCode(MNGData);
                            // getReturnCode's list is read positionally: index 1 is the return
                            // code, index 0 the JSON payload on success, and index 2 the error
                            // text otherwise.
                            responseCode = responses.get(1);
                            if(responseCode.equals("OK"))
                            {
                                responseJson = responses.get(0);
                            }
                            else
                            {
                                errorMessage = responses.get(2);
                            }
                        }
                        else
                        {
                            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        }
                    }
                    catch(ConnectTimeoutException e)
                    {
                        // This catch must come before the IOException catch, because
                        // ConnectTimeoutException is itself an IOException subtype and would
                        // otherwise be unreachable.
                        e.printStackTrace();
                        responseCode = "-1";
                        errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                    }
                    catch (SAXException e)
                    {
                        e.printStackTrace();
                        // The raw payload is attached to the Crashlytics log so that the XML that
                        // failed to parse can be seen.
                        FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + response);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        responseCode = "1";
                        errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                    }
                    catch (ParserConfigurationException e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + response);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        responseCode = "1";
                        errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + response);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        responseCode = "1";
                        errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + response);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        responseCode = "1";
                        errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                    }

                    //Procesar la respuesta
                    if(responseCode.equals("OK"))
                    {
                        // A payload that is not valid JSON is logged with the raw text and
                        // reported as "1" with error_1001 instead of "OK".
                        try {
                            JSONObject records = new JSONObject(responseJson);
                            onTaskFinishedListener.onFinish(responseCode, records, errorMessage);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##json: " + responseJson);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            onTaskFinishedListener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_1001));
                        }
                    } else {
                        // Any non-OK code, whether from the server or set in a catch above, is
                        // forwarded as is with a null data object.
                        onTaskFinishedListener.onFinish(responseCode, null, errorMessage);
                    }
                }
        });
    }
}
