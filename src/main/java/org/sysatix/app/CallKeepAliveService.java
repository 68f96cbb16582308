/*
 * Keeps the process and its WebView audio alive during a call by showing an ongoing,
 * low-importance call notification and promoting this service to the foreground, typed as
 * microphone use from Android 14 on. AudioBridge starts it when a call enters full call mode and
 * stops it in endCall. Every start rebuilds the channel, the notification and the tap intent, so a
 * second start during one call only refreshes them.
 */
package org.sysatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.Locale;

/**
 * Minimal microphone-typed foreground service that keeps the process + WebView
 * (and its WebRTC audio) alive while a call is in progress.
 */
public class CallKeepAliveService extends Service {

    private static final String CHANNEL_ID = "wc-call";
    private static final int NOTIFICATION_ID = 4201;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification text is Chinese when the default locale's language code begins with "zh";
        // any other locale gets English.
        boolean zh = Locale.getDefault().getLanguage().startsWith("zh");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from O; creating one whose ID already exists does not duplicate it,
        // so repeated starts are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, zh ? "通话" : "Calls",
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        Intent launch = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a second copy
        // when the notification is tapped.
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("SysaTix")
            .setContentText(zh ? "通话中" : "Call in progress")
            .setContentIntent(pi)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();

        try {
            // The microphone type argument is only passed from 14 up; older versions use the
            // untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // Typed start refused — retry untyped, otherwise give up.
            try { startForeground(NOTIFICATION_ID, notification); } catch (Exception e2) { stopSelf(); }
        }

        // Not recreated after the process is killed; only a fresh call through enterFullCall
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the ongoing notification.
        try { stopForeground(true); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
