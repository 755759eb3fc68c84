/*
 * Builds a resource lookup from location, phone and device values, sends it over the MQ reply
 * channel and turns the single reply into one listener callback. execute wraps the SOAP body from
 * SoapRequest.getResource in an XML request envelope, sends it through the MQRequestMovistar
 * instance keyed by the device IMEI, and subscribes for the reply. The timeout field is raised
 * before sending and cleared by the first reply, so onError reports only failures that come before
 * any reply. A reply with return code 0 is passed on with its raw body; every other outcome passes
 * a code string and a user message, with data null.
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

public class GetResourcesTask {
    private static final String TAG = "GetResourcesTask";
    private Context mContext;
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Return code of the latest reply; 0 marks success here, and 1 and -1 are also set locally for
     * failures.
     */
    private int code;
    /**
     * Written only when the code is 0 and passed to the listener only in that case.
     */
    private String data;
    /**
     * True between sending a request and receiving its first reply; onError checks it so that a
     * reply is never followed by a second callback.
     */
    private boolean timeout;

    public GetResourcesTask(Context mContext, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        // Cast to Globales to read the MQ timeout; any other application class would throw
        // ClassCastException.
        glob = (Globales)mContext.getApplicationContext();
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute(String latitud, String longitud, String fono, String imei, String numero){
        // This device IMEI keys the MQ instance and is also passed to the SOAP body, separately
        // from the imei argument supplied by the caller.
        String IMEI = Funciones.getDeviceIMEI(mContext);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The same timestamp string is used in the envelope header and in the SOAP body.
        String fecha = format.format(new Date());
        String MQRequest = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>"+fecha+"</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.Resource</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+ SoapRequest.getResource(fecha, IMEI,"", latitud, longitud, fono,  imei, numero,true)
                + "]]></Parameter>" +
                "</Data>" +
                "</Request>";
        timeout = true;
        MQRequestMovistar mqRequestMovistar = MQRequestMovistar.getInstance(IMEI);
        // If no reply arrives within glob.getTimeOutMQ() seconds, the stream ends with a timeout
        // error that is handled in onError.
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
                        // Only an error before any reply produces a callback. A timeout reports
                        // its own message, and other errors report a connection failure.
                        if (timeout) {
                            // A timeout is recognised by the exception's simple class name and
                            // reported with code -1; any other error is reported with code 1.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish(
                                        "-1",
                                        null,
                                        mContext.getString(R.string.error_timeout)
                                );
                            } else {
                                onTaskFinishedListener.onFinish(
                                        "1",
                                        null,
                                        mContext.getString(R.string.error_network_connection_failed)
                                );
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        String output = "";
                        // Cleared before parsing so that a later stream error cannot send a second
                        // result for this request.
                        timeout = false;
                        try {
                            output = stompMessage.getPayload();
                            String dbOutput = XMLParser.getMNGData(output);
                            // An empty extracted body becomes code 1 with the error_1001 message.
                            if(dbOutput.isEmpty()){
                                code = 1;
                                output = Funciones.getMessageFromResource(mContext,R.string.error_1001);
                            }else{
                                // Entry 0 is parsed as the code and entry 1 is the description; a
                                // list with fewer than two entries throws on get(1), and the
                                // general handler then sets code 1 and error_1005.
                                ArrayList<String> descCode = XMLParser.getReturnCode(dbOutput);
                                code = Funciones.stringToInt(descCode.get(0));
                                if(code ==0)data = dbOutput;
                                output = descCode.get(1);
                            }
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            code = -1;
                            output = Funciones.getMessageFromResource(mContext,R.string.error_timeout);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // output already holds the raw payload when parsing fails, so the log
                            // records the reply that could not be parsed.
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
                        // For example, code 0 calls onFinish("0", body, "") while code 3 calls
                        // onFinish("3", null, description).
                        if (code == 0) {
                            onTaskFinishedListener.onFinish("0", data, "");
                        } else {
                            onTaskFinishedListener.onFinish(String.valueOf(code), null, output);
                        }

                    }
                });
    }

}
