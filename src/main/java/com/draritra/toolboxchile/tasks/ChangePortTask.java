/*
 * Sends a port change request (phone, rut, password, date) over the Ifaz message queue and reports
 * only success or failure to an OnTaskFinishedListener on the main thread. The constructor creates
 * a ProgressDialog themed from the app's dark-theme setting, and both error paths close it if it
 * is showing. The reply is parsed into a ReturnResponse. Code "0" becomes ("0", null, "") and
 * every other outcome becomes "-1" with a message. The timeout flag is set per execute and cleared
 * on reply, so late errors are not reported.
 */
package com.draritra.toolboxchile.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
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

public class ChangePortTask {

    /**
     * Every Crashlytics log line starts with this value.
     */
    private static String TAG = ChangePortTask.class.getSimpleName();

    private Context mContext;
    private OnTaskFinishedListener onTaskFinishedListener;
    private ProgressDialog dialog;
    /**
     * Set to null at the start of each onNext and assigned only when a reply parses.
     */
    private ReturnResponse returnResponse;
    /**
     * True until a reply arrives for the current execute. It gates onError.
     */
    private boolean timeout;
    /**
     * Holds the text to report: the server description after a successful parse, or the local
     * error text after a failure.
     */
    private String errorMSG;


    public ChangePortTask(Context mContext, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        this.onTaskFinishedListener = onTaskFinishedListener;
        // Dark theme gives THEME_HOLO_DARK, otherwise THEME_HOLO_LIGHT. The application object
        // must be a Globales for this cast to work.
        int theme = ((Globales) mContext.getApplicationContext()).isDarkTheme() ?
                ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT;
        this.dialog = new ProgressDialog(mContext, theme);

    }

    public void execute(String phone, String rut, String password, String date) {

        // Re-armed on each call, so the instance can be reused.
        this.timeout = true;

        String imei = Funciones.getDeviceIMEI(this.mContext);
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // The SOAP body carries the IMEI and the four arguments. The timestamp goes only into the
        // envelope header.
        String soapRequest = SoapRequest.changePort(imei, phone, rut, password, date);
        String xmlRequest = "<Request><Header><Id>555562515</Id>" +
                "<Datetime>" + currentTime + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data><RequestType>Ifaz.ChangePort</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter>" +
                "</Data></Request>";

        // The queue instance is keyed by the device IMEI.
        MQRequestMovistar iFaz = MQRequestMovistar.getInstanceIfaz(imei);

        // If no reply arrives within 60 seconds, TimeoutException goes to onError. Callbacks run
        // on the main thread, which the dialog calls need.
        iFaz.sendReplyToIfaz(xmlRequest)
                .timeout(60, TimeUnit.SECONDS)
                .compose(iFaz.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onError(Throwable e) {

                        // onNext clears timeout, so a timeout error arriving after a reply is
                        // ignored. Errors other than a timeout are reported with local error text.
                        if (timeout) {
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                // The null and isShowing checks let this run whether or not the
                                // dialog was ever shown.
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                                // A timeout is reported as "-1" with the timeout text, like
                                // every failure in onNext, so the caller shows it.
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {

                        // Cleared first, so a late timeout after this reply is ignored.
                        timeout = false;
                        returnResponse = null;
                        try {
                            String XMLResponse = XMLParser.getMNGData(message.getPayload());
                            returnResponse = XMLParser.getResponseCode(XMLResponse);
                            // The description is kept raw, without URL decoding.
                            errorMSG = returnResponse.getDescription();

                        } catch (SAXException e) {
                            // Each catch logs the stack trace and raw payload to Crashlytics,
                            // records the exception and swaps in local text: error_1001 for SAX,
                            // error_1002 for parser configuration, and error_1005 for I/O or any
                            // other exception.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMSG = mContext.getString(R.string.error_1001);

                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMSG = mContext.getString(R.string.error_1002);

                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMSG = mContext.getString(R.string.error_1005);

                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMSG = mContext.getString(R.string.error_1005);

                        }

                        // Success needs both a parsed reply and a code of exactly "0". Code "3"
                        // with description "x" reports ("-1", null, "x"), so the server's own code
                        // is replaced while its text is kept. On success the description is
                        // dropped and "" is sent.
                        if (returnResponse != null && returnResponse.getCode().equals("0")) {
                            onTaskFinishedListener.onFinish("0", null, "");
                        } else {
                            // After a parse failure returnResponse is null, and this branch
                            // carries the local error text.
                            onTaskFinishedListener.onFinish("-1", null, errorMSG);
                        }
                    }

                    // Reporting is done only in onNext and onError.
                    @Override
                    public void onCompleted() {
                    }
                });

    }

}
