/*
 * Updates the phone number and email of an order on the MEUCUST system while a cancelable progress
 * dialog is shown. The listener is fixed at construction, and execute takes the request values and
 * builds the SOAP body. It wraps the body in a timestamped Request envelope, sends it with a
 * 60-second timeout and observes the reply on the main thread. The reply's return code and
 * description go straight to the listener, and failures before a code is read are reported as
 * "-1". This task has no timeout flag, so onError reports to the listener whenever it runs.
 */
package com.draritra.toolboxchile.meu_customer.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draritra.lib.client.StompMessage;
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Each execute replaces the dialog and MQ, while the listener from the constructor is shared by
 * all calls.
 */
public class UpdateOrderContactInfoTast {
    private Context mContext;
    private MQRequestMovistar MQ;
    private OnTaskFinishedListener onTaskFinishedListener;
    private List<String> dataClient;
    private ProgressDialog dialog;

    public UpdateOrderContactInfoTast(Context context, OnTaskFinishedListener listener){
        this.mContext = context;
        this.onTaskFinishedListener = listener;
    }

    public void execute(String userID, String idOrder, String nPhone, String email, boolean darkTheme){

        // The dialog can be closed by touching outside it or by the back action; cancelling only
        // dismisses it and does not stop the request, so the listener still fires later.
        dialog = new ProgressDialog(mContext, darkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setMessage("Actualizando datos...");
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();

        // The SOAP body carries only the order id, phone and email; the user id serves only to
        // pick the channel below.
        String mngRequest = SoapRequest.updateOrderContactInfo(idOrder, nPhone, email);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // RequestType OutputRequest.updateOrderContactInfo and DestinationSystem MEUCUST route the
        // envelope; the SOAP body goes verbatim into the CDATA.
        String request = "<Request>" +
                "<Header>" +
                "<Id>1234567</Id>" +
                "<Datetime>" + dateFormat.format(new Date()) + "</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>MEUCUST</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>OutputRequest.updateOrderContactInfo</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + mngRequest + "]]></Parameter>" +
                "</Data>" +
                "</Request>";


        // The channel is picked by userID just before sending.
        MQ = MQRequestMovistar.getInstanceMeuCustomer(userID);
        // Here applySchedulers is composed before the 60-second timeout; a missing reply still
        // reaches onError as a TimeoutException.
        MQ.sendReplyToMeuCustom(request)
                .compose(MQ.<StompMessage>applySchedulers())
                .timeout(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every error, timeout included, closes the dialog and reports "-1" to the
                        // listener.
                        dialog.dismiss();
                        onTaskFinishedListener.onFinish("-1", null, Funciones.getMessageFromResource(mContext,
                                e.getClass().getSimpleName().contains("TimeoutException") ? R.string.error_timeout : R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        ReturnResponse returnResponse = null;
                        String resp = null;

                        try {

                            // The payload is unwrapped and then read into a ReturnResponse, whose
                            // code and description become the listener's arguments.
                            returnResponse = XMLParser.getResponseCode(XMLParser.getMNGData(stompMessage.getPayload()));
                            resp = returnResponse.getDescription();

                        } catch (SAXException e) {
                            // The catches map failures to messages: SAX gives 1001, parser
                            // configuration gives 1002, IO gives the connection-failed text and
                            // anything else gives 1005.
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

                        // The dialog may already be closed if the user cancelled it, hence the
                        // check.
                        if (dialog.isShowing()) dialog.dismiss();

                        // Example: a parsed code "0" is passed as "0" with its description, while
                        // a parse failure leaves returnResponse null and gives "-1" with the
                        // mapped error message.
                        onTaskFinishedListener.onFinish(returnResponse != null ? returnResponse.getCode() : "-1", null, resp);
                    }
                });
    }
}
