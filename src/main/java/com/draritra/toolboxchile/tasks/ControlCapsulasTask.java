/*
 * Sends a capsule-control request for one capsule id over the MQ link and waits
 * glob.getTimeOutMQ() seconds for a reply. The reply's return code is stored in the code field and
 * its error text in a local; neither reaches a caller or the UI from this code. Timeouts and send
 * errors end in the empty onError with no effect.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;
import com.draritra.toolboxchile.webservice.SoapRequest;

import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ControlCapsulasTask
{

	private static final String TAG = ControlCapsulasTask.class.getSimpleName();
	private Context mContext;
	private Globales glob;
	private String capsulaId, code;
	private boolean timeout;

	public ControlCapsulasTask(Context mContext, String capsulaId)
	{
		this.mContext	= mContext;
		this.capsulaId 	= capsulaId;
		// The application context must be a Globales, which supplies the MQ timeout in seconds.
		this.glob 		= (Globales) mContext.getApplicationContext();
	}

	public void execute()
	{
		String imei = Funciones.getDeviceIMEI(mContext);
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

		String request = "<Request>"
				+		"<Header>"
				+			"<Id>555562515</Id>"
				+			"<Datetime>" + date + "</Datetime>"
				+			"<SourceSystem>App</SourceSystem>"
				+			"<DestinationSystem>MANAGER</DestinationSystem>"
				+		"</Header>"
				+		"<Data>"
				+			"<RequestType>App.sca_ControlCapsulas</RequestType>"
				+			"<Parameter Name=\"SOAP_REQUEST\">"
				+ 			"<![CDATA[" + SoapRequest.controlCapsulas(imei, capsulaId) + "]]>"
				+			"</Parameter>"
				+	"</Data>"
				+	"</Request>";

		timeout = true;
		MQRequestMovistar MQ = MQRequestMovistar.getInstance(imei);
		MQ.sendReplyTo(request).timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).compose(MQ.applySchedulers()).subscribe(new Subscriber<StompMessage>()
		{
			@Override
			public void onCompleted() {}

			@Override
			public void onError(Throwable e) {}

			@Override
			public void onNext(StompMessage message)
			{
				timeout = false;
				// payload starts as "" so the Crashlytics log below still works if getPayload
				// throws.
				String error = "", payload = "";
				try
				{
					payload = message.getPayload();
					String mngData = XMLParser.getMNGData(payload);
					// getReturnCode gives a list read by position: index 0 is the code and index 1
					// the error text. A list shorter than two items throws
					// IndexOutOfBoundsException, which the generic catch logs.
					ArrayList<String> returnResponse = XMLParser.getReturnCode(mngData);
					code = returnResponse.get(0);
					error = returnResponse.get(1);
				}
				catch (ConnectTimeoutException e)
				{
					// This catch only prints the trace; nothing is sent to Crashlytics.
					e.printStackTrace();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().log("class: " + TAG + "##" + "cause: " + android.util.Log.getStackTraceString(e) + "##" + "response: " + payload);
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}

		});
	}

}
