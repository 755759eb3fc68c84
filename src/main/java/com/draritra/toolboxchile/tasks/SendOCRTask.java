/*
 * Sends a DTH certification request with a picture number through the message queue and hands the
 * parsed reply to an OnTaskFinishedListener. execute builds a SOAP body with
 * SoapRequest.getCertifyDTH, wraps it in CDATA inside an MQ Request envelope and subscribes to
 * MQRequestMovistar.sendReplyTo with a timeout. The reply arrives in onNext, which parses the
 * response code and OCR codes; errors raised before any reply arrive in onError. The timeout field
 * is shared between the two callbacks, so a reply, once received, suppresses later error reports.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SendOCRTask
{
    private String code;
    private MQRequestMovistar MQ;
    private Globales glob;
    /**
     * OCR codes parsed from the reply; they are passed to the listener only when the code is "0".
     */
    private ArrayList<String> ocrCodes;
    /**
     * Stays null until a reply is parsed; onNext uses its nullness to tell a parsed reply from a
     * failure inside XMLParser.getResponseCode.
     */
    private ReturnResponse returnResponse;
    private static String TAG = "SendOCRTask";

    private ProgressDialog dialog;
    private Context mContext;
    private OnTaskFinishedListener onTaskFinishedListener;

    /**
     * True from subscription until the first reply arrives; onError reports only while it is still
     * true.
     */
    private boolean timeout;
    private int pictureNumber;
    /**
     * Returned to the listener as the message on success, as a decimal string.
     */
    private int decoPosition;

    public SendOCRTask(Context mContext, int pictureNumber, int decoPosition, OnTaskFinishedListener listener)
    {
        this.mContext = mContext;
        this.glob = (Globales) mContext.getApplicationContext();
        this.pictureNumber = pictureNumber;
        this.decoPosition = decoPosition;
        this.onTaskFinishedListener = listener;

        dialog = new ProgressDialog(mContext);
    }

    public void execute(String activityId, String deco,
                        String cliente, String serieHfc,
                        String eventId, String evtTable,
                        String datoEvento, String idActividad,
                        String datoDecodificador)
    {
        String IMEI = Funciones.getDeviceIMEI(mContext);

        // One timestamp feeds both the SOAP body and the MQ header Datetime, formatted with the
        // device's default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String now = dateFormat.format(new Date());
        String soapRequest = SoapRequest.getCertifyDTH(now, IMEI, pictureNumber, activityId, evtTable, deco, cliente, serieHfc, eventId, datoEvento, idActividad, datoDecodificador);

        // The SOAP request travels as the SOAP_REQUEST parameter inside CDATA, so its markup is
        // carried as text rather than parsed as part of the envelope.
        String mqRequest = "<Request><Header><Id>555562515</Id><Datetime>"+now+"</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.RequestCertifyDTH</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA["+soapRequest+"]]></Parameter></Data></Request>";

        timeout=true;
        MQ = MQRequestMovistar.getInstance(IMEI);

        // The timeout operator turns a missing reply into an error after glob.getTimeOutMQ()
        // seconds, and onError reports that error as a timeout.
        MQ.sendReplyTo(mqRequest)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>()
                {
                    @Override
                    public void onError(Throwable e)
                    {
                        // Skipped once onNext has run, so an error arriving after a reply, such as
                        // the timeout elapsing while waiting for a further item, does not call the
                        // listener a second time.
                        if (timeout)
                        {
                            String className = e.getClass().getSimpleName();

                            // Matching is done on the simple class name. Errors whose name does
                            // not contain "TimeoutException" are reported as a connection failure.
                            if(className.contains("TimeoutException"))
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            else
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage)
                    {
                        timeout=false;

                        String payload = "";
                        String message = "";

                        try
                        {
                            // payload is read first so the Crashlytics logs below can include the
                            // raw reply; if getPayload itself throws, they log an empty string.
                            payload = stompMessage.getPayload();

                            message = XMLParser.getMNGData(payload);
                            // Parsing takes two steps: getMNGData extracts the inner message from
                            // the MQ payload, then getResponseCode and getReturnCodidosOCR read
                            // that message.
                            returnResponse = XMLParser.getResponseCode(message);

                            ocrCodes = XMLParser.getReturnCodidosOCR(message);

                            code  = returnResponse.getCode();

                            // si llego aqui es porque el webservice no dio error de conexion con el servicio de Movistar
                            message = returnResponse.getDescription();
                        }
                        catch (ConnectTimeoutException ex1)
                        {
                            ex1.printStackTrace();

                            code = "-1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        }
                        catch (SAXException ex2)
                        {
                            ex2.printStackTrace();

                            FirebaseCrashlytics.getInstance()
                                    .log("class: " + TAG + "##cause: " + Log.getStackTraceString(ex2) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(ex2);

                            // This "1" reaches the listener only if returnResponse was already
                            // set, for example when getReturnCodidosOCR fails after
                            // getResponseCode succeeded; otherwise the null check below sends
                            // "-1".
                            code = "1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        }
                        catch (ParserConfigurationException ex3)
                        {
                            ex3.printStackTrace();

                            FirebaseCrashlytics.getInstance()
                                    .log("class: " + TAG + "##cause: " + Log.getStackTraceString(ex3) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(ex3);

                            code = "1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        }
                        catch (IOException ex4)
                        {
                            ex4.printStackTrace();

                            FirebaseCrashlytics.getInstance()
                                    .log("class: " + TAG + "##cause: " + Log.getStackTraceString(ex4) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(ex4);

                            code = "1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        }
                        catch (Exception ex5)
                        {
                            ex5.printStackTrace();

                            FirebaseCrashlytics.getInstance()
                                    .log("class: " + TAG + "##cause: " + Log.getStackTraceString(ex5) + "##response: " + payload);
                            FirebaseCrashlytics.getInstance().recordException(ex5);

                            code = "1";
                            message = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // A null returnResponse means getResponseCode never completed, so the code
                        // set by the catch is replaced with "-1" and only the message is kept.
                        if(returnResponse!=null)
                        {
                            // On code "0" the listener gets the OCR codes and decoPosition; for
                            // example, decoPosition 2 yields onFinish("0", ocrCodes, "2"). Any
                            // other code gets null and the response description or error message.
                            onTaskFinishedListener.onFinish(code, (code.equals("0")?ocrCodes:null),
                                    (code.equals("0")?(String.valueOf(decoPosition)):message));
                        }
                        else
                        {
                            // si no hay respuesta del webservice se devuelve el mensaje de error
                            onTaskFinishedListener.onFinish("-1", null, message);
                        }
                    }

                    @Override
                    public void onCompleted()
                    {

                    }
                });
    }
}
