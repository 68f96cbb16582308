// Stand-in for Capacitor's WebViewListener (npm @capacitor/android), which can't be had in this
// Maven build: only the callback that this app overrides.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {

    /** Called by the Bridge after each page in the WebView has finished loading. */
    public void onPageLoaded(WebView webView) {}
}
