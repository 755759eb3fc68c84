/*
 * Sends one XML request over the MEU customer queue and turns the reply into a call to the
 * listener on the main thread. execute shows a progress dialog that can't be cancelled, builds the
 * request stamped with the current time, and subscribes to the reply with a 60-second limit. Both
 * onNext and onError close the dialog before calling the listener. The timeout field links the two
 * callbacks: it is set true before sending and cleared by the first reply, so an error that comes
 * after a reply gives no second callback.
 */
package com.draritra.toolboxchile.meu_customer.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Asks MEUCUST for the customer data of an order (OutputRequest.getOrderById, plain parameters
 * IDUSER and IDORDER). The listener gets "0" with a List<String> read by position (0 phone,
 * 1 email, 2 name, 3 RUT), "1" with a message on timeout or an unreadable reply, or the server's
 * own code with its description.
 */
public class GetOrderByIdTask {
    /**
     * Used only to tag the Crashlytics log line written when a reply can't be parsed.
     */
    private static final String TAG = "GetOrderByIdTask";
    private Context mContext;
    private OnTaskFinishedListener listener;
    /**
     * Queue client for this user, fetched again on every call to execute.
     */
    private MQRequestMovistar MQ;
    /**
     * Dialog of the latest execute call; dismiss skips it when it is null or already hidden.
     */
    private ProgressDialog dialog;
    private boolean timeout;

    public GetOrderByIdTask(Context context, OnTaskFinishedListener listener) {
        this.mContext = context;
        this.listener = listener;
    }

    /**
     * Must run on the UI thread because it creates and shows a dialog; the listener is called
     * later, from the subscriber below.
     */
    public void execute(String userId, String orderId, boolean darkTheme) {
        dialog = new ProgressDialog(mContext, darkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        dialog.setCancelable(false);
        dialog.setMessage("Obteniendo datos del cliente...");
        dialog.show();

        // Set before subscribing so that an error arriving before any reply is still reported.
        timeout = true;
        MQ = MQRequestMovistar.getInstanceMeuCustomer(userId);

        // Datetime is the device's local time, to the second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // The header Id is fixed; only Datetime and the two parameters change from call to call.
        String request = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>" + dateFormat.format(new Date()) + "</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>MEUCUST</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.getOrderById</RequestType>" +
                "<Parameter Name=\"IDUSER\">" + userId + "</Parameter>" +
                "<Parameter Name=\"IDORDER\">" + orderId + "</Parameter>" +
                "</Data>" +
                "</Request>";

        // The 60-second timeout covers the wait for the reply, and delivery moves to the main
        // thread, where the dialog and listener are used.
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
                        // Errors are told apart by class simple name: a name containing
                        // TimeoutException gives the timeout text, and any other error gives the
                        // network text.
                        if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                            dismiss();
                            listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                        } else if (timeout) {
                            dismiss();
                            listener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared first so that a later error on this stream is ignored.
                        timeout = false;
                        dismiss();
                        ArrayList<String> data;
                        List<String> customer = null;
                        String resp;
                        try {
                            String mngResponse = XMLParser.getMNGData(stompMessage.getPayload());
                            // The list is read as [code, description], and the description is
                            // passed on whatever the code is.
                            data = XMLParser.getReturnCode(mngResponse);
                            resp = data.get(1);
                            // On any code other than "0" the listener gets a null list along with
                            // the server's description.
                            if (data.get(0).equals("0"))
                                customer = XMLParser.getPhomeEmailClientMeu(mngResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The raw payload goes into the crash log so that the reply that
                            // failed can be seen.
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // Any parse failure ends here, including a return list with fewer than
                            // two entries, giving code "1" with the error_1001 text.
                            listener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_1001));
                            return;
                        }
                        listener.onFinish(data.get(0), customer, resp);
                    }
                });
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so every path can call it.
     */
    private void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }
}
