/*
 * Drives the JavaScript interface that MainActivity registers under "SysaTixNativeBridge" the way
 * a page would. It checks, through Robolectric's shadows, what reaches Android: audio mode, audio
 * focus, the communication device, wake locks, the keep-alive service and the dispatches evaluated
 * back in the WebView. launch() builds a fresh activity for each test with an earpiece and a
 * speaker on offer. Each bridge call is followed by idle() so that work posted to the main looper
 * has run before the assertions.
 */
package org.sysatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The page's calls into the interface that MainActivity registers, and what Android is told. */
@RunWith(RobolectricTestRunner.class)
public class AudioBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAudioManager shadowAudio = shadowOf(audio);
    /**
     * Routes are compared with assertSame, so these very instances must be the ones offered in
     * launch().
     */
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private WebView webView;
    private AudioBridge.JsInterface bridge;

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void launch() {
        // Offered before the activity is built, so they are in place when a call picks its route.
        shadowAudio.setAvailableCommunicationDevices(List.of(earpiece, speaker));
        webView = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge().getWebView();
        bridge = (AudioBridge.JsInterface) shadowOf(webView).getJavascriptInterface("SysaTixNativeBridge");
    }

    /**
     * Runs only the tasks due now; delayed ones, such as the five-second full-call-mode timer,
     * stay queued until idleFor moves the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the most recent evaluation is kept, so each check must come right after the dispatch it
     * expects.
     */
    private String lastDispatch() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void callStartsRoutesAndEnds() {
        bridge.callStarted("voice");
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowAudio.getLastAudioFocusRequest().durationHint);
        // A voice call starts on the earpiece, and the dispatch string tests for
        // window.SysaTixNative first, so it does nothing on a page without the shim.
        assertSame(earpiece, audio.getCommunicationDevice());
        assertEquals("window.SysaTixNative&&window.SysaTixNative.__dispatch('started','voice')", lastDispatch());

        bridge.setSpeaker(true);
        idle();
        assertSame(speaker, audio.getCommunicationDevice());
        assertTrue(bridge.isSpeakerOn());

        bridge.callEnded();
        idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        // The abandoned request must be the very object requested at start, so the bridge has to
        // keep it until the call ends.
        assertSame(shadowAudio.getLastAudioFocusRequest().audioFocusRequest, shadowAudio.getLastAbandonedAudioFocusRequest());
        assertEquals("window.SysaTixNative&&window.SysaTixNative.__dispatch('ended','voice')", lastDispatch());
        assertFalse(bridge.isSpeakerOn());
    }

    @Test
    public void beforeOreoTheCallEndAbandonsTheFocusListenerItRequestedWith() {
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is API 25, below API 26 where AudioFocusRequest appeared, so the listener form of
        // focus is exercised; the finally restores the static field even if a bridge call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            bridge.callStarted("voice");
            idle();
            bridge.callEnded();
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertSame(shadowAudio.getLastAudioFocusRequest().listener, shadowAudio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void videoUpgradesVoiceAndVoiceNeverDowngrades() {
        // Video after voice moves the route to the speaker, and the later voice start must not
        // move it back; the end then reports the kind video.
        bridge.callStarted("voice");
        bridge.callStarted("video");
        bridge.callStarted("voice");
        idle();
        assertSame(speaker, audio.getCommunicationDevice());
        bridge.callEnded();
        idle();
        assertTrue(lastDispatch().endsWith("('ended','video')"));
    }

    @Test
    public void speakerOutsideACallChangesNothing() {
        // Outside a call the request is dropped, not remembered: no device is set and the flag
        // stays off.
        bridge.setSpeaker(true);
        idle();
        assertNull(audio.getCommunicationDevice());
        assertFalse(bridge.isSpeakerOn());
    }

    @Test
    public void headsetRouteIsLeftInPlace() {
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // With a headset already chosen, even a video call, which would otherwise pick the
        // speaker, leaves the route alone.
        audio.setCommunicationDevice(headset);
        bridge.callStarted("video");
        idle();
        assertSame(headset, audio.getCommunicationDevice());
    }

    @Test
    public void secondEndChangesNothing() {
        bridge.callStarted("voice");
        bridge.callEnded();
        idle();
        // A mode set by something else after the first end must survive a second callEnded, so
        // only one end per call is acted on.
        audio.setMode(AudioManager.MODE_RINGTONE);
        bridge.callEnded();
        idle();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    }

    @Test
    public void fullCallModeHoldsLocksAndServiceUntilTheCallEnds() {
        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        bridge.callStarted("voice");
        idle();
        PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
        // getLatestWakeLock returns the newest lock created, here the partial one tagged
        // sysatix:call.
        assertEquals("sysatix:call", shadowOf(partial).getTag());
        assertEquals(CallKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Proximity support is turned on only now, so the proximity lock is the one created by
        // setSpeaker(false); it is released while the speaker is on.
        power.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        bridge.setSpeaker(false);
        idle();
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        bridge.setSpeaker(true);
        idle();
        assertFalse(proximity.isHeld());
        bridge.setSpeaker(false);
        idle();

        // Just under four hours in, the partial lock is still held; callEnded then releases it
        // along with the proximity lock and stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).minusMinutes(1));
        assertTrue(partial.isHeld());
        bridge.callEnded();
        idle();
        assertFalse(partial.isHeld());
        assertFalse(proximity.isHeld());
        assertEquals(CallKeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void captureStartsAVoiceCallAtOnceAndFullCallModeAfterFiveSeconds() {
        // Capture started with false puts the audio into communication mode at once but holds back
        // the service; idleFor of five seconds reaches that timer exactly.
        bridge.mediaStarted(false);
        idle();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(CallKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The partial wake lock lapses after four hours.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4).plusSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void captureEndedBeforeFiveSecondsCancelsFullCallMode() {
        bridge.mediaStarted(false);
        idle();
        // Ending capture before the timer fires cancels it, so after five seconds the mode is back
        // to normal and no service has started.
        bridge.mediaEnded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
