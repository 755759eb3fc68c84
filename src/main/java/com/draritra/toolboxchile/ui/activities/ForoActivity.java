/*
 * Shows a searchable forum topic list that loads further pages as the user scrolls, and lets the
 * user create new topics. getListForum first stores the search text and record offset in fields,
 * then GetListForum builds an XML request from those fields and sends it over a message-queue
 * request/reply. The reply is parsed into a topic list plus three permission flags, and the result
 * reaches getListForum's callback as a string code. That callback either replaces the list (full
 * load) or appends to it (page load), and copies the flags to Globales. The create button reads
 * the same flags; a saved topic triggers a full reload.
 */
package com.draritra.toolboxchile.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draritra.lib.client.StompMessage;
import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.adapter.ForoListViewAdapter;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.objects.DataForum;
import com.draritra.toolboxchile.tasks.PowerGpsTimerTask;
import com.draritra.toolboxchile.tasks.SetForumTask;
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
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Every request, dialog and list update runs from the callbacks below. The fields are the state
 * shared between them.
 */
public class ForoActivity extends AppCompatActivity {

    /**
     * Rows shown in the list. Each full load replaces it and each page load appends to it. It is
     * also checked when a topic fails to save, to decide whether to leave the screen.
     */
    private ArrayList<DataForum> data;
    private ArrayAdapter<DataForum> adapter;
    private RelativeLayout bottomLayout;
    /**
     * Lets the first onQueryTextChange call pass without reloading. Every later empty query
     * reloads the full list.
     */
    private boolean firstSeach = true;
    private FloatingActionButton fab;
    private EditText txtContenido,txtTitulo;
    private View focusView;

    private Globales globales;
    private Context mContext;

    private MaterialDialog progressDialog;
    private ListView listView;

    /**
     * The touch-scroll state sets it and each page request clears it. The listener therefore needs
     * a new drag before it asks for another page, even if the bottom stays in view.
     */
    boolean userScrolled=false;
    /**
     * True while a page request is in flight, so the scroll listener does not fire a second
     * request for the same offset.
     */
    boolean loadingPage = false;

    NetworkChangeReceiver receiver;

    /**
     * Permission flags taken from the last list reply.
     */
    private String blockForumDate, blockForumWrite, blockForumResponse;


    /**
     * Search text and record offset, read by GetListForum.execute when it builds the request. "0"
     * is what full loads send when there is no search.
     */
    String textSearch = "0";
    String numRecords = "0";
    boolean banderaForo = false;
    AlertDialog alertDialog;
    AlertDialog.Builder dialogBuilder;
    Timer timer;
    TextView tvprogresforo;
    int densityDpi = 0;
    String TAG = "FORO ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so the layout inflates with the chosen
        // theme.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foro);

        Toolbar toolbar = findViewById(R.id.foroToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mContext =ForoActivity.this;
        globales = (Globales) getApplicationContext();
        // Created once and reused by showProgressDialog for every full load.
        progressDialog = Funciones.createProgressDialog(this, "");

        listView = findViewById(R.id.list_item);
        bottomLayout = findViewById(R.id.loadItemsLayout_listView);

        fab = findViewById(R.id.fab_foro);
        fab.setOnClickListener(view -> {
            // Both flags come from the last list response (null until one arrives). A value of "0"
            // in either one blocks creating a topic, and the same message is shown for both.
            if("0".equals(blockForumDate)){
                Funciones.permissionForumDate(mContext, "No tiene permiso para crear un nuevo Foro", false).show();
            }else{
                if("0".equals(blockForumWrite)){
                    Funciones.permissionForumDate(mContext, "No tiene permiso para crear un nuevo Foro", false).show();
                }else{
                    abrirDialogNuevoTema();
                }
            }
        });


        // First full load: offset "0" and search text "0", behind the blocking progress dialog.
        getListForum("Buscando Foros...", false, "0", "0");
    }

