package org.sysatix.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * SysaTix WebView/WebRTC bridge for native call handling.
 *
 * - The page reports call start/end and speaker changes through the JS shim; the shim
 *   also reports getUserMedia streams, so a capture that runs on its own still starts
 *   a call and is escalated after a short delay.
 * - Full call mode: foreground service + partial wake lock + proximity lock while on
 *   the earpiece.
 * - Audio focus/mode/routing: owned by native while a call is active. A connected
 *   headset or Bluetooth route is left in place.
 */
public class AudioBridge {

    /**
     * The shim returns at once if window.SysaTixNative already exists, so repeated injection
     * wraps getUserMedia at most once per page. It also returns if the native interface is absent.
     * A stream with no tracks is not counted. A stream stays live until every one of its tracks
     * fires 'ended'. mediaEnded is sent only when the live count reaches zero, and the count is
     * clamped at 0.
     */
    private static final String SHIM_JS =
        "(function(){" +
            "if(window.SysaTixNative)return;" +
            "var B=window.SysaTixNativeBridge;if(!B)return;" +
            "var cb=null;" +
            "var audio={" +
                "callStarted:function(kind){try{B.callStarted(kind==='video'?'video':'voice');}catch(e){}}," +
                "callEnded:function(){try{B.callEnded();}catch(e){}}," +
                "setSpeaker:function(on){try{B.setSpeaker(!!on);}catch(e){}}," +
                "onCallState:function(fn){cb=fn;}" +
            "};" +
            "window.SysaTixNative={audio:audio,__dispatch:function(state,kind){if(cb){try{cb(state,kind);}catch(e){}}}};" +
            "try{" +
                "if(navigator.mediaDevices&&navigator.mediaDevices.getUserMedia){" +
                    "var orig=navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices);" +
                    "var live=0;" +
                    "navigator.mediaDevices.getUserMedia=function(c){" +
                        "return orig(c).then(function(stream){" +
                            "var tracks=stream.getTracks();if(!tracks.length)return stream;" +
                            "var hasVideo=stream.getVideoTracks().length>0;" +
                            "live++;" +
                            "try{B.mediaStarted(hasVideo);}catch(e){}" +
                            "var ended=0;" +
                            "tracks.forEach(function(t){t.addEventListener('ended',function(){ended++;if(ended>=tracks.length){live--;if(live<=0){live=0;try{B.mediaEnded();}catch(e){}}}});});" +
                            "return stream;" +
                        "});" +
                    "};" +
                "}" +
            "}catch(e){}" +
        "})();";

    private final Context context;
    private final WebView webView;
    private final AudioManager audioManager;
    private final PowerManager powerManager;
    /**
     * JavascriptInterface methods run on a WebView background thread. Every state change is posted
     * here so those calls and the delayed escalation all touch the fields below on the main thread
     * only.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean active = false;
    private boolean fullCall = false;
    private boolean speakerOn = false;
    private String kind = "voice";

    /**
     * These are captured by the first startCall and restored by endCall. Later starts during the
     * same call never overwrite them.
     */
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeaker = false;
    private AudioFocusRequest focusRequest = null;
    // Before O focus is abandoned by listener, so the same one is used to request it.
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {};

    private PowerManager.WakeLock partialLock = null;
    private PowerManager.WakeLock proximityLock = null;
    // Pending auto-escalation triggered by a voice call that reached getUserMedia.
    private Runnable escalate = null;

    public AudioBridge(Context context, WebView webView) {
        // The application context is kept so starting and stopping the service does not hold on to
        // the Activity.
        this.context = context.getApplicationContext();
        this.webView = webView;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public JsInterface getJsInterface() {
        return new JsInterface();
    }

    /**
     * Only the first start while inactive saves audio state, switches to MODE_IN_COMMUNICATION,
     * takes focus and routes: speaker for video, earpiece for voice. Later starts can upgrade
     * voice to video but never downgrade. When elevate is true, any pending delayed escalation is
     * dropped because elevation happens now.
     */
    private void startCall(String callKind, boolean elevate) {
        if (!active) {
            savedMode = audioManager.getMode();
            savedSpeaker = audioManager.isSpeakerphoneOn();
            active = true;
            kind = callKind;

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            requestFocus();
            applyRoute("video".equals(callKind));
            dispatch("started", callKind);
        } else if ("video".equals(callKind) && !"video".equals(kind)) {
            kind = "video";
            applyRoute(true);
        }
        if (elevate) {
            cancelEscalation();
            enterFullCall();
        }
    }

    /**
     * Elevate to a full, kept-alive call session: foreground service, partial wake lock
     * and proximity lock. Idempotent — later calls are no-ops once elevated.
     */
    private void enterFullCall() {
        // Only endCall clears fullCall.
        if (fullCall) return;
        fullCall = true;

        // A failed service start is swallowed so the wake locks are still taken. On O and later,
        // startForegroundService obliges the service to call startForeground.
        try {
            Intent i = new Intent(context, CallKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } catch (Exception ignored) {
        }
        acquirePartialLock();
        updateProximityLock();
    }

    /**
     * Does nothing when inactive, so duplicate callEnded and mediaEnded calls are harmless.
     * Escalation is cancelled first so a queued runnable cannot re-elevate after teardown.
     */
    private void endCall() {
        if (!active) return;
        cancelEscalation();
        active = false;
        fullCall = false;
        releaseProximityLock();
        releasePartialLock();
        try {
            context.stopService(new Intent(context, CallKeepAliveService.class));
        } catch (Exception ignored) {
        }

        // On S and later the route was set with setCommunicationDevice, so it is cleared rather
        // than restored from savedSpeaker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { audioManager.clearCommunicationDevice(); } catch (Exception ignored) {}
        } else {
            audioManager.setSpeakerphoneOn(savedSpeaker);
        }
        audioManager.setMode(savedMode);
        abandonFocus();
        speakerOn = false;
        // The page is told the last kind of the call; voice may have been upgraded to video.
        dispatch("ended", kind);
    }

    /**
     * Posted so teardown runs on the main thread like every other state change. It does nothing if
     * no call is active.
     */
    public void release() {
        main.post(this::endCall);
    }

    private void applyRoute(boolean newSpeakerOn) {
        // The requested value is recorded even when a headset keeps the route, so the proximity
        // lock follows the request.
        speakerOn = newSpeakerOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                AudioDeviceInfo current = audioManager.getCommunicationDevice();
                if (current != null) {
                    int type = current.getType();
                    // On S and later a Bluetooth, wired or USB headset route is left in place.
                    if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        updateProximityLock();
                        dispatch("route", kind);
                        return;
                    }
                }
                int preferredType = newSpeakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                // If no built-in device of the wanted type is available, the route stays
                // unchanged.
                for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                    if (device.getType() == preferredType) {
                        audioManager.setCommunicationDevice(device);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            audioManager.setSpeakerphoneOn(newSpeakerOn);
        }
        // This still runs after a swallowed routing exception, so the lock and the page stay in
        // step with speakerOn.
        updateProximityLock();
        dispatch("route", kind);
    }

