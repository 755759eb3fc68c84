/*
 * Fetches the list of manuals through a message-queue request and shows them in a ListView.
 * getListManuals shows a progress dialog and runs the inner GetListManuals. That class builds an
 * XML envelope around a SOAP body, sends it with a reply-to, parses the reply, and reports a
 * result code, data and message to a listener. The listener fills the list on "0", offers a retry
 * on "-1", and shows an exit alert for any other code. The refresh menu item clears the list and
 * repeats the request, and Up navigation behaves like Back.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.ManualesListViewAdapter;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.ManualesData;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.MQRequestMovistar;
import com.draritra.toolboxchile.utils.ThemeUtils;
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
 * Manuales Activity class
 */
public class ManualesActivity extends AppCompatActivity {


  private ListView listView;			//list view
  /**
   * A new adapter is created after each successful load, replacing the one from the previous load.
   */
  private ArrayAdapter<ManualesData> adapter;

  //Global
  private Context mContext;
  /**
   * The application object, cast to Globales; it supplies the reply timeout in seconds.
   */
  private Globales glob;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    ThemeUtils.applyTheme(this); /* before 'super.onCreate' */
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manuales);

    Toolbar toolbar = findViewById(R.id.manualesToolbar);
    setSupportActionBar(toolbar);
    // getSupportActionBar is non-null here because the toolbar was installed on the line above.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    mContext = this;
    glob = (Globales) getApplicationContext();
    listView  = findViewById(R.id.list_item_manuals);

    // load manuals list
    getListManuals();
  }

  /**
   * Creates the task and assigns the resulting listener from the
   * result, assigns the list to the listView or else prints an alert
   */
  private void getListManuals() {
    // The listener captures this dialog and dismisses it before acting on any result.
    MaterialDialog progressDialog =
        Funciones.createProgressDialog(this.mContext, "Buscando Manuales...");
    progressDialog.show();
    new GetListManuals (new OnTaskFinishedListener() {
      @Override
      public void onFinish(String resultCode, Object data, String message) {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        switch (resultCode) {
          case "0":
            // Unchecked cast; GetListManuals passes a list only together with code "0".
            ArrayList<ManualesData> manualesData = (ArrayList<ManualesData>) data;
            adapter = new ManualesListViewAdapter(mContext, R.layout.item_listview, manualesData);
            listView.setAdapter(adapter);
            break;
          case "-1":
            Funciones.makeAlert(mContext, "Atención", message, false)
                .setPositiveButton(getString(R.string.action_retry), (dialog, which) -> {
                  dialog.dismiss();
                  // A retry repeats the whole request, including a new progress dialog.
                  getListManuals();
                })
                .setNegativeButton(getString(R.string.action_close), (dialog, which) -> dialog.dismiss())
                .create()
                .show();
            break;
          default:
           // Codes other than "0" and "-1" end in an alert built by makeErrorExitAlert.
           Funciones.makeErrorExitAlert(mContext, message, false).show();
            break;
        }
      }
    }).execute();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.actualizar, menu);
     return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == R.id.menu_refresh) {
      // refresh manuals list
      listView.setAdapter(null);
      getListManuals();
    }
    // The super result is returned for every item, including refresh.
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onSupportNavigateUp(){
    onBackPressed();
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Creates the task that request the manuals list
   */
  private class GetListManuals {

    /**
     * Prefix written into the Crashlytics log lines below.
     */
    private static final String TAG = "GetListManuals";

    private OnTaskFinishedListener onTaskFinishedListener;
    /**
     * Stays "" until a reply's return code is parsed.
     */
    private String code = "";
    private MQRequestMovistar MQ;
    private boolean timeout;
    /**
     * Null for each new instance and set only when a reply returns code "0"; the final dispatch in
     * onNext relies on this.
     */
    ArrayList<ManualesData> data;

    public GetListManuals(OnTaskFinishedListener onTaskFinishedListener) {
      this.onTaskFinishedListener = onTaskFinishedListener;
    }

    public void execute() {

      String imei = Funciones.getDeviceIMEI(mContext);
      // Local time in yyyy-MM-dd HH:mm:ss format, placed in the request header.
      String datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
           .format(new Date());
      // The SOAP request text is wrapped in CDATA, so its markup is not parsed as part of this
      // envelope.
      String payload = "<Request><Header><Id>555562515</Id><Datetime>" + datetime + "</Datetime>"
          + "<SourceSystem>App</SourceSystem><DestinationSystem>MANAGER</DestinationSystem></Header>"
          + "<Data><RequestType>App.RequestManual</RequestType><Parameter Name=\"SOAP_REQUEST\">"
          + "<![CDATA[" + SoapRequest.getListManuals() + "]]>"
          + "</Parameter></Data></Request>";

      // Starts true and onNext sets it false, so a TimeoutException after a reply has arrived is
      // ignored. Errors that are not timeouts offer a retry with a connection failure message.
      timeout = true;
      // The instance is obtained with the device IMEI read just above.
      MQ = MQRequestMovistar.getInstance(imei);
      MQ.sendReplyTo(payload)
          .timeout(glob.getTimeOutMQ(), TimeUnit.SECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .compose(MQ.applySchedulers())
          .subscribe(new Subscriber<StompMessage>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
              if (timeout) {
                // The error is matched by its simple class name, so any exception class whose name
                // contains "TimeoutException" gets the timeout message.
                if (e.getClass().getSimpleName().contains("TimeoutException")) {
                  onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                } else {
                  onTaskFinishedListener.onFinish("-1", null,
                      Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed));
                }
              }
            }

            @Override
            public void onNext(StompMessage stompMessage) {
              // Clearing the flag makes a later timeout error silent, since a reply has already
              // been handled.
              timeout = false;
              String response ="";
              String message;
              try {
                response = stompMessage.getPayload();

                String mngData = XMLParser.getMNGData(response);
                // Element 0 of the returned list is the result code and element 1 is the message
                // shown to the user.
                ArrayList<String> returnCode = XMLParser.getReturnCode(mngData);
                // The manual list is parsed only for code "0"; otherwise data is cleared so the
                // dispatch below reports an error.
                if (returnCode.get(0).equals("0")) {
                  data = XMLParser.getListManuales(mngData);
                } else {
                  data = null;
                }
                code = returnCode.get(0);
                message = returnCode.get(1);

              } catch (ConnectTimeoutException ce) {
                ce.printStackTrace();
                code = "-1";
                message =
                   Funciones.getMessageFromResource(mContext, R.string.error_timeout);

              } catch (SAXException saxe) {
                saxe.printStackTrace();
                code = "1";
                message = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " +
                   Log.getStackTraceString(saxe) + "##response: " + response);
                FirebaseCrashlytics.getInstance().recordException(saxe);
              } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
                code = "1";
                message = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " +
                   Log.getStackTraceString(pce) + "##response: " + response);
                FirebaseCrashlytics.getInstance().recordException(pce);
              } catch (IOException ioe) {
                ioe.printStackTrace();
                code = "1";
                message =
                   Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " +
                   Log.getStackTraceString(ioe) + "##response: " + response);
                FirebaseCrashlytics.getInstance().recordException(ioe);
              } catch (Exception e) {
                e.printStackTrace();
                code = "1";
                message =
                   Funciones.getMessageFromResource(mContext, R.string.error_1005);
                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " +
                   Log.getStackTraceString(e) + "##response: " + response);
                FirebaseCrashlytics.getInstance().recordException(e);
              }

              // data is null unless the list was parsed, so a non-"0" server code or a parse
              // failure before the list is built reaches the listener as "-1". For example, a
              // SAXException sets code "1" but is delivered as "-1" with the error_1001 message,
              // which the activity shows with a retry button.
              if (data != null) {
                // The list is passed only when the code is "0"; any other code gets null.
                onTaskFinishedListener.onFinish(code, (code.equals("0")) ? data : null, message);
              } else {
                onTaskFinishedListener.onFinish("-1", null, message);
              }
            }
          });
    }
  }
}
