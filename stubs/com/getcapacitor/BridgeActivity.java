// Stand-in for Capacitor's BridgeActivity (npm @capacitor/android), which can't be had in this
// Maven build: it creates the WebView with JavaScript enabled, shows it and loads the start page
// from Capacitor's default origin.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private static final String START_URL = "https://localhost/";

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        // Capacitor also loads config and plugins here; this stub only loads a fixed URL.
        webView.loadUrl(START_URL);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
