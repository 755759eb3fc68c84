/*
 * Sends a resource-release request over MQ.sendReplyTo and reports the result through the
 * OnTaskFinishedListener given to the constructor. The constructor only stores the values. execute
 * builds the SOAP body with SoapRequest.getResourceRelease and wraps it in a Request envelope with
 * a fixed header Id and the current time. It then sends the envelope with a timeout of
 * glob.getTimeOutMQ() seconds. A reply passes on the server's return code and description. A
 * timeout, a transport error or an unreadable reply gives "-1" with a message from the string
 * resources, and the timeout flag ties these paths together.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.PelosData;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class CambiarPeloTask {

    private static String TAG = "CambiarPeloTask";

    private Context mContext;
    private Globales glob;
    private PelosData pelosData;
    private String logicalUnitStatusFrom;
    private String note;
    private String defectType;
    private String type;
    private String equipmentCode;
    private String logicalCableCode;
    private String function;
    private String pelo;

    /**
     * Holds the code from the latest reply and starts empty. Each reply overwrites it before the
     * listener runs, with "-1" on any parse failure.
     */
    private String responseCode = "";
    private String apptNumber;
    private String idActivity;

    private OnTaskFinishedListener onTaskFinishedListener;

    /**
     * True from just before sending until the first reply arrives. onError calls the listener only
     * while it is true.
     */
    private boolean timeout;

    public CambiarPeloTask(Context context, PelosData pelosData, String logicalUnitStatusFrom, String note, String defectType,
                           String type, String equipmentCode, String logicalCableCode, String function,
                           String pelo, String apptNumber, String idActivity, OnTaskFinishedListener onTaskFinishedListener) {

        this.mContext = context;
        // The application object must be a Globales instance, otherwise this cast throws
        // ClassCastException when the task is built.
        this.glob = (Globales) context.getApplicationContext();
        this.pelosData = pelosData;
        this.logicalUnitStatusFrom = logicalUnitStatusFrom;
        this.note = note;
        this.defectType = defectType;
        this.type = type;
        this.equipmentCode = equipmentCode;
        this.logicalCableCode = logicalCableCode;
        this.function = function;
        this.pelo = pelo;
        this.apptNumber = apptNumber;
        this.idActivity = idActivity;

        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute() {

        String deviceImei = Funciones.getDeviceIMEI(mContext);

        // Local time in the default time zone in the yyyy-MM-dd HH:mm:ss pattern. It is used only
        // for the envelope Datetime.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = dateFormat.format(new Date());

        String soapRequest = SoapRequest.getResourceRelease(deviceImei, apptNumber, idActivity, pelosData, logicalUnitStatusFrom, note, defectType,
                type, equipmentCode, logicalCableCode, function, pelo);

        // The SOAP body sits inside CDATA, so its markup travels as text instead of being parsed
        // as part of the envelope. For that reason the body must not contain the sequence ]]>,
        // which would end the section.
        String request = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + date + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.resourceRelease</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["
                + soapRequest +
                "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // Set before subscribing so that any failure before a reply, including the timeout,
        // reaches the listener.
        timeout = true;

        final MQRequestMovistar MQ = MQRequestMovistar.getInstance(deviceImei);

        // RxJava's timeout operator raises a TimeoutException when no message arrives within
        // glob.getTimeOutMQ() seconds, for example 30 seconds for a setting of 30, and that ends
        // in onError.
        MQ.sendReplyTo(request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (timeout) {
                            // Matched by simple class name, so any exception whose type name
                            // contains TimeoutException reports "-1". That includes the one raised
                            // by the timeout operator. Other errors report "-1" with error_network_connection_failed.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }

                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        String response = "";
                        String msg = "";

                        // Cleared before parsing. Any error the stream raises after this reply,
                        // such as a later timeout while waiting for another message, then produces
                        // no second listener call.
                        timeout = false;

                        try {
                            response = stompMessage.getPayload();
                            String MNGResponse = XMLParser.getMNGData(response);
                            ArrayList<String> data = XMLParser.getReturnCode(MNGResponse);
                            // Indexes 1 and 2 of the getReturnCode list are read. A list with
                            // fewer than three entries throws IndexOutOfBoundsException, which the
                            // generic catch turns into "-1" with error_1005.
                            responseCode = data.get(1); // Response Code
                            msg = data.get(2); // Response Description
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            responseCode = "-1";
                            msg = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Logs the tag, the stack trace and the raw payload to Crashlytics
                            // before recording the exception. response is still empty if
                            // getPayload itself threw.
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + Log.getStackTraceString(e) +
                                    "##response: " + response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            responseCode = "-1";
                            msg = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // Runs for every reply, whichever path set responseCode and msg. No data
                        // list is passed for this request.
                        onTaskFinishedListener.onFinish(responseCode, null, msg);

                    }
                });
    }
}
