/*
 * Sends a CertificacionesHada request built from a CertifyData object with MQ.sendReplyTo and
 * reports pass or fail to the listener given to execute. The constructor creates the progress
 * dialog and reads the MQ timeout from Globales. execute collects the GPS position and builds the
 * SOAP body with the device id and app version. It then wraps the body in the Request envelope and
 * subscribes. A reply counts as success only when its parsed code is "0". Any other code, or a
 * reply that cannot be read, is reported as "-1" with a message.
 */
package com.draritra.toolboxchile.tasks;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.GPSTracker;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.ui.correccion_y_certificacion.CertifyData;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class CertifyIPTVTask {

    /**
     * Created by Funciones.createProgressDialog. onNext and the non-timeout error path dismiss it
     * when it is showing.
     */
    private MaterialDialog dialog;
    private Globales glob;
    private GPSTracker gps;
    private MQRequestMovistar MQ;
    /**
     * True from just before sending until the first reply arrives, and onError reports only while
     * it is set.
     */
    private boolean timeout;
    private ReturnResponse returnResponse;
    private CertifyData certifyData;

    private double latitude = 0;
    private double longitude = 0;

    /**
     * Read once in the constructor, so a later change to the timeout in Globales does not affect a
     * task that is already built.
     */
    private int timeOutMQ;


    public CertifyIPTVTask(CertifyData data) {
        this.certifyData = data;
        dialog = Funciones.createProgressDialog(certifyData.getContext(), "Cargando...");
        // The CertifyData context's application must be a Globales instance, otherwise this cast
        // throws ClassCastException.
        glob = (Globales) certifyData.getContext().getApplicationContext();
        timeOutMQ = glob.getTimeOutMQ();
    }


    public void execute(final OnTaskFinishedListener listener) {

        gps = new GPSTracker(certifyData.getContext());
        // Without a fix, the settings alert is shown but the request is still sent with the
        // previous coordinates, which are 0 on the first run.
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        } else {
            gps.showSettingsAlert();
        }

        timeout = true;
        String deviceImei = Funciones.getDeviceIMEI(certifyData.getContext());
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String datetime = dateFormat.format(new Date());

        // App version taken from the versioncode string resource and sent in the SOAP body.
        String versionCode = certifyData.getContext().getString(R.string.versioncode);

        // Coordinates go in latitude, longitude order as String.valueOf text, so a missing fix
        // sends "0.0" for both.
        String soapRequest = SoapRequest.certificacionesHada(datetime, certifyData.getTechType(), certifyData.getCertType(), String.valueOf(latitude), String.valueOf(longitude),
                certifyData.getApptNumber(), certifyData.getActivityId(), certifyData.getSubscriberId(), certifyData.getHadaId(), certifyData.getSignalName(), certifyData.getRequestingIp(),
                deviceImei, versionCode);

        // The header Id is a fixed literal, so every request from this task carries the same Id.
        // The SOAP body sits in CDATA and must not contain ]]>.
        String request = "<Request>" +
                "<Header>" +
                "<Id>555562515</Id>" +
                "<Datetime>" + dateFormat.format(new Date()) + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.CertificacionesHada</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["
                + soapRequest +
                "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        MQ = MQRequestMovistar.getInstance(deviceImei);
        // RxJava's timeout operator raises a TimeoutException when no message arrives within
        // timeOutMQ seconds, which leads to onError.
        MQ.sendReplyTo(request)
                .timeout(timeOutMQ, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Before a reply, a timeout gives "-2" and any other error gives "-1".
                        // Errors after onNext cleared the flag produce no call.
                        if (timeout) {
                            // Matched by simple class name, so any exception whose type name
                            // contains TimeoutException takes this branch. Both branches post
                            // through runOnUiThread, which requires the context to be an Activity.
                            if (e.getClass().getSimpleName().contains("TimeoutException")) {
                                ((Activity) certifyData.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish("-2", null, "No ha sido posible establecer conexión.\nSe autoriza con observación. Salir y continuar.");
                                    }
                                });
                            } else {
                                ((Activity) certifyData.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        listener.onFinish("-1", null, Funciones.getMessageFromResource(certifyData.getContext(), R.string.error_network_connection_failed));
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {

                        String response;
                        String msg = "";

                        timeout = false;
                        // Reset on every reply so the outcome depends only on this payload and
                        // never on an earlier one.
                        returnResponse = null;

                        try {
                            response = stompMessage.getPayload();
                            String MNGResponse = XMLParser.getMNGData(response);
                            returnResponse = XMLParser.getResponseCode(MNGResponse);
                            // The server's description becomes the message here. If any step above
                            // throws, a catch picks a message resource instead and only prints the
                            // stack trace, with nothing sent to Crashlytics.
                            msg = returnResponse.getDescription();
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            msg = Funciones.getMessageFromResource(certifyData.getContext(), R.string.error_timeout);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            msg = Funciones.getMessageFromResource(certifyData.getContext(), R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            msg = Funciones.getMessageFromResource(certifyData.getContext(), R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            msg = Funciones.getMessageFromResource(certifyData.getContext(), R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            msg = Funciones.getMessageFromResource(certifyData.getContext(), R.string.error_1005);
                        }

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // returnResponse stays null when the payload could not be parsed
                        if (returnResponse != null && returnResponse.getCode().equals("0")) {
                            // On success the listener gets "0" with the server's description and
                            // no data list.
                            listener.onFinish("0", null, msg);
                        } else {
                            // Any other server code, such as "3", becomes "-1" but keeps the
                            // server's description, while a parse failure carries the message
                            // chosen by the catch.
                            listener.onFinish("-1", null, msg);
                        }
                    }
                });
    }
}