    private void requestFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
                // The focus listener ignores changes, so losing focus does not pause or end the
                // call.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(change -> {})
                    .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {
        }
    }

    private void abandonFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
                focusRequest = null;
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {
        }
    }

    private void acquirePartialLock() {
        try {
            if (partialLock == null) {
                partialLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sysatix:call");
                // The lock is not reference counted, so one release frees it however many acquires
                // ran. It lapses after the 4h timeout even if endCall never runs.
                partialLock.setReferenceCounted(false);
            }
            if (!partialLock.isHeld()) partialLock.acquire(4 * 60 * 60 * 1000L); // 4h
        } catch (Exception ignored) {
        }
    }

    private void releasePartialLock() {
        try {
            if (partialLock != null && partialLock.isHeld()) partialLock.release();
        } catch (Exception ignored) {
        }
    }

    /** Proximity screen-off only while the call is on the earpiece (classic phone behavior). */
    private void updateProximityLock() {
        // Re-evaluated on elevation and on every route change. The lock is created lazily, and
        // only if the device supports the proximity level; otherwise no lock is ever held.
        if (fullCall && !speakerOn) {
            try {
                if (proximityLock == null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    proximityLock = powerManager.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sysatix:proximity");
                    proximityLock.setReferenceCounted(false);
                }
                if (proximityLock != null && !proximityLock.isHeld()) {
                    proximityLock.acquire();
                }
            } catch (Exception ignored) {
            }
        } else {
            releaseProximityLock();
        }
    }

    private void releaseProximityLock() {
        try {
            if (proximityLock != null && proximityLock.isHeld()) {
                proximityLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    private void cancelEscalation() {
        if (escalate != null) {
            main.removeCallbacks(escalate);
            escalate = null;
        }
    }

    private void dispatch(String state, String callKind) {
        try {
            // state and callKind go inside single-quoted JS. Callers pass only started, ended or
            // route, and voice or video. The guard makes this a no-op before the shim exists.
            String js = "window.SysaTixNative&&window.SysaTixNative.__dispatch('" + state + "','" + callKind + "')";
            webView.evaluateJavascript(js, null);
        } catch (Exception ignored) {
        }
    }

    public void injectShim() {
        try {
            webView.evaluateJavascript(SHIM_JS, null);
        } catch (Exception ignored) {
        }
    }

    public class JsInterface {

        @JavascriptInterface
        public void callStarted(String callKind) {
            // Any kind other than video becomes voice. An explicit call start elevates at once.
            main.post(() -> startCall("video".equals(callKind) ? "video" : "voice", true));
        }

        @JavascriptInterface
        public void callEnded() {
            main.post(AudioBridge.this::endCall);
        }

        @JavascriptInterface
        public void setSpeaker(boolean on) {
            main.post(() -> {
                // This is ignored outside a call, so a speaker toggle before a call never changes
                // routing.
                if (active) applyRoute(on);
            });
        }

        @JavascriptInterface
        public boolean isSpeakerOn() {
            // Returns the last applied value. A setSpeaker still queued on the main thread is not
            // yet reflected.
            return speakerOn;
        }

        @JavascriptInterface
        public void mediaStarted(boolean hasVideo) {
            main.post(() -> {
                // Video capture starts a call, or upgrades it, and elevates at once. Voice capture
                // during an active call changes nothing.
                if (hasVideo) {
                    startCall("video", true);
                } else if (!active) {
                    // Voice capture reached getUserMedia. Start native call setup
                    // immediately, but wait 5s before entering full call mode.
                    startCall("voice", false);
                    cancelEscalation();
                    escalate = () -> {
                        // active is rechecked because the call may end before the runnable fires.
                        if (active && !fullCall) enterFullCall();
                    };
                    main.postDelayed(escalate, 5_000L);
                }
            });
        }

        @JavascriptInterface
        public void mediaEnded() {
            // This ends any active call, including one begun through callStarted.
            main.post(AudioBridge.this::endCall);
        }
    }
}
