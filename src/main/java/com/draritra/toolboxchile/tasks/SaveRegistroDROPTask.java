/*
 * Records a DROP registration (technician coordinates, activity and appointment identifiers, tag,
 * CTO address, equipment code, OLT and PON) with a remote manager over the request/reply message
 * channel. execute() adds the device identifier and the app's version code to the SOAP body, wraps
 * it in the manager envelope and sends it. The reply's integer return code, as a string, and its
 * message are handed to the listener with null data. Every local failure is reported as "-1".
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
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

import org.apache.http.conn.ConnectTimeoutException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SaveRegistroDROPTask {

    private static final String TAG = "SaveRegistroDROPTask";
    String errorMessage;
    private boolean timeout;
    /**
     * Holds the parsed integer return code; it is turned back into a string for the listener.
     */
    private int code;

    private Context mContext;
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;

    /**
     * The coordinates are kept as doubles and passed to SoapRequest.saveRegistroDROP without any
     * formatting here.
     */
    private double lonTec;
    private double latTec;
    private String idActivity;
    private String apptNumber;
    private String idTAG;
    private String addessCTO;
    private String qrCode;
    private String equipmentCode;
    private String olt;
    private String pon;

    public SaveRegistroDROPTask(Context context, double lonTec, double latTec, String idActivity, String apptNumber, String idTAG, String addessCTO, String equipmentCode, String olt, String pon, OnTaskFinishedListener onTaskFinishedListener) {

        mContext = context;
        glob = (Globales) context.getApplicationContext();
        this.lonTec = lonTec;
        this.latTec = latTec;
        this.idActivity = idActivity;
        this.apptNumber = apptNumber;
        this.idTAG = idTAG;
        this.addessCTO = addessCTO;
        this.olt = olt;
        this.pon = pon;
        this.equipmentCode = equipmentCode;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute() {
        String deviceINEI = Funciones.getDeviceIMEI(mContext);
        // The app's version code is read from a string resource and sent with each registration.
        String versionCode = mContext.getResources().getString(R.string.versioncode);
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        // The RequestType App.saveRegistroDROP selects the operation; the rest of the envelope
        // matches the other manager requests.
        String sendRequest = "<Request><Header><Id>555562515</Id>" +
                "<Datetime>" + timeStamp + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header><Data><RequestType>App.saveRegistroDROP</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                SoapRequest.saveRegistroDROP(deviceINEI, versionCode, lonTec, latTec, idActivity, apptNumber, idTAG, addessCTO, equipmentCode, olt, pon)
                + "]]></Parameter></Data></Request>";

        // True until a reply is processed, so onError speaks only for requests that got no answer.
        timeout = true;
        MQRequestMovistar MQ = MQRequestMovistar.getInstance(deviceINEI);
        // The stream fails with a TimeoutException if no message arrives within
        // glob.getTimeOutMQ() seconds.
        MQ.sendReplyTo(sendRequest)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers()).subscribe(new Subscriber<StompMessage>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if(timeout)
                {
                    // Both branches report "-1" here; only the message tells a timeout apart from
                    // any other stream error.
                    if(e.getClass().getSimpleName().contains("TimeoutException"))
                    {
                        onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                    }
                    else
                    {
                        onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                    }
                }
            }

            @Override
            public void onNext(StompMessage stompMessage) {
                // Cleared before parsing so that a later stream error is not reported on top of
                // this reply.
                timeout = false;
                String response = "";
                String errorMessage;
                try {
                    response = stompMessage.getPayload();
                    String MNGData = XMLParser.getMNGData(response);
                    // Obtener código y glosa de respuesta
                    ArrayList<String> responses = XMLParser.getReturnCode(MNGData);
                    // Index 0 must be an integer string, e.g. "0" gives code 0, which is sent as
                    // "0"; index 1 is taken as the message.
                    code = Integer.parseInt(responses.get(0));
                    errorMessage = responses.get(1);
                }
                catch(ConnectTimeoutException e)
                {
                    // Caught before IOException because ConnectTimeoutException is one of its
                    // subtypes.
                    e.printStackTrace();
                    code = -1;
                    errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + response);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    code = -1;
                    errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                }
                catch (Exception e)
                {
                    // A non-numeric code makes Integer.parseInt throw NumberFormatException, which
                    // lands here and becomes -1 with error_1005.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + response);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    code = -1;
                    errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                }

                //Procesar la respuesta
                onTaskFinishedListener.onFinish(String.valueOf(code), null, errorMessage);
            }
        });
    }
}
