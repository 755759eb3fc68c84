/*
 * Sends one step of a LIV flow, made up of the user's answer plus location, IMEI and optional
 * extras, as an XML request over the LIV message channel, then processes the reply. The reply
 * payload is XML: XMLParser extracts its data block and return code, and only a "0" code leads to
 * a JSON LivResponse being read from it. When that response carries an id, the matching local Liv
 * row is looked up through the ContentResolver and, for known step kinds, a LivDetail row holding
 * the response with send and receive times is inserted. The listener receives a code, the
 * LivResponse or null, and a description; replies that cannot be parsed are logged to Crashlytics
 * and reported as code "2".
 */
package com.draritra.toolboxchile.liv.task;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.liv.model.LivResponse;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.syncadapter.Contract;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class InstructionsFlowStepTask {

    private static final String TAG = InstructionsFlowStepTask.class.getSimpleName();

    private OnTaskFinishedListener taskListener;
    /**
     * Taken from the Activity in execute and kept here because onNext needs it after the reply
     * arrives.
     */
    private ContentResolver contentResolver;
    private MQRequestMovistar MQ;
    /**
     * True from execute until the first reply; onError reports only while it is set, so an error
     * after a reply does not produce a second result.
     */
    private boolean timeout;

    public InstructionsFlowStepTask(OnTaskFinishedListener taskListener){
        this.taskListener = taskListener;
    }

    /**
     * context must be an Activity whose application is a Globales, and ip must be non-null because
     * isEmpty is called on it. b64Image may be null, inputText may be null or empty, and idForm
     * and idHeader may be null, empty or "0"; each of these cases leaves its parameter out. A null
     * value in a required parameter such as latitud is written as the text null by StringBuilder.
     */
    public void execute(final Context context, String imei, String idEventWf, String idGestionLiv,
                        String idGestionDetailLiv, String answer, String ip, String b64Image,
                        String requestType, String latitud, String longitud, Integer idFlow,
                        String inputText, String idForm, String idHeader){
        final Globales globales = (Globales) context.getApplicationContext();
        Activity activity = (Activity) context;
        contentResolver = activity.getContentResolver();

        timeout = true;

        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Captured once so the header Datetime and the datesend value stored later describe the
        // same instant.
        Date date = new Date();


        String id = "1234567";
        String datetime = dateTimeFormat.format(date);

        String sourceSystem = "ToolBox";
        String destinationSystem = "REST";
        String imeiParameter= imei;


        StringBuilder msgSendFlowStepLiv = new StringBuilder("<Request>");

        msgSendFlowStepLiv.append("<Header>")
                .append("<Id>").append(id).append("</Id>")
                .append("<Datetime>").append(datetime).append("</Datetime>")
                .append("<SourceSystem>").append(sourceSystem).append("</SourceSystem>")
                .append("<DestinationSystem>").append(destinationSystem).append("</DestinationSystem>")
                .append("</Header>");

        // RequestType and every parameter up to ANSWER are always written; the optional ones
        // follow in fixed order. IP_ADDRESS is written only for a non-empty ip. B64IMAGE is
        // written for any non-null image, even an empty one.
        msgSendFlowStepLiv.append("<Data>")
                .append("<RequestType>").append(requestType).append("</RequestType>")
                .append("<Parameter Name=\"APPLAT\">").append(latitud).append("</Parameter>")
                .append("<Parameter Name=\"APPLNG\">").append(longitud).append("</Parameter>")
                .append("<Parameter Name=\"IMEI\">").append(imeiParameter).append("</Parameter>")
                .append("<Parameter Name=\"ID_EVENT_WF\">").append(idEventWf).append("</Parameter>")
                .append("<Parameter Name=\"ID_GESTION_LIV\">").append(idGestionLiv).append("</Parameter>")
                .append("<Parameter Name=\"ID_GESTION_DETAIL_LIV\">").append(idGestionDetailLiv).append("</Parameter>")
                .append("<Parameter Name=\"ID_FLOW\">").append(idFlow).append("</Parameter>")
                .append("<Parameter Name=\"ANSWER\">").append(answer).append("</Parameter>")
                .append(ip.isEmpty() ? "" :
                        "<Parameter Name=\"IP_ADDRESS\">" + ip + "</Parameter>"
                )
                .append(b64Image != null ? "<Parameter Name=\"B64IMAGE\">" + b64Image + "</Parameter>" : "")
                .append(inputText != null && !inputText.isEmpty() ? "<Parameter Name=\"INPUTTEXT\">" + inputText + "</Parameter>" : "")
                .append(idForm != null && !idForm.isEmpty() && !idForm.equals("0") ? "<Parameter Name=\"ID_FORM\">" + idForm + "</Parameter>" : "")
                .append(idHeader != null && !idHeader.isEmpty() && !idHeader.equals("0") ? "<Parameter Name=\"ID_HEADER\">" + idHeader + "</Parameter>" : "");

        msgSendFlowStepLiv.append("</Data>")
                .append("</Request>");


        // The channel instance is chosen by the same IMEI that is sent as the IMEI parameter.
        MQ = MQRequestMovistar.getInstanceLiv(imeiParameter);

        // If no reply comes within getTimeOutMQ seconds a TimeoutException is raised; callbacks
        // run on the main thread.
        MQ.sendReplyToLiv(msgSendFlowStepLiv.toString())
                .compose(MQ.applySchedulers())
                .timeout(globales.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<StompMessage>() {
                    @Override
                    public void onError(Throwable e) {

                        // Failing to get any reply reports code "1", distinct from the "2" used
                        // when a reply arrives but cannot be parsed.
                        if (timeout &&
                                e.getClass().getSimpleName().contains("TimeoutException")) {
                            taskListener.onFinish("1", null, context.getString(R.string.error_timeout));
                        } else if (timeout) {
                            taskListener.onFinish("1", null, context.getString(R.string.error_network_connection_failed));
                        }
                    }

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // Cleared first so that a later stream error is ignored once this reply is
                        // being handled.
                        timeout = false;
                        LivResponse livResponse = null;
                        String data = null;
                        // Non-null only when the return code is "0" and the JSON parsed to a
                        // response with an id; it alone decides whether a local row is written.
                        Integer idLiv = null;
                        // Stays "2" when the response can't be parsed
                        String code = "2";
                        // Assigned on every handled path, either from the reply's Return block or
                        // from error_1001 when a caught parse error occurs.
                        String description;

                        try {
                            // getMNGData narrows the payload to its data part; the return code is
                            // read from that part, and on success the JSON body is too.
                            data = XMLParser.getMNGData(stompMessage.getPayload());
                            ReturnResponse returnResponse = XMLParser.getResponseCode(data);
                            description = returnResponse.getDescription();
                            String returnCode = returnResponse.getCode();

                            // A non-"0" code skips the JSON step, so the listener gets that code
                            // and description with null data.
                            if(returnCode.equals("0")) {
                                data = XMLParser.getJSONLivResponse(data);
                                livResponse = new Gson().fromJson(data, LivResponse.class);
                                // Gson returns null for empty input, so this routes that case into
                                // the JsonSyntaxException handler and treats it like malformed
                                // JSON.
                                if (livResponse == null) throw new JsonSyntaxException("empty LIV response");
                                idLiv = livResponse.getIdLiv();
                            }
                            // Reached only if every parse step succeeded; any caught exception
                            // leaves code at "2".
                            code = returnCode;
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            description = Funciones.getMessageFromResource(context, R.string.error_1001);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            description = Funciones.getMessageFromResource(context, R.string.error_1001);
                        } catch (IOException e) {
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            description = Funciones.getMessageFromResource(context, R.string.error_1001);
                            e.printStackTrace();
                        } catch (JsonSyntaxException e) {
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) +
                                    "##response: " + stompMessage.getPayload());
                            FirebaseCrashlytics.getInstance().recordException(e);
                            description = Funciones.getMessageFromResource(context, R.string.error_1001);
                            e.printStackTrace();
                        }

                        // A failed parse, a non-"0" code and a response without an id all leave
                        // idLiv null and end in the else branch.
                        if(idLiv != null) {
                            // Maps the server id_liv to the app's own _id; only the first matching
                            // row is read, and the cursor is closed in finally.
                            Cursor cursor = contentResolver.query(Contract.Liv.CONTENT_URI,
                                    new String[]{"_id"}, "id_liv = ?",
                                    new String[]{String.valueOf(idLiv)}, null);
                            long idLivApp;
                            try {
                                cursor.moveToFirst();
                                idLivApp = cursor.getInt(cursor.getColumnIndex("_id"));
                            } finally {
                                cursor.close();
                            }

                            ContentValues values = new ContentValues();
                            String type = null;
                            // tipoId 0 maps to End, 1 or 2 to Instruccion, 3 to Servicio and 6 to
                            // Procedimiento; any other value, for example 4, leaves type null and
                            // no detail row is stored.
                            switch (livResponse.getTipoId()){
                                case 0:
                                    type = "End";
                                    break;
                                case 1:
                                case 2:
                                    type = "Instruccion";
                                    break;
                                case 3:
                                    type = "Servicio";
                                    break;
                                case 6:
                                    type = "Procedimiento";
                                    break;
                            }

                            if (type != null) {
                                values.put("id_liv_app", idLivApp);
                                values.put("type", type);
                                // data now holds the JSON text from getJSONLivResponse, not the
                                // XML payload.
                                values.put("response", data);
                                // datesend reuses the Date from when the request was built and
                                // datereceived is taken now; a request built at 10:00:00 and
                                // answered at 10:00:03 stores a three-second gap.
                                values.put("datesend", dateTimeFormat.format(date));
                                values.put("datereceived", dateTimeFormat.format(new Date()));
                                contentResolver.insert(Contract.LivDetail.CONTENT_URI, values);
                            }
                            // The listener is called even when no detail row was inserted, with
                            // the parsed response as its data.
                            taskListener.onFinish(code, livResponse, description);
                        }else {
                            taskListener.onFinish(code, null, description);
                        }
                    }
                });
    }

}
