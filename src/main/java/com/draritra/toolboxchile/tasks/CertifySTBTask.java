/*
 * Sends one STB certification request over the Ifaz message queue and reports the result to an
 * OnTaskFinishedListener on the Android main thread. The constructor sets the call direction from
 * the step number and starts a location listener. execute builds a SOAP body from the device IMEI,
 * a timestamp, the two identifiers, the direction and the current coordinates, then wraps it in an
 * XML envelope and sends it. The reply is unwrapped and parsed into a ReturnResponse. The timeout
 * flag links the callbacks: execute sets it before sending, and the first reply clears it so that
 * later errors are not reported.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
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

public class CertifySTBTask {

    /**
     * Every Crashlytics log line starts with this value, so a report shows which task failed.
     */
    private static final String TAG = CertifySTBTask.class.getSimpleName();

    private Context mContext;
    /**
     * Built once per task. execute reads its coordinates when it builds the request, so they are
     * the ones known at send time.
     */
    private MyLocationListener gps;
    private OnTaskFinishedListener onTaskFinishedListener;
    private int stepNumber;
    /**
     * Derived once in the constructor and sent unchanged with every execute on this instance.
     */
    private String callType;
    private ReturnResponse returnResponse;
    /**
     * True while the current execute has no reply yet. onError reports only while it is true.
     */
    private boolean timeout;


    public CertifySTBTask(Context mContext, int stepNumber, OnTaskFinishedListener onTaskFinishedListener) {
        this.mContext = mContext;
        this.gps = new MyLocationListener(mContext);
        this.onTaskFinishedListener = onTaskFinishedListener;
        this.stepNumber = stepNumber;

        // Step 1 gives "OUTBOUND" and step 2 gives "INBOUND". Any other value, such as 0 or 3,
        // gives "?", and that value is still sent.
        switch (stepNumber) {
            case 1:
                callType = "OUTBOUND";
                break;

            case 2:
                callType = "INBOUND";
                break;

            default:
                callType = "?";
                break;

        }
    }

    public void execute(String CAN_MAC, String CIDSN) {

        // Re-armed on each call, so the same instance can send again and still report errors for
        // the new request.
        this.timeout = true;

        String imei = Funciones.getDeviceIMEI(this.mContext);
        // One timestamp fills both the SOAP body and the header Datetime, in 24-hour local time
        // with seconds.
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Longitude is passed before latitude here.
        String soapRequest = SoapRequest.certifySTB(currentTime, imei, CAN_MAC, CIDSN, this.callType, gps.getLongitude(), gps.getLatitude());
        // CDATA carries the SOAP markup as text inside the envelope. RequestType is the only
        // header value that sets this envelope apart from the other tasks.
        String xmlRequest = "<Request><Header><Id>555562515</Id>" +
                "<Datetime>" + currentTime + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data><RequestType>Ifaz.certifySTB</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter>" +
                "</Data></Request>";

        // One queue instance per IMEI provides the send call and the schedulers for the chain
        // below.
        MQRequestMovistar iFaz = MQRequestMovistar.getInstanceIfaz(imei);

        // If no reply arrives within 60 seconds, a TimeoutException goes to onError. Callbacks run
        // on the main thread, so the listener can update the UI.
        iFaz.sendReplyToIfaz(xmlRequest)
                .timeout(60, TimeUnit.SECONDS)
                .compose(iFaz.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onError(Throwable e) {

                        if (timeout) {
                            // Timeouts report error_timeout. Any other error reports error_network_connection_failed.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage message) {

                        // Cleared before parsing, so a timeout that fires after this reply does
                        // not produce a second report.
                        timeout = false;
                        returnResponse = null;
                        String errorMsg = "";
                        try {
                            // The payload is unwrapped first, then parsed into a code and a
                            // description. The description is URL-decoded as UTF-8, so "%20" or
                            // "+" becomes a space.
                            String XMLResponse = XMLParser.getMNGData(message.getPayload());
                            returnResponse = XMLParser.getResponseCode(XMLResponse);
                            errorMsg = URLDecoder.decode(returnResponse.getDescription(), "UTF-8");
                        } catch (SAXException e) {
                            // Each catch logs the stack trace and raw payload to Crashlytics,
                            // records the exception and swaps in local text: error_1001 for SAX,
                            // error_1002 for parser configuration, and error_1005 for I/O or
                            // anything else.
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
                            // If decode throws after parsing succeeded, for example on a malformed
                            // "%zz", returnResponse is already set. The listener then gets the
                            // server code with error_1005 text instead of the description.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + message.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMsg = mContext.getString(R.string.error_1005);

                        }

                        // returnResponse is cleared for each reply and assigned only when parsing
                        // succeeds, so null here means this reply was not parsed.
                        if (returnResponse != null) {
                            // Code "0" passes the ReturnResponse itself. Any other code, such as
                            // "12", passes null with the decoded description.
                            onTaskFinishedListener.onFinish(returnResponse.getCode(), (returnResponse.getCode().equals("0")) ? returnResponse : null, errorMsg);
                        } else {
                            onTaskFinishedListener.onFinish("-1", null, errorMsg);
                        }
                    }

                    // All reporting happens in onNext and onError.
                    @Override
                    public void onCompleted() {
                    }
                });

    }
}
