/*
 * Sends a heat map record for an order to the WFDESIGN system over the message queue and reports
 * the server's code and message. The constructor stores fourteen text values. execute URL-encodes
 * two of them, builds the SOAP body with SoapRequest.saveHeatMap, wraps it in the shared XML
 * envelope, and subscribes for the reply with a 60-second timeout. The timeout flag links the
 * callbacks: onNext clears it, and onError reports only while it is still set. Parsing failures
 * are also logged to Firebase Crashlytics along with the raw reply, and the listener receives the
 * server's own code rather than just "0" or "1".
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SaveHeatMapTask {

    private static final String TAG = "SaveHeatMapTask";
    private Context mContext;
    private MQRequestMovistar MQ;
    private Dialog dialog ;
    /**
     * True from execute until onNext runs, so onError cannot call the listener after a reply has
     * been handled.
     */
    private boolean timeout;

    private String idUser;
    private String idOrder;
    private String nombre;
    private String mts;
    private String material;
    private String json;
    private String foto;
    private String latitud;
    private String longitud;
    private String comentario;
    private String fotoLabel;
    private String routerCoord;
    private String type;
    private String idMotivo;

    /**
     * All values are kept as given; execute later replaces nombre and material with their
     * URL-encoded form.
     */
    public SaveHeatMapTask(Context context,
                           String idUser,
                           String idOrder,
                           String nombre,
                           String mts,
                           String material,
                           String json,
                           String foto,
                           String latitud,
                           String longitud,
                           String comentario,
                           String fotoLabel,
                           String routerCoord,
                           String type,
                           String idMotivo){

        mContext = context;
        this.idUser = idUser;
        this.idOrder = idOrder;
        this.nombre = nombre;
        this.mts = mts;
        this.material = material;
        this.json = json;
        this.foto = foto;
        this.latitud = latitud;
        this.longitud = longitud;
        this.comentario = comentario;
        this.fotoLabel = fotoLabel;
        this.routerCoord = routerCoord;
        this.type = type;
        this.idMotivo = idMotivo;
    }

    public void execute(final OnTaskFinishedListener listener){
        dialog = Funciones.createProgressDialog(mContext,mContext.getString(R.string.msg_sending_data));
        dialog.show();
        timeout = true;
        MQ = MQRequestMovistar.getInstanceWifiDesign(idUser);

        try {
            // URLEncoder applies form encoding, so a name such as "Sala 2" is sent as "Sala+2" and
            // non-ASCII letters become percent escapes of their UTF-8 bytes; the encoded text
            // overwrites the fields.
            nombre = URLEncoder.encode(nombre,"utf-8");
            material = URLEncoder.encode(material,"utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, any value not yet encoded would be sent as it is.
            e.printStackTrace();
        }

        // Only nombre and material are encoded; every other value, comentario included, goes into
        // the SOAP body unchanged.
        String soapRequest = SoapRequest.saveHeatMap(idOrder, idUser, nombre, mts, material, json, foto, latitud, longitud, comentario, fotoLabel, routerCoord, type, idMotivo);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());

        String xml = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>"+currentDateandTime+"</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>WFDESIGN</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.saveHeatMap</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+soapRequest+"]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // The timeout is applied first, then applySchedulers, then delivery on the main thread for
        // the dialog and the listener.
        MQ.sendReplyToWifiDesign(xml)
                .timeout(60, TimeUnit.SECONDS)
                .compose(MQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error reaches the listener only while no reply has arrived.
                        if(timeout && e.getClass().getSimpleName().contains("TimeoutException")){
                            if (dialog.isShowing())
                                dialog.dismiss();

                            listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                        } else if(timeout){
                            if (dialog.isShowing())
                                dialog.dismiss();
                            listener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared before parsing so that a later error on the stream is ignored.
                        timeout = false;
                        String message = null;
                        String ret = "1";
                        ArrayList<String> returnCode = null;
                        try {
                            // The MNG section is taken from the payload first, then its
                            // return-code list is read from it.
                            returnCode = XMLParser.getReturnCode(XMLParser.getMNGData(stompMessage.getPayload()));
                            // ret takes the server code before the message is read; each catch
                            // below resets ret to "1", so a reply whose code was read but whose
                            // message failed still reports "1" with the catch's text.
                            ret = returnCode.get(0);
                            message = returnCode.get(1);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // The log line joins the class name, the stack trace and the raw reply
                            // with "##" separators, and the exception itself is then recorded, so
                            // the failing payload can be inspected later.
                            FirebaseCrashlytics.getInstance().log("class: SaveHeatMapTask##cause: "+ Log.getStackTraceString(e)+"##response: "+stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            message = mContext.getString(R.string.error_1001);
                            ret = "1";
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SaveHeatMapTask##cause: "+ Log.getStackTraceString(e)+"##response: "+stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            message = mContext.getString(R.string.error_1002);
                            ret = "1";
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SaveHeatMapTask##cause: "+ Log.getStackTraceString(e)+"##response: "+stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            message = mContext.getString(R.string.error_network_connection_failed);
                            ret = "1";
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: SaveHeatMapTask##cause: "+ Log.getStackTraceString(e)+"##response: "+stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            message = mContext.getString(R.string.error_1005);
                            ret = "1";
                        }
                        if (dialog.isShowing())
                            dialog.dismiss();

                        // Both branches pass "1" whenever parsing failed. When parsing succeeded,
                        // ret is whatever code the server sent, and the message is passed on
                        // success too: ["0", "Guardado"] gives onFinish("0", null, "Guardado"),
                        // and ["5", "error"] gives onFinish("5", null, "error").
                        if (returnCode!= null)
                            listener.onFinish(ret, null, message);
                        else
                            listener.onFinish("1", null, message);
                    }
                });

    }

}
