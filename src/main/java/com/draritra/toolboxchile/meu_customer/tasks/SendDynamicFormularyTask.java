/*
 * Submits the answers of a dynamic form to the MANAGER system through the Ifaz channel while a
 * non-cancelable progress dialog covers the screen. execute shows the dialog and builds a SOAP
 * body from the device id, phone, answers, form, NUMPET and coordinates. It wraps the body in a
 * timestamped Request envelope, sends it with a 60-second timeout and observes the reply on the
 * main thread. On return code "0" the form result codes and the header id are read into a
 * three-element array for the listener. Every path that calls the listener first dismisses the
 * dialog, and the timeout flag keeps onError silent once a reply has arrived.
 */
package com.draritra.toolboxchile.meu_customer.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.data.Answer;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
 * All inputs are fixed at construction; the dialog and MQ are created anew on each execute.
 */
public class SendDynamicFormularyTask {


    //region Members

    private String NUMPET;
    private Context mContext;
    private MQRequestMovistar MQ;
    private String latitud;
    private String longitud;
    /**
     * Device id used both to pick the Ifaz channel and inside the SOAP body.
     */
    private String IMEI;
    private String phone;
    private String formId;
    private ArrayList<Answer> answers;
    private ProgressDialog dialog;
    /**
     * True from execute until onNext runs; onError reports and closes the dialog only while it is
     * still set.
     */
    private boolean timeout;

    //endregion

    //region Initializer

    public SendDynamicFormularyTask(Context mContext, String imei, String phone, String numpet,
                                    String formId, ArrayList<Answer> answers, String latitud,
                                    String longitud) {
        this.mContext = mContext;
        this.IMEI = imei;
        this.phone = phone;
        this.NUMPET = numpet;
        this.formId = formId;
        this.answers = answers;
        this.latitud = latitud;
        this.longitud = longitud;
    }

    //endregion

    public void execute(boolean darkTheme, final OnTaskFinishedListener listener) {

        // The theme follows darkTheme; the user cannot cancel the dialog, so only the callbacks
        // below close it.
        dialog = new ProgressDialog(this.mContext, darkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage(mContext.getString(R.string.msg_cargando));
        dialog.show();

        timeout = true;
        // Unlike the MEUCUST tasks, which are keyed by user id, this channel is keyed by the IMEI.
        MQ = MQRequestMovistar.getInstanceIfaz(IMEI);

        String soapRequest = null;
        // If encoding fails, soapRequest stays null and the request is still built. String
        // concatenation then writes the text "null" into the CDATA.
        try {
            soapRequest = SoapRequest.sendDinamycForm(IMEI, phone, answers, formId, NUMPET,
                    latitud, longitud);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // RequestType Ifaz.saveDynamicFormData and DestinationSystem MANAGER route the envelope;
        // the SOAP body goes verbatim into the CDATA.
        String request = "<Request>" +
                "<Header>" +
                "<Id>12345678</Id>" +
                "<Datetime>" + dateFormat.format(new Date()) + "</Datetime>" +
                "<SourceSystem>APP</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>Ifaz.saveDynamicFormData</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        // If no reply arrives within 60 seconds, onError receives a TimeoutException, and the
        // callbacks run on the main thread where the dialog lives.
        MQ.sendReplyToIfaz(request)
                .timeout(60, TimeUnit.SECONDS)
                .compose(MQ.<StompMessage>applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Acts only while no reply has been handled, and calls dismiss only if the
                        // dialog is still showing.
                        if (timeout) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            if (e.getClass().getSimpleName().contains("TimeoutException"))
                                listener.onFinish("1", null, mContext.getString(R.string.error_timeout));
                            else
                                listener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        ArrayList<String> data = null;
                        // On success this is replaced by getDinamycFormResultCode's array, and
                        // index 2 is then overwritten with the header id, so that array needs at
                        // least three slots.
                        String[] dinamycResponse = new String[3];
                        String resp = null;
                        String mngData = null;

                        // Cleared before parsing, so a failed parse is reported here and not again
                        // by onError.
                        timeout = false;
                        try {
                            mngData = XMLParser.getMNGData(stompMessage.getPayload());
                            ArrayList<String> code = XMLParser.getReturnCode(mngData);
                            resp = code.get(1);

                            if (code.get(0).equals("0")) {
                                dinamycResponse = XMLParser.getDinamycFormResultCode(mngData);
                                dinamycResponse[2] = XMLParser.getDinamycFormHeaderId(mngData);
                            }
                            // Reached only when every parse above succeeded, so data stays null on
                            // any exception.
                            data = code;

                        } catch (SAXException e) {
                            // The catches map failures to messages: SAX gives 1001, parser
                            // configuration gives 1002, IO gives the connection-failed text and
                            // anything else gives 1005; nothing is logged to Crashlytics here.
                            e.printStackTrace();
                            resp = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            resp = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            resp = mContext.getString(R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            resp = mContext.getString(R.string.error_1005);
                        }

                        // The dialog is closed before the listener runs, so the listener can show
                        // its own UI.
                        if (dialog.isShowing()) dialog.dismiss();

                        // Only status "0" passes through with the array; any other code, even a
                        // parsed one such as "3", becomes "1" with the server's message in resp.
                        if (data != null && data.get(0).equals("0")) {
                            listener.onFinish(data.get(0), dinamycResponse, resp);
                        } else {
                            listener.onFinish("1", null, resp);
                        }
                    }
                });
    }
}
