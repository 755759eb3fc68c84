/*
 * Asks the manager backend over the message queue for this device's app configuration and applies
 * the reply to shared state. execute builds an XML envelope around a SOAP configuration request
 * and sends it with a reply-to and a timeout. The subscriber's onNext parses the single reply:
 * technician details go into Globales, server buttons update the static Funciones.gridButtons map,
 * and the return code decides what the OnTaskFinishedListener receives. The timeout field links
 * onNext and onError so that only failures before a reply are reported. puedeUsarApp is only ever
 * cleared, so each execute needs a fresh instance.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.Boton;
import com.draritra.toolboxchile.objects.ButtonState;
import com.draritra.toolboxchile.objects.GridButton;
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

public class ConfiguracionesTask {
    /**
     * Prefix written into every Crashlytics log line from the parse-failure catches.
     */
    private static String TAG = "ConfiguracionesTask";

    private Context mContext;
    private Globales glob;
    private String tipoApp;
    private MaterialDialog progressDialog;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Numeric return code of the reply, or -1 when handling the reply threw; the final listener
     * dispatch reads it.
     */
    private int code;
    /**
     * The server button flagged as an update; it reaches the listener only when the return code is
     * -2.
     */
    private Boton actualizar;
    /**
     * Set true for each server button processed on a zero return code; stays false when the button
     * list is empty.
     */
    private Boolean ok = false;
    /**
     * Starts true and is only set false, by a nonzero server code; when false the listener gets
     * "-2" whatever the code was.
     */
    private Boolean puedeUsarApp = true;
    /**
     * Return-code pair from XMLParser.getReturnCode: index 0 is the numeric code as text, index 1
     * the server message.
     */
    private ArrayList<String> retorno = new ArrayList<>();
    private MQRequestMovistar MQ;

    private boolean timeout;

    public ConfiguracionesTask(Context context, OnTaskFinishedListener onTaskFinishedListener) {
        mContext = context;
        // The application object must be Globales, otherwise this cast throws ClassCastException
        // at construction.
        glob = (Globales) context.getApplicationContext();
        this.onTaskFinishedListener = onTaskFinishedListener;
        // App type string from resources, sent inside the SOAP request.
        tipoApp = mContext.getResources().getString(R.string.tipoApp);
    }

    public void execute() {
        // The device id goes into the SOAP body and also selects the MQRequestMovistar instance.
        String deviceId = Funciones.getDeviceIMEI(mContext);
        String appVersion = mContext.getResources().getString(R.string.versioncode);

        Date d = new Date();
        // One timestamp, formatted in the default locale, is used in both the envelope header and
        // the SOAP body.
        String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(d);


        // The SOAP request sits in a CDATA section of the manager envelope, so its markup travels
        // as text in the SOAP_REQUEST parameter instead of being parsed as envelope elements.
        final String request = "<Request><Header><Id>555562515</Id><Datetime>" + fecha +
                "</Datetime><SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header><Data><RequestType>App.Configuraciones</RequestType>"+
                "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                SoapRequest.getConfiguraciones(fecha, deviceId, appVersion, tipoApp) +
                "]]></Parameter></Data></Request>";


        // Set before subscribing so that an error arriving before any reply is reported by
        // onError; onNext clears it.
        timeout = true;
        MQ = MQRequestMovistar.getInstance(deviceId);
        // If no reply arrives within glob.getTimeOutMQ() seconds, the Rx timeout operator emits a
        // TimeoutException, which onError recognises by its class simple name.
        MQ.sendReplyTo(request)
                .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>() {
                    String resultado;
                    // Starts empty so the Crashlytics log has a defined response text even when
                    // reading the payload throws.
                    String xmlResponse = "";
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only an error before any reply reaches the listener, always as "-1":
                        // a timeout with the timeout message, any other with the connection one.
                        if(timeout && e.getClass().getSimpleName().contains("TimeoutException"))
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                        else if(timeout)
                            onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_network_connection_failed));
                    }

                    @Override
                    public void onNext(StompMessage stompMessage) {
                        // After the first reply, onError ignores later stream errors because this
                        // flag is false.
                        timeout = false;
                        try {
                            xmlResponse = stompMessage.getPayload();
                            // Extracts the SOAP response carried inside the manager envelope; all
                            // further parsing works on that inner XML.
                            String xmlSoap = XMLParser.getMNGData(xmlResponse);
                            ArrayList<Boton> botones = XMLParser.getConfiguraciones(xmlSoap, glob);
                            ArrayList<String> datoTecnicos = XMLParser.getDatosTecnico(xmlSoap,mContext);
                            //VARIABLE DATOS TECNICO
                            if (datoTecnicos.size() > 0) {
                                // Positions are fixed: 0 name, 1 RUT, 2 NFC profile, 3 activity, 4
                                // company, 5 phone. An empty entry keeps the value already in
                                // Globales, and a non-empty list with fewer than six entries
                                // throws and ends in the generic Exception catch.
                                if (!datoTecnicos.get(0).isEmpty()) {
                                    glob.setTechnicianName(datoTecnicos.get(0));
                                }
                                if (!datoTecnicos.get(1).isEmpty()) {
                                    glob.setTechnicianRUT(datoTecnicos.get(1));
                                }
                                if (!datoTecnicos.get(2).isEmpty()) {
                                    glob.setNFCProfile(datoTecnicos.get(2));
                                }

                                if (!datoTecnicos.get(3).isEmpty()) {
                                    glob.setTechnicianActivity(datoTecnicos.get(3));
                                }

                                if (!datoTecnicos.get(4).isEmpty()) {
                                    glob.setTechnicianCompany(datoTecnicos.get(4));
                                }
                                if (!datoTecnicos.get(5).isEmpty()) {
                                    glob.setTechnicianPhone(datoTecnicos.get(5));
                                }
                            }
                            retorno = XMLParser.getReturnCode(xmlSoap);
                            // For example, a return code of "-2" gives code -2 and takes the
                            // update branch below, while "0" takes the success branch.
                            code = Funciones.stringToInt(retorno.get(0));
                            if (code != 0) {
                                resultado = retorno.get(1);
                                // This routes the final dispatch to report "-2" for any nonzero
                                // code: a server code 3 still reaches the listener as "-2", with
                                // the server message.
                                puedeUsarApp = false;
                                if (code == -2) {
                                    // The break makes the first update button win here, and the
                                    // listener receives that button to offer the update.
                                    for (Boton boton : botones) {
                                        if (boton.isActualizacion()) {
                                            actualizar = boton;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // On success every button is applied; if several are flagged as
                                // updates, the last one is kept in actualizar.
                                for (Boton boton : botones) {
                                    if (boton.isActualizacion()) {
                                        actualizar = boton;
                                    } else {
                                        // Two ids carry values instead of button states:
                                        // ID_USER_MEU stores the name as the user id, and
                                        // isAvailableTestCU is true only when the name is exactly
                                        // "SI".
                                        if(boton.getId().equals("ID_USER_MEU")) {
                                            glob.setUserIdMeu(boton.getName());
                                        } else if(boton.getId().equals("isAvailableTestCU")) {
                                            glob.setAvailableTestCU(boton.getName().equals("SI"));
                                        }else {
                                            // A server button state sets the enabled flag of the fixed menu button of that title.
                                            ButtonState state = new ButtonState(boton.getId(), boton.getName(), boton.isEnabled());
                                            // Titles missing from the static map are ignored. A
                                            // known entry is replaced with a new GridButton that
                                            // keeps image, title and count, so only the enabled
                                            // state changes.
                                            GridButton fixed = Funciones.gridButtons.get(state.getBoton());
                                            if (fixed != null)
                                                Funciones.gridButtons.put(state.getBoton(), new GridButton(fixed.getImagen(), fixed.getTitulo(), fixed.getCantidad(), state.getEstado()));
                                        }
                                    }
                                    ok = true;
                                }
                                // Success text handed to the listener together with code 0.
                                resultado = "BLOQUEO OK";
                            }
                        } catch (ConnectTimeoutException cte) {
                            // Every catch sets code -1 and a resource message but leaves
                            // puedeUsarApp as it was, so the listener gets "-1" unless a nonzero
                            // server code was already read. This catch only prints the stack
                            // trace; the others also log the raw response to Crashlytics.
                            cte.printStackTrace();
                            code = -1;
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            code = -1;
                            // The raw reply is attached to the Crashlytics log so the failing XML
                            // is seen beside the recorded exception.
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        } catch (ParserConfigurationException e) {
                            e.printStackTrace();
                            code = -1;
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        } catch (IOException e) {
                            e.printStackTrace();
                            code = -1;
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        } catch (Exception e) {
                            e.printStackTrace();
                            code = -1;
                            FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + android.util.Log.getStackTraceString(e) + "##response: " + xmlResponse);
                            FirebaseCrashlytics.getInstance().recordException(e);
                            resultado = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        // Worked cases: server code -2 gives ("-2", the update button or null if
                        // none is flagged, server message); server code 7 gives ("-2", null,
                        // server message); code 0 gives ("0", null, "BLOQUEO OK"); a parse failure
                        // gives ("-1", null, resource message).
                        if (!puedeUsarApp && code == -2) {
                            onTaskFinishedListener.onFinish(String.valueOf(-2), actualizar, resultado);
                        } else if (!puedeUsarApp) {
                            onTaskFinishedListener.onFinish(String.valueOf(-2), null, resultado);
                        }else {
                            onTaskFinishedListener.onFinish(String.valueOf(code), null, resultado);
                        }

                    }
                });
    }
}
