/*
 * Requests the flows of the current TOA activity over the LIV message channel, optionally behind a
 * cancellable progress dialog, and delivers the parsed JSON reply to the listener. execute creates
 * the dialog, builds an XML request with the fixed request type Flows.getFlowsOfToaActivity and
 * subscribes to the reply with a timeout from Globales. Both result callbacks dismiss the dialog
 * if it is showing before calling the listener. The timeout field keeps errors from being reported
 * once a reply has arrived.
 */
package com.draritra.toolboxchile.liv.task;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.FlowsResponse;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GetFlowsOfToaActivityTask {

    private OnTaskFinishedListener taskListener;
    private MaterialDialog dialog;
    private MQRequestMovistar MQ;
    /**
     * When false the dialog is still created but never shown, so the isShowing checks in the
     * callbacks have no effect.
     */
    private boolean showProgressDialog;
    /**
     * Set by execute and cleared by the first reply; onError reports only while it is true.
     */
    private boolean timeout;

    public GetFlowsOfToaActivityTask(boolean showProgressDialog, OnTaskFinishedListener taskListener){
        this.taskListener = taskListener;
        this.showProgressDialog = showProgressDialog;
    }

    public void execute(final Context context, String imei, String uuid){
        timeout = true;
        final Globales globales = (Globales) context.getApplicationContext();
        // A new dialog is built on every execute call and replaces the one kept from any earlier
        // call.
        dialog = Funciones.createProgressDialog(context, "Obteniendo flujos...");
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Cancelling only hides the dialog; the request keeps running and the listener is still
        // called when the reply or error arrives.
        dialog.setOnCancelListener(dialog -> dialog.dismiss());
        if (showProgressDialog) dialog.show();

        // Header Id is the uuid up to its first hyphen, for example "ab12" from "ab12-cd34".
        String idTransaccion = uuid.split("-")[0];
        String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        String msgGetFlowsLiv =
                "<Request>" +
                        "<Header>" +
                        "<Id>" + idTransaccion + "</Id>" +
                        "<Datetime>" + datetime + "</Datetime>" +
                        "<SourceSystem>ToolBox</SourceSystem>" +
                        "<DestinationSystem>REST</DestinationSystem>" +
                        "</Header>" +
                        "<Data>" +
                        "<RequestType>Flows.getFlowsOfToaActivity</RequestType>" +
                        "</Data>" +
                        "</Request>";

        MQ = MQRequestMovistar.getInstanceLiv(imei);

        MQ.sendReplyToLiv(msgGetFlowsLiv)
                .compose(MQ.applySchedulers())
                .timeout(globales.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onError(Throwable e) {

                        // Dismissed before the timeout check, so the dialog closes whether or not
                        // this error reaches the listener.
                        if (dialog.isShowing()) dialog.dismiss();

                        if(timeout &&
                                e.getClass().getSimpleName().contains("TimeoutException")){
                            // Both failure cases report code "-1" with no data; a timeout is
                            // recognised by the exception's class name containing
                            // TimeoutException.
                            taskListener.onFinish("-1", null, context.getString(R.string.error_timeout));
                        } else if(timeout){
                            taskListener.onFinish("-1", null, context.getString(R.string.error_network_connection_failed));
                        }

                    }

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onNext(StompMessage livStompMessage) {
                        // Set before parsing, so from here on a stream error stays silent.
                        timeout = false;

                        String jsonResponse = livStompMessage.getPayload();
                        FlowsResponse flowsResponse = new Gson().fromJson(jsonResponse, FlowsResponse.class);

                        if (dialog.isShowing()) dialog.dismiss();
                        // Code and description come straight from the reply's Return block, with
                        // its Data as payload.
                        taskListener.onFinish(flowsResponse.getReturn().getCode(), flowsResponse.getData(),
                                flowsResponse.getReturn().getDescription());
                    }
                });
    }

}
