/*
 * Sends the recommended channels, given as JSON text, to the WFDESIGN system over the message
 * queue and reports whether the server accepted them. execute shows a progress dialog, builds the
 * SOAP body with SoapRequest.saveChannels, wraps it in the shared XML envelope, and subscribes for
 * the reply. XMLParser.getResponseCode turns that reply into a ReturnResponse, which is kept in a
 * field. The timeout flag is set before sending and cleared in onNext, so onError reports only
 * while no reply has arrived. The error callback posts its work through runOnUiThread, which
 * requires the Context to be an Activity.
 */
package com.draritra.toolboxchile.wifidesign.task;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SaveChannelsTask {

    private Context mContext;
    private MQRequestMovistar MQ;
    private MaterialDialog dialog;
    private Globales glob;
    /**
     * Set by onNext from the parsed reply and read straight after to choose which listener call to
     * make.
     */
    private ReturnResponse returnResponse;
    private boolean timeout;
    private String idUser;
    private String idOrden;
    private String json;

    /**
     * json is passed unchanged into the SOAP body together with idUser and idOrden.
     */
    public SaveChannelsTask(Context context, String idUser, String idOrden, String json){
        mContext = context;
        this.idUser = idUser;
        this.json = json;
        this.idOrden = idOrden;
    }

    public void execute(final OnTaskFinishedListener listener){
        // The dialog text comes from a string resource, so it follows the app's language.
        dialog = Funciones.createProgressDialog(mContext, mContext.getString(R.string.msg_sending_data));
        dialog.show();
        timeout = true;
        MQ = MQRequestMovistar.getInstanceWifiDesign(idUser);

        String soapRequest = SoapRequest.saveChannels(idUser, idOrden, json);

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
                "<RequestType>OutputRequest.saveRecommendedChannels</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+soapRequest+"]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // The 60-second timeout wraps the stream returned by applySchedulers, and its error is
        // observed on the main thread just like the replies.
        MQ.sendReplyToWifiDesign(xml)
                .compose(MQ.applySchedulers())
                .timeout(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(timeout){
                            // Computed outside the Runnable so its final value can be captured; a
                            // simple class name containing TimeoutException selects the timeout
                            // message.
                            final boolean isTimeout = e.getClass().getSimpleName().contains("TimeoutException");

                            ((Activity)mContext).runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    if (dialog.isShowing())
                                        dialog.dismiss();

                                    listener.onFinish("1", null, isTimeout ? mContext.getString(R.string.error_timeout) : mContext.getString(R.string.error_network_connection_failed));
                                }
                            });
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared before parsing so that a later error on the stream does not
                        // reach the listener.
                        timeout = false;
                        String msg = null;
                        try {

                            String mngData = XMLParser.getMNGData(stompMessage.getPayload());
                            // getResponseCode yields a ReturnResponse whose description becomes
                            // the failure message.
                            returnResponse = XMLParser.getResponseCode(mngData);
                            msg = returnResponse.getDescription();

                        } catch (SAXException e) {
                            e.printStackTrace();
                            msg = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            msg = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            msg = mContext.getString(R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg = mContext.getString(R.string.error_1005);
                        }
                        if (dialog.isShowing())
                            dialog.dismiss();

                        // On success the third argument is the text "0" rather than null. Example:
                        // a response with code "3" and description "busy" gives onFinish("1",
                        // null, "busy").
                        if (returnResponse!= null && returnResponse.getCode().equals("0"))
                            listener.onFinish(returnResponse.getCode(),null, "0");
                        else
                            listener.onFinish("1", null, msg);
                    }
                });

    }

}
