/*
 * Saves a line test's results on a background thread: doInBackground passes four strings to
 * SoapRequestMovistar.sendCoppergateResultsData and parses the SOAP reply into a ReturnResponse,
 * while a modal progress dialog covers the screen from onPreExecute until onPostExecute. Any
 * exception becomes a ReturnResponse with code "-1" and a localized message, and onPostExecute
 * reduces every outcome to "0" or "-1" for the OnTaskFinishedListener.
 */
package com.draritra.toolboxchile.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ReturnResponse;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public class SendCoppergateResultsDataTask extends AsyncTask<String, Integer, ReturnResponse>
{
    private Context mContext;
    private OnTaskFinishedListener onTaskFinishedListener;
    private ProgressDialog dialog;

    public SendCoppergateResultsDataTask(Context mContext, OnTaskFinishedListener listener)
    {
        this.mContext = mContext;
        this.onTaskFinishedListener = listener;

        // Built in the constructor so that onPreExecute can show it and onPostExecute can dismiss
        // the same instance.
        dialog = new ProgressDialog(mContext);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        dialog.setMessage("Guardando resultados del test...");
        dialog.setCanceledOnTouchOutside(false);
        // Neither the back button nor touches outside close the dialog, so it stays up until
        // onPostExecute runs.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected ReturnResponse doInBackground(String... params)
    {
        // Expects at least four params in this order: result, petition number, phone, results JSON. These
        // reads sit outside the try block, so too few params throws instead of producing a "-1"
        // response.
        String result = params[0];
        String petitionNumber = params[1];
        String phone = params[2];
        String resultsJson = params[3];
        String soapResponse;
        String errorMessage = "";

        ReturnResponse returnResponse = new ReturnResponse();

        try
        {
            // Handler order matters: ConnectTimeoutException is an IOException subtype, so its
            // catch must come before the IOException one, and Exception comes last as the
            // fallback.
            soapResponse = SoapRequestMovistar.sendCoppergateResultsData(mContext, result, petitionNumber, phone, resultsJson);

            // On success the parsed response is returned as is, whatever its code; only the
            // exception paths fall through to the "-1" response below.
            return XMLParser.getResponseCode(soapResponse);
        }
        catch (ConnectTimeoutException ex1)
        {
            ex1.printStackTrace();

            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
        }
        catch (SAXException ex2)
        {
            ex2.printStackTrace();

            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1001);
        }
        catch (ParserConfigurationException ex3)
        {
            ex3.printStackTrace();

            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1002);
        }
        catch (IOException ex4)
        {
            ex4.printStackTrace();

            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
        }
        catch (Exception ex5)
        {
            ex5.printStackTrace();

            errorMessage = Funciones.getMessageFromResource(mContext, R.string.error_1005);
        }

        // si llego aqui es porque ubo una excepcion, entonces hay que devolver el error con el codigo -1
        returnResponse.setCode("-1");
        returnResponse.setDescription(errorMessage);

        return returnResponse;
    }

    @Override
    protected void onPostExecute(ReturnResponse result)
    {
        super.onPostExecute(result);

        if (dialog.isShowing())
            dialog.dismiss();

        // Codes other than "0" are collapsed to "-1". A parsed code of "3" reaches the listener as
        // "-1" with the server's description, just as a caught exception does.
        if (result.getCode().equals("0"))
            onTaskFinishedListener.onFinish("0", null, result.getDescription());
        else
            onTaskFinishedListener.onFinish("-1", null, result.getDescription());
    }
}
