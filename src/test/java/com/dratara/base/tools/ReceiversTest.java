/*
 * Sends the broadcasts that reach the app's update, install and erase receivers, then checks their
 * effects. These are the stored version, notifications on the information channel, queued
 * AlarmService work, deleted cache files and cleared user data. ShadowJobWork records the work
 * items enqueued, and broadcast() idles the main looper so the receivers have run before any
 * check.
 */
package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dratara.app.MainActivity;
import com.dratara.app.MainApplication;
import com.dratara.base.BaseApplication;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The update, install and erase receivers, reached by the broadcasts their manifest entries take. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWork.class)
public class ReceiversTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // ENQUEUED is static and outlives a test, so it is cleared first to count only this test's
        // work.
        ShadowJobWork.ENQUEUED.clear();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Runs the queued main-looper tasks so the receivers have finished before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks a notification posted on the information channel with the title and text, that opens the app. */
    private void assertInformation(int id, String title, String text) {
        Notification notification = shadowOf(notifications).getNotification(id);
        assertNotNull(notifications.getNotificationChannel(BaseApplication.NOTIFICATION_CHANNEL_ID_INFORMATION));
        assertEquals(BaseApplication.NOTIFICATION_CHANNEL_ID_INFORMATION, notification.getChannelId());
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent must target MainActivity, so tapping the notification opens the app.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void updateStoresTheVersionNotifiesWhenItChangedAndEnqueuesTheAlarmWork() {
        SharedPreferences p = app.getPreferences();
        // The first update stores 1.0 but posts nothing under id 3, since no earlier version was
        // stored. It also enqueues exactly one AlarmService work item.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("1.0", p.getString("app_version", null));
        assertNull(shadowOf(notifications).getNotification(3));
        assertEquals(1, ShadowJobWork.ENQUEUED.size());
        assertEquals(AlarmService.class.getName(), ShadowJobWork.ENQUEUED.get(0).getIntent().getComponent().getClassName());

        // A second update finds the stored version equal to the current one and again posts
        // nothing.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(notifications).getNotification(3));

        // A stored 0.9 differs from 1.0, so the update notification appears and the stored version
        // is overwritten with 1.0.
        p.edit().putString("app_version", "0.9").commit();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertInformation(3, "Radio Alarm Clock was updated", "Open Radio Alarm Clock to check your next alarm.");
        assertEquals("1.0", p.getString("app_version", null));
    }

    @Test
    public void installPostsTheInstalledNotificationThatOpensTheApp() {
        // The install broadcast posts the welcome notification under id 2.
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        assertInformation(2, "Welcome to Radio Alarm Clock", "Open Radio Alarm Clock to set up your first alarm.");
    }

    @Test
    public void eraseEmptiesTheCachesAndClearsTheUserData() throws Exception {
        File cached = new File(app.getCacheDir(), "volley/entry");
        // One file sits in a volley folder of the internal cache and one in the external cache.
        // Both must be gone after the erase.
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        File externalCached = new File(app.getExternalCacheDir(), "cover.png");
        assertTrue(externalCached.createNewFile());

        // An explicit intent delivers the broadcast straight to EraseAppDataReceiver.
        broadcast(new Intent(app, EraseAppDataReceiver.class));
        assertFalse(cached.exists());
        assertFalse(externalCached.exists());
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }
}
