/*
 * Asks a remote manager for fiber data over a message queue and hands the outcome to an
 * OnTaskFinishedListener on the main thread. execute builds a SOAP body from the device IMEI,
 * phone, appointment number and activity id, wraps it in an XML request envelope stamped with the
 * current time, and sends it through the IMEI-keyed MQRequestMovistar instance. The wait limit
 * comes from the Globales application object. onNext parses the reply into a code plus either a
 * JSON payload or an error text, while onError reports failures only while the timeout flag says
 * no reply has come. The constructor stores the context, listener and Globales that execute
 * depends on.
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
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class FiberDataTask {

    private static final String TAG = FiberDataTask.class.getSimpleName();

    /**
     * Holds the JSON text from the reply only when the code is "OK"; onNext parses it into a
     * JSONObject afterwards.
     */
    private String responseJson;

    /**
     * Set true before sending and cleared by the first reply, so onError calls the listener only
     * if no reply has arrived.
     */
    private boolean timeout;

    private OnTaskFinishedListener onTaskFinishedListener;

    private Context mContext;
    /**
     * Supplies the message-queue timeout, in seconds, used by execute.
     */
    private Globales glob;


    private String Phone;
    private String apptNumber;
    private String idActivity;

    /**
     * Starts as "" and is set from the reply, or to "-1" or "1" by the catch blocks; its value
     * then picks which branch calls the listener.
     */
    private String responseCode = "";

    private MQRequestMovistar MQ;


    public FiberDataTask(Context mContext,
                         String phoneNumber,
                         String apptNumber,
                         String idActivity,
                         OnTaskFinishedListener onTaskFinishedListener) {

        this.mContext = mContext;
        this.onTaskFinishedListener = onTaskFinishedListener;
        this.Phone = phoneNumber;
        this.apptNumber = apptNumber;
        this.idActivity = idActivity;
        // The cast requires the application object to be a Globales, otherwise construction throws
        // ClassCastException.
        glob = (Globales) mContext.getApplicationContext();

    }

    /**
     * Takes no arguments: every request parameter comes from the constructor, so each call resends
     * the same query with a fresh timestamp.
     */
    public void execute() {

        String deviceImei = Funciones.getDeviceIMEI(mContext);

        // Formats the header Datetime with the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();

        // The SOAP body is later placed inside a CDATA section, so its markup travels as text
        // rather than as part of the envelope.
        String message = SoapRequest.getFiberData(deviceImei, Phone, apptNumber, idActivity);

        // RequestType App.sca_getFiberData selects the operation on the manager, and the Id is a
        // fixed literal in every request.
        String res = "<Request><Header><Id>555562515</Id><Datetime>"+sdf.format(now)+"</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem></Header>" +
                "<Data>" +
                "<RequestType>App.sca_getFiberData</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+message+"]]></Parameter>" +
                "</Data></Request>";

        // Must be set before subscribing so that an error arriving before onNext is still
        // reported.
        this.timeout = true;

        MQ = MQRequestMovistar.getInstance(deviceImei);
        // When the Globales timeout expires, the stream fails with a TimeoutException, which
        // onError reports as "-1" with the timeout text.
        MQ.sendReplyTo(res)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // An error that arrives while no reply has come is reported as "-1": a timeout
                    // with error_timeout, anything else with error_network_connection_failed. The class is matched by simple name, so any
                    // exception whose name contains TimeoutException counts.
                    if (timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                        onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                    else if (timeout)
                        onTaskFinishedListener.onFinish("-1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                }

                @Override
                public void onNext(StompMessage stompMessage) {

                    // Cleared first so that a later onError on this stream no longer calls the
                    // listener.
                    timeout = false;

                    String msgError = "";
                    String xmlResponse = "";

                    try {
                        xmlResponse = stompMessage.getPayload();

                        // Unwraps the manager envelope. getReturnCode then yields a list read by
                        // position: 0 the JSON payload, 1 the code, 2 the error text.
                        String xmlMNGData = XMLParser.getMNGData(xmlResponse);
                        ArrayList<String> content = XMLParser.getReturnCode(xmlMNGData);
                        // The list needs at least two entries; a shorter one throws here and ends
                        // in the generic catch as code "1" with error_1005.
                        responseCode = content.get(1);

                        // Only an exact "OK" keeps the payload; any other code, such as "ERR",
                        // takes its message from position 2 instead.
                        if (responseCode.equals("OK"))
                            responseJson = content.get(0);
                        else
                            msgError = content.get(2);

                    } catch (ConnectTimeoutException e) {
                        // This catch has to stay ahead of IOException, which
                        // ConnectTimeoutException extends; it reports "-1", the same code a
                        // transport timeout gets in onError.
                        e.printStackTrace();
                        responseCode = "-1";
                        msgError = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                    } catch (SAXException e) {
                        e.printStackTrace();
                        // Crashlytics receives the stack trace and the raw reply joined with ##
                        // separators, and then the exception itself is recorded.
                        FirebaseCrashlytics.getInstance().log("class: FiberDataTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // Parse failures use code "1" with a message chosen by exception type:
                        // error_1001 for SAX, error_1002 for parser setup, network text for IO,
                        // and error_1005 for anything else.
                        responseCode = "1";
                        msgError = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: FiberDataTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        responseCode = "1";
                        msgError = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                    } catch (IOException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: FiberDataTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        responseCode = "1";
                        msgError = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log("class: FiberDataTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        responseCode = "1";
                        msgError = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                    }

                    // If a catch ran, responseCode is "-1" or "1" and the else branch forwards it
                    // with null data.
                    if (responseCode.equals("OK")) {

                        JSONObject jsonResponse = null;

                        try {
                            // A payload that is not valid JSON turns an "OK" into code "1" with
                            // error_1001; on success msgError is still "".
                            jsonResponse = new JSONObject(responseJson);
                            onTaskFinishedListener.onFinish("OK", jsonResponse, msgError);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onTaskFinishedListener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_1001));
                        }
                    } else
                        onTaskFinishedListener.onFinish(responseCode, null, msgError);
                }

            });
    }
}