    private void abrirDialogNuevoTema() {

        final Dialog dialog = new Dialog(ForoActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_nuevo_tema_foro);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final LinearLayout form_nuevo_tema, nuevo_tema_progress;

        // When the topic is sent, the form hides and the progress layout shows. setForum's
        // callback then dismisses the dialog whatever the result.
        form_nuevo_tema = (LinearLayout) dialog.findViewById(R.id.form_nuevo_tema);
        nuevo_tema_progress = (LinearLayout) dialog.findViewById(R.id.nuevo_tema_progress);

        txtTitulo = dialog.findViewById(R.id.edit_text_titulo_foro);
        txtContenido = dialog.findViewById(R.id.edit_text_conten_foro);

        FloatingActionButton fabNuevoTema = dialog.findViewById(R.id.fab_nuevo_tema);
        fabNuevoTema.setOnClickListener(view -> {
            txtTitulo.setError(null);
            txtContenido.setError(null);

            boolean cancel = false;

            String titulo, contenido;
            titulo = txtTitulo.getText().toString().trim();
            contenido = txtContenido.getText().toString().trim();

            // Content is checked before the title. If both are blank, both get error marks, but
            // focusView ends on the title field, and that field receives focus.
            if (contenido.isEmpty() || contenido.equals(" ")) {
                txtContenido.setError("Campo requerido");
                focusView = txtContenido;
                cancel = true;
            }

            if (titulo.isEmpty() || titulo.equals(" ")) {
                txtTitulo.setError("Campo requerido");
                focusView = txtTitulo;
                cancel = true;
            }


            if (cancel) {
                focusView.requestFocus();
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtContenido.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);

                form_nuevo_tema.setVisibility(View.GONE);
                nuevo_tema_progress.setVisibility(View.VISIBLE);
                setForum(titulo, contenido, dialog);
            }
        });

