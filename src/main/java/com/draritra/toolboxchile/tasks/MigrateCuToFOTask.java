/*
 * Sends an Ifaz.migrateCuToFO request over the Ifaz MQ reply channel and reports the result once
 * through the listener. execute wraps the SOAP body from SoapRequest.migrateCuToFO in an XML
 * request envelope, sends it through the Ifaz instance keyed by the device IMEI with a fixed
 * 60-second limit, and subscribes for the reply. onNext parses the reply into a ReturnResponse and
 * URL-decodes its description, then forwards codes 0 and 1 unchanged and maps any other outcome to
 * -1. The timeout flag, raised before sending and cleared by the first reply, keeps onError from
 * calling back once a reply has arrived. The listener's data argument is null in every path.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class MigrateCuToFOTask {
    private static final String TAG = "MigrateCuToFOTask";
    private Context mContext;
    private OnTaskFinishedListener onTaskFinishedListener;
    private MaterialDialog dialog;
    /**
     * True from the start of execute until the first reply; onError reports only while it is still
     * set.
     */
    private boolean timeout;
    /**
     * Parsed result of the latest reply; the general error handler sets it to null so that the
     * final check falls through to -1.
     */
    private ReturnResponse returnResponse;

    public MigrateCuToFOTask(Context mContext, OnTaskFinishedListener onTaskFinishedListener){
        this.mContext = mContext;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }


    public void execute(String telefono,String numero,String nombre,String simcard,String IMEI) {
        timeout = true;
        // The device IMEI keys the Ifaz MQ instance and is the first SOAP argument; the IMEI
        // parameter is a separate caller-supplied value that is also placed in the SOAP body.
        String technicalID = Funciones.getDeviceIMEI(mContext);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String MQRequest = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + simpleDateFormat.format(new Date()) + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>"+
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>"+
                "<RequestType>Ifaz.migrateCuToFO</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+
                SoapRequest.migrateCuToFO(technicalID,telefono,numero,nombre,simcard,IMEI) +
                "]]></Parameter>" +
                "</Data>" +
                "</Request>";
        MQRequestMovistar mqRequestMovistar = MQRequestMovistar.getInstanceIfaz(technicalID);
        // The 60-second limit is fixed here rather than read from application settings, and
        // applySchedulers is composed before the switch to the main thread.
        mqRequestMovistar.sendReplyToIfaz(MQRequest)
                .timeout(60, TimeUnit.SECONDS)
                .compose(mqRequestMovistar.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A timeout before any reply is reported as code 1, not -1. Other errors
                        // before any reply are reported as -1.
                        if (timeout) {
                            // The match is on the exception's simple class name, so the
                            // TimeoutException raised by the timeout operator takes this branch.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish(
                                        "1",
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
                        String message = "";
                        timeout = false;
                        try {
                            // The payload is reduced to its MNG data, parsed into a code and
                            // description, and the description is URL-decoded as UTF-8; for
                            // example "a+b%21" becomes "a b!".
                            String MNGData = XMLParser.getMNGData(stompMessage.getPayload());
                            returnResponse = XMLParser.getResponseCode(MNGData);
                            message = URLDecoder.decode(returnResponse.getDescription(),"UTF-8");
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // The payload is read again for the log, so the crash report includes
                            // the reply text that failed.
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+ "##cause: " + Log.getStackTraceString(e)+"##response: "+stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            message = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+ "##cause: " + Log.getStackTraceString(e)+"##response: "+stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            message = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+ "##cause: " + Log.getStackTraceString(e)+"##response: "+stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            message = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            // This catch also receives the IllegalArgumentException that
                            // URLDecoder throws for a malformed escape; clearing the response
                            // sends such a reply to -1 even if its code was parsed.
                            returnResponse = null;
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: "+TAG+ "##cause: " + Log.getStackTraceString(e)+"##response: "+stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            message = mContext.getString(R.string.error_1005);
                        }
                        // For example, code "1" calls onFinish("1", null, decoded description),
                        // while code "7" or a null response calls onFinish("-1", null, message).
                        if(returnResponse != null && (returnResponse.getCode().equals("0") || returnResponse.getCode().equals("1"))){
                            onTaskFinishedListener.onFinish(returnResponse.getCode(),null,message);
                        }else{ //Si es otro código, marcaremos el código -1 para mostrar un mensaje referencial al usuario
                            onTaskFinishedListener.onFinish("-1",null,message);
                        }
                    }
                });
    }
}
