/*
 * Sends a recommendation record for an order to the WFDESIGN system over MQRequestMovistar and
 * reports the result to an OnTaskFinishedListener. The constructor only stores the values. execute
 * shows a progress dialog, builds the SOAP body from those values with SoapRequest, wraps it in an
 * XML Request envelope and sends it with a 60-second timeout, delivering callbacks on the Android
 * main thread. A reply is parsed for a return code and message, and only code 0 counts as success;
 * errors before any reply map to a timeout or connection message. The timeout flag links the send,
 * reply and error paths.
 */
package com.draritra.toolboxchile.wifidesign.task;

import android.app.Dialog;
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

public class SaveRecomendationTask {

    private Context mContext;
    private Dialog dialog;
    private MQRequestMovistar MQ;
    /**
     * Set in execute before sending and cleared in onNext; while it stays true, onError is the
     * path that reports to the listener.
     */
    private boolean timeout;
    private final String userId;
    private final String idOrden;
    private final String type;
    private final String name;
    private final String idMotivo;
    private final String jsonRouter;
    private final String jsonRepWifi;
    private final String jsonRepCable;
    private final String imageRouter;
    private final String imageWifi;
    private final String imageCable;
    private final String respRouter;
    private final String respWifi;
    private final String respCable;
    /**
     * Passed unchanged to SoapRequest.saveRecomendation along with the other values; this class
     * does not read it otherwise.
     */
    private boolean isRouterPlant;

    public SaveRecomendationTask(Context mContext, String userId, String idOrden, String type, String name, String idMotivo,
                                 String jsonRouter,String jsonRepWifi,String jsonRepCable,String imageRouter,String imageWifi,
                                 String imageCable,String respRouter,String respWifi,String respCable,boolean isRouterPlant){
        this.mContext = mContext;
        this.userId = userId;
        this.idOrden = idOrden;
        this.type = type;
        this.name = name;
        this.idMotivo = idMotivo;
        this.jsonRouter = jsonRouter;
        this.jsonRepWifi = jsonRepWifi;
        this.jsonRepCable = jsonRepCable;
        this.imageRouter = imageRouter;
        this.imageWifi = imageWifi;
        this.imageCable = imageCable;
        this.respRouter = respRouter;
        this.respWifi = respWifi;
        this.respCable = respCable;
        this.isRouterPlant = isRouterPlant;
    }
    
    
    public void execute(final OnTaskFinishedListener listener){
        // Each path that reaches the listener first dismisses this dialog, checking isShowing so
        // that an already closed dialog is left alone.
        dialog = Funciones.createProgressDialog(mContext,mContext.getString(R.string.msg_sending_data));
        dialog.show();
        timeout = true;
        MQ = MQRequestMovistar.getInstanceWifiDesign(userId);

        String soap = SoapRequest.saveRecomendation(idOrden,userId,type,name,idMotivo,jsonRouter,jsonRepWifi,jsonRepCable,imageRouter,
                imageWifi,imageCable,respRouter,respWifi,respCable,isRouterPlant);
        // The envelope carries a fixed Id, the local time at send, fixed source and destination
        // systems and the operation name saveRecomendation. The SOAP body goes inside CDATA so its
        // markup stays text within the Parameter element.
        String request = "<Request><Header><Id>12345678</Id><Datetime>"+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) +"</Datetime><SourceSystem>APP</SourceSystem><DestinationSystem>WFDESIGN</DestinationSystem></Header><Data><RequestType>OutputRequest.saveRecomendation</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA["+soap+"]]></Parameter></Data></Request>";
        // The timeout operator turns 60 seconds without a reply into a TimeoutException. observeOn
        // moves the subscriber callbacks to the main thread, where the dialog and the listener are
        // used.
        MQ.sendReplyToWifiDesign(request).timeout(60L, TimeUnit.SECONDS)
                .compose(MQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(timeout) {
                            // Only an error raised before any reply reaches the listener, with
                            // code "1".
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
                        // Cleared before parsing, so that any later error on this stream is not
                        // reported a second time.
                        timeout = false;
                        ArrayList<String> arr = null;
                        String text = "";
                        String response = stompMessage.getPayload();

                        try {
                            // getReturnCode's list is read as the code at index 0 and the message
                            // at index 1. A reply with a single entry makes arr.get(1) throw; the
                            // final catch turns that into error_1005 while arr stays set.
                            text = XMLParser.getMNGData(response);
                            arr = XMLParser.getReturnCode(text);
                            text = arr.get(1);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            text = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            text = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            text = mContext.getString(R.string.error_network_connection_failed);
                        }catch (Exception e) {
                            e.printStackTrace();
                            text = mContext.getString(R.string.error_1005);
                        }

                        if(dialog.isShowing())
                            dialog.dismiss();

                        // Only a reply code of exactly "0" is passed through. Any other code, such
                        // as "2", or a failed parse is reported as "1", with the reply's message
                        // or the error text.
                        if(arr!=null && arr.get(0).equals("0"))
                            listener.onFinish(arr.get(0), null,text);
                        else
                            listener.onFinish("1", null,text);
                    }
                });
    }

}
