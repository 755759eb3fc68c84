/*
 * Saves a QR code and its equipment, location and network details (OLT, PON, CTO coordinates,
 * site, cable) to a remote manager over the request/reply message channel. execute() maps the
 * free-text equipment type to a numeric code, embeds a SOAP body that also carries the
 * technician's name and RUT from Globales, and sends it. The reply's return code and message go to
 * the listener unchanged, always with null data. Local failures are turned into "-1" or "1" codes.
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

public class SaveQRCodeTask {

    private static final String TAG = "SaveQRCodeTask";
    /**
     * True from send until the first reply, so onError reports only when no reply was handled.
     */
    private boolean timeout;

    /**
     * Overwritten in every path of onNext before the listener is called.
     */
    private String responseCode = "";

    private Context mContext;
    private Globales glob;
    private String lonTec;
    private String latTec;
    private String olt;
    private String pon;
    private String direccion;
    private String lonCto;
    private String latCto;
    private String regionCode;
    private String siteCode;
    private String cableCode;
    private String equipmentId;
    private String equipmentType;
    private String equipmentCode;
    private String qrCode;
    private OnTaskFinishedListener onTaskFinishedListener;

    /**
     * The values are only stored here; nothing is sent until execute() is called.
     */
    public SaveQRCodeTask(Context context, String lonTec, String latTec, String olt, String pon, String direccion, String lonCto, String latCto, String regionCode, String siteCode, String cableCode, String equipmentId, String equipmentType, String equipmentCode, String qrCode, OnTaskFinishedListener onTaskFinishedListener) {

        mContext = context;
        glob = (Globales) context.getApplicationContext();
        this.lonTec = lonTec;
        this.latTec = latTec;
        this.olt = olt;
        this.pon = pon;
        this.direccion = direccion;
        this.lonCto = lonCto;
        this.latCto = latCto;
        this.regionCode = regionCode;
        this.siteCode = siteCode;
        this.cableCode = cableCode;
        this.equipmentId = equipmentId;
        this.equipmentType = equipmentType;
        this.equipmentCode = equipmentCode;
        this.qrCode = qrCode;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute() {
        String deviceINEI = Funciones.getDeviceIMEI(mContext);
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        //Codificación del tipo de equipo:
        // 15 Caja de derivación de piso
        // 6 Terminal de fibras
        // ? Cualquier otro tipo

        String equipmentTypeCode = "?"; // Por si no se puede mapear el equipo con un código válido.

        // Both checks run, so a type containing both phrases ends up as "6". Examples: "Terminal
        // de fibras 24" gives "6", "Caja de derivacion de piso A" gives "15", anything else stays
        // "?".
        if (equipmentType.contains("Caja de derivacion de piso")) {
            equipmentTypeCode = "15";
        }

        if (equipmentType.contains("Terminal de fibras")) {
            equipmentTypeCode = "6";
        }

        // Same envelope layout as the other manager requests; only RequestType and the CDATA SOAP
        // body differ.
        String sendRequest = "<Request><Header><Id>555562515</Id>" +
                "<Datetime>" + timeStamp + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header><Data><RequestType>App.sca_saveResourceInfo</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                SoapRequest.saveQrCode(deviceINEI, glob.getTechnicianName(), glob.getTechnicianRUT(), lonTec, latTec, olt, pon, direccion, lonCto, latCto, regionCode, siteCode, cableCode, equipmentId, equipmentTypeCode, equipmentCode, qrCode)
                + "]]></Parameter></Data></Request>";

        // Raised before subscribing so that a timeout or stream error before any reply is
        // reported.
        timeout = true;
        MQRequestMovistar MQ = MQRequestMovistar.getInstance(deviceINEI);
        // No message within glob.getTimeOutMQ() seconds makes the stream fail with a
        // TimeoutException, which is handled in onError.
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
                    // Timeouts are detected by simple class name and reported as "-1"; any other
                    // stream error is reported as "1" with the network-failure message.
                    if(e.getClass().getSimpleName().contains("TimeoutException"))
                    {
                        onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                    }
                    else
                    {
                        onTaskFinishedListener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                    }
                }
            }

            @Override
            public void onNext(StompMessage stompMessage) {
                // Cleared first so that stream errors after this reply do not trigger a second
                // listener call.
                timeout = false;
                String errorMessage="";
                String response = "";
                try
                {
                    response = stompMessage.getPayload();
                    String MNGData = XMLParser.getMNGData(response);
                    //Obtener código y glosa de respuesta
                    ArrayList<String> responses = XMLParser.getReturnCode(MNGData);
                    // Index 1 is the return code and index 2 the message; unlike the lookup task,
                    // no "OK" check is made here, so the server's code is passed through as is.
                    responseCode = responses.get(1);
                    errorMessage = responses.get(2);
                }
                catch(ConnectTimeoutException e)
                {
                    // Placed before the IOException catch because ConnectTimeoutException is an
                    // IOException subtype.
                    e.printStackTrace();
                    responseCode = "-1";
                    errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + response);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    responseCode = "1";
                    errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                }
                catch (Exception e)
                {
                    // Any other failure, including parse errors and a short responses list,
                    // becomes "1" with error_1005, after the raw payload is logged to Crashlytics.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + response);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    responseCode = "1";
                    errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                }

                //Procesar la respuesta
                onTaskFinishedListener.onFinish(responseCode, null, errorMessage);
            }
        });
    }
}
