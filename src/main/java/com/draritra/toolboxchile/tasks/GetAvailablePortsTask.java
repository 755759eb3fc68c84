/*
 * Requests the list of ports available for change for one activity through the interface message
 * queue and passes the result to an OnTaskFinishedListener on the main thread. execute builds the
 * SOAP body from idActivity, wraps it in the XML envelope with RequestType
 * Ifaz.portsAvailablesForChange, and sends it on the IMEI-keyed Ifaz queue instance with a fixed
 * 60-second timeout. onNext parses the reply's return code and, for codes "0" or "1", the port
 * list. The listener receives that code with the list, or "-1" with null. The timeout flag lets
 * onError report only before a reply arrives.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.PortItem;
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

//RequestType Ifaz.portsAvailablesForChange
public class GetAvailablePortsTask {

    private static final String TAG = GetAvailablePortsTask.class.getSimpleName();

    private OnTaskFinishedListener onTaskFinishedListener;

    /**
     * Holds the parsed code and description. As a field it is not cleared in onNext, so on a
     * reused instance it keeps the previous reply's value until reassigned.
     */
    private ReturnResponse returnResponse;
    /**
     * Stays null unless a reply with code "0" or "1" is parsed; a null list makes onNext report
     * "-1".
     */
    private List<PortItem> portsList = null;

    private Context mContext;
    private Globales glob;

    /**
     * True from the start of execute until the first reply, and checked by onError before it
     * reports anything.
     */
    private boolean timeout;


    public GetAvailablePortsTask(Context mContext,
                                 OnTaskFinishedListener onTaskFinishedListener) {

        this.mContext = mContext;
        this.onTaskFinishedListener = onTaskFinishedListener;
        // The cast requires the application object to be a Globales.
        glob = (Globales) mContext.getApplicationContext();
    }

    /**
     * idActivity goes unchanged into SoapRequest.getAvailablePortList.
     */
    public void execute(String idActivity) {

        // Set before the request is built, so any failure before onNext clears it is reported by
        // onError.
        this.timeout = true;

        String deviceImei = Funciones.getDeviceIMEI(mContext);

        // Formats the header Datetime with the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();

        String message = SoapRequest.getAvailablePortList(idActivity);

        // The SOAP body rides inside CDATA, so its markup is not parsed as part of the envelope.
        String res = "<Request><Header><Id>555562515</Id><Datetime>" + sdf.format(now) + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem></Header>" +
                "<Data>" +
                "<RequestType>Ifaz.portsAvailablesForChange</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + message + "]]></Parameter>" +
                "</Data></Request>";

        // Uses the Ifaz instance and sendReplyToIfaz rather than the default queue used by the
        // fiber-data request.
        MQRequestMovistar MQifaz = MQRequestMovistar.getInstanceIfaz(deviceImei);
        // The 60-second limit is fixed and does not read Globales. observeOn comes after compose,
        // so the subscriber runs on the main thread regardless of the composed schedulers.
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
                        // A timeout is reported as "-1" with the timeout text, not as the
                        // server's "1" (no ports).
                        if (timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        else if (timeout)
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared first so that a later onError on this stream does not call the
                        // listener again.
                        timeout = false;

                        String msgError = "";
                        String xmlResponse = "";

                        try {

                            xmlResponse = stompMessage.getPayload();

                            String xmlMNGData = XMLParser.getMNGData(xmlResponse);
                            // getResponseCode gives a code and a description read from the
                            // unwrapped manager data.
                            returnResponse = XMLParser.getResponseCode(xmlMNGData);

                            // Only codes "0" and "1" have their body read for ports; a code such
                            // as "2" leaves portsList null and the listener gets "-1".
                            if(returnResponse.getCode().equals("0") || returnResponse.getCode().equals("1"))
                                portsList = XMLParser.getAvailablePortsList(xmlMNGData);

                            // The description is forwarded even on success, so the listener may
                            // get a non-empty message with code "0".
                            msgError = returnResponse.getDescription();

                        } catch (SAXException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetAvailablePortsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // The catch blocks set only msgError, and the final check then routes
                            // these cases to "-1".
                            msgError = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetAvailablePortsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgError = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetAvailablePortsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // IO failures use error_1005 here, not the network-failure text.
                            msgError = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: GetAvailablePortsTask##cause: " + Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msgError = mContext.getString(R.string.error_1005);
                        }

                        // All conditions must hold to forward the server code. The null check
                        // keeps an early parse failure from throwing NullPointerException and
                        // sends "-1" instead.
                        if(returnResponse != null && (returnResponse.getCode().equals("0") || returnResponse.getCode().equals("1")) && portsList != null)
                            onTaskFinishedListener.onFinish(returnResponse.getCode(), portsList, msgError);
                        else
                            onTaskFinishedListener.onFinish("-1", null, msgError);
                    }
                });
    }


}
