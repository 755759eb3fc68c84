/*
 * Fetches the technician's activity list through a SOAP call, using the device ID and the RUT held
 * by Globales, and delivers it to the listener as a JSONArray. doInBackground runs off the UI
 * thread, stores the code and the JSON text in fields, and returns only an error message.
 * onPostExecute then reads those fields on the UI thread. Return code 0 leads to JSON parsing. Any
 * other code passes on the service's message. An exception keeps code at -1 and passes
 * msg_error_service with a suffix that names the kind of failure.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.SAXException;

public class SearchActivitiesToaTask extends AsyncTask<String, String, String> {

    private static String TAG = "ConfiguracionesTask";
    private Context mContext;
    private Globales glob;
    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Code and message from getReturnCode, at index 0 and index 1.
     */
    private ArrayList<String> retorno = new ArrayList<String>();
    // Stays non-zero unless the service reports success
    private int code = -1;
    /**
     * JSON text of the activities, set only when the return code is 0.
     */
    private String responseJson;

    public SearchActivitiesToaTask(Context c, OnTaskFinishedListener onTaskFinishedListener){

        this.mContext = c;
        this.glob = (Globales) c.getApplicationContext();
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    @Override
    protected String doInBackground(String... strings) {

        String deviceId = Funciones.getDeviceIMEI(mContext);
        String rut = glob.getTechnicianRUT();

        String errorMessage = "";

        try {

            String response = SoapRequestMovistar.getActivitiesToa(mContext, deviceId, rut);

            retorno = XMLParser.getReturnCode(response);
            // For example, "0" becomes 0 and takes the success branch.
            int returnCode = Funciones.stringToInt(retorno.get(0));

            if(returnCode == 0){

                // Index 1 of getJsonActivities holds the JSON array text.
                responseJson = XMLParser.getJsonActivities(response).get(1);
                code = returnCode;

            }else{

                code = returnCode;
                errorMessage = retorno.get(1);
            }

        } catch (SAXException e) {

            e.printStackTrace();

            // The suffix tells failures apart: 1001 for SAX, 1002 for parser setup, none for IO,
            // and 1005 for anything else.
            errorMessage = mContext.getString(R.string.msg_error_service) + " (1001)";

        } catch (ParserConfigurationException e) {

            e.printStackTrace();

            errorMessage = mContext.getString(R.string.msg_error_service) + " (1002)";

        } catch (IOException e) {

            e.printStackTrace();

            errorMessage = mContext.getString(R.string.msg_error_service);

        } catch(Exception e) {

            e.printStackTrace();

            errorMessage = mContext.getString(R.string.msg_error_service) + " (1005)";
        }

        // Empty on success. It becomes onPostExecute's argument.
        return errorMessage;
    }

    @Override
    protected void onPostExecute(String errorMessage) {

        //Finalmente mostramos el listado de Actividades
        if(code == 0){

            try {

                // If responseJson is not a valid JSON array, the listener gets the service error text.
                JSONArray json_response = new JSONArray(responseJson);
                onTaskFinishedListener.onFinish(String.valueOf(code), json_response, "");

            } catch (JSONException e) {

                e.printStackTrace();
                // Reset so the listener receives "-1" instead of "0" with no data.
                code = -1;
                onTaskFinishedListener.onFinish(String.valueOf(code), null, mContext.getString(R.string.msg_error_service));
            }

        }else{

            onTaskFinishedListener.onFinish(String.valueOf(code), null, errorMessage);
        }
    }
}
