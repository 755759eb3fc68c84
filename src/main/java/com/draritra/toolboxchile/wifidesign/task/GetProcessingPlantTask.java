/*
 * Loads the data of the plant being processed for an order and user over the message queue, behind
 * a progress dialog, and passes a PlantData to an OnTaskFinishedListener. execute shows the
 * dialog, builds a SOAP request with request type getProcessingFloorData, and waits up to 60
 * seconds on the main thread for a reply. The first reply clears the timeout flag and is parsed,
 * and plant data is read only on code "0". Parse failures are printed to the stack trace and
 * mapped to a localized message; they are not sent to Crashlytics.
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
import com.draritra.toolboxchile.wifidesign.objects.PlantData;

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

public class GetProcessingPlantTask {

    private String idOrder;
    private String idUser;
    /**
     * Created in execute and dismissed before each listener call, on a reply or on an error that
     * comes before any reply.
     */
    private Dialog dialog;
    private MQRequestMovistar MQ;
    /**
     * True until the first reply; onError reports only while it holds.
     */
    private boolean timeout;
    private Context mContext;

    public GetProcessingPlantTask(Context context, String user, String orderId){
        mContext = context;
        idOrder = orderId;
        idUser = user;
    }

    public void execute(final OnTaskFinishedListener listener){
        // The loading text comes from the msg_cargando resource.
        dialog = Funciones.createProgressDialog(mContext, mContext.getString(R.string.msg_cargando));
        dialog.show();

        timeout = true;

        MQ = MQRequestMovistar.getInstanceWifiDesign(idUser);

        // Both the order id and the user id go into the SOAP body; the user id also selects the
        // queue client.
        String soapRequest = SoapRequest.getProcessingPlant(idOrder, idUser);

        String currentData;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        currentData = sdf.format(myDate);

        String xml = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>"+currentData+"</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>WFDESIGN</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.getProcessingFloorData</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                soapRequest +
                "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // Delivery on the main thread lets the callbacks dismiss the dialog and call the listener
        // directly.
        MQ.sendReplyToWifiDesign(xml)
                .timeout(60, TimeUnit.SECONDS)
                .compose(this.MQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error before any reply is reported, as code "1". The class is
                        // matched by simple name.
                        if(timeout){
                            if(e.getClass().getSimpleName().contains("TimeoutException")) {
                                if(dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                listener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {
                        // Cleared before parsing, so a later stream error cannot dismiss the
                        // dialog or call the listener again.
                        timeout = false;

                        PlantData plantData = null;
                        ArrayList<String> returnCode = null;
                        String msgResponse = "";
                        // True only when the return code, and for code "0" the plant data, were
                        // read without an exception.
                        boolean parsed = false;

                        try {
                            String response = XMLParser.getMNGData(message.getPayload());
                            returnCode = XMLParser.getReturnCode(response);

                            msgResponse = returnCode.get(1);

                            if(returnCode.get(0).equals("0")) {
                                plantData = XMLParser.getPlantData(response);
                            }
                            parsed = true;
                        } catch (SAXException e) {
                            e.printStackTrace();
                            msgResponse = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            msgResponse = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An IOException during parsing is reported with the
                            // network-connection message, not with error_1005.
                            msgResponse = mContext.getString(R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            msgResponse = mContext.getString(R.string.error_1005);
                        }

                        // Dismissed before the listener runs, on both the success path and the
                        // failure path.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Every code other than "0", and a "0" whose plant data failed to parse, is
                        // reported as "1". Callers get the message but never the server's own code.
                        if (returnCode != null && returnCode.get(0).equals("0") && parsed){
                            // For example, code "0" with plant data read gives ("0", plantData,
                            // server message), while a server code "4" gives ("1", null, server
                            // message).
                            listener.onFinish(returnCode.get(0), plantData, msgResponse);
                        } else {
                            listener.onFinish("1", null, msgResponse);
                        }
                    }
                });
    }
}
