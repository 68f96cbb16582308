/*
 * Sets up MainActivity through its full lifecycle for each test and checks how it wires the
 * WebView: the bridge interface, the start URL, the shim injected on page load, downloads handed
 * to DownloadManager, and the call teardown on destroy. Downloads are simulated by calling the
 * registered DownloadListener directly. Their outcome is read from DownloadManager's shadow and
 * the latest toast.
 */
package org.sysatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same origin as the start page, so a cookie set for it is found when the download copies the
     * session.
     */
    private static final String URL = "https://localhost/files/report.pdf";

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final WebView webView = controller.get().getBridge().getWebView();
    private final ShadowWebView shadow = shadowOf(webView);
    private final ShadowDownloadManager downloads =
        shadowOf((DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE));

    @Test
    public void startRegistersTheBridgeAndInjectsTheShimOnPageLoad() {
        assertTrue(shadow.getJavascriptInterface("SysaTixNativeBridge") instanceof AudioBridge.JsInterface);
        assertEquals("https://localhost/", shadow.getLastLoadedUrl());

        // Calling the WebView client by hand stands for a page load, after which the shim is the
        // last script evaluated.
        shadow.getWebViewClient().onPageFinished(webView, "https://localhost/");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.SysaTixNativeBridge"));
    }

    private void download(String url) {
        // A fixed user agent, content disposition and mime type, each of which the tests expect to
        // be carried into the request.
        shadow.getDownloadListener().onDownloadStart(url, "TestAgent/1.0", "attachment; filename=\"report.pdf\"", "application/pdf", 42);
    }

    @Test
    public void httpsDownloadGoesToDownloadManagerWithTheSession() {
        CookieManager.getInstance().setCookie(URL, "session=abc");
        download(URL);

        DownloadManager.Request request = downloads.getRequest(0);
        ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
        // The cookie header holds what CookieManager has for the URL, and the title is the
        // filename taken from the content disposition.
        assertTrue(shadowRequest.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(shadowRequest.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1.0")));
        assertEquals("application/pdf", shadowRequest.getMimeType());
        assertEquals("report.pdf", shadowRequest.getTitle());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowRequest.getNotificationVisibility());
        // The file lands in the public Downloads folder under that filename, and a toast names it.
        assertTrue(shadowRequest.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertEquals("Download started: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleGetsAChineseToast() {
        download(URL);
        assertEquals("开始下载：report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blobDownloadIsIgnored() {
        // blob: URLs produce neither a request nor a toast.
        download("blob:https://localhost/0b1e");
        assertEquals(0, downloads.getRequestCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void destroyEndsAnActiveCall() {
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        ((AudioBridge.JsInterface) shadow.getJavascriptInterface("SysaTixNativeBridge")).callStarted("voice");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Destroying the activity while a call is still active must put the audio mode back to
        // normal.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
