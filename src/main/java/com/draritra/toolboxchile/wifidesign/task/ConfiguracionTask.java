/*
 * Requests the base WiFi configurations for a user over the message queue and reports the outcome
 * to an OnTaskFinishedListener. execute builds a SOAP request, wraps it in an XML envelope with a
 * header and a request type, sends it through the per-user queue client, and waits up to 60
 * seconds for a reply. The first reply clears the timeout flag and is parsed for a return code and
 * message. On code "0", the reply and the context are handed to XMLParser.getWifiConfiguraciones.
 * Every listener call passes null as data, and local failures finish with code "-1".
 */
package com.draritra.toolboxchile.wifidesign.task;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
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

public class ConfiguracionTask {

    private static final String TAG = ConfiguracionTask.class.getSimpleName();

    private String idUser;
    private MQRequestMovistar MQ;
    /**
     * Set to true in execute and to false on the first reply. onError checks it, so a timeout or
     * network error that arrives after a reply produces no second callback.
     */
    private boolean timeout;
    /**
     * Supplies the localized error strings and is passed to XMLParser.getWifiConfiguraciones. It
     * is held for the life of the task.
     */
    private Context mContext;

    public ConfiguracionTask(Context context, String user) {
        mContext = context;
        idUser = user;
    }

    /**
     * MQ and timeout are instance fields. A second call made before an earlier reply arrives
     * resets the flag that both subscribers read.
     */
    public void execute(final OnTaskFinishedListener listener){
        timeout = true;

        MQ = MQRequestMovistar.getInstanceWifiDesign(idUser);

        String soapRequest = SoapRequest.getConfiguration(idUser);

        String currentData;
        // The header timestamp is year-month-day and 24-hour time to the second, in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        currentData = sdf.format(myDate);

        // The SOAP body goes inside a CDATA section, so its tags stay as text within the Parameter
        // element. RequestType names the operation requested from the destination system.
        String xml = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>"+currentData+"</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>WFDESIGN</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.getBaseConfigurations</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                soapRequest +
                "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // The stream errors if no reply arrives within 60 seconds. observeOn puts every callback
        // on the Android main thread, where the listener then runs.
        MQ.sendReplyToWifiDesign(xml)
                .timeout(60, TimeUnit.SECONDS)
                .compose(this.MQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error before any reply reaches the listener. The class is
                        // matched by simple name, which covers the
                        // java.util.concurrent.TimeoutException raised by the Rx timeout operator.
                        if(timeout){
                            if(e.getClass().getSimpleName().contains("TimeoutException")) {
                                listener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                listener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {
                        // Cleared before parsing, so a later error from the same stream cannot
                        // report a second outcome.
                        timeout = false;

                        ArrayList<String> returnCode = null;
                        String codeResponse = "-1";
                        String msgResponse = "";

                        try {
                            String response = XMLParser.getMNGData(message.getPayload());
                            returnCode = XMLParser.getReturnCode(response);

                            // Index 0 holds the code and index 1 the message. If the list is
                            // shorter, the IndexOutOfBoundsException falls to the last catch and
                            // yields error_1005.
                            codeResponse = returnCode.get(0);
                            msgResponse = returnCode.get(1);

                            if(returnCode.get(0).equals("0")) {
                                // If this throws, the catch replaces the "0" already copied with
                                // "-1" and sets its own message.
                                XMLParser.getWifiConfiguraciones(response, mContext);
                            }

                        } catch (SAXException e) {
                            e.printStackTrace();
                            // Each catch logs the stack trace and the whole reply payload to
                            // Crashlytics, then records the exception. The message depends on the
                            // exception type: SAXException gives error_1001,
                            // ParserConfigurationException gives error_1002, and IOException or
                            // anything else gives error_1005.
                            FirebaseCrashlytics.getInstance().log("class: ConfiguracionTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            codeResponse = "-1";
                            msgResponse = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: ConfiguracionTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            codeResponse = "-1";
                            msgResponse = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: ConfiguracionTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            codeResponse = "-1";
                            msgResponse = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: ConfiguracionTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            codeResponse = "-1";
                            msgResponse = mContext.getString(R.string.error_1005);
                        }

                        // A non-null list means a code was read. For example, a reply with code
                        // "3" reaches the listener as "3" with the server's message, while a
                        // failed configuration parse after "0" arrives as "-1".
                        if(returnCode != null) {
                            listener.onFinish(codeResponse, null, msgResponse);
                        } else{
                            listener.onFinish("-1", null, msgResponse);
                        }
                    }
                });
    }
}
