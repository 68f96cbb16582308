// Stand-in for Capacitor's Bridge (npm @capacitor/android), which can't be had in this Maven
// build: it holds the WebView and hands every finished page load to the registered listeners.
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class Bridge {

    private final WebView webView;
    private final List<WebViewListener> webViewListeners = new ArrayList<>();

    Bridge(WebView webView) {
        this.webView = webView;
        // Capacitor's client also serves local app files; this one only forwards onPageFinished to
        // listeners.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : webViewListeners) {
                    listener.onPageLoaded(view);
                }
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener webViewListener) {
        webViewListeners.add(webViewListener);
    }
}
