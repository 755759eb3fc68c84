// Stand-in for the WebView ad-blocker library's AdBlockerWebView (not served): the page's own
// WebViewClient asks blockAds for each request; init refuses third-party cookies on the view.
package com.monstertechno.adblocker;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.monstertechno.adblocker.util.AdBlocker;

public class AdBlockerWebView {

    public static boolean blockAds(WebView view, String url) {
        return AdBlocker.isAd(url);
    }

    public static class init {
        public init(Context context) {
        }

        public void initializeWebView(WebView webView) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        }
    }
}
