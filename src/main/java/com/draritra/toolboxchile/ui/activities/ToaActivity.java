/*
 * Shows the TOA web site inside a WebView and signs the technician in with credentials that Hawk
 * stores under the key "UserTechnician". onCreate sets up the WebView and calls loadTOAWebsite,
 * which loads the site URL from resources and shows a warning if credentials are missing. Settings
 * are opened from that warning, and on return onActivityResult reloads the site. MyWebViewClient
 * sends mailto, tel and map links to other apps and loads every other link in place. On the second
 * finished load of the site URL it injects a script that fills and submits the login form. The
 * technician field is used by both the warning check and the autofill, and it is reread from Hawk
 * on each resume.
 */
package com.draritra.toolboxchile.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.objects.UserTechnician;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class ToaActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks so it can reload the site after the settings
     * screen closes.
     */
    final static int SETTINGS_REQUEST = 1;
    private static final String MAIL_ACTION = "mailto:";
    private static final String PHONE_DIAL_ACTION = "tel:";
    /**
     * Links that start with this prefix go to openMapWith instead of loading in the WebView.
     */
    private static final String MAP_ACTION="https://maps.google.com";
    private WebView webView;
    private Context mContext;
    private ProgressBar progressBar;

    /**
     * Credentials used for autofill; null when nothing is stored, which both the warning check and
     * the autofill test before use.
     */
    private UserTechnician technician;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toa);
        Toolbar toolbar = findViewById(R.id.toaToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        //obtiene elementos del XML y crea objetos en memoria
        mContext = this;
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        //establece el maximo de la barra de progreso de carga de la pagina web.
        progressBar.setMax(100);
        webView = findViewById(R.id.toa_webview);
        // Replaces the default user agent with a fixed string before the first page is requested.
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20120101 Firefox/33.0");
        webView.setWebViewClient(new MyWebViewClient());
        // Passes load progress, from 0 to 100, to the bar, which matches the maximum set above.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.invokeZoomPicker();

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(true);
        // Turns on storage and cache settings by reflection; DOM storage is enabled a second time
        // there.
        enableHTML5(this, webSettings);

        //Carga url contenida en archivo strings.xml
        loadTOAWebsite();
    }

    /**
     * Called from onCreate, from the refresh menu item and from the settings result, so each of
     * these restarts the login autofill and rechecks credentials.
     */
    private void loadTOAWebsite() {
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(getString(R.string.urlToaContendor));
        //Carga credenciales del usuario guardadas en Hawk
        loadUserLoginCredentials();
    }

    /**
     * Places a call to the number in the tel: URL directly, without showing a dial screen.
     */
    private void callClientPhone(String url){
        //Crea intent para realizar llamada al numero
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(url));

        //Verifica si se tiene permiso para realizar llamadas (Android >= Marshmallow)
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and returns without calling, so the link must be tapped
            // again after the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
            return;
        }else {
            startActivity(intent);
        }
    }

    /**
     * Turns a mailto: link into an ACTION_SEND intent; the single to and cc values each become a
     * one-element array, and the message/rfc822 type asks for apps that handle mail.
     */
    private void sendNewEmail(String url) {
        //Crea correo separando Strings que corresponden a URL mailto
        Intent email = new Intent(Intent.ACTION_SEND);
        MailTo mailto = MailTo.parse(url);
        String to = mailto.getTo();
        String subject = mailto.getSubject();
        String body = mailto.getBody();
        String cc = mailto.getCc();
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_TEXT, body);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A missing cc is passed as null rather than as an array holding null.
        email.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        email.setType("message/rfc822");
        startActivity(email);
    }

    private void openMapWith(String url){
        Double latitud;
        Double longitud;
        try {
            String partes[]=url.split("=");
            String coords[]=partes[1].split("&")[0].split(",");
            latitud=Double.parseDouble(coords[0]);
            longitud=Double.parseDouble(coords[1]);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            webView.loadUrl(url);
            return;
        }

        // Locale.ENGLISH keeps a dot as the decimal separator; %f prints six decimals, so -33.45
        // becomes -33.450000.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f", latitud, longitud, latitud, longitud);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setData(Uri.parse(uri));
        // The chooser lets the user pick which app shows the location.
        startActivity(Intent.createChooser(intent, "Visualizar dirección en"));

    }


    /**
     * Warns when there is no stored technician or when its TOA username or password is empty. The
     * Settings button opens SettingsActivity for a result, so coming back reloads the site and
     * retries the login.
     */
    private void loadUserLoginCredentials(){
        //Carga credenciales guardadas para TOA chile de UserTechician guardado en Hawk
        technician = Hawk.get("UserTechnician",null);
        Boolean usuarioNulo = true;
        Boolean toaUsernameVacio = true;
        Boolean toaPasswordVacio = true;
        if (technician!=null){
            usuarioNulo=false;
            if (!technician.getToaUsername().isEmpty()){
                toaUsernameVacio=false;
            }
            if (!technician.getToaPassword().isEmpty()){
                toaPasswordVacio=false;
            }
        }

        //Si alguna de las credenciales no estan configuradas, entrega aviso
        if (usuarioNulo || toaUsernameVacio||toaPasswordVacio){
            Funciones.makeAlert(mContext,"Aviso","Las credenciales de usuario para acceder a TOA" +
                    " aún no han sido configuradas.\n\nPresione el boton Ajustes para configurarlas.",false)
                    .setPositiveButton(R.string.action_settings,(dialog, which) -> {
                        startActivityForResult(new Intent(mContext, SettingsActivity.class), SETTINGS_REQUEST);
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.action_cancel,(dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    /**
     * Calls each storage and cache setter by name through reflection, in a fixed order. All calls
     * share one try block, so if a setter is missing the ones after it are skipped and the stack
     * trace is only printed; the page still loads.
     */
    private void enableHTML5(ToaActivity toaActivity, WebSettings webSettings) {
        if (toaActivity != null) {
            try {
                Method method = WebSettings.class.getMethod("setDomStorageEnabled", new Class[]{Boolean.TYPE});
                method.invoke(webSettings, new Object[]{Boolean.TRUE});
                method = WebSettings.class.getMethod("setDatabaseEnabled", new Class[]{Boolean.TYPE});
                method.invoke(webSettings, new Object[]{Boolean.TRUE});
                method = WebSettings.class.getMethod("setDatabasePath", new Class[]{String.class});
                // The database and cache paths are built from the package name under /data/data/.
                method.invoke(webSettings, new Object[]{"/data/data/" + toaActivity.getPackageName() + "/databases/"});
                method = WebSettings.class.getMethod("setAppCacheMaxSize", new Class[]{Long.TYPE});
                method.invoke(webSettings, new Object[]{Integer.valueOf(8388608)});
                method = WebSettings.class.getMethod("setAppCachePath", new Class[]{String.class});
                method.invoke(webSettings, new Object[]{"/data/data/" + toaActivity.getPackageName() + "/cache/"});
                method = WebSettings.class.getMethod("setAppCacheEnabled", new Class[]{Boolean.TYPE});
                method.invoke(webSettings, new Object[]{Boolean.TRUE});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            } catch (InvocationTargetException e3) {
                e3.printStackTrace();
            }
        }
    }

    //Escapa un valor para insertarlo dentro de un string JavaScript entre comillas simples
    private static String escapeJsString(String value) {
        // Backslashes are doubled first so that the escapes added afterwards are not doubled
        // again; for example, a'b becomes a\'b and a line break becomes \n.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }


    /**
     * Routes links and drives the login autofill; a new instance is used for each site load.
     */
    private class MyWebViewClient extends WebViewClient{

        /**
         * Starts at 1 and goes up after every finished page, so autofill runs only on the second
         * finished load. Each site load sets a new client, so it starts again at 1 for that load.
         */
        int redirect=1;

        /**
         * Returning true for every URL keeps the WebView from navigating by itself: mail, phone
         * and map links are handed to other apps, and every other link is loaded explicitly.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith(MAIL_ACTION)) {
                sendNewEmail(url);
            }else if (url.startsWith(PHONE_DIAL_ACTION)){
                callClientPhone(url);
            }else if (url.startsWith(MAP_ACTION)){
                openMapWith(url);
            }else{
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown while a page loads and hidden again in onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);

            //primera vez que entra, autocompleta y envia inicio de sesion
            if (redirect==2&&url.equals(getString(R.string.urlToaContendor))){
                if (technician!=null){
                    Boolean toaUsernameVacio=technician.getToaUsername().isEmpty();
                    Boolean toaPasswordVacio=technician.getToaPassword().isEmpty();
                    if (!toaUsernameVacio && !toaPasswordVacio){
                        // The script checks every 500 ms for a field named organization; once it
                        // exists, the script fills the username and password and clicks the login
                        // button. The interval is never cleared, so it keeps repeating while that
                        // page stays open.
                        view.loadUrl(
                                "javascript: setInterval( " +
                                        "              function(){                   if(document.getElementsByName('organization').length>0){                   document.getElementsByName('username')[0].value = '"+
                                        escapeJsString(technician.getToaUsername())+"'"+ ";                   document.getElementsByName('password')[0].value = '"+
                                        escapeJsString(technician.getToaPassword())+"';"+
                                        (!toaUsernameVacio&&!toaPasswordVacio?"document.getElementsByName('user_submitted_login_form')[0].click();":"")+
                                        "      }}, 500) ;        "
                        );
                    }
                }
            }
            // Incremented after the check, so the first finished page sees 1 and the second sees
            // 2.
            redirect++;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels that load rather than continuing it.
            handler.cancel();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actualizar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh clears history and cache, then reloads through loadTOAWebsite, which also resets
        // the autofill and rechecks credentials.
        if (id == R.id.menu_refresh){
            webView.clearHistory();
            webView.clearCache(true);
            loadTOAWebsite();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads whatever the result code is, so leaving settings without saving also reloads the
     * site.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == SETTINGS_REQUEST) {
            //Recarga sitio web y lo loguea de nuevo con datos ingresados en Ajustes al volver
            loadTOAWebsite();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Respond to the action bar's Up/Home button
        onBackPressed();
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume(){
        super.onResume();
        webView.onResume();
        // Rereads credentials on each resume so that values changed in settings are used by the
        // next autofill.
        technician= Hawk.get("UserTechnician");
    }

    @Override
    public void onPause(){
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // History and cache are cleared before the WebView is destroyed.
        webView.clearHistory();
        webView.clearCache(true);
        webView.destroy();
    }
}
