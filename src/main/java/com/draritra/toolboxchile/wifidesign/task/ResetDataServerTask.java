/*
 * Asks the WFDESIGN system, over the message queue, to delete the recommendations for an order and
 * plant, then reports whether the server accepted the request. execute shows a progress dialog,
 * builds the SOAP body with SoapRequest.resetDataServer, wraps it in the same XML envelope the
 * other tasks use, and subscribes to the reply with a 20-second timeout. The timeout flag links
 * the callbacks: onNext clears it, and onError reports only while it is set. The listener never
 * receives JSON, only a code and a message.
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

public class ResetDataServerTask {

    private Context mContext;
    private MQRequestMovistar MQ;
    private Dialog dialog ;
    private String idUser;
    private String idOrden;
    private String plantName;
    /**
     * True from execute until the first reply, so onError cannot report after onNext has already
     * called the listener.
     */
    private boolean timeout;

    /**
     * pianta is kept as plantName and sent with idOrden in the SOAP body.
     */
    public ResetDataServerTask(Context context, String idUser, String idOrden, String pianta){
        mContext = context;
        this.idUser = idUser;
        this.idOrden = idOrden;
        this.plantName = pianta;
    }

    public void execute(final OnTaskFinishedListener listener){
        dialog = Funciones.createProgressDialog(mContext,"Cargando información...");
        dialog.show();
        timeout = true;
        MQ = MQRequestMovistar.getInstanceWifiDesign(idUser);

        String soapRequest = SoapRequest.resetDataServer(idOrden,plantName);

        // The header timestamp uses the device's default locale and time zone.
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
                    "<RequestType>OutputRequest.deleteRecommendations</RequestType>" +
                    "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+soapRequest+"]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // The task waits 20 seconds for a reply before onError receives a TimeoutException;
        // replies and errors are then handled on the main thread.
        MQ.sendReplyToWifiDesign(xml)
                .timeout(20, TimeUnit.SECONDS)
                .compose(MQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Timeout errors are recognised by their simple class name; every other
                        // error gets the network-failure message.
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
                        // Cleared before parsing so that a later error on the stream does not call
                        // the listener a second time.
                        timeout = false;
                        ArrayList<String> returnCode = null;

                        String msg = null;
                        try {
                            String mngData = XMLParser.getMNGData(stompMessage.getPayload());
                            // returnCode is set before its description is read, so a reply coded
                            // "0" still counts as success if get(1) throws; the catch only
                            // replaces the message.
                            returnCode = XMLParser.getReturnCode(mngData);
                            msg = returnCode.get(1);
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

                        // Dismissed before the listener runs, on success and on failure.
                        if (dialog.isShowing())
                            dialog.dismiss();

                        // Success passes "0" with no message; any other code, or a reply that
                        // could not be parsed, becomes "1" with the server's description or the
                        // catch's error text.
                        if (returnCode!= null && returnCode.get(0).equals("0"))
                            listener.onFinish(returnCode.get(0),null, null);
                        else
                            listener.onFinish("1", null, msg);

                    }
                });

    }
}
