/*
 * Asks the WFDESIGN system, over the message queue, to calculate a recommendation from measured
 * points, then passes the parsed reply to an OnTaskFinishedListener. The constructor only stores
 * the measurement arrays. execute shows a progress dialog, turns each array into JSON text, places
 * the SOAP body built by SoapRequest.getRecomendation in an XML envelope, and sends it through the
 * instance returned by MQRequestMovistar.getInstanceWifiDesign. The timeout flag is shared by the
 * subscriber's callbacks: it stays true until the first reply arrives, and onError reports only
 * while it is still true. Every path that calls the listener dismisses the dialog first.
 */
package com.draritra.toolboxchile.wifidesign.task;

import android.app.Dialog;
import android.content.Context;

import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class GetRecomendationTask {

    private Context mContext;
    private MQRequestMovistar MQ;
    private Dialog dialog ;
    /**
     * True from the start of execute until onNext runs, so onError stays silent once a reply has
     * been handled and the listener is not called twice.
     */
    private boolean timeout;
    private final String userId;

    private final float [] points;
    private final int [] levels;
    private final String routerPosition;
    private final String idOrden;
    private final float[] distances;
    private final boolean is5Ghz;
    private final int[] rssi;
    private final int[] position;

    /**
     * The arrays are stored as references, not copies, so any change the caller makes before
     * execute runs shows up in the request.
     */
    public GetRecomendationTask(Context context, String idUser,
                                float [] points,
                                int []levels,
                                String routerPosition,
                                String idOrden,
                                float [] distances,
                                boolean is5Ghz,
                                int [] rssi,
                                int []position){
        mContext = context;
        userId = idUser;
        this.points = points;
        this.levels = levels;
        this.routerPosition = routerPosition;
        this.idOrden = idOrden;
        this.distances = distances;
        this.is5Ghz = is5Ghz;
        this.rssi = rssi;
        this.position = position;
    }

    /**
     * The listener receives "0" with the recommendation JSON on success, or "1" with no JSON and a
     * message otherwise.
     */
    public void execute(final OnTaskFinishedListener listener){
        dialog = Funciones.createProgressDialog(mContext,"Cargando información...");
        dialog.show();
        // Set before subscribing so that an error arriving before any reply is reported.
        timeout = true;
        MQ = MQRequestMovistar.getInstanceWifiDesign(userId);

        // Each array goes into a one-element list, so the resulting JSONArray holds the whole
        // array as its single element rather than one element per value.
        JSONArray jPoints = new JSONArray(Collections.singletonList(points));
        JSONArray jLevels = new JSONArray(Collections.singletonList(levels));
        JSONArray jDistances = new JSONArray(Collections.singletonList(distances));
        JSONArray jRssi = new JSONArray(Collections.singletonList(rssi));
        JSONArray jPosition = new JSONArray(Collections.singletonList(position));

        // The band flag is sent as text: true becomes "1" and false becomes "0".
        String soapRequest = SoapRequest.getRecomendation(jPoints.toString(), jLevels.toString(), routerPosition,
                idOrden, jDistances.toString(), (is5Ghz)?"1":"0", jRssi.toString(), jPosition.toString());

        // The header timestamp uses the pattern year-month-day hours:minutes:seconds in the
        // device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());

        // The SOAP body sits inside CDATA, so its tags travel as the text of the Parameter element
        // instead of being parsed as part of the envelope.
        String xml = "<Request>" +
                        "<Header>" +
                            "<Id>12345678</Id>" +
                            "<Datetime>"+currentDateandTime+"</Datetime>" +
                            "<SourceSystem>APP</SourceSystem>" +
                            "<DestinationSystem>WFDESIGN</DestinationSystem>" +
                        "</Header>" +
                        "<Data>" +
                            "<RequestType>OutputRequest.calculateRecomendation</RequestType>" +
                            "<Parameter Name=\"SOAP_REQUEST\"><![CDATA["+soapRequest+"]]></Parameter>" +
                        "</Data>" +
                    "</Request>";

        // The reply stream has a 60-second limit, and results are delivered on the main thread so
        // the dialog and the listener can touch the UI.
        MQ.sendReplyToWifiDesign(xml)
                .timeout(60, TimeUnit.SECONDS)
                .compose(MQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // Only an error raised before any reply reaches the listener, with code "1".
                    if(timeout && e.getClass().getSimpleName().contains("TimeoutException")){
                        if (dialog.isShowing())
                            dialog.dismiss();


                        listener.onFinish("1",null, mContext.getString(R.string.error_timeout));
                    } else if(timeout){
                        if (dialog.isShowing())
                            dialog.dismiss();
                        listener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                    }
                }

                @Override
                public void onNext(StompMessage stompMessage) {
                    // Cleared first so that a later error on the same stream, such as the timeout,
                    // is ignored.
                    timeout = false;

                    String json = null;
                    ArrayList<String> returnCode = null;
                    String msg = null;
                    try {
                        String mngData = XMLParser.getMNGData(stompMessage.getPayload());
                        ArrayList<String> code = XMLParser.getReturnCode(mngData);
                        // Index 0 of the parsed list is the return code and index 1 is its
                        // message; the message reaches the listener only on failure.
                        msg = code.get(1);

                        if (code.get(0).equals("0"))
                            json = XMLParser.getRecomendation(mngData);
                        // Assigned only after the recommendation has been read, so if get(1) or
                        // getRecomendation throws, returnCode stays null and the failure branch
                        // runs with the catch's message.
                        returnCode = code;

                    } catch (SAXException e) {
                        e.printStackTrace();
                        msg = mContext.getString(R.string.error_1001);

                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                        msg = mContext.getString(R.string.error_1002);

                    } catch (IOException e) {
                        e.printStackTrace();
                        msg = mContext.getString(R.string.error_network_connection_failed);

                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = mContext.getString(R.string.error_1005);

                    }

                    if (dialog.isShowing())
                        dialog.dismiss();

                    // Example: a reply coded ["0", "OK"] gives onFinish("0", json, null), and a
                    // reply coded ["2", "no data"] gives onFinish("1", null, "no data").
                    if (returnCode!=null && returnCode.get(0).equals("0"))  {
                        listener.onFinish(returnCode.get(0), json, null);
                    }else{
                        listener.onFinish("1", null, msg);
                    }
                }
            });

    }

}
