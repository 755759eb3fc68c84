/*
 * Asks the manager system, over the STOMP message queue, to activate a set of decoder and card
 * serial pairs ("App.RequestAltaDTH"), then reports the reply to a listener given at construction.
 * The constructor normalises each serial line to "X;Y" with formatoSeriales and creates a
 * MyLocationListener, whose coordinates are read when execute runs. execute builds the SOAP body
 * from Globales (phone, TOA number, activity id), the coordinates, the serials and the attempt
 * number, and sends it with a fixed 60-second timeout. The reply is parsed into a ReturnResponse,
 * and its code and description are passed on. The timeout flag works as in ActionButtonTask.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.daemon.MyLocationListener;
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

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ActivateDeco {

    /**
     * Prefix used in the Crashlytics log lines written when parsing fails.
     */
    private static final String TAG = "ActivateDeco";

    //----------------------------------------------------------------------------------------------
    // CLASS OBJECTS
    //----------------------------------------------------------------------------------------------

    private Context mContext;
    /**
     * Given at construction, because execute takes no argument.
     */
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Attempt number, passed unchanged into SoapRequest.activateDeco.
     */
    private int altadecoNumintento;
    private Globales glob;
    private boolean timeout;
    /**
     * Read only in execute, so the request carries whatever latitude and longitude it holds at
     * that moment.
     */
    private MyLocationListener mL;
    /**
     * Already in "X;Y" form; built once and reused on every execute.
     */
    private ArrayList<String> Serials;
    /**
     * Kept as a field, and cleared before each reply is parsed.
     */
    private ReturnResponse returnResponse;

    //----------------------------------------------------------------------------------------------
    // TASK
    //----------------------------------------------------------------------------------------------

    public ActivateDeco(Context context, ArrayList<String> serialsLine, int altadecoNumintento, OnTaskFinishedListener onTaskFinishedListener){
        this.mContext = context;
        this.glob = (Globales) mContext.getApplicationContext();
        this.mL = new MyLocationListener(mContext);
        this.Serials = formatoSeriales(serialsLine);
        this.altadecoNumintento = altadecoNumintento;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    /**
     * Turns each "Deco: X\nTarjeta: Y" line into "X;Y". For example, "Deco: 123\nTarjeta: 456"
     * becomes "123;456". The screen's "Deco N;SerieDeco&X;SerieTarjeta&Y" also becomes "X;Y".
     */
    private ArrayList<String> formatoSeriales(ArrayList<String> serialsLine){
        // An empty input gives an empty list, and the output keeps the input's order, one entry
        // per line.
        ArrayList<String> serials= new ArrayList<>();
        for (int i = 0; i < serialsLine.size(); i++){
            // The two plain replaces handle the "Deco:" format, and the anchored regex handles the
            // screen format. For example, "Deco 2;SerieDeco&A1;SerieTarjeta&B2" becomes "A1;B2". A
            // line in neither format passes through unchanged.
            String seriaFormateada = serialsLine.get(i).replace("Deco: ", "").replace("\nTarjeta: ", ";").replaceFirst("^Deco \\d+;SerieDeco&(.*);SerieTarjeta&", "$1;");
            serials.add(seriaFormateada);
        }
        return serials;
    }

    public void execute(){
        // Reset so that a reply to an earlier execute does not hide errors for this one.
        timeout = true;

        // ------------------------------------ CREACION ENCABEZADOS REQUEST ------------------------------------

        String deviceIMEI = Funciones.getDeviceIMEI(mContext);
        String Fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        // Same fixed header Id as the other request tasks.
        String idINT = "555562515";

        // Coordinates are turned to text with Double.toString; for example, -33.45 becomes
        // "-33.45".
        String soapRequest = SoapRequest.activateDeco(Fecha, deviceIMEI, "", glob.getPhone(), glob.getToaNumber(), glob.getIdActivity(), Double.toString(this.mL.getLatitude()), Double.toString(mL.getLongitude()), this.Serials, this.altadecoNumintento);

        // Con XML
        String payloadXML = "<Request>" +
                "<Header>" +
                "<Id>" + idINT + "</Id>" +
                "<Datetime>" + Fecha + "</Datetime>" +
                "<SourceSystem>App</SourceSystem>" +
                "<DestinationSystem>MANAGER</DestinationSystem>" +
                "</Header>" +
                "<Data>" +
                "<RequestType>App.RequestAltaDTH</RequestType>" +
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" + soapRequest + "]]></Parameter>" +
                "</Data>" +
                "</Request>";

        MQRequestMovistar MQR = MQRequestMovistar.getInstance(deviceIMEI);
        // Unlike ActionButtonTask, the limit here is a fixed 60 seconds, not glob.getTimeOutMQ().
        MQR.sendReplyTo(payloadXML)
                .timeout(60, TimeUnit.SECONDS)
                .compose(MQR.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error before a reply reaches the listener, a timeout with its own
                        // message.
                        if (timeout){
                            // Substring match on the class name, so any exception whose name
                            // contains "TimeoutException" counts as a timeout.
                            String errorClass = e.getClass().getSimpleName();
                            if (errorClass.contains("TimeoutException"))
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            else
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared before parsing, so that a later error on this subscription
                        // cannot call the listener again.
                        timeout = false;

                        // PARSEO RESPUESTA
                        returnResponse = null;
                        // The description becomes the error text only when parsing succeeds; each
                        // catch below overwrites it.
                        String errorMessage = "";
                        try {
                            String payloadResponse = XMLParser.getMNGData(stompMessage.getPayload());
                            returnResponse = XMLParser.getResponseCode(payloadResponse);
                            // If getResponseCode returns null, this line throws
                            // NullPointerException. The catch-all then sets error_1005, and the
                            // listener receives "-5".
                            errorMessage = returnResponse.getDescription();
                        } catch (SAXException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // SAX errors give error_1001, parser configuration errors give
                            // error_1002, and I/O and other errors give error_1005, each logged
                            // with the raw payload.
                            errorMessage = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1005);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            errorMessage = mContext.getString(R.string.error_1005);
                        }

                        // The response's own code is passed on, success or not, with its description
                        // as data (on "200" the rejected decos' indexes). "-5" marks a reply
                        // that produced no ReturnResponse and is paired with the parse error
                        // string.
                        if (returnResponse != null)
                            onTaskFinishedListener.onFinish(returnResponse.getCode(), returnResponse.getDescription(), errorMessage);
                        else
                            onTaskFinishedListener.onFinish("-5", null, errorMessage);
                    }
                });
    }
}
