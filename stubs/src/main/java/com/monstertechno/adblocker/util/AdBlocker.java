// Stand-in for the WebView ad-blocker library's AdBlocker (not served): a fixed list of ad and
// tracker hosts, matched on the request's host and its parent domains.
package com.monstertechno.adblocker.util;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdBlocker {
    /**
     * Fixed here; the library loads its host list from a bundled asset at init.
     */
    private static final Set<String> AD_HOSTS = new HashSet<>(Arrays.asList(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com", "google-analytics.com",
            "googletagservices.com", "googletagmanager.com", "adservice.google.com", "adnxs.com",
            "advertising.com", "criteo.com", "criteo.net", "taboola.com", "outbrain.com", "scorecardresearch.com",
            "amazon-adsystem.com", "pubmatic.com", "rubiconproject.com", "openx.net", "casalemedia.com",
            "moatads.com", "adsrvr.org", "quantserve.com", "yieldmo.com", "smartadserver.com"));

    public static boolean isAd(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        while (host != null && host.contains(".")) {
            if (AD_HOSTS.contains(host)) return true;
            host = host.substring(host.indexOf('.') + 1);
        }
        return false;
    }

    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }
}
