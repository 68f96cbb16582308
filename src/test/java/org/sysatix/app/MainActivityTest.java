package org.sysatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheBridgeAndInjectsTheShimOnPageLoad() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);

        assertTrue(shadow.getJavascriptInterface("SysaTixNativeBridge") instanceof AudioBridge.JsInterface);
        assertEquals("https://localhost/", shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageFinished(webView, "https://localhost/");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.SysaTixNativeBridge"));
    }
}
