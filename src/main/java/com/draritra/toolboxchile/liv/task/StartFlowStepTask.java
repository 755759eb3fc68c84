/*
 * Starts a flow step: execute sends an XML start request over the message queue, waits for one
 * reply, and reports the result through the listener, optionally behind a progress dialog. The
 * reply's response code decides the outcome, and only code "0" with a parsed JSON body counts as a
 * success. On success it saves a local flow row and one or two detail rows through the content
 * resolver before calling the listener. The timeout field is set in execute and cleared by the
 * first reply; onError reads it to decide whether an error still has to be reported.
 */
package com.draritra.toolboxchile.liv.task;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class StartFlowStepTask {
    private static final String TAG = StartFlowStepTask.class.getSimpleName();
    private OnTaskFinishedListener taskListener;
    private MaterialDialog dialog;
    private ContentResolver contentResolver;
    private MQRequestMovistar MQ;
    private String flowName;
    private boolean showProgressDialog;
    /**
     * True from the start of execute until the first reply arrives; while true, an error from the
     * request is passed to the listener.
     */
    private boolean timeout;

    /**
     * The message argument is used only as the flow name in the progress dialog text.
     */
    public StartFlowStepTask(String message, boolean showProgressDialog, OnTaskFinishedListener taskListener) {
        this.taskListener = taskListener;
        this.flowName = message;
        this.showProgressDialog = showProgressDialog;
    }

    /**
     * The context must be an Activity whose application object is Globales, because both casts
     * below depend on it; each argument is concatenated into the XML as text, so a null idFlow is
     * sent as "null".
     */
    public void execute(final Context context, String imei, final String toaPetitionNumber, final String idActivity, final String idOrder, String appLat, String appLng, final Integer idFlow) {
        // Set before the request is sent, so a failure that comes before any reply is reported to
        // the listener.
        timeout = true;
        final Globales globales = (Globales) context.getApplicationContext();
        contentResolver = ((Activity) context).getContentResolver();
        dialog = Funciones.createProgressDialog(context, "Iniciando " + flowName + "...");
        // Cancelling only dismisses the dialog; the subscription keeps running and the listener is
        // still called when the reply or error arrives.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        // The dialog is always created but shown only on request, which is why each later dismiss
        // first checks isShowing.
        if (showProgressDialog) {
            dialog.show();
        }

        DateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Captured once and reused as the request Datetime, the flow's datestart and every detail
        // row's datesend, so those three timestamps always match.
        final Date fecha = new Date();
        String xml = "<Request><Header><Id>1234567</Id>" +
                "<Datetime>" + longDateFormat.format(fecha) + "</Datetime>" +
                "<SourceSystem>ToolBox</SourceSystem>" +
                "<DestinationSystem>REST</DestinationSystem></Header>" +
                "<Data><RequestType>Start.appStartFlowStep" + "</RequestType>" +
                "<Parameter Name=\"APPLAT\">" + appLat + "</Parameter>" +
                "<Parameter Name=\"APPLNG\">" + appLng + "</Parameter>" +
                "<Parameter Name=\"APPTNUMBER\">" + toaPetitionNumber + "</Parameter>" +
                "<Parameter Name=\"IMEI\">" + imei + "</Parameter>" +
                "<Parameter Name=\"IDACTIVITY\">" + idActivity + "</Parameter>" +
                "<Parameter Name=\"IDORDER\">" + idOrder + "</Parameter>" +
                "<Parameter Name=\"ID_FLOW\">" + idFlow + "</Parameter>" +
                "</Data></Request>";
        MQ = MQRequestMovistar.getInstanceLiv(imei);
        // The timeout is read from Globales in seconds, and observeOn moves every callback to the
        // main thread, so the dialog and the listener are always handled on the UI thread.
        MQ.sendReplyToLiv(xml)
                .compose(MQ.applySchedulers())
                .timeout(globales.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error before any reply reaches the listener: a TimeoutException
                        // is reported with "1" and any other error with "-1".
                        if (timeout) {
                            // Matched by simple class name, so for example
                            // java.util.concurrent.TimeoutException gives "TimeoutException" and
                            // takes the timeout branch.
                            String error = e.getClass().getSimpleName();
                            if (timeout && error.contains("TimeoutException")) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                taskListener.onFinish("1", null, context.getString(R.string.error_timeout));
                            } else {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                taskListener.onFinish("-1", null, "Hubo un error");
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared on the first reply, so any error that arrives after it is
                        // ignored by onError.
                        timeout = false;
                        Integer responseIdLiv = null;
                        LivResponse response = null;
                        String responseJSON = null;
                        // Kept if parsing fails before the reply's description is read.
                        String message = "Hubo un error";

                        try {
                            // Each of the four catch blocks below logs the raw payload, records
                            // the exception and leaves responseIdLiv null, so the flow ends in the
                            // "-1" branch; for example, code "0" with malformed JSON reports "-1"
                            // with the reply's description.
                            String responseMNG = XMLParser.getMNGData(stompMessage.getPayload());
                            ReturnResponse returnResponse = XMLParser.getResponseCode(responseMNG);
                            message = returnResponse.getDescription();
                            // The JSON body is read only for response code "0". For any other
                            // code, responseIdLiv stays null and the reply's description is reported with
                            // "-1".
                            if (returnResponse.getCode().equals("0")) {
                                responseJSON = XMLParser.getJSONLivResponse(responseMNG);
                                response = new Gson().fromJson(responseJSON, LivResponse.class);
                                // Gson returns null for a null or empty JSON body, and that case
                                // is reported with the error_1001 message instead of the
                                // description.
                                if (response != null) {
                                    responseIdLiv = response.getIdLiv();
                                } else {
                                    message = Funciones.getMessageFromResource(context, R.string.error_1001);
                                }
                            }
                        } catch (ParserConfigurationException e) {
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        } catch (SAXException e) {
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        } catch (JsonSyntaxException e) {
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }

                        // Dismissed before the database writes and the listener call on both the
                        // success and failure paths.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Non-null only when the code was "0", the JSON parsed and the parsed id
                        // was present.
                        if (responseIdLiv != null) {
                            String detailType = null;
                            ContentValues values = new ContentValues();
                            values.put("id_liv", response.getIdLiv());
                            values.put("id_flow", idFlow);
                            values.put("toa_apptnumber", toaPetitionNumber);
                            values.put("toa_idactivity", idActivity);
                            values.put("status", "Started");
                            values.put("datestart", longDateFormat.format(fecha));
                            // The flow row is stored with status "Started"; the detail rows below
                            // need its local id.
                            Uri uriLiv = contentResolver.insert(Contract.Liv.CONTENT_URI, values);

                            // Relies on the provider returning a URI whose last path segment is
                            // the new row's numeric id.
                            long idLiv = Long.valueOf(uriLiv.getLastPathSegment());
                            // The "Start" detail row records when the request was built and when
                            // the reply was handled.
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("id_liv_app", idLiv);
                            contentValues.put("type", "Start");
                            contentValues.put("datesend", longDateFormat.format(fecha));
                            contentValues.put("datereceived", longDateFormat.format(new Date()));
                            contentResolver.insert(Contract.LivDetail.CONTENT_URI, contentValues);

                            // Maps the reply's type to a second detail row: 0 gives "End", 1 and 2
                            // give "Instruccion", 3 gives "Servicio", and any other value adds no
                            // second row.
                            switch (response.getTipoId()) {
                                case 0:
                                    detailType = "End";
                                    break;
                                case 1:
                                case 2:
                                    detailType = "Instruccion";
                                    break;
                                case 3:
                                    detailType = "Servicio";
                                    break;
                            }

                            if (detailType != null) {
                                ContentValues contentValuesLiv = new ContentValues();
                                contentValuesLiv.put("id_liv_app", idLiv);
                                contentValuesLiv.put("type", detailType);
                                // Only this second row stores the raw JSON reply.
                                contentValuesLiv.put("response", responseJSON);
                                contentValuesLiv.put("datesend", longDateFormat.format(fecha));
                                contentValuesLiv.put("datereceived", longDateFormat.format(new Date()));
                                contentResolver.insert(Contract.LivDetail.CONTENT_URI, contentValuesLiv);
                            }

                            // Success reports "0" with the parsed response and the reply's
                            // description.
                            taskListener.onFinish("0", response, message);
                        } else {
                            taskListener.onFinish("-1", null, message);
                        }
                    }
                });
    }
}
