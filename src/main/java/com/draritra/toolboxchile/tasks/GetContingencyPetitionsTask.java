/*
 * Retrieves the list of contingency petitions for this device over the interface message queue and
 * delivers it on the main thread. execute builds the SOAP body from the device IMEI alone, wraps
 * it with RequestType Ifaz.searchActivities, and sends it on the Ifaz instance with a 60-second
 * timeout. onNext parses the return code and, for "0" or "1", a PetitionsListInfo. The listener
 * gets the code, that object or null, and the message. onError reports "-1" only before a reply
 * arrives.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.PetitionsListInfo;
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

//RequestType Ifaz.searchActivities
public class GetContingencyPetitionsTask {

    private static final String TAG = GetContingencyPetitionsTask.class.getSimpleName();

    /**
     * Starts as "" and is assigned only after a successful list parse. onNext does not clear it,
     * so it keeps the last code that was parsed successfully.
     */
    private String code = "";

    private OnTaskFinishedListener onTaskFinishedListener;

    private Context mContext;

    /**
     * True from execute until the first reply; onError reports only while it holds.
     */
    private boolean timeout;

    /**
     * Filled for codes "0" and "1", and passed to the listener only with one of those codes.
     */
    private PetitionsListInfo petitionsListInfo;

    public GetContingencyPetitionsTask(Context mContext,
                                       OnTaskFinishedListener onTaskFinishedListener) {

        this.mContext = mContext;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    /**
     * Takes no arguments, because the device IMEI is the only query input.
     */
    public void execute() {

        this.timeout = true;

        String deviceImei = Funciones.getDeviceIMEI(mContext);

        // Formats the header Datetime with the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();

        // The IMEI alone identifies whose petitions are searched.
        String message = SoapRequest.getContingencyPetitionsList(deviceImei);


        String res = "<Request><Header><Id>555562515</Id><Datetime>"+sdf.format(now)+"</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem></Header>" +
                "<Data>" +
                "<RequestType>Ifaz.searchActivities</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+message+"]]></Parameter>" +
                "</Data></Request>";

        // Uses the IMEI-keyed interface instance shared with the other Ifaz requests.
        MQRequestMovistar MQifaz = MQRequestMovistar.getInstanceIfaz(deviceImei);

        // A fixed 60-second limit applies, and observeOn after compose puts the callbacks on the
        // main thread.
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
                        // Cleared first so that a later error on this stream stays silent.
                        timeout = false;

                        String msgError = "";
                        String xmlResponse = "";

                        try {

                            xmlResponse = stompMessage.getPayload();

                            String xmlMNGData = XMLParser.getMNGData(xmlResponse);
                            // Position 0 is the code and position 1 the message.
                            ArrayList<String> content = XMLParser.getReturnCode(xmlMNGData);
                            // Both "0" and "1" are parsed here, while the details task parses only
                            // "0".
                            if(content.get(0).equals("0") || content.get(0).equals("1"))
                                petitionsListInfo = XMLParser.getContingencyToaPetitions(xmlMNGData);

                            // Read after the list parse. If that parse throws, code keeps "" and
                            // the message becomes a fallback one.
                            code = content.get(0);
                            msgError = content.get(1);

                        } catch (SAXException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetContingencyPetitionsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // The catch blocks change only msgError and leave code as it was
                            // before this reply.
                            msgError = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetContingencyPetitionsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgError = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetContingencyPetitionsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // IO failures map to error_1005, the same as the generic case.
                            msgError = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetContingencyPetitionsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgError = mContext.getString(R.string.error_1005);
                        }

                        // If the first reply on an instance fails to parse, code is still "", so
                        // the listener gets "" with null data.
                        onTaskFinishedListener.onFinish(code, (code.equals("0") || code.equals("1")) ? petitionsListInfo : null, msgError);

                    }
                });
    }

}
