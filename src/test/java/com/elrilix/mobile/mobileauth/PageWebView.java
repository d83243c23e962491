/*
 * Robolectric shadow of WebView that remembers the last URL loaded other than a "javascript:" one
 * and returns it from getUrl, so scripts run through loadUrl leave the reported page as it was.
 */
package com.elrilix.mobile.mobileauth;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's WebView as a page sees it: running a "javascript:" URL does not change the page's URL,
 * which Robolectric's fake WebView would otherwise report.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    private String pageUrl;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            pageUrl = url;
        }
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected String getUrl() {
        // Null until a non-script URL has been loaded.
        return pageUrl;
    }
}
