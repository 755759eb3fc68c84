/*
 * Sends one heatmap header record, built from the constructor's values, to the WFDESIGN system
 * through MQRequestMovistar and reports the outcome to an OnTaskFinishedListener. execute shows a
 * progress dialog, URL-encodes two of the text fields, builds the SOAP body with SoapRequest,
 * wraps it in an XML Request envelope and sends it with a 60-second timeout. When a reply arrives,
 * the subscriber parses its return code and message. If the stream fails before any reply, it maps
 * the error to a timeout or connection message instead. The timeout flag, written in execute and
 * onNext and read in onError, links these two paths.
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

public class SaveHeatmapHeaderTask{
    /**
     * Tag written into each Crashlytics log line, so reports from this task can be told apart.
     */
    private static final String TAG = "SaveHeatmapHeaderTask";
    private String idOrder;
    private String planta;
    private String mts;
    private String material;
    private String latitud;
    private String longitud;
    private String idUser;
    private Context mContext;
    private Dialog dialog;
    private MQRequestMovistar MQ;
    /**
     * True from the start of execute until a reply arrives in onNext; onError only reports to the
     * listener while it is still true.
     */
    private boolean timeout;

    public SaveHeatmapHeaderTask(Context mContext,String idOrder,String planta,String mts,String material,String latitud,String longitud,String idUser){
        this.mContext = mContext;
        this.idOrder = idOrder;
        this.planta = planta;
        this.mts = mts;
        this.material = material;
        this.latitud = latitud;
        this.longitud = longitud;
        this.idUser = idUser;
    }

    public void execute(final OnTaskFinishedListener listener){
        // The dialog is shown before the request goes out and is dismissed on every path that
        // calls the listener.
        dialog = Funciones.createProgressDialog(mContext,mContext.getString(R.string.msg_sending_data));
        dialog.show();

        timeout = true;
        MQ = MQRequestMovistar.getInstanceWifiDesign(idUser);
        try {
            // Only planta and material are URL-encoded as UTF-8, and the encoded values overwrite
            // the fields before they go into the SOAP body.
            planta = URLEncoder.encode(planta, "utf-8");
            material = URLEncoder.encode(material, "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String soap = SoapRequest.saveHeatmapHeader(idOrder,planta,mts,material,idUser,latitud,longitud);
        // The envelope has a fixed Id, the current local time in yyyy-MM-dd HH:mm:ss form, fixed
        // source and destination systems, and the operation name in RequestType. The SOAP body
        // sits in a CDATA section, so its markup is carried as text rather than parsed as part of
        // the envelope.
        String request = "<Request><Header><Id>12345678</Id><Datetime>"+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) +"</Datetime><SourceSystem>APP</SourceSystem><DestinationSystem>WFDESIGN</DestinationSystem></Header><Data><RequestType>OutputRequest.insertHeatMapHeader</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA["+soap+"]]></Parameter></Data></Request>";

        // If no reply is emitted within 60 seconds, the timeout operator ends the stream with a
        // TimeoutException, which onError reports with the timeout message.
        MQ.sendReplyToWifiDesign(request).timeout(60L, TimeUnit.SECONDS)
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(timeout) {
                            // Matched by simple class name, so the TimeoutException raised by the
                            // 60-second timeout operator counts. Errors of any other type get the
                            // connection message.
                            if(e.getClass().getSimpleName().contains("TimeoutException")){
                                if(dialog.isShowing())
                                    dialog.dismiss();
                                listener.onFinish("1", null,mContext.getString(R.string.error_timeout));
                            } else {
                                if(dialog.isShowing())
                                    dialog.dismiss();
                                listener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared first, so that a later error on the same stream is ignored once
                        // a reply has been handled.
                        timeout = false;
                        ArrayList<String> arr = null;
                        String response = stompMessage.getPayload();
                        String text;
                        try {
                            // The reply payload is narrowed with getMNGData, then getReturnCode
                            // yields a list read as the code at index 0 and the message at index
                            // 1; for example, ["0", "OK"] reaches the listener as code 0 with
                            // message OK.
                            text = XMLParser.getMNGData(response);
                            arr = XMLParser.getReturnCode(text);
                            text = arr.get(1);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // Each failure logs the class tag, the stack trace and the raw reply
                            // to Crashlytics and records the exception. SAX errors map to
                            // error_1001, parser setup errors to error_1002, and I/O or any other
                            // error to error_1005.
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            text = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            text = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            text = mContext.getString(R.string.error_1005);
                        }catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e)+"##response: "+response);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            text = mContext.getString(R.string.error_1005);
                        }

                        if(dialog.isShowing())
                            dialog.dismiss();

                        // Whatever code the reply carried is passed on, success or not; code 1 is
                        // sent only when no list was produced. If the list has a single entry,
                        // reading index 1 throws, so the reply's code still goes out but with the
                        // error_1005 text.
                        if(arr!=null)
                            listener.onFinish(arr.get(0), null,text);
                        else
                            listener.onFinish("1", null,text);
                    }
                });
    }

}
