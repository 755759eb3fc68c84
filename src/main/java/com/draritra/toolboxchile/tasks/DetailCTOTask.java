/*
 * Fetches the details of one CTO for a given site region and cable and hands the result to a
 * listener. execute picks an equipment class from the shape of the CTO id and wraps the SOAP body
 * from SoapRequest.getCtoDetail in an XML request envelope. It sends that envelope over the MQ
 * client for the device IMEI. XMLParser.getReturnCode splits the single reply into a code, a
 * success value and a message, and the listener receives those three strings. A timeout flag
 * shared by the subscriber's callbacks keeps a late error from producing a second result.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DetailCTOTask {

    private static final String TAG = "DetailCTOTask";
    private Context mContext;
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;

    private boolean ok = true;
    /**
     * Code string passed to the listener: taken from the reply, or "-1" when reading or parsing it
     * throws.
     */
    private String code;
    /**
     * Success value passed to the listener; it starts as null and keeps its previous value on any
     * path that does not assign it.
     */
    private String respuesta;

    private String cto_id = "";
    private String equipment_code = "";
    private String equipment_local_cnl;
    private String tipo_ter = "";
    private String modelo = "";
    private String marca = "";
    private String tipo_infr = "";
    private String eq_co_code = "";
    private String capacity = "";
    private String ocupados = "";
    private String asignados = "";
    private String libres = "";
    private String calle = "";
    private String numero = "";
    private String olt = "";
    private String pon = "";
    private String slat = "";
    private String slong = "";
    private String siteRegionCode = "";
    private String cableCode = "";
    /**
     * True from the send until a reply arrives; onError reports only while it is still set.
     */
    private boolean timeout;

    public DetailCTOTask(Context context, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = context;
        this.glob = (Globales) context.getApplicationContext();

        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    /**
     * ctoId decides the equipment class sent with the request; siteRegion and cable are forwarded
     * unchanged to the SOAP body.
     */
    public void execute(String ctoId, String siteRegion, String cable) {
        String imei = Funciones.getDeviceIMEI(mContext);

        int equipmentClassCTO;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String fecha = dateFormat.format(date);
        // Class 15 for ids with both "/" and "(", 6 for ids with "/" only, and 4 for ids without
        // "/". Example: "A/1(2)" gives 15, "A/12" gives 6 and "A12" gives 4.
        if (ctoId.contains("/")) {
            if (ctoId.contains("(")) {
                equipmentClassCTO = 15;
            } else {
                equipmentClassCTO = 6;
            }
        } else {
            equipmentClassCTO = 4;
        }
        String strRequest = "" +
                "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + fecha + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.resourceInfo</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\">" +
                "<![CDATA[" +
                SoapRequest.getCtoDetail(ctoId, cable, siteRegion, String.valueOf(equipmentClassCTO)) +
                "]]>" +
                "</Parameter>" +
                "</Data>" +
                "</Request>";

        timeout = true;
        MQRequestMovistar mq = MQRequestMovistar.getInstance(imei);
        // Fails with a timeout when no reply arrives within glob.getTimeOutMQ() seconds; delivery
        // is moved to the main thread before the MQ client's scheduler transformer is applied.
        mq.sendReplyTo(strRequest)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mq.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (timeout) {
                            String simpleName = e.getClass().getSimpleName();
                            // Errors whose class name contains "TimeoutException" are reported as a
                            // timeout; any other error is reported as a connection failure.
                            if (simpleName.contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        String mensaje = "";
                        // Cleared before parsing, so a later error on the same stream is ignored
                        // even if this reply fails to parse.
                        timeout = false;
                        String payload = "";
                        try {
                            payload = stompMessage.getPayload();

                            String mngData = XMLParser.getMNGData(payload);
                            // In the returned list, index 1 is the code, index 0 the success value
                            // and index 2 the message. A list too short for the index being read
                            // ends in the generic catch with error_1005.
                            ArrayList<String> returnCode = XMLParser.getReturnCode(mngData);
                            code = returnCode.get(1);//Obtengo CODIGO de respuesta
                            // "OK" in any case with MNG data sends the success value and an empty
                            // message. Any other code, or missing MNG data, sends the message with
                            // a null value. Code "103" with MNG data matches neither branch, so
                            // the listener gets "103", the stored value and an empty message.
                            if (code.equalsIgnoreCase("OK") && mngData != null) {
                                respuesta = returnCode.get(0);//success
                                ok = true;
                            } else if (!code.equalsIgnoreCase("103") || mngData == null) {
                                mensaje = returnCode.get(2);//response.message
                                respuesta = null;
                            }
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            code = "-1";
                            mensaje = Funciones.getMessageFromResource(mContext ,R.string.error_timeout);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            mensaje = Funciones.getMessageFromResource(mContext ,R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = "-1";
                            mensaje = Funciones.getMessageFromResource(mContext ,R.string.error_1005);
                        }

                        // Reached after every path through the try block, success or caught
                        // failure.
                        onTaskFinishedListener.onFinish(code, respuesta, mensaje);
                    }
                });
    }

}
