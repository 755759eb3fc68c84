/*
 * Builds a SOAP body stamped with the current time, wraps it in an XML request envelope and sends
 * it over the Ifaz MQ channel. Each reply is turned into a listener callback on the main thread.
 * The timeout flag is raised before sending and lowered on the first reply, and onError reads it,
 * so an error that arrives after a reply is not reported. A reply is parsed in two XMLParser
 * steps, and a parse failure is logged to Crashlytics before the error callback.
 */
package com.draritra.toolboxchile.meu_customer.tasks;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Downloads the dynamic-form configuration of a MEU order through the Ifaz channel
 * (Ifaz.getDynamicFormConfig, the request InstructionsFragment.DownloadData sends), with the MEU
 * user as the device id and the order id as both petition and number. The listener gets "0" with
 * the form JSON as its message (null when the reply carries no form, i.e. no permission), or "1"
 * with a message on timeout, a failed request or an unreadable reply.
 */
public class DownloadDfDataTask {
    private static final String TAG = "DownloadDfDataTask";
    private Context mContext;
    private String userId;
    private String orderId;
    private String formId;
    /**
     * Shared between execute and the subscriber callbacks; calling execute again resets it to
     * true.
     */
    private boolean timeout;

    public DownloadDfDataTask(Context context, String userId, String orderId, String formId) {
        this.mContext = context;
        this.userId = userId;
        this.orderId = orderId;
        this.formId = formId;
    }

    public void execute(final OnTaskFinishedListener listener) {
        timeout = true;
        // The same timestamp, in local time and in the default locale, goes into both the SOAP
        // body and the envelope's Datetime.
        String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String soapRequest = SoapRequest.getDymamicFormConfig(currentDateTime, userId, orderId, formId, orderId);

        // The SOAP body sits inside CDATA so its markup is carried as text and not parsed as part
        // of the envelope.
        String request = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>" + currentDateTime + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>Ifaz.getDynamicFormConfig</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        final MQRequestMovistar MQ = MQRequestMovistar.getInstanceIfaz(userId);
        // The 60-second limit covers the wait for a reply. observeOn after the schedulers makes
        // every callback, and so every listener call, run on the main thread.
        MQ.sendReplyToIfaz(request)
                .timeout(60, TimeUnit.SECONDS)
                .compose(MQ.<StompMessage>applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A timeout is recognised by a class simple name containing
                        // "TimeoutException", which yields error_timeout; any other error before a
                        // reply yields the network-failure message.
                        if (timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                        else if (timeout)
                            listener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // The flag is cleared before parsing, so a reply that fails to parse is
                        // still counted as a reply, and a later error stays silent.
                        timeout = false;
                        String json;
                        try {
                            // The first step extracts the manager data from the payload, and the
                            // second turns that data into the form JSON.
                            json = XMLParser.getJSONdynamicForm(XMLParser.getMNGData(stompMessage.getPayload()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The raw payload is logged together with the stack trace, so the
                            // unreadable reply can be inspected.
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            listener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_1001));
                            return;
                        }
                        // The code is "0" even when json is null.
                        listener.onFinish("0", null, json);
                    }
                });
    }
}
