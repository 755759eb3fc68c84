/*
 * Tells the server about one notification id over the MQ link and waits glob.getTimeOutMQ()
 * seconds for the reply. onNext parses the reply into the returnResponse field and picks a
 * message, either the server description or a resource string for each parse failure. Nothing is
 * passed to a caller. Timeouts and send errors end in the empty onError.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;

import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ControlNotificacionTask
{

	private static String TAG = ControlNotificacionTask.class.getSimpleName();
	private String idNotification;
	/**
	 * Replaced by each reply that parses. When parsing throws it keeps its previous value, which
	 * is null on the first run.
	 */
	private ReturnResponse returnResponse;
	private Context mContext;
	private Globales glob;
	private MQRequestMovistar MQ;

	public ControlNotificacionTask(Context mContext, String idNotification)
	{
		this.mContext 			= mContext;
		// The application context must be a Globales, or this cast throws ClassCastException.
		this.glob 				= (Globales) mContext.getApplicationContext();
		this.idNotification 	= idNotification;
	}

	public void execute()
	{
		String imei = Funciones.getDeviceIMEI(mContext);
		// The same timestamp goes into the header and into the SOAP body.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		String request = "<Request>"
						+     "<Header>"
						+         "<Id>555562515</Id>"
						+         "<Datetime>" + date + "</Datetime>"
						+         "<SourceSystem>App</SourceSystem>"
						+         "<DestinationSystem>MANAGER</DestinationSystem>"
						+     "</Header>"
						+     "<Data>"
						+         "<RequestType>App.ControlNotification</RequestType>"
						+         	"<Parameter Name=\"SOAP_REQUEST\">"
	                    +	    "<![CDATA[" + SoapRequest.controlNotification(date, imei, idNotification) + "]]>"
	                    +	"</Parameter>"
						+     "</Data>"
						+ "</Request>";

		MQ = MQRequestMovistar.getInstance(imei);
		MQ.sendReplyTo(request).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).compose(MQ.applySchedulers()).subscribe(new Subscriber<StompMessage>()
		{
			@Override
			public void onCompleted() {}

			@Override
			public void onError(Throwable e) {}

			@Override
			public void onNext(StompMessage message)
			{
				// Holds the server description on success or a resource message on failure. It
				// goes out of scope when onNext returns.
				String messageUI = null;
				try
				{
					String mngData = XMLParser.getMNGData(message.getPayload());
					returnResponse = XMLParser.getResponseCode(mngData);
					messageUI = returnResponse.getDescription();
				}
				catch (ConnectTimeoutException e)
				{
					e.printStackTrace();
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
				}
				catch (SAXException e)
				{
					// Java takes the first matching catch, so SAXException and
					// ParserConfigurationException must stay above the generic Exception catch, or
					// they would get error_1005.
					e.printStackTrace();
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_1001);
				}
				catch (ParserConfigurationException e)
				{
					e.printStackTrace();
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_1002);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// Unlike ConsultaWebPotenciaTask, an IOException here maps to
					// error_network_connection_failed, not error_1005.
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// None of these catches logs to Crashlytics.
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_1005);
				}
			}

		});
	}

}
