/*
 * Asks the server, through the Ifaz message queue, to set a contingency petition to a new status,
 * and reports the server's code and text to an OnTaskFinishedListener on the main thread. execute
 * builds the SOAP body from only the petition number and status, wraps it in the XML envelope with
 * a local timestamp, and sends it with a 60-second timeout. The reply is unwrapped into a list
 * whose first two entries are the code and the text. The timeout flag is set before sending and
 * cleared by the first reply, so onError reports only failures that happen before any reply
 * arrives.
 */
package com.draritra.toolboxchile.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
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

public class ChangeContingencyPetitionStatusTask {

    /**
     * Every Crashlytics log line starts with this value.
     */
    private static final String TAG = ChangeContingencyPetitionStatusTask.class.getSimpleName();

    private Context mContext;
    private OnTaskFinishedListener onTaskFinishedListener;
    private ProgressDialog dialog;
    /**
     * Kept as a field across callbacks. onNext resets it to "-1" before each parse.
     */
    private String code;
    /**
     * True until a reply arrives for the current execute. It gates onError.
     */
    private boolean timeout;


    public ChangeContingencyPetitionStatusTask(Context mContext, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute(String NROPETICION, String ESTADOPETICION) {

        // Re-armed on each call, so the instance can be reused.
        this.timeout = true;

        String imei = Funciones.getDeviceIMEI(this.mContext);
        // This timestamp goes only into the envelope header. The SOAP body gets just the two
        // arguments.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String soapRequest = SoapRequest.changeContingencyPetitionStatus(NROPETICION, ESTADOPETICION);
        String xmlRequest = "<Request><Header><Id>555562515</Id>" +
                "<Datetime>" + currentTime + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data><RequestType>Ifaz.updateStatusToaCO</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter>" +
                "</Data></Request>";

        // The queue instance is keyed by the device IMEI.
        MQRequestMovistar iFaz = MQRequestMovistar.getInstanceIfaz(imei);

        // A 60-second timeout sends TimeoutException to onError. The listener is always called on
        // the main thread.
        iFaz.sendReplyToIfaz(xmlRequest)
                .timeout(60, TimeUnit.SECONDS)
                .compose(iFaz.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onError(Throwable e) {

                        if (timeout) {
                            // A timeout reports error_timeout; any other error reports error_network_connection_failed.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {

                        // Cleared first, so a late timeout error after this reply is ignored.
                        timeout = false;
                        code = "-1";
                        String errorMsg = "";
                        try {
                            String XMLResponse = XMLParser.getMNGData(message.getPayload());
                            // Index 0 must hold the code and index 1 the text. If the list has
                            // only one entry, code is set, get(1) then throws into the last catch,
                            // and the listener gets the server code with error_1005 text.
                            ArrayList<String> returns = XMLParser.getReturnCode(XMLResponse);
                            code = returns.get(0);
                            // The text is forwarded as it is, without URL decoding.
                            errorMsg = returns.get(1);

                        } catch (SAXException e) {
                            // Each catch logs the stack trace and raw payload to Crashlytics,
                            // records the exception and swaps in local text: error_1001 for SAX,
                            // error_1002 for parser configuration, and error_1005 for I/O or any
                            // other exception.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1001);

                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1002);

                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1005);

                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1005);

                        }

                        // code is reset to "-1" before parsing and overwritten only on a successful
                        // parse. No response object is ever passed.
                        onTaskFinishedListener.onFinish(code, null, errorMsg);
                    }

                    // Reporting is done only in onNext and onError.
                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
