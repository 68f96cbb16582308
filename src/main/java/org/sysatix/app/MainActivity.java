/*
 * Hosts the app's WebView inside a Capacitor bridge activity and wires in native call audio and
 * file downloads. On creation it registers AudioBridge's JS interface under the name the shim
 * looks for, re-injects the shim after every page load, and hands WebView downloads to the system
 * DownloadManager with the page's cookies. On destruction it asks the bridge to end any active
 * call, which restores audio mode, releases locks and stops the keep-alive service. If the bridge
 * has no WebView, none of this is set up and onDestroy has nothing to release.
 */
package org.sysatix.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    private AudioBridge audioBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        audioBridge = new AudioBridge(this, webView);
        // This name must match window.SysaTixNativeBridge, which the shim reads.
        webView.addJavascriptInterface(audioBridge.getJsInterface(), "SysaTixNativeBridge");

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // Each loaded page starts with a fresh window, so the shim must be injected again;
                // its own guard stops a second wrap within one page.
                if (audioBridge != null) audioBridge.injectShim();
            }
        });

        // Let the WebView hand file downloads to the system DownloadManager.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Only http and https links are handed off; any other scheme or a null URL is dropped
            // without a toast.
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
            boolean zh = Locale.getDefault().getLanguage().startsWith("zh");
            try {
                // The name comes from Content-Disposition, the URL and the MIME type.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // Forward the session cookie so protected media downloads authenticate.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) req.addRequestHeader("Cookie", cookies);
                if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
                req.setMimeType(mimetype);
                req.setTitle(fileName);
                req.setDescription(fileName);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // A failure while building or enqueuing shows a failure toast instead.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // Without a download service nothing is enqueued and no toast appears.
                if (dm != null) {
                    dm.enqueue(req);
                    Toast.makeText(this, (zh ? "开始下载：" : "Download started: ") + fileName, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(this, zh ? "下载失败" : "Download failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (audioBridge != null) {
            // release only posts endCall to the main looper, so the call teardown runs after this
            // method returns; clearing the field keeps later page-load callbacks from injecting
            // into a closing bridge.
            audioBridge.release();
            audioBridge = null;
        }
        super.onDestroy();
    }
}
