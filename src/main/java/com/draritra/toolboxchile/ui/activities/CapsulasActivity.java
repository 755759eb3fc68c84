/*
 * Hosts a WebView that loads Funciones.CAPSULA_URL with JavaScript, file access and the app cache
 * enabled, plus a refresh menu item and a progress bar fed by the chrome client. Every link the
 * page follows loads in the same WebView; when its URL has an "id" query parameter, that value
 * starts a ControlCapsulasTask. A NetworkChangeReceiver bound to the WebView is registered in
 * onResume and unregistered in onPause, in step with resuming and pausing the WebView timers. The
 * chrome client moves full-screen video into the window's decor view and later restores the saved
 * orientation and system UI flags.
 */
package com.draritra.toolboxchile.ui.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.network.NetworkChangeReceiver;
import com.draritra.toolboxchile.tasks.ControlCapsulasTask;
import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.utils.ThemeUtils;

import java.util.Set;

public class CapsulasActivity extends AppCompatActivity {
    String TAG = "CAPSULAS";
    String IMEI;
    WebView capsule;
    ProgressBar progressBar;
    Context mContext;
    NetworkChangeReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capsulas);
        Toolbar toolbar = (Toolbar) findViewById(R.id.capsulasToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mContext = this;

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // A maximum of 100 matches the 0–100 range that onProgressChanged reports.
        progressBar.setMax(100);
        capsule = (WebView) findViewById(R.id.capsule_webview);
        IMEI = Funciones.getDeviceIMEI(mContext);

        // Bound to the WebView and this context; the third argument is null.
        receiver = new NetworkChangeReceiver(capsule, mContext, null);
        // Registered in onResume, while onPause unregisters it every time.

        capsule.setWebViewClient(new MyWebViewClient());
        capsule.setWebChromeClient(new MyWebChromeClient());

        WebSettings settings = capsule.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A fixed user-agent string replaces the WebView default for every request this WebView
        // makes.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/BuildID) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
        capsule.loadUrl(Funciones.CAPSULA_URL);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.actualizar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Reloads the current page; the item is still passed on to super.
            capsule.reload();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "onResumeAverias");
        // resumeTimers undoes the pauseTimers call in onPause; both act on all WebViews in the
        // process, not just this one.
        capsule.resumeTimers();
        capsule.onResume();
        registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        capsule.onPause();
        capsule.pauseTimers();

        try {
            // The receiver is registered in onResume. Any IllegalArgumentException is logged
            // instead of thrown.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history and leaves the activity only when there is
        // none left.
        if(capsule.canGoBack())
            capsule.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Destroyed and dropped before super.onDestroy, so the WebView is not used after that.
        capsule.destroy();
        capsule = null;
        super.onDestroy();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The URL is loaded by hand and true is returned, so the WebView does not load it a
            // second time.
            view.loadUrl(url);
            Uri urlSL = Uri.parse(url);
            Set<String> ids = urlSL.getQueryParameterNames();
            // Query parameter names form a set, so each followed URL starts at most one task, with
            // the first "id" value.
            for(String id : ids) {
                if(id.equals("id")) {
                    String idSL = urlSL.getQueryParameter(id);
                    new ControlCapsulasTask(mContext, idSL).execute();
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The activity title follows the loaded page's title.
            setTitle(view.getTitle());
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops loading a page whose certificate check failed.
            handler.cancel();
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        protected FrameLayout mFullscreenContainer;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
        private View mCustomView;

        MyWebChromeClient() {
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A poster is supplied only while a full-screen view is showing; otherwise null is
            // returned.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }

        /**
         * Undoes onShowCustomView: it removes the view, restores the UI flags and orientation
         * saved there, and tells the WebView through the saved callback.
         */
        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView()
                    .setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
            // A second show request while a view is already up hides the current one instead of
            // stacking another.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;
            // The current UI flags and orientation are saved first so onHideCustomView can restore
            // them.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView()
                    .getSystemUiVisibility();
            this.mOriginalOrientation = CapsulasActivity.this
                    .getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getWindow().getDecorView())
                    .addView(this.mCustomView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Drives the progress bar that onPageStarted shows and onPageFinished hides.
            progressBar.setProgress(newProgress);
        }
    }
}
