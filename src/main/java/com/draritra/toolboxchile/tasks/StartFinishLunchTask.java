/*
 * Sends a request of type Ifaz.CompleteActivity, built from a caller-supplied payload, over the
 * Ifaz message channel and reports the returned code and message to a listener. execute wraps the
 * payload with SoapRequest.startFinishContingencyPetitionLunch, embeds the result in an XML
 * request and sends it with a fixed 60-second reply timeout. Replies are parsed on the Android
 * main thread. A parse failure gives code "-1" with a message chosen by exception type, and an
 * error before any reply gives a timeout or connection message. A timeout flag, set in execute and
 * cleared on the first reply, keeps an error after a reply from reaching the listener.
 */
package com.draritra.toolboxchile.tasks;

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

/**
 * Keeps the listener and per-request state; the fields are written from the subscriber callbacks.
 */
public class StartFinishLunchTask {

    private static final String TAG = StartFinishLunchTask.class.getSimpleName();

    private Context mContext;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Set from every reply; a reply that fails to parse sets "-1".
     */
    private String data, code;
    /**
     * True between execute and the first reply; onError checks it, so it reports only failures
     * that happen before any reply.
     */
    private boolean timeout;

    /**
     * No application object is read here, because the timeout in execute is fixed rather than
     * taken from the app settings.
     */
    public StartFinishLunchTask(Context mContext, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    /**
     * payload goes unchanged to the SOAP builder and is separate from the reply payload read in
     * onNext; the method returns at once and reports later through the listener.
     */
    public void execute(final String payload) {
        timeout = true;
        String deviceIMEI = Funciones.getDeviceIMEI(mContext);
        // Timestamp for the Datetime header, formatted in the device's default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currenttime = format.format(new Date());

        // The SOAP body sits in a CDATA section so its markup travels as the text of the
        // SOAP_REQUEST parameter. The header matches the other requests shown here; only
        // RequestType differs.
        final String REQUEST = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + currenttime + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>Ifaz.CompleteActivity</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\">" +
                "<![CDATA["
                + SoapRequest.startFinishContingencyPetitionLunch(deviceIMEI, payload)
                + "]]>" +
                "</Parameter>" +
                "</Data>" +
                "</Request>";

        // Uses the Ifaz instance and sendReplyToIfaz rather than the getInstance and sendReplyTo
        // pair used by the other tasks shown.
        MQRequestMovistar mqRequestIfaz = MQRequestMovistar.getInstanceIfaz(deviceIMEI);
        // The timeout is fixed at 60 seconds. observeOn comes after compose, so the callbacks run
        // on the Android main thread whatever schedulers applySchedulers sets up.
        mqRequestIfaz.sendReplyToIfaz(REQUEST)
                .timeout(60, TimeUnit.SECONDS)
                .compose(mqRequestIfaz.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    // Completion without a reply calls nothing, so the listener is not notified in
                    // that case.
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only errors before any reply are reported. A timeout is reported as such,
                        // other errors as a general failure.
                        if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        } else if (timeout) {
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared before parsing, so even a reply that fails to parse stops a
                        // later timeout error from also being reported.
                        timeout = false;
                        String errorMessage = "";
                        String mngData = "";
                        try {
                            // getMNGData extracts data from the reply, and getReturnCode returns
                            // the code at index 0 and the message at index 1; a list shorter than
                            // two throws IndexOutOfBoundsException, which the last clause catches.
                            mngData = XMLParser.getMNGData(stompMessage.getPayload());
                            ArrayList<String> values = XMLParser.getReturnCode(mngData);
                            code = values.get(0);
                            errorMessage = values.get(1);
                        } catch (SAXException se) {
                            se.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: StartFinishLunchTask" + "##cause: " + Log.getStackTraceString(se) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(se);
                            code = "-1";
                            errorMessage = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: StartFinishLunchTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            errorMessage = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: StartFinishLunchTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            errorMessage = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: StartFinishLunchTask" + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            errorMessage = mContext.getString(R.string.error_1005);
                        }

                        // Reached once per reply on every path, with either the parsed code or
                        // "-1".
                        onTaskFinishedListener.onFinish(code, null, errorMessage);
                    }
                });
    }
}
