/*
 * Sends one neighbors-power query for a phone number and area over the MQ link and waits up to 60
 * seconds for the reply. The constructor already shows a progress dialog, and only the subscriber
 * callbacks started by execute dismiss it, so execute must be called after construction. The
 * timeout field is shared by onNext and onError: execute sets it, the first reply clears it, and
 * onError reports only while it is still set. The reply passes through XMLParser, which gives the
 * code, the description and, for code "0", the list.
 */
package com.draritra.toolboxchile.tasks;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.objects.WebPotenciaObject;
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

/**
 * Runs one neighbors-power query and reports once to the listener. Code "0" comes with the parsed
 * WebPotenciaObject list. Any other server code comes with null data. "-1" means no usable reply (no
 * response code, or the code-"0" list could not be parsed) or a request error other than a timeout,
 * and "-2" means the 60-second wait ran out.
 */
public class ConsultaWebPotenciaTask
{

	private static final String TAG = ConsultaWebPotenciaTask.class.getSimpleName();
	private String phoneNumber, area;
	private MaterialDialog dialog;
	/**
	 * Set by onNext once getResponseCode returns. It stays null when the payload cannot be read
	 * that far, and that sends onNext to its "-1" branch.
	 */
	private ReturnResponse returnResponse;
	private Context mContext;
	private MQRequestMovistar MQ;
	/**
	 * True from execute until the first reply, so an error that comes after a reply does not call
	 * the listener a second time.
	 */
	private boolean timeout;

	public ConsultaWebPotenciaTask(Context mContext, String area, String number)
	{
		this.mContext = mContext;
		this.phoneNumber = number;
		this.area = area;

		// Se inicializa la barra de progreso
		this.dialog = Funciones.createProgressDialog(mContext, "Consultando web potencia...");
		this.dialog.show();
	}

	public void execute(final OnTaskFinishedListener listener)
	{
		timeout = true;
		String imei = Funciones.getDeviceIMEI(mContext);
		// The same timestamp goes into the header and into the SOAP body.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

		// SE CREA EL REQUEST
		String request = "<Request>"
				+	"<Header>"
				+		"<Id>555562515</Id>"
				+		"<Datetime>" + date + "</Datetime>"
				+		"<SourceSystem>App</SourceSystem>"
				+		"<DestinationSystem>MANAGER</DestinationSystem>"
				+	"</Header>"
				+	"<Data>"
				+		"<RequestType>Ifaz.GetNeighborsPower</RequestType>"
				+		"<Parameter Name=\"SOAP_REQUEST\">"
				+ 		"<![CDATA[" + SoapRequest.getNeighborsPower(date, phoneNumber, imei, area) + "]]>"
				+		"</Parameter>"
				+	"</Data>"
				+	"</Request>";

		// This task uses getInstanceIfaz and sendReplyToIfaz, while the other tasks here use
		// getInstance and sendReplyTo.
		MQ = MQRequestMovistar.getInstanceIfaz(imei);
		// The 60-second limit is fixed here, unlike the glob.getTimeOutMQ() value used by the
		// other tasks. When it passes with no message, the timeout operator ends the stream with a
		// TimeoutException.
		MQ.sendReplyToIfaz(request).timeout(60, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).compose(MQ.applySchedulers()).subscribe(new Subscriber<StompMessage>()
		{
			// Si se cumple el tiempo de defecto, se deja de escuchar al websocket
			@Override
			public void onError(Throwable e)
			{
				// Only errors that come before any reply are reported. mContext must be an
				// Activity for the cast below, which posts the listener call to its UI thread.
				if (timeout)
				{
					// Errors whose class name contains "TimeoutException" report "-2".
					// Any other error reports "-1".
					final boolean isTimeout = e.getClass().getSimpleName().contains("TimeoutException");
					{
						((Activity) mContext).runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								if (dialog.isShowing())
								{
									dialog.dismiss();
								}
								// Matching is by substring, so ConnectTimeoutException or
								// SocketTimeoutException also report "-2".
								if (isTimeout)
									listener.onFinish("-2", null, Funciones.getMessageFromResource(mContext, R.string.error_timeout));
								else
									listener.onFinish("-1", null, Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
							}
						});
					}
				}
			}

			@Override
			public void onCompleted() {}

			@Override
			public void onNext(StompMessage message)
			{
				// Cleared before parsing, so even a reply that fails to parse counts as answered.
				timeout = false;
				String messageUI 				= null;
				ArrayList<WebPotenciaObject> resources = null;
				// Becomes true only when every step of the try block ran. This is what tells a
				// code "0" reply with an unreadable list apart from a good one.
				boolean parsed = false;
				try
				{
					String mngData = XMLParser.getMNGData(message.getPayload());
					returnResponse    = XMLParser.getResponseCode(mngData);

					if (returnResponse.getCode().equals("0"))
						resources = XMLParser.getWebPotencia(mngData);

					messageUI = returnResponse.getDescription();
					parsed = true;

				}
				catch (ConnectTimeoutException e)
				{
					e.printStackTrace();
					// Unlike the other catches, this one sends nothing to Crashlytics.
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
				}
				catch (SAXException e)
				{
					// The log line carries the raw payload, so a reply that failed to parse shows
					// up in the crash report.
					FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + android.util.Log.getStackTraceString(e) + "##" + "response: " + message.getPayload());
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_1001);
				}
				catch (ParserConfigurationException e)
				{
					FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + android.util.Log.getStackTraceString(e) + "##" + "response: " + message.getPayload());
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_1002);
				}
				catch (IOException e)
				{
					FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + android.util.Log.getStackTraceString(e) + "##" + "response: " + message.getPayload());
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_1005);
				}
				catch (Exception e)
				{
					// The catch-all gives the same error_1005 message as IOException.
					FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + android.util.Log.getStackTraceString(e) + "##" + "response: " + message.getPayload());
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
					messageUI = Funciones.getMessageFromResource(mContext, R.string.error_1005);
				}

				// Every reply path closes the dialog before the listener runs.
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}

				// returnResponse stays null when getMNGData or getResponseCode throws. The
				// listener then gets "-1" with the message chosen by the catch, as it also does
				// when code "0" was read but parsing the list threw.
				if (returnResponse != null && (parsed || !returnResponse.getCode().equals("0")))
				{
					// Example: code "5" with its description gives ("5", null, description), and
					// code "0" with a parsed list gives ("0", list, description).
					listener.onFinish(returnResponse.getCode(), returnResponse.getCode().equals("0") ? resources : null, messageUI);
				}
				else
				{
					listener.onFinish("-1", null, messageUI);
				}
			}
		});
	}

}
