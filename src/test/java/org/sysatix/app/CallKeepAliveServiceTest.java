/*
 * Runs CallKeepAliveService under a Robolectric ServiceController and checks the foreground
 * notification it posts when started and removes when destroyed, including its localized text and
 * channel name. create() runs only onCreate, so each test calls onStartCommand by hand with a null
 * intent, which the service must accept.
 */
package org.sysatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallKeepAliveServiceTest {

    private final ServiceController<CallKeepAliveService> controller = Robolectric.buildService(CallKeepAliveService.class).create();
    private final CallKeepAliveService service = controller.get();
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Test
    public void startedItPostsTheOngoingCallNotificationAndDestroyedItRemovesIt() {
        // START_NOT_STICKY means the system does not restart the service after killing it; the
        // notification must carry id 4201, channel wc-call and the ongoing flag.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        Notification notification = notifications.getNotification(4201);
        assertEquals("wc-call", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Call in progress", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());

        controller.destroy();
        assertNull(notifications.getNotification(4201));
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleGetsChineseText() {
        service.onStartCommand(null, 0, 1);
        // The zh qualifier switches both the notification text and the channel name, so both come
        // from resources.
        assertEquals("通话中", notifications.getNotification(4201).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("通话", manager.getNotificationChannel("wc-call").getName());
    }
}
