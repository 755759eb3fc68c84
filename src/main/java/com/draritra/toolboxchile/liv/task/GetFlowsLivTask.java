/*
 * Sends one flows request of a caller-chosen type over the LIV message channel and hands the
 * parsed JSON reply, or an error message, to the listener. execute builds an XML request, gets the
 * channel for the given IMEI and subscribes to its reply with a timeout taken from the
 * application's Globales. The timeout field links the callbacks: execute sets it, the first reply
 * clears it, and errors are reported only while it is still set. Results arrive on the Android
 * main thread through taskListener.onFinish as a code, a payload and a description.
 */
package com.draritra.toolboxchile.liv.task;

import android.content.Context;

import com.google.gson.Gson;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.FlowsResponse;
import com.draritra.toolboxchile.utils.MQRequestMovistar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GetFlowsLivTask {

    private OnTaskFinishedListener taskListener;
    private MQRequestMovistar MQ;
    private String requestType;
    /**
     * True from execute until a reply arrives; onError checks it so that an error after a reply
     * does not produce a second result.
     */
    private boolean timeout;

    public GetFlowsLivTask(String requestType, OnTaskFinishedListener taskListener){
        this.requestType = requestType;
        this.taskListener = taskListener;
    }

    /**
     * The application context of context must be a Globales, or the cast below throws
     * ClassCastException.
     */
    public void execute(final Context context, String imei, String uuid){
        timeout = true;
        final Globales globales = (Globales) context.getApplicationContext();

        // Only the text before the first hyphen becomes the header Id; for uuid "ab12-cd34" that
        // is "ab12", and a uuid without hyphens is used whole.
        String idTransaccion = uuid.split("-")[0];
        // Local device time in the default locale, to the second, using the pattern shown.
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
                        "<RequestType>" + requestType + "</RequestType>" +
                    "</Data>" +
                "</Request>";

        MQ = MQRequestMovistar.getInstanceLiv(imei);

        // If no reply comes within getTimeOutMQ seconds a TimeoutException is raised; observeOn
        // then delivers every callback on the main thread, so the listener may touch views
        // directly.
        MQ.sendReplyToLiv(msgGetFlowsLiv)
                .compose(MQ.applySchedulers())
                .timeout(globales.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onError(Throwable e) {

                        // Errors reach the listener only while no reply has arrived: a timeout with
                        // error_timeout, any other error with error_network_connection_failed.
                        if(timeout &&
                                e.getClass().getSimpleName().contains("TimeoutException")){
                            taskListener.onFinish("-1", null, context.getString(R.string.error_timeout));
                        } else if(timeout){
                            taskListener.onFinish("-1", null, context.getString(R.string.error_network_connection_failed));
                        }

                    }

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onNext(StompMessage livStompMessage) {
                        // Cleared before parsing so that a later error from the stream is not
                        // reported on top of this reply's result.
                        timeout = false;

                        String jsonResponse = livStompMessage.getPayload();
                        FlowsResponse flowsResponse;
                        String code;
                        try {
                            flowsResponse = new Gson().fromJson(jsonResponse, FlowsResponse.class);
                            code = flowsResponse.getReturn().getCode();
                        } catch (RuntimeException ex) {
                            // A payload Gson cannot read, or one without Return, is reported once.
                            taskListener.onFinish("-1", null, context.getString(R.string.error_1001));
                            return;
                        }

                        // The reply's own Return code and description are passed through
                        // unchanged, with the parsed Data as the payload.
                        taskListener.onFinish(code, flowsResponse.getData(),
                                flowsResponse.getReturn().getDescription());
                    }
                });
    }

}
