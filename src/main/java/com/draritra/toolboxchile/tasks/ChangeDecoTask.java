/*
 * Sends a decoder replacement request over the main message queue and reports the server's code
 * and text to an OnTaskFinishedListener on the main thread. The request names the decoder and card
 * being removed and the ones being installed. The constructor splits each serial argument into a
 * decoder part and a card part and keeps the app-wide Globales. execute adds values read from
 * Globales, the IMEI, a local timestamp and the current coordinates, wraps the SOAP body in the
 * XML envelope and sends it with a 60-second timeout. The timeout flag keeps onError quiet once a
 * reply has arrived.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ReturnResponse;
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

public class ChangeDecoTask {
    /**
     * Every Crashlytics log line starts with this value.
     */
    private static final String TAG = ChangeDecoTask.class.getSimpleName();

    private Context mContext;
    /**
     * Shared application state. execute reads its phone, getToaNumber and activity id values at
     * send time, not at construction.
     */
    private Globales glob;
    private MyLocationListener mL;

    private String ModeloDeco;
    private String serieDecoBaja;
    private String serieTarjBaja;
    private String serieDecoAlta;
    private String serieTarjAlta;
    private String Phone;

    /**
     * Cleared in execute before sending and set only when a reply parses fully. Null at report
     * time means "-1".
     */
    private ReturnResponse returnResponse;

    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * True until a reply arrives for the current execute. It gates onError.
     */
    private boolean timeout;
    private int code = -1;

    public ChangeDecoTask(Context mContext,
                          String Phone,
                          String nuevaSerie,
                          String antiguaSerie,
                          String ModeloDeco,
                          OnTaskFinishedListener onTaskFinishedListener){
        this.mContext = mContext;
        // The application object must be a Globales, or this cast throws ClassCastException.
        this.glob =(Globales)mContext.getApplicationContext();
        this.mL =  new MyLocationListener(mContext);

        this.ModeloDeco = ModeloDeco;
        // Each serial argument must look like "deco&card", for example "A1&B2", which gives "A1"
        // and "B2". "A1" or "A1&" split into a single element, so index 1 throws
        // ArrayIndexOutOfBoundsException here. Anything after a second "&" is dropped.
        String[] nSerie = nuevaSerie.split("&");
        this.serieDecoAlta = nSerie[0];
        this.serieTarjAlta = nSerie[1];
        String[] oSerie = antiguaSerie.split("&");
        this.serieDecoBaja = oSerie[0];
        this.serieTarjBaja = oSerie[1];
        this.Phone = Phone;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute(){

        // Re-armed on each call, so the instance can be reused.
        this.timeout = true;
        // Reset only here, not in onNext. This keeps the previous call's response from being
        // reported for a new request.
        this.returnResponse = null;

        String imei = Funciones.getDeviceIMEI(this.mContext);
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Coordinates are passed as strings with latitude first. Serials are trimmed so that stray
        // spaces from input are not sent.
        String soapRequest = SoapRequest.cambioDeco(currentTime, imei, "", glob.getPhone(), glob.getToaNumber() , glob.getIdActivity(), Double.toString(mL.getLatitude()), Double.toString(mL.getLongitude()), this.ModeloDeco, this.serieDecoBaja.trim(), this.serieTarjBaja.trim(), this.serieDecoAlta.trim(), this.serieTarjAlta.trim());
        String xmlRequest = "<Request><Header><Id>555562515</Id>" +
                "<Datetime>" + currentTime + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data><RequestType>App.CambioDTHRequest</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter>" +
                "</Data></Request>";

        // This task uses getInstance and sendReplyTo rather than the Ifaz variants, so it goes
        // through a different queue instance.
        MQRequestMovistar mQ = MQRequestMovistar.getInstance(imei);

        // A 60-second timeout sends TimeoutException to onError. Callbacks run on the main thread.
        mQ.sendReplyTo(xmlRequest)
                .timeout(60, TimeUnit.SECONDS)
                .compose(mQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onError(Throwable e) {
                        if (timeout) {
                            // Any error before a reply is reported. A timeout gets its own
                            // message.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {

                        // Cleared first, so a late timeout after this reply is not reported.
                        timeout = false;
                        String errorMsg = "";
                        try {
                            String XMLResponse = XMLParser.getMNGData(message.getPayload());
                            // Index 0 must be the code and index 1 the text. With only one entry,
                            // code is stored but the next lines throw, returnResponse stays null,
                            // and the listener gets "-1" with error_1005.
                            ArrayList<String> returns = XMLParser.getReturnCode(XMLResponse);
                            code = Funciones.stringToInt(returns.get(0));
                            returnResponse = new ReturnResponse(returns.get(0), returns.get(1));
                            // The description is used as it is, without URL decoding.
                            errorMsg = returnResponse.getDescription();

                        } catch (SAXException e) {
                            // Each catch logs the stack trace and raw payload to Crashlytics,
                            // records the exception and swaps in local text: error_1001 for SAX,
                            // error_1002 for parser configuration, and error_1005 for I/O or any
                            // other exception.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1001);

                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1002);

                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1005);

                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1005);

                        }

                        // Any server code, not just "0", is forwarded as it is, and the response
                        // object itself is never passed. A failed parse gives "-1".
                        if (returnResponse != null) {
                            onTaskFinishedListener.onFinish(returnResponse.getCode(), null, errorMsg);
                        } else {
                            onTaskFinishedListener.onFinish("-1", null, errorMsg);
                        }
                    }

                    // Reporting is done only in onNext and onError.
                    @Override
                    public void onCompleted() {
                    }
                });
    }
}
