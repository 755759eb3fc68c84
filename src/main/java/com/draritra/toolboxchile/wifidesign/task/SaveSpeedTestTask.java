/*
 * Sends speed-test data, held as a JSON string, to the WFDESIGN system through MQRequestMovistar
 * and reports the result to an OnTaskFinishedListener without showing a dialog. execute wraps the
 * SOAP body from SoapRequest.saveSpeedTest in an XML Request envelope, sends it with a 60-second
 * timeout and handles callbacks on the Android main thread. Three codes reach the listener: "0"
 * when the reply's return code is 0, "1" when the reply has another code or cannot be parsed, and
 * "-1" when the stream fails before any reply.
 */
package com.draritra.toolboxchile.wifidesign.task;

import android.content.Context;

import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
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

public class SaveSpeedTestTask {

    private Context mContext;
    private MQRequestMovistar MQ;
    /**
     * True from execute until onNext runs; onError only reports while it is still true, so an
     * error after a reply is dropped.
     */
    private boolean timeout;
    private String json;
    private String idUser;

    public SaveSpeedTestTask(Context mContext,String idUser,String json){
        this.mContext = mContext;
        this.idUser = idUser;
        this.json = json;
    }

    public void execute(final OnTaskFinishedListener listener){
        timeout = true;
        MQ = MQRequestMovistar.getInstanceWifiDesign(idUser);

        // The JSON string is handed to SoapRequest as is; this class does not parse or check it.
        String soap = SoapRequest.saveSpeedTest(json);
        String request = "<Request><Header><Id>12345678</Id><Datetime>"+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) +"</Datetime><SourceSystem>APP</SourceSystem><DestinationSystem>WFDESIGN</DestinationSystem></Header><Data><RequestType>OutputRequest.saveTestVelocidad</RequestType><Parameter Name=\"SOAP_REQUEST\"><![CDATA["+soap+"]]></Parameter></Data></Request>";
        // If no reply arrives within 60 seconds, the timeout operator raises a TimeoutException,
        // which is reported with the timeout message.
        MQ.sendReplyToWifiDesign(request).timeout(60L, TimeUnit.SECONDS)
                .compose(MQ.applySchedulers())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if(timeout) {
                            if(e.getClass().getSimpleName().contains("TimeoutException")){
                                // Errors before any reply use code "-1", which keeps them apart
                                // from the "1" sent when a reply arrives but is not a success.
                                listener.onFinish("-1", null,mContext.getString(R.string.error_timeout));
                            } else {
                                listener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        timeout = false;
                        ArrayList<String> arr = null;
                        String text = "";
                        String response = stompMessage.getPayload();

                        try {
                            // The code is read from index 0 and the message from index 1 of
                            // getReturnCode's list. Parse failures leave arr null and replace the
                            // message with error_1001, error_1002, the connection message or
                            // error_1005, depending on the exception.
                            text = XMLParser.getMNGData(response);
                            arr = XMLParser.getReturnCode(text);
                            text = arr.get(1);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            text = mContext.getString(R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            text = mContext.getString(R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            text = mContext.getString(R.string.error_network_connection_failed);
                        }catch (Exception e) {
                            e.printStackTrace();
                            text = mContext.getString(R.string.error_1005);
                        }

                        // For example, a list ["0", "OK"] gives code 0 with message OK, while
                        // ["3", "X"] gives code 1 with message X.
                        if(arr!=null && arr.get(0).equals("0"))
                            listener.onFinish(arr.get(0), null,text);
                        else
                            listener.onFinish("1", null,text);
                    }
                });
    }

}
