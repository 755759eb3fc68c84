/*
 * Sends a geo-reference update, built from the user id, the coordinates and the other constructor
 * values plus a per-call cerco flag, to the MEUCUST system and returns the cerco status parsed
 * from the reply. execute builds the SOAP body and wraps it in a timestamped Request envelope. It
 * sends the envelope with a 60-second timeout and observes the reply on the main thread. Return
 * codes "0" and "112" both count as results and trigger the cerco status parse, while every other
 * outcome reaches the listener as "1". The timeout flag is set at the start of execute and cleared
 * on the first reply, which keeps onError quiet afterwards.
 */
package com.draritra.toolboxchile.meu_customer.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.draritra.lib.client.StompMessage;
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

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Holds every value of one update, so execute can be called again on the same values with a
 * different cerco flag.
 */
public class UpdateGeoReferenceTask {
    private Context mContext;
    private MQRequestMovistar MQ;
    private String userId;
    private String lat;
    private String logn;
    private String bateria;
    private String accion;
    private String descripcion;
    private String estado;
    private String idTicket;
    private String orderId;
    /**
     * True from execute until onNext runs; onError reports only while it is still set.
     */
    private boolean timeout;
    private ProgressDialog dialog;

    public UpdateGeoReferenceTask(Context mContext, String userId, String lat, String logn, String bateria, String accion
            , String descripcion, String estado, String idTicket, String orderId, boolean darkTheme) {

        this.mContext = mContext;
        this.userId = userId;
        this.lat = lat;
        this.logn = logn;
        this.bateria = bateria;
        this.accion = accion;
        this.descripcion = descripcion;
        this.estado = estado;
        this.idTicket = idTicket;
        this.orderId = orderId;
        dialog = new ProgressDialog(mContext, (darkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT));
    }

    public void execute(boolean cerco, final OnTaskFinishedListener listener) {
        timeout = true;
        // The channel is fetched on each execute and keyed by the user id.
        MQ = MQRequestMovistar.getInstanceMeuCustomer(userId);

        // cerco is the only input given per call; every other value comes from the constructor.
        String mngRequestData = SoapRequest.updateGeoReference(userId, lat, logn, bateria, accion, descripcion,
                estado, idTicket, orderId, cerco);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // RequestType OutputRequest.updateGeoReference and DestinationSystem MEUCUST route the
        // envelope; the SOAP body goes verbatim into the CDATA.
        String request = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>" + dateFormat.format(new Date()) + "</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>MEUCUST</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.updateGeoReference</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + mngRequestData + "]]></Parameter>" +
                "</Data>" +
                "</Request>";


        // If no reply arrives within 60 seconds, onError receives a TimeoutException; callbacks
        // run on the main thread.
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
                        // A TimeoutException gives the timeout message and any other error gives
                        // the connection-failed message, both with code "1".
                        if (timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                        else if (timeout)
                            listener.onFinish("1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        ArrayList<String> data = null;
                        ArrayList<String> response = null;
                        String resp = null;

                        // Cleared before parsing, so a failed parse is reported only through
                        // onNext.
                        timeout = false;
                        try {
                            // The payload is unwrapped first; code then holds the status at index
                            // 0 and the server message at index 1.
                            String stringResp = XMLParser.getMNGData(stompMessage.getPayload());
                            ArrayList<String> code = XMLParser.getReturnCode(stringResp);
                            resp = code.get(1);

                            // Status "112" is handled like success here, so the cerco status list
                            // is parsed for both codes.
                            if (code.get(0).equals("0") || code.get(0).equals("112"))
                                response = XMLParser.getMeuCustomerCercoStatus(stringResp, mContext);
                            // Reached only when every parse above succeeded.
                            data = code;

                        } catch (SAXException e) {
                            // The catches map failures to messages: SAX gives 1001, parser
                            // configuration gives 1002, IO gives the connection-failed text and
                            // anything else gives 1005. A parsed code such as "7" keeps the server
                            // message, giving onFinish("1", null, message).
                            e.printStackTrace();
                            resp = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            resp = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            resp = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            resp = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // For "0" and "112" the message is null and callers get the parsed list.
                        // Every other outcome, a failed status parse included, is "1" with resp.
                        if (data != null && data.get(0).equals("0"))
                            listener.onFinish(data.get(0), response, null);
                        else if (data != null && data.get(0).equals("112"))
                            listener.onFinish(data.get(0), response, null);
                        else
                            listener.onFinish("1", null, resp);
                    }
                });
    }
}
