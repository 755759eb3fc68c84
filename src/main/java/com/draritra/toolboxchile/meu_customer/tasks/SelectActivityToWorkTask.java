/*
 * Sends a request to select one activity for one user to the MEUCUST system and reports the
 * outcome to an OnTaskFinishedListener. execute builds the SOAP body through SoapRequest and wraps
 * it in a Request envelope with a timestamped header. It sends the envelope with a 60-second
 * timeout and receives the reply on the Android main thread. XMLParser unpacks the reply into a
 * return code and a message, and an order id is read only for code "0". The timeout flag is set at
 * the start of execute and cleared on the first reply, and onError reports to the listener only
 * while it is still set.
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
 * Holds the user and activity ids given at construction; each call to execute sends one request
 * and reports through the listener passed to that call.
 */
public class SelectActivityToWorkTask {
    /**
     * Prefix of every Crashlytics log line written when a reply fails to parse.
     */
    private static final String TAG = "SelectActivityToWorkTask";
    private Context mContext;
    private MQRequestMovistar MQ;
    private String userId;
    private String activityId;
    /**
     * True from the start of execute until a reply reaches onNext; after that, onError stays
     * silent, so the listener is not called a second time for the same request.
     */
    private boolean timeout;

    public SelectActivityToWorkTask(Context context, String userId, String activityId) {
        this.mContext = context;
        this.userId = userId;
        this.activityId = activityId;
    }

    public void execute(final OnTaskFinishedListener listener) {

        timeout = true;
        // The channel is fetched anew on each execute and keyed by the user id; its send method
        // and schedulers are used together below.
        MQ = MQRequestMovistar.getInstanceMeuCustomer(userId);

        // The SOAP body goes verbatim into the CDATA of the SOAP_REQUEST parameter of the
        // envelope.
        String mngRequestData = SoapRequest.selectActivityToWork(userId, activityId);

        // Gives a second-resolution local timestamp, year-month-day hour:minute:second, in the
        // device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // RequestType names the remote operation and DestinationSystem routes the envelope to
        // MEUCUST.
        String request = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>" + dateFormat.format(new Date()) + "</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>MEUCUST</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.selectActivityToWork</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + mngRequestData + "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // If no reply arrives within 60 seconds, onError receives a TimeoutException; observing on
        // the main thread lets the listener update the UI directly.
        MQ.sendReplyToMeuCustom(request)
                .timeout(60, TimeUnit.SECONDS)
                .compose(MQ.<StompMessage>applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The match is on the exception's simple class name. Any other error before
                        // a reply is reported to the listener with the no-connection message.
                        if (timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                        else if (timeout)
                            listener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        ArrayList<String> data = null;
                        String idOrder = "";
                        String resp = null;
                        String mngResponse;
                        // Cleared before parsing, so a reply that fails to parse is reported only
                        // here and never again by onError.
                        timeout = false;
                        try {
                            // The payload is unwrapped to its inner response before the code is
                            // read; code holds the status at index 0 and the message at index 1.
                            mngResponse = XMLParser.getMNGData(stompMessage.getPayload());
                            ArrayList<String> code = XMLParser.getReturnCode(mngResponse);
                            resp = code.get(1);

                            // The order id is parsed only on status "0"; for any other status
                            // idOrder stays empty and is never sent.
                            if (code.get(0).equals("0"))
                                idOrder = XMLParser.getIdOrder(mngResponse);
                            // Assigned last, so data is non-null only when every parse step above
                            // succeeded.
                            data = code;

                        } catch (SAXException e) {
                            e.printStackTrace();
                            // Each catch writes the raw payload and the stack trace to
                            // Crashlytics, records the exception and picks a message by failure
                            // kind: SAX gives 1001, parser configuration gives 1002, and IO or any
                            // other exception gives 1005.
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            resp = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            resp = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            resp = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            resp = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // data is still null if any parsing step failed; the listener then gets
                        // code "1" and the error message.
                        if (data != null) {
                            // Example: a reply with code "0" gives onFinish("0", idOrder,
                            // message), while code "5" gives onFinish("5", null, message) with the
                            // server's own text.
                            listener.onFinish(data.get(0), data.get(0).equals("0") ? idOrder : null, resp);
                        } else {
                            listener.onFinish("1", null, resp);
                        }
                    }
                });
    }

}
