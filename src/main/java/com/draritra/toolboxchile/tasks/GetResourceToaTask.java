/*
 * Builds a resource query for one resource id, sends it over the MQ reply channel and turns the
 * single reply into one listener callback. execute wraps the SOAP body from
 * SoapRequest.getResourceToa in an XML request envelope, sends it through the MQRequestMovistar
 * instance keyed by the device IMEI, and subscribes for the reply. The timeout field links the two
 * callback paths: it is raised before sending and cleared by the first reply. A reply whose return
 * code is 2 is passed on with its raw body; every other outcome passes a code string and a user
 * message, with data null.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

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

public class GetResourceToaTask {
    private static String TAG = "GetResourceToaTask";
    private Context mContext;
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Return code of the latest reply, read from the first return-code entry; 2 marks success,
     * while 1 and -1 are also set locally for failures.
     */
    private int code;
    /**
     * Written only when the code is 2 and passed to the listener only in that case.
     */
    private String data;
    /**
     * True from the time a request is sent until the first reply arrives, so an error after a
     * reply produces no second callback.
     */
    private boolean timeout;

    public GetResourceToaTask(Context mContext, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        // Cast to Globales so execute can read the MQ timeout; a different application class would
        // throw ClassCastException here.
        glob = (Globales)mContext.getApplicationContext();
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute(String idresource, String numero, String Cadena) {
        String IMEI = Funciones.getDeviceIMEI(mContext);
        // One timestamp string goes into both the envelope header and the SOAP body, so both carry
        // the same time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String fecha = format.format(new Date());
        String MQRequest = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>"+fecha+"</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.ResourceTOA</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+SoapRequest.getResourceToa(fecha, Funciones.getDeviceIMEI(mContext),idresource, numero, Cadena)
                + "]]></Parameter>" +
                "</Data>" +
                "</Request>";
        timeout = true;
        MQRequestMovistar mqRequestMovistar = MQRequestMovistar.getInstance(IMEI);
        // If no reply arrives within glob.getTimeOutMQ() seconds, the timeout operator ends the
        // stream with an error that onError reports.
        mqRequestMovistar.sendReplyTo(MQRequest)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(mqRequestMovistar.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error before any reply reaches the listener.
                        if (timeout) {
                            // The match is on the simple class name, so any exception whose name
                            // contains TimeoutException gets the timeout message; both branches
                            // use code -1 and differ only in the message.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish(
                                        "-1",
                                        null,
                                        mContext.getString(R.string.error_timeout)
                                );
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        String output = "";
                        timeout = false;
                        try {
                            output = stompMessage.getPayload();
                            // An empty extracted body counts as a failed reply: code 1 with the
                            // error_1001 message.
                            String dbOutput = XMLParser.getMNGData(output);
                            if(dbOutput.isEmpty()){
                                code = 1;
                                output = Funciones.getMessageFromResource(mContext,R.string.error_1001);
                            }else{
                                // Entry 0 is the numeric code and entry 1 the user-facing
                                // description; if the list is shorter, get(1) throws and the
                                // general handler resets the code to 1, even after a 2 was read.
                                ArrayList<String> descCode = XMLParser.getReturnCode(dbOutput);
                                code = Funciones.stringToInt(descCode.get(0));
                                if(code == 2)data = dbOutput;
                                output = descCode.get(1);
                            }
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            code = -1;
                            output = Funciones.getMessageFromResource(mContext,R.string.error_timeout);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // Once getPayload has returned, output holds the raw payload, so the
                            // crash log shows the reply that failed; it stays empty only if
                            // reading the payload threw.
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+ "##cause: " + Log.getStackTraceString(e)+"##response: "+output);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            output = Funciones.getMessageFromResource(mContext,R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+ "##cause: " + Log.getStackTraceString(e)+"##response: "+output);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            output = Funciones.getMessageFromResource(mContext,R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+ "##cause: " + Log.getStackTraceString(e)+"##response: "+output);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            output = Funciones.getMessageFromResource(mContext,R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+ "##cause: " + Log.getStackTraceString(e)+"##response: "+output);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            code = 1;
                            output = Funciones.getMessageFromResource(mContext,R.string.error_1005);
                        }
                        // For example, code 2 calls onFinish("2", body, "") while code 5 calls
                        // onFinish("5", null, description).
                        if (code == 2) {
                            onTaskFinishedListener.onFinish("2", data, "");
                        } else {
                            onTaskFinishedListener.onFinish(String.valueOf(code), null, output);
                        }

                    }
                });
    }
}
