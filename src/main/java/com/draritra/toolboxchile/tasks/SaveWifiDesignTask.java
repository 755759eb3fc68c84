/*
 * Sends a Wi-Fi design record through a SOAP call on a background thread and passes the service's
 * return code and message to the listener on the UI thread. The record holds a point name, meters,
 * material, a measurement, a photo bitmap, coordinates and a comment. doInBackground sets
 * responseCode only when a reply is parsed. An exception leaves responseCode empty and stores a
 * Spanish error text instead. onPostExecute checks whether responseCode is empty to choose between
 * the reply message and that error text.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.SoapRequestMovistar;
import com.draritra.toolboxchile.utils.XMLParser;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class SaveWifiDesignTask extends AsyncTask<String, String, String> {

    private Context mContext;
    /**
     * An empty string means no reply was parsed, and onPostExecute relies on this.
     */
    private String responseCode = "";
    private String errorMessage;
    private OnTaskFinishedListener onTaskFinishedListener;
    private String idUser, idActivity, points_name, metros, material, medicion, latitude, longitude, comentario;
    /**
     * Photo handed to the request builder together with the text fields.
     */
    private Bitmap imgBit;

    public SaveWifiDesignTask(Context c, String idUser, String idActivity, String points_name, String metros, String material, String medicion,
                              Bitmap imgBit, String latitude, String longitude, String comentario, OnTaskFinishedListener onTaskFinishedListener){

        this.mContext = c;
        this.idUser = idUser;
        this.idActivity = idActivity;
        this.points_name = points_name;
        this.metros = metros;
        this.material = material;
        this.medicion = medicion;
        this.imgBit = imgBit;
        this.latitude = latitude;
        this.longitude = longitude;
        this.comentario = comentario;
        this.onTaskFinishedListener = onTaskFinishedListener;
    }

    @Override
    protected String doInBackground(String... strings) {

        try{

            String output = "";
            String deviceID = Funciones.getDeviceIMEI(mContext);
            //preparo la request xml para enviar al webservice
            output = SoapRequestMovistar.saveWifiDesign(mContext, deviceID, idUser, idActivity, points_name, metros, material, medicion, imgBit, latitude, longitude, comentario);

            // Index 0 is the return code and index 1 is the message.
            ArrayList<String> returnArray = XMLParser.getReturnCode(output);
            responseCode = returnArray.get(0);
            // This value arrives as status in onPostExecute.
            return returnArray.get(1);

        }catch (HttpHostConnectException e) {

            // The four network exception types all map to the same timeout text. They must be
            // caught before Exception, which would otherwise take them.
            errorMessage = "Se agotó el tiempo de espera. Por favor reintente";
            return null;

        }catch(HttpResponseException e){

            e.printStackTrace();

            errorMessage = "Se agotó el tiempo de espera. Por favor reintente";
            return null;

        }catch(SocketTimeoutException e){

            e.printStackTrace();

            errorMessage = "Se agotó el tiempo de espera. Por favor reintente";
            return null;

        }catch (ConnectTimeoutException e) {

            e.printStackTrace();

            errorMessage = "Se agotó el tiempo de espera. Por favor reintente";
            return null;

        }catch(Exception e){

            e.printStackTrace();

            // Any other failure, including a parse error or a list that is too short, gets this
            // text.
            errorMessage= "Ha ocurrido un error con la respuesta del servidor.";
            return null;
        }
    }

    @Override
    protected void onPostExecute(String status) {

        // For example, a reply code of "0" sends the service message, while an exception leaves
        // the code "" and sends errorMessage.
        if(!responseCode.equals("")){

            onTaskFinishedListener.onFinish(responseCode, null, status);

        }else{

            // The code passed here is the empty string.
            onTaskFinishedListener.onFinish(responseCode, null, errorMessage);
        }

    }
}
