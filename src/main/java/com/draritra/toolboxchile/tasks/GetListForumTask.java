/*
 * Background AsyncTask that asks XMLParser.getReturnCode for a result list and turns it into one
 * message string. The message is the server text at index 1, or an error text chosen by exception
 * type.
 */
package com.draritra.toolboxchile.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.utils.XMLParser;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public class GetListForumTask extends AsyncTask<String, String, String> {
    Context mContext;

    public GetListForumTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... arg0) {
        String message;
        try {
            ArrayList<String> data = XMLParser.getReturnCode("");
            message = data.get(1);
        } catch (ConnectTimeoutException e) {
            // time out
            e.printStackTrace();
            message = "Se agoto el tiempo de espera. Por favor reintente";
        } catch (SAXException e) {
            e.printStackTrace();
            // Suffixes 1001, 1002 and 1005 tell parser, parser-setup and other failures apart. An
            // IOException gets the service message with no suffix.
            message = mContext.getString(R.string.msg_error_service) + " (1001)";
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            message = mContext.getString(R.string.msg_error_service) + " (1002)";
        } catch (IOException e) {
            e.printStackTrace();
            message = mContext.getString(R.string.msg_error_service);
        } catch (Exception e) {
            // Error genérico
            e.printStackTrace();
            message = mContext.getString(R.string.msg_error_service) + " (1005)";
        }
        return message;
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