        dialog.show();
    }

    /**
     * Sends the new topic through SetForumTask and branches on its string code. "0" confirms and
     * reloads from offset 0. "-1" offers a retry that resends the same title and content. Any
     * other code shows the message.
     */
    private void setForum(final String titulo, final String contenido, final Dialog dialog) {
        new SetForumTask(mContext, titulo, contenido, (code, result, message) -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            switch (code) {
                case "0":
                    Toast.makeText(mContext, "Tema creado. ", Toast.LENGTH_LONG).show();
                    refreshList("Actualizando Foros...");
                    break;
                case "-1":
                    Funciones.makeAlert(mContext, "Atención", message, false)
                            .setPositiveButton(getString(R.string.action_retry), (newDialog, i) -> {
                                newDialog.dismiss();
                                // The retry passes the same dialog, which was already dismissed
                                // above, so the isShowing check skips it on the next answer.
                                setForum(titulo, contenido, dialog);
                            })
                            .setNegativeButton(getString(R.string.action_close), (dialogInterface, whichButton) -> dialogInterface.dismiss())
                            .create()
                            .show();
                    break;
                default:
                    Funciones.makeAlert(mContext, "Error", message, false)
                            .setPositiveButton("Aceptar", (dialog1, which) -> {
                                // With no topics loaded there is no list to go back to, so the
                                // screen closes instead.
                                if(data == null || data.size() == 0){
                                    onBackPressed();
                                }else{
                                    dialog1.dismiss();
                                }
                            })
                            .show();
                    break;
            }
        }).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_foro, menu);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_foro));

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query starts a full load at offset "0". getListForum stores the
                // query in textSearch, so later pages keep the same filter.
                getListForum("Buscando Foros...", false, "0", query );


                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // The first change callback is ignored.
                if(firstSeach){
                    firstSeach = false;
                }else{
                    // Clearing the box reloads the unfiltered list. Typing text does nothing until
                    // it is submitted. Returning false leaves SearchView's default handling in
                    // place.
                    if(query.isEmpty()){
                        getListForum("Actualizando Foros...",false, "0", "0" );
                    }
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.refresh_foro:
                refreshList("Actualizando Foros...");
                break;


        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Removing the adapter empties the list while the new load runs. userScrolled and the footer
     * are reset so scroll state from the old list cannot start a page load.
     */
    private void refreshList(String message){
        listView.setAdapter(null);
        getListForum(message, false, "0", "0");
        userScrolled = false;
        bottomLayout.setVisibility(View.GONE);
    }


    public void checkTimerPowerGps(){
        timer = new Timer();
        // Runs PowerGpsTimerTask at once, then every 3000 ms, on a new Timer kept in timer.
        timer.scheduleAtFixedRate(new PowerGpsTimerTask(ForoActivity.this, dialogBuilder), 0, 3000);
    }

    public void showProgressDialog(String message){
        progressDialog.setContent(message);
        // Not cancelable, so the user cannot close it while a request runs; only
        // dismissProgressDialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog(){
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Loads topics. With isSeech false it is a full load behind the progress dialog and replaces
     * data. With isSeech true it is a page load that shows the footer and appends to data.
     * numeroRegistros is the offset sent to the server and txtBuscar is the search text.
     */
    private void getListForum(final String message, final boolean isSeech, final String numeroRegistros, final String txtBuscar){

        if(isSeech){
            loadingPage = true;
            bottomLayout.setVisibility(View.VISIBLE);
        }else{
            showProgressDialog(message);
        }
        // Must be set before GetListForum.execute reads them while building the request.
        numRecords = numeroRegistros;
        textSearch = txtBuscar;

        new GetListForum((code, result, alertMessage) -> {
            // dismissProgressDialog checks isShowing, so page loads with no dialog open pass
            // through it unchanged.
            dismissProgressDialog();
            if(isSeech){
                loadingPage = false;
            }

            switch (code) {
                case "0":
                    if(isSeech){
                        // Page load: the new rows are added to the end of the existing list.
                        ArrayList<DataForum> newData = (ArrayList<DataForum>) result;
                        if(newData != null){
                            if(data.size() > 0 ){
                                for(int i = 0; i <newData.size(); i++){
                                    data.add(newData.get(i));
                                }
                                // Replacing the adapter would reset the scroll position, so the
                                // first visible row is saved and restored. Example: rows 12 to 19
                                // on screen and 10 rows appended; after the new adapter is set,
                                // row 12 is back at the top.
                                int indice = listView.getFirstVisiblePosition();
                                adapter = new ForoListViewAdapter(mContext, R.layout.item_listview, data);
                                listView.setAdapter(adapter);
                                listView.setSelectionFromTop( indice, 0 );

                                bottomLayout.setVisibility(View.GONE);
                            }
                        }else{
                            bottomLayout.setVisibility(View.GONE);
                        }
                    }else{
                        // A full load replaces the list. A null result shows the server message
                        // instead.
                        data = (ArrayList<DataForum>) result;

                        if(data != null){
                            adapter = new ForoListViewAdapter(mContext, R.layout.item_listview, data);
                            listView.setAdapter(adapter);
                        }else {
                            Funciones.makeAlert(mContext, "Atención", alertMessage, false)
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // When the message says no topics exist, the create
                                            // button's click is simulated. Its permission checks
                                            // then either open the new-topic dialog or show the
                                            // permission message. Any other message leaves the
                                            // screen.
                                            if(alertMessage.contains("No existen")){
                                                fab.performClick();
                                                dialog.dismiss();
                                            }else{
                                                onBackPressed();
                                            }
                                        }
                                    })
                                    .show();
                        }
                        // A new scroll listener is set after every full load.
                        listView.setOnScrollListener(new EndlessScrollListener());

                    }
                    // Flags and density go to Globales after each reply with code "0", whether
                    // from a full or a page load.
                    globales.setBlockForumDate(blockForumDate);
                    globales.setBlockForumWrite(blockForumWrite);
                    globales.setBlockForumResponse(blockForumResponse);
                    globales.setDensidadTelefono(densityDpi);

                    break;
                default:
                    // Every code other than "0" ends here, including "-1" for a timeout. Retry
                    // repeats the call with the same arguments, so a failed page asks for the same
                    // offset again.
                    bottomLayout.setVisibility(View.GONE);
                    Funciones.makeAlert(mContext, "Atención", alertMessage, false)
                            .setPositiveButton(getString(R.string.action_retry), (dialog, whichButton) -> {
                                dialog.dismiss();
                                getListForum(message, isSeech, numeroRegistros, txtBuscar);
                            })
                            .setNegativeButton(getString(R.string.action_close), (dialog, whichButton) -> dialog.dismiss())
                            .create()
                            .show();
                    break;
            }

        }).execute();
    }

    /**
     * Asks for the next page once the user has dragged the list and its last row is visible.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {
        // The minimum amount of items to have below your current scroll position
        // before loading more.
        int visibleThreshold = 5;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only the touch-scroll state sets userScrolled.
            if(scrollState== SCROLL_STATE_TOUCH_SCROLL) {
                userScrolled = true;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // Example: 20 rows loaded with rows 12 to 19 visible gives 12 + 8 = 20. That matches
            // totalItemCount, so a page is requested with offset "20". userScrolled is cleared
            // first, and loadingPage turns true inside getListForum, so the next onScroll call
            // does nothing.
            if(userScrolled && !loadingPage
                    && (firstVisibleItem+visibleItemCount==totalItemCount) ) {
                userScrolled = false;
                // An empty search text is sent as "0"; otherwise the stored text is reused.
                if(textSearch.isEmpty()){
                    getListForum(null, true, String.valueOf(totalItemCount), "0");
                }else{
                    getListForum(null, true, String.valueOf(totalItemCount), textSearch);
                }

            }

        }
    }


    /**
     * Each instance serves one request. code, timeout and newData are written by its subscriber
     * and then passed to the listener.
     */
    private class GetListForum {

        private static final String FORUM_TAG = "GetListForum";
        private OnTaskFinishedListener onTaskFinishedListener;
        private int code;
        /**
         * True until a reply arrives.
         */
        private boolean timeout;
        ArrayList<DataForum> newData;

        public GetListForum(OnTaskFinishedListener onTaskFinishedListener) {
            this.onTaskFinishedListener = onTaskFinishedListener;
        }

        public void execute() {
            // The value from getDeviceIMEI selects the MQRequestMovistar instance used for the
            // exchange.
            final String imei = Funciones.getDeviceIMEI(mContext);
            final String messageId = "555562515";
            // Local time in the header, formatted as year-month-day hour:minute:second.
            String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            // The SOAP body from SoapRequest.getListForum goes inside CDATA, so its markup travels
            // as text within the outer XML. It is built from textSearch and numRecords as they
            // stand at this moment.
            final String request = "<Request>" +
                    "<Header>" +
                    "<Id>" + messageId + "</Id>" +
                    "<Datetime>" + fecha + "</Datetime>" +
                    "<SourceSystem>App</SourceSystem>" +
                    "<DestinationSystem>MANAGER</DestinationSystem>" +
                    "</Header>" +
                    "<Data>" +
                    "<RequestType>App.RequestAllForum</RequestType>" +
                    "<Parameter Name=\"SOAP_REQUEST\"><![CDATA[" +
                    SoapRequest.getListForum(textSearch, numRecords) + "]]></Parameter>" +
                    "</Data>" +
                    "</Request>";

            timeout = true;


            MQRequestMovistar mqRequest = MQRequestMovistar.getInstance(imei);
            // The reply is awaited for globales.getTimeOutMQ() seconds. After that, the stream
            // fails with a TimeoutException, which onError reports as "-1".
            mqRequest.sendReplyTo(request)
                    .timeout(globales.getTimeOutMQ(), TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(mqRequest.applySchedulers())
                    .subscribe(new Subscriber<StompMessage>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors reach the listener only until a reply arrives. A timeout is
                            // reported as -1 and any other error as 1.
                            if (timeout && e.getClass().getSimpleName().contains("TimeoutException")) {
                                onTaskFinishedListener.onFinish("-1", null, mContext.getString(R.string.error_timeout));
                            } else if (timeout) {
                                onTaskFinishedListener.onFinish("1", null, mContext.getString(R.string.error_network_connection_failed));
                            }
                        }

                        @Override
                        public void onNext(StompMessage stompMessage) {
                            // Cleared first, so an error arriving after this reply is not reported
                            // as a second result.
                            timeout = false;
                            String response = "",alertMessage;
                            try {
                                response = stompMessage.getPayload();

                                // The MNG data is extracted once, and every parser below reads
                                // from it.
                                String mngData = XMLParser.getMNGData(response);

                                ArrayList<String> returnCode = XMLParser.getReturnCode(mngData);
                                //Obtiene el nodo ForumDate
                                final ArrayList<String> returnForumDate = XMLParser.getReturnForumDate(mngData);
                                // Each flag is the first value of its node. If a list is empty,
                                // get(0) throws, which ends in the generic catch with code 1.
                                blockForumDate = returnForumDate.get(0);
                                //Obtiene el nodo ForumWrite
                                final ArrayList<String> returnBlockForumWrite = XMLParser.getReturnBlockForumWrite(mngData);
                                blockForumWrite = returnBlockForumWrite.get(0);
                                //Obtiene el nodo ForumResponse
                                final ArrayList<String> returnBlockForumResponse = XMLParser.getReturnBlockForumResponse(mngData);
                                blockForumResponse = returnBlockForumResponse.get(0);

                                // returnCode holds the code at index 0 and the message text at
                                // index 1.
                                code = Funciones.stringToInt(returnCode.get(0));

                                // The topic list is parsed only for a zero code.
                                if (code == 0){
                                    newData = XMLParser.getListForum(mngData);
                                }
                                alertMessage = returnCode.get(1);
                            } catch (ConnectTimeoutException cte) {
                                cte.printStackTrace();
                                // A connect timeout is reported as -1, like the stream timeout, so
                                // the caller shows the retry alert.
                                code = -1;
                                alertMessage = Funciones.getMessageFromResource(mContext, R.string.error_timeout);
                            } catch (SAXException saxe) {
                                saxe.printStackTrace();
                                // Parse, configuration, I/O and other failures are each logged
                                // with the raw payload and recorded to Crashlytics. They are then
                                // reported as code 1, each with its own message resource.
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(saxe) + "##response: " + response);
                                FirebaseCrashlytics.getInstance().recordException(saxe);
                                code = 1;
                                alertMessage = Funciones.getMessageFromResource(mContext, R.string.error_1001);
                            } catch (ParserConfigurationException pce) {
                                pce.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(pce) + "##response: " + response);
                                FirebaseCrashlytics.getInstance().recordException(pce);
                                code = 1;
                                alertMessage = Funciones.getMessageFromResource(mContext, R.string.error_1002);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(ioe) + "##response: " + response);
                                FirebaseCrashlytics.getInstance().recordException(ioe);
                                code = 1;
                                alertMessage = Funciones.getMessageFromResource(mContext, R.string.error_network_connection_failed);
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().log("class: " + TAG + "##cause: " + Log.getStackTraceString(e) + "##response: " + response);
                                FirebaseCrashlytics.getInstance().recordException(e);
                                code = 1;
                                alertMessage = Funciones.getMessageFromResource(mContext, R.string.error_1005);
                            }
                            // The code goes to the listener as a string. The list is passed only
                            // for code 0; any other code passes null.
                            onTaskFinishedListener.onFinish(String.valueOf(code), code == 0 ? newData : null, alertMessage);
                        }
                    });
        }
    }
}
