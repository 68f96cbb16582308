/*
 * Runs the script that MainActivity evaluates on page load inside Rhino, against a small fake page
 * whose SysaTixNativeBridge is the app's real JsInterface, so calls from the shim reach Java and
 * show up in the AudioManager. loadPage fires a page load to capture the shim, then loads PAGE and
 * the shim. js() evaluates, drains Rhino's microtasks so promise callbacks run, then idles the
 * main looper.
 */
package org.sysatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Runs the shim that a page load evaluates in Rhino, on a page whose bridge is the app's JsInterface. */
@RunWith(RobolectricTestRunner.class)
public class ShimTest {

    /**
     * getUserMedia resolves to its own argument, so a test passes a stream it built and keeps its
     * tracks; a track stores every listener whatever the event, and end() calls them all.
     */
    private static final String PAGE =
        "var window=this;var states=[];" +
        "var navigator={mediaDevices:{getUserMedia:function(s){return Promise.resolve(s);}}};" +
        "function track(kind){var l=[];return{kind:kind,addEventListener:function(e,f){l.push(f);}," +
            "end:function(){l.forEach(function(f){f();});}};}" +
        "function stream(t){return{getTracks:function(){return t;}," +
            "getVideoTracks:function(){return t.filter(function(x){return x.kind==='video';});}};}";

    private final org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
    private Scriptable page;
    private WebView webView;
    private String shim;
    private AudioManager audio;

    @After
    public void exit() {
        org.mozilla.javascript.Context.exit();
    }

    private Object js(String source) {
        Object result = cx.evaluateString(page, source, "page", 1, null);
        cx.processMicrotasks();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Before
    public void loadPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, "https://localhost/");
        // PAGE uses Promise, which Rhino provides from the ES6 language version.
        cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        page = cx.initStandardObjects();
        ScriptableObject.putProperty(page, "SysaTixNativeBridge",
            org.mozilla.javascript.Context.javaToJS(shadow.getJavascriptInterface("SysaTixNativeBridge"), page));
        shim = shadow.getLastEvaluatedJavascript();
        // PAGE must come first so the shim finds navigator.mediaDevices to wrap.
        js(PAGE);
        js(shim);
    }

    @Test
    public void pageApiStartsCallsHearsStatesAndInstallsOnce() {
        js("SysaTixNative.audio.onCallState(function(s,k){states.push(s+':'+k);});" +
            "SysaTixNative.audio.callStarted('video');");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // The WebView shadow does not run JavaScript, so the dispatch the bridge evaluated is
        // replayed in Rhino to reach the onCallState listener.
        js(shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("started:video", js("states.join()"));

        js("var api=SysaTixNative,gum=navigator.mediaDevices.getUserMedia;");
        // Running the shim a second time must leave both the API object and the wrapped
        // getUserMedia as they were.
        js(shim);
        assertEquals(true, js("api===SysaTixNative&&gum===navigator.mediaDevices.getUserMedia"));
    }

    @Test
    public void captureReportsStreamsWithTracksUntilAllTheirTracksEnd() {
        AudioBridge.JsInterface bridge = (AudioBridge.JsInterface) shadowOf(webView).getJavascriptInterface("SysaTixNativeBridge");
        // A stream with no tracks is not reported; one with audio only starts a call with the
        // speaker off, and one with a video track turns it on.
        js("navigator.mediaDevices.getUserMedia(stream([]));");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        js("var a=track('audio');navigator.mediaDevices.getUserMedia(stream([a]));");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(bridge.isSpeakerOn());

        js("var va=track('audio'),v=track('video');navigator.mediaDevices.getUserMedia(stream([va,v]));");
        assertTrue(bridge.isSpeakerOn());

        // The call lasts while any reported track is live: ending both audio tracks keeps it, and
        // ending v ends it.
        js("a.end();va.end();");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        js("v.end();");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
