/*
 * Fetches the floors still available for an order over the message queue while a progress dialog
 * is shown, and hands a PlantaInfo to an OnTaskFinishedListener. execute shows the dialog, builds
 * a SOAP request for the order id, wraps it with request type getAllFloorsLeft, and waits up to 60
 * seconds for a reply on the main thread. The first reply clears the timeout flag and is parsed
 * for a return code, and on code "0" the floor data is read. Every path that calls the listener
 * dismisses the dialog first.
 */
package com.draritra.toolboxchile.wifidesign.task;

import android.app.Dialog;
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
import com.draritra.toolboxchile.wifidesign.objects.PlantaInfo;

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

public class GetPlantasDisponiblesTask {

    private static final String TAG = GetPlantasDisponiblesTask.class.getSimpleName();

    private String userId;
    private String idOrden;
    /**
     * Shown at the start of execute and dismissed before each listener call. The isShowing checks
     * keep a dialog that is already gone from being dismissed again.
     */
    private Dialog dialog;
    private MQRequestMovistar MQ;
    /**
     * True until the first reply arrives. onError acts only while it holds.
     */
    private boolean timeout;
    private Context mContext;

    public GetPlantasDisponiblesTask(Context context, String user, String idOrder){
        mContext = context;
        userId = user;
        idOrden = idOrder;
    }

    public void execute(final OnTaskFinishedListener listener){
        // Shown before the request is built, so the progress indicator covers the whole wait,
        // including the timeout.
        dialog = Funciones.createProgressDialog(mContext, "Cargando informaci\u00f3n...");
        dialog.show();

        timeout = true;

        MQ = MQRequestMovistar.getInstanceWifiDesign(userId);

        String loadRemainingFloors = SoapRequest.getPlantasDisponibles(idOrden);

        String currentData;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        currentData = sdf.format(myDate);

        String xml = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>"+currentData+"</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>WFDESIGN</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.getAllFloorsLeft</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                loadRemainingFloors +
                "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // Delivering on the main thread matters here because the callbacks dismiss the dialog as
        // well as call the listener.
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
                        // Only an error before any reply is reported, as code "1". The class is
                        // matched by simple name.
                        if(timeout){
                            if(e.getClass().getSimpleName().contains("TimeoutException")) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                listener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {
                        // Cleared first, so an error after this reply neither touches the dialog
                        // nor calls the listener twice.
                        timeout = false;

                        PlantaInfo pi = null;
                        ArrayList<String> returnCode = null;
                        String msgResponse = "";
                        // Becomes true only when the return code, and for code "0" the floor data,
                        // were read without an exception. The final branch uses it to separate a
                        // code "0" with parsed floors from one whose floor parse failed.
                        boolean parsed = false;

                        try {
                            String response = XMLParser.getMNGData(message.getPayload());
                            returnCode = XMLParser.getReturnCode(response);

                            // An exception here, after the list exists but before parsed is set,
                            // leaves returnCode non-null with parsed false.
                            msgResponse = returnCode.get(1);

                            if (returnCode.get(0).equals("0")) {
                                pi = XMLParser.getWifiPlantas(response);
                            }
                            parsed = true;
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // Each catch logs the stack trace and the whole payload to
                            // Crashlytics, records the exception, and picks error_1001, error_1002
                            // or error_1005 by exception type.
                            FirebaseCrashlytics.getInstance().log("class: GetPlantasDisponiblesTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgResponse = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetPlantasDisponiblesTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgResponse = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetPlantasDisponiblesTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgResponse = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetPlantasDisponiblesTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgResponse = mContext.getString(R.string.error_1005);
                        }

                        // Dismissed before the listener runs, so the dialog is gone whatever the
                        // listener does next.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Code "0" with floors read gives ("0", pi, message). Code "2" gives ("2",
                        // null, message). Code "0" with a failed floor parse falls to the else
                        // branch. Code "2" whose message could not be read still reports "2", with
                        // the catch's message.
                        if (returnCode != null && (parsed || !returnCode.get(0).equals("0"))){
                            listener.onFinish(returnCode.get(0), returnCode.get(0).equals("0") ? pi : null, msgResponse);
                        } else {
                            // Reached when no return code, or no floor data for code "0", could be
                            // parsed. Reported as "1" with the message chosen by the catch.
                            listener.onFinish("1", null, msgResponse);
                        }
                    }
                });
    }
}
