/*
 * Sends the route-activities request for one user over the MEU customer queue and reports the
 * outcome to the listener on the main thread. It shows no dialog and takes the Context on each
 * call, using it only for error texts. execute builds the XML stamped with the current time and
 * sends it with a 60-second limit. onNext parses the return code and, on code 0, the order list;
 * onError handles the cases where no reply came. The timeout field links the two callbacks.
 */
package com.draritra.toolboxchile.meu_customer.tasks;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.meu_customer.objects.OrderMeu;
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
 * Asks MEUCUST for the technician's route orders (OutputRequest.getResourcesRouteActivities, plain
 * parameter IDUSER). The listener gets "0" with a List<OrderMeu>, "1" with a message on timeout or
 * an unreadable reply, or the server's own code with its description.
 */
public class GetResourcesRouteActivitiesTask {
    /**
     * Used only to tag the Crashlytics log line written when a reply can't be parsed.
     */
    private static final String TAG = "GetResourcesRouteActivitiesTask";
    private OnTaskFinishedListener listener;
    /**
     * Queue client for this user, fetched again on every call to execute.
     */
    private MQRequestMovistar MQ;
    private boolean timeout;

    /**
     * Only the listener is fixed here; execute can be called again on the same instance, which
     * resets timeout and MQ.
     */
    public GetResourcesRouteActivitiesTask(OnTaskFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * mContext is final because the subscriber's callbacks read it after execute returns.
     */
    public void execute(final Context mContext, String userId) {
        // Stays true until a reply arrives, so a timeout after the reply is not reported.
        timeout = true;
        MQ = MQRequestMovistar.getInstanceMeuCustomer(userId);

        // Datetime is the device's local time, to the second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // The header Id is fixed; only Datetime and IDUSER change from call to call.
        String request = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>" + dateFormat.format(new Date()) + "</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>MEUCUST</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.getResourcesRouteActivities</RequestType>" +
                "<Parameter Name=\"IDUSER\">" + userId + "</Parameter>" +
                "</Data>" +
                "</Request>";

        // The 60-second timeout covers the wait for the reply, and delivery moves to the main
        // thread, where the listener is called.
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
                        if (timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                        else if (timeout)
                            listener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared first so that a later error on this stream is ignored.
                        timeout = false;
                        ArrayList<String> data = null;
                        List<OrderMeu> orders = null;
                        String resp;
                        try {
                            String mngResponse = XMLParser.getMNGData(stompMessage.getPayload());
                            // The list is read as [code, description]; a list with fewer than two
                            // entries throws and is caught below.
                            data = XMLParser.getReturnCode(mngResponse);
                            resp = data.get(1);
                            // The orders are read only for return code "0".
                            if (data.get(0).equals("0"))
                                orders = XMLParser.getListPetitionMeu(mngResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The raw payload goes into the crash log so that the reply that
                            // failed can be seen.
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // An unreadable reply is reported like a timeout, so callers offer a
                            // retry.
                            listener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_1001));
                            return;
                        }
                        // On any code other than "0", orders is still null, so the listener gets
                        // the server's code and description with no list.
                        listener.onFinish(data.get(0), orders, resp);
                    }
                });
    }
}
