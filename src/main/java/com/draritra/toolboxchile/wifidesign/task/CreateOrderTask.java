/*
 * Saves a WiFi design order over the message queue and reports the result, including the new order
 * id on success, to an OnTaskFinishedListener. The constructor captures the order and client
 * fields. execute turns them into a SOAP request, wraps it in the XML envelope with request type
 * saveOrder, and waits up to 20 seconds for a reply. The first reply clears the timeout flag and
 * is parsed for a return code; on code "0", the order id is read from it. Local failures finish
 * with code "1" and no data.
 */
package com.draritra.toolboxchile.wifidesign.task;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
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

public class CreateOrderTask {

    private static final String TAG = CreateOrderTask.class.getSimpleName();

    private String idUser;
    private MQRequestMovistar MQ;

    /**
     * The order and client fields are passed as given to SoapRequest.createOrder in execute; none
     * of them is checked here.
     */
    private String idOrden;
    private String numOrden;
    private String clientId;
    private String clientName;
    private String clientPhone;
    private String livId;

    /**
     * True from the start of execute until the first reply. onError reports only while it holds.
     */
    private boolean timeout;
    private Context mContext;

    public CreateOrderTask(Context context, String user, String orderId,
                           String orderNo, String cId, String cName, String cPhone, String lid) {
        mContext = context;

        idOrden = orderId;
        numOrden = orderNo;
        clientId = cId;
        clientName = cName;
        clientPhone = cPhone;
        idUser = user;
        livId = lid;
    }

    public void execute(final OnTaskFinishedListener listener){
        timeout = true;

        MQ = MQRequestMovistar.getInstanceWifiDesign(idUser);

        String createOrder = SoapRequest.createOrder(idOrden, numOrden, clientId, clientName, clientPhone, livId);

        String currentData;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date myDate = new Date();
        currentData = sdf.format(myDate);

        // The envelope has the same header as the other requests. Only the RequestType saveOrder
        // and the SOAP body inside the CDATA section differ.
        String xml = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>"+currentData+"</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>WFDESIGN</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.saveOrder</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                createOrder +
                "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // The limit is 20 seconds, against 60 for the read requests. When it expires, the Rx
        // timeout raises a TimeoutException, which onError maps to error_timeout.
        MQ.sendReplyToWifiDesign(xml)
                .timeout(20, TimeUnit.SECONDS)
                .compose(this.MQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error before any reply reaches the listener, as code "1" with
                        // the timeout or the connection message. The class is matched by simple name.
                        if(timeout){
                            if(e.getClass().getSimpleName().contains("TimeoutException")) {
                                listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                listener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {
                        // Cleared first, so an error after this reply cannot call the listener a
                        // second time.
                        timeout = false;

                        // The "0" default never reaches the listener. The id is passed only while
                        // the code is still "0", and that requires getIdOrder to have returned.
                        String idOrder = "0";
                        ArrayList<String> returnCode = null;
                        // Starts as "1", so any path that leaves no parsed code reports failure.
                        String codeResponse = "1";
                        String msgResponse = "";

                        try {
                            String response = XMLParser.getMNGData(message.getPayload());
                            returnCode = XMLParser.getReturnCode(response);

                            codeResponse = returnCode.get(0);
                            msgResponse = returnCode.get(1);

                            if (codeResponse.equals("0")) {
                                // If this throws, the catch sets the code to "1". A reply of "0"
                                // with no readable id therefore ends as ("1", null, error
                                // message).
                                idOrder = XMLParser.getIdOrder(response);
                            }
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // Each catch sends the stack trace and the full payload to
                            // Crashlytics, records the exception, and picks error_1001, error_1002
                            // or error_1005 by exception type.
                            FirebaseCrashlytics.getInstance().log("class: CreateOrderTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            codeResponse = "1";
                            msgResponse = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: CreateOrderTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            codeResponse = "1";
                            msgResponse = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: CreateOrderTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            codeResponse = "1";
                            msgResponse = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: CreateOrderTask" + "##cause: " + Log.getStackTraceString(e) +  "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            codeResponse = "1";
                            msgResponse = mContext.getString(R.string.error_1005);
                        }

                        if(returnCode != null) {
                            // For example, code "0" with the id read passes ("0", id, server
                            // message), and code "7" passes ("7", null, server message).
                            listener.onFinish(codeResponse, codeResponse.equals("0") ? idOrder : null, msgResponse);
                        } else{
                            // Reached when getMNGData or getReturnCode failed; the message comes
                            // from whichever catch ran.
                            listener.onFinish("1", null, msgResponse);
                        }
                    }
                });
    }
}
