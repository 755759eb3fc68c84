/*
 * Submits an activity suspension form through the message queue and reports "0", "-1" or "-3" to
 * the listener passed to execute. The constructor prepares a themed progress dialog. execute shows
 * that dialog, starts a 30-second connection timer whose retry action reports "-3", builds the
 * Request XML from the PetitionSuspensionRequest and subscribes to the MQ reply. onNext stops the
 * timer, parses the response code, dismisses the dialog and reports the result.
 */
package com.draritra.toolboxchile.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.PetitionSuspensionRequest;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;

public class SendPetitionSuspensionFormularyTask
{
    private Context mContext;
    private MQRequestMovistar MQ;

    private ProgressDialog dialog;
    private ReturnResponse returnResponse;

    private PetitionSuspensionRequest request;
    private String idActivity;

    public SendPetitionSuspensionFormularyTask(Context mContext, MQRequestMovistar MQ, String idActivity, PetitionSuspensionRequest request)
    {
        this.mContext = mContext;
        // Used only here to pick the dialog theme; it is not kept as a field.
        Globales glob = (Globales) mContext.getApplicationContext();
        this.MQ = MQ;
        this.idActivity = idActivity;
        this.request = request;

        dialog = new ProgressDialog(mContext, (glob.isDarkTheme() ?
                ProgressDialog.THEME_HOLO_DARK : ProgressDialog.THEME_HOLO_LIGHT));

    }

    public void execute(View view, OnTaskFinishedListener listener)
    {
        // The user cannot cancel the dialog; it stays up until onNext dismisses it, and the timer
        // started below is also handed the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setMessage("Enviando formulario de suspensión de actividad...");
        dialog.show();

        // The timer gets the dialog, the view and a retry label. The click listener it receives
        // reports "-3" with the timeout message, a code distinct from the "-1" used for failed
        // replies.
        Funciones.startConnectionTimeoutTimer(mContext, 30000, dialog, view, R.string.action_retry, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onFinish("-3", null, mContext.getString(R.string.error_timeout));
            }
        });

        // Repair and install requests differ in request type and in the reason parameter's name.
        // For a repairing request the XML carries RequestType SuspendActivityRepair and a
        // SUSPEND_REASON_REPAIR parameter holding the reason code.
        String type = (request.isRepairing() ? "SuspendActivityRepair" : "SuspendActivityInstall");
        String pType = (request.isRepairing() ? "SUSPEND_REASON_REPAIR" : "SUSPEND_REASON_INSTALL");

        SimpleDateFormat dateFormatSoap = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The IMEI in the request comes from a string resource when the use_testing_imei flag is
        // set; otherwise the device IMEI is read.
        String idImei = (mContext.getResources().getBoolean(R.bool.use_testing_imei) ? mContext.getString(R.string.testing_imei) : Funciones.getDeviceIMEI(mContext));

        StringBuilder builder = new StringBuilder("<Request>");
        builder.append("<Header><Id>12345678</Id><Datetime>?</Datetime><SourceSystem>ToolBox</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header>");
        builder.append("<Data><RequestType>")
                .append(type).append("</RequestType>")
                .append("<Parameter Name=\"ACTIVITY_ID\">").append(idActivity).append("</Parameter>")
                .append("<Parameter Name=\"IMEI\">").append(idImei).append("</Parameter>")
                .append("<Parameter Name=\"CREATED_DATETIME\">").append(dateFormatSoap.format(new Date())).append("</Parameter>")
                .append("<Parameter Name=\"").append(pType).append("\">").append(request.getReason().getCode()).append("</Parameter>");

        // Only install suspensions add a group reason; a repairing request omits this parameter,
        // so getGroupReason is not read for it.
        if (!this.request.isRepairing())
        {
            // SUSPEND_GROUP_REASON_INSTALL

            builder.append("<Parameter Name=\"SUSPEND_GROUP_REASON_INSTALL\">")
                    .append(request.getGroupReason().getCode())
                    .append("</Parameter>");
        }


        builder.append("</Data>").append("</Request>");

        // The MQ passed to the constructor is replaced here by the instance MQRequestMovistar
        // returns for the device IMEI, and that instance is the one sendReplyTo is called on.
        MQ = MQRequestMovistar.getInstance(Funciones.getDeviceIMEI(mContext));
        MQ.sendReplyTo(builder.toString())
                .compose(MQ.applySchedulers())
                .subscribe(new Subscriber<StompMessage>()
                {
                    @Override
                    public void onCompleted()
                    {

                    }

                    @Override
                    public void onError(Throwable e)
                    {
                    }

                    @Override
                    public void onNext(StompMessage stompMessage)
                    {
                        // Stopped as soon as a reply arrives and before parsing, so the timer is
                        // stopped even when parsing fails.
                        Funciones.stopConnectionTimeoutTimer();

                        String message = "";

                        try
                        {
                            // Catch order matters: ConnectTimeoutException is an IOException
                            // subtype and must be caught before IOException, with Exception last.
                            message = XMLParser.getMNGData(stompMessage.getPayload());

                            returnResponse = XMLParser.getResponseCode(message);

                            // si llego aqui es porque el webservice no dio error de conexion con el servicio de Movistar
                            message = returnResponse.getDescription();
                        }
                        catch (ConnectTimeoutException ex1)
                        {
                            ex1.printStackTrace();

                            message = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                        }
                        catch (SAXException ex2)
                        {
                            ex2.printStackTrace();

                            message = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                        }
                        catch (ParserConfigurationException ex3)
                        {
                            ex3.printStackTrace();

                            message = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                        }
                        catch (IOException ex4)
                        {
                            ex4.printStackTrace();

                            message = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                        }
                        catch (Exception ex5)
                        {
                            ex5.printStackTrace();

                            message = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                        }

                        if (dialog.isShowing())
                            dialog.dismiss();

                        // Success needs both a parsed response and code "0". A parse failure
                        // leaves returnResponse null and sends "-1" with the catch's message, and
                        // a code such as "2" sends "-1" with the server's description.
                        if ((returnResponse != null && returnResponse.getCode().equals("0")))
                            listener.onFinish("0", null, message);
                        else
                            listener.onFinish("-1", null, message);
                    }
                });
    }
}
