/*
 * Builds a CertifyDsl request from the phone, the TOA value, the device id, the position and the
 * Wi-Fi name, and sends it with MQ.sendReplyTo. execute first collects the GPS fix and SSID and
 * takes a request id from a counter kept in Globales. It then shows the dialog, builds the SOAP
 * body and envelope, and subscribes with a timeout. A reply is parsed into returnResponse and, for
 * code "0", into the certification list res. The listener then receives the server code with res,
 * or with null for other codes. The timeout flag decides whether a later error is still reported.
 */
package com.draritra.toolboxchile.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.GPSTracker;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Certifies the broadband line for a phone over the MQ reply channel, sending the device location
 * and the connected Wi-Fi SSID. A blocking progress dialog stays up until a reply or an error.
 */
public class CertificarDSLTask {

    private String TAG = "CERTIFICAR_DSL_TASK";
    private Globales glob;
    private Context mContext;
    /**
     * Code and description of the latest reply. It is assigned only after the whole reply,
     * certification list included, has been read.
     */
    private ReturnResponse returnResponse;
    private MQRequestMovistar MQ;
    private ProgressDialog dialog;
    /**
     * Certification entries from a reply with code "0". They reach the listener only when that
     * reply's code is "0".
     */
    private ArrayList<String> res;
    private String TOA;
    private String phone;
    /**
     * Both coordinates start at 0 and keep their last value when no location is available, so a
     * first run without a fix sends "0.0" for each.
     */
    private double latitude = 0;
    private double longitude = 0;

    /**
     * Stays empty unless Wi-Fi is connected when execute runs. A value set by an earlier run is
     * kept.
     */
    String wifiSSID = "";

    private Boolean certifyDslCorrecto = false;

    /**
     * True from just before sending until the first reply arrives. onError does nothing once it is
     * false.
     */
    private boolean timeout;

    /**
     * The dialog cannot be dismissed by touch or back, so it stays until onNext or onError
     * closes it.
     */
    public CertificarDSLTask(Context context, String TOA, String phone) {
        this.mContext = context;
        this.glob = (Globales) mContext.getApplicationContext();
        this.TOA = TOA;
        this.phone = phone;
        int themeId;
        // The holo theme follows the dark-theme setting read from Globales at construction time. A
        // later theme switch does not restyle this dialog.
        boolean isDarkTheme = glob.isDarkTheme();
        if (isDarkTheme) {
            themeId = ProgressDialog.THEME_HOLO_DARK;
        } else {
            themeId = ProgressDialog.THEME_HOLO_LIGHT;
        }
        dialog = new ProgressDialog(context, themeId);
        dialog.setMessage("Certificando Banda Ancha...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void execute(final OnTaskFinishedListener onTaskFinishedListener) {

        GPSTracker gps = new GPSTracker(mContext);
        // Without a fix, the settings alert is shown but the request still goes out, carrying the
        // previous coordinates.
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        } else {
            gps.showSettingsAlert();
        }

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wLan = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only a connected Wi-Fi network supplies an SSID. On mobile data wifiSSID keeps its
        // current value.
        if (wLan.getState() == NetworkInfo.State.CONNECTED) {
            final WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = manager.getConnectionInfo();
            // Android's getSSID wraps a UTF-8 name in double quotes, and those quotes are kept.
            // Every '&' becomes 'and' before the name enters the XML request, so "A&B" becomes
            // "AandB".
            wifiSSID = info.getSSID().replace("&", "and");
        }

        String deviceImei = Funciones.getDeviceIMEI(mContext);


        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = dateFormat.format(new Date());

        timeout = true;

        // The counter is read and then advanced, so each execute uses a new id. With the counter
        // at 7, this request carries Id 7 and the next one carries 8. The same id fills the
        // envelope header and the first SOAP parameter.
        long idTask = glob.getIdDSLTask();
        glob.setIdDSLTask(idTask + 1);

        // Shown before the request is sent. onNext or onError closes it.
        dialog.show();

        // phone fills two parameters. Longitude is passed before latitude, both as String.valueOf
        // text such as "-70.65".
        String soapRequest = SoapRequest.certifyDsl(String.valueOf(idTask), date, phone,
                deviceImei, TOA, phone, String.valueOf(longitude), String.valueOf(latitude), wifiSSID);

        String request = "<Request>" +
                "<Header>" +
                "<Id>" + idTask + "</Id>" +
                "<Datetime>" + date + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.CertifyDsl</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["
                + soapRequest +
                "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        MQ = MQRequestMovistar.getInstance(deviceImei);
        // The timeout operator raises a TimeoutException when no message arrives within
        // glob.getTimeOutMQ() seconds. The error then goes to onError and its "-2" branch.
        MQ.sendReplyTo(request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error before any reply reaches the listener. For a timeout,
                        // code "-2" with this message lets the caller continue with an
                        // observation instead of failing; other errors give "-1".
                        if (timeout) {
                            // The test is on the simple class name, so any exception type whose
                            // name contains TimeoutException takes this branch, not only the one
                            // from the timeout operator.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted with runOnUiThread, which requires mContext to be
                                        // an Activity. Dismissal and the listener then run on the
                                        // UI thread, whichever thread delivers the error.
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        onTaskFinishedListener.onFinish("-2", null, "No ha sido posible establecer conexión.\nSe autoriza con observación. Salir y continuar.");
                                    }
                                });
                            } else {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        onTaskFinishedListener.onFinish("-1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {

                        String response;
                        String msg = "";

                        // Cleared before anything else. An error after this reply, such as a
                        // timeout while waiting for a further message, is then not reported as
                        // well.
                        timeout = false;

                        // The dialog closes before parsing, so it is gone whichever catch branch
                        // runs.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        try {
                            response = stompMessage.getPayload();
                            String MNGResponse = XMLParser.getMNGData(response);
                            ReturnResponse parsedResponse = XMLParser.getResponseCode(MNGResponse);
                            msg = parsedResponse.getDescription();

                            // The list is parsed only for code "0". If getCertification throws,
                            // returnResponse is not assigned below and the catch message replaces
                            // the description. For example, a SAXException there yields
                            // error_1001.
                            if (parsedResponse.getCode().equals("0")) {
                                res = XMLParser.getCertification(MNGResponse);
                            }
                            returnResponse = parsedResponse;
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            msg = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            // Each parse failure logs the tag, the stack trace and the raw payload
                            // to Crashlytics, records the exception and picks its own message
                            // resource. A ConnectTimeoutException only changes the message.
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msg = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msg = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msg = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG +
                                    "##cause: " + Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            msg = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }


                        // A null returnResponse means the reply was not fully read. The listener then
                        // gets "-1" with the catch message, or error_1005 when that message is
                        // null.
                        if (returnResponse != null) {
                            // A server code other than "0" passes through unchanged with a null
                            // list, so code "3" reaches the listener as "3".
                            onTaskFinishedListener.onFinish(
                                    returnResponse.getCode(),
                                    (returnResponse.getCode().equals("0")) ? res : null,
                                    msg);
                        } else {
                            onTaskFinishedListener.onFinish(
                                    "-1",
                                    null,
                                    (msg == null) ? Funciones.getMessageFromResource(mContext, R.string.error_1005) : msg
                            );
                        }
                    }
                });
    }

}
