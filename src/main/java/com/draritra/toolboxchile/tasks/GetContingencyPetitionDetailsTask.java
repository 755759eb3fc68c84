/*
 * Fetches the details of one contingency petition, keyed by appointment number, over the interface
 * message queue and delivers them to an OnTaskFinishedListener on the main thread. execute builds
 * the SOAP body, wraps it in the envelope with RequestType Ifaz.getActivity, and sends it on the
 * IMEI-keyed Ifaz instance with a 60-second timeout. onNext reads the return code and message,
 * parses the details only for code "0", and passes the code through to the listener unchanged.
 * onError reports "-1" only while no reply has arrived.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ToaPetitionDetails;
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

//RequestType Ifaz.getActivity

public class GetContingencyPetitionDetailsTask {

    private static final String TAG = GetContingencyPetitionDetailsTask.class.getSimpleName();

    /**
     * Reset to "" on each reply and assigned only after the details parse succeeds, so a failed
     * parse leaves it "".
     */
    private String code = "";

    private OnTaskFinishedListener onTaskFinishedListener;

    private Context mContext;

    /**
     * True from execute until the first reply; onError calls the listener only while it holds.
     */
    private boolean timeout;

    /**
     * Filled only for code "0". For code "1" the listener gets whatever this field holds, which is
     * null on a fresh instance.
     */
    private ArrayList<ToaPetitionDetails> petitionDetails;

    public GetContingencyPetitionDetailsTask(Context mContext,
                                 OnTaskFinishedListener onTaskFinishedListener) {

        this.mContext = mContext;
        // No Globales is read here, because the timeout is the fixed 60 seconds.
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute(String apptNumber) {

        // Set before sending so that early failures reach the listener through onError.
        this.timeout = true;

        String deviceImei = Funciones.getDeviceIMEI(mContext);

        // Formats the header Datetime with the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();

        // apptNumber goes unchanged into the SOAP body builder.
        String message = SoapRequest.getContingencyPetitionDetails(apptNumber);


        // The SOAP body sits in CDATA, and the fixed header matches the other interface requests
        // except for RequestType.
        String res = "<Request><Header><Id>555562515</Id><Datetime>"+sdf.format(now)+"</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem></Header>" +
                "<Data>" +
                "<RequestType>Ifaz.getActivity</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+message+"]]></Parameter>" +
                "</Data></Request>";

        // Uses the same IMEI-keyed interface instance as the ports request.
        MQRequestMovistar MQifaz = MQRequestMovistar.getInstanceIfaz(deviceImei);

        // observeOn is applied after compose, so onNext and onError run on the main thread.
        MQifaz.sendReplyToIfaz(res)
                .timeout(60, TimeUnit.SECONDS)
                .compose(MQifaz.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A timeout is reported as "-1" with null data, and so are other errors
                        // before a reply.
                        if(timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        else if(timeout)
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared first so that an error after the reply no longer reaches the
                        // listener.
                        timeout = false;

                        String msgError = "";
                        String xmlResponse = "";
                        // Clears the previous reply's code so that a failure on this reply cannot
                        // forward a stale one.
                        code = "";

                        try {

                            xmlResponse = stompMessage.getPayload();

                            String xmlMNGData = XMLParser.getMNGData(xmlResponse);
                            // Here the list holds the code at position 0 and the message at
                            // position 1, unlike the fiber-data layout of payload, code and text.
                            ArrayList<String> content = XMLParser.getReturnCode(xmlMNGData);
                            // Only "0" triggers the details parse; a "1" skips it but is still
                            // forwarded with the petitionDetails field.
                            if(content.get(0).equals("0"))
                                petitionDetails = XMLParser.getContingencyToaPetitionDetails(xmlMNGData);
                            code = content.get(0);

                            // Read after the details parse. If that parse throws, code is still
                            // "" and the message becomes a fallback one.
                            msgError = content.get(1);

                        } catch (SAXException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetContingencyPetitionDetailsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // Each catch sets only msgError: error_1001 for SAX, error_1002 for
                            // parser setup, and error_1005 for IO or anything else.
                            msgError = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetContingencyPetitionDetailsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgError = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetContingencyPetitionDetailsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // IO failures map to error_1005, the same text as the generic case.
                            msgError = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetContingencyPetitionDetailsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgError = mContext.getString(R.string.error_1005);
                        }

                        // If parsing throws before code is set, code is still "". The
                        // listener then gets "" with null data. Data is passed only for "0" or
                        // "1".
                        onTaskFinishedListener.onFinish(code, (code.equals("0") || code.equals("1")) ? petitionDetails : null, msgError);
                    }
                });
    }
}
