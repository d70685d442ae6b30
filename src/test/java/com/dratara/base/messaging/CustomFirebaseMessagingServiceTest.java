/*
 * Simulates a Firebase notification push from end to end under Robolectric. A hand-built RECEIVE
 * broadcast goes to FirebaseInstanceIdReceiver, and the test checks that the MESSAGING_EVENT
 * service intent it starts targets CustomFirebaseMessagingService. That service is then built from
 * that same intent and started, with System.out swapped for a buffer. The test asserts that the
 * sender and the notification body were printed.
 */
package com.dratara.base.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A push message delivered as Firebase delivers it reaches the app's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {

    @Test
    public void pushMessagePrintsSenderAndNotificationBody() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What Google Play services broadcasts for a high-priority notification message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "/topics/alarms")
                .putExtra("google.message_id", "0:1")
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Radio Alarm Clock")
                .putExtra("gcm.n.body", "New stations to wake up to");

        // Firebase's receiver queues the message and starts the service registered for MESSAGING_EVENT.
        new FirebaseInstanceIdReceiver().onReceive(app, push);
        // (The Facebook SDK, started with the app, may have started a service of its own.)
        Intent event = shadowOf(app).getNextStartedService();
        // Skips other started services until the messaging event. If none has that action,
        // getNextStartedService returns null and event.getAction() throws, so the test stops here
        // rather than at the assertion.
        while (!"com.google.firebase.MESSAGING_EVENT".equals(event.getAction())) {
            event = shadowOf(app).getNextStartedService();
        }
        assertEquals(CustomFirebaseMessagingService.class.getName(), event.getComponent().getClassName());

        // The real stream is kept so the finally block can restore it even when building or
        // starting the service throws. The replacement auto-flushes, so each println is already in
        // printed when the loop below checks.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ServiceController<CustomFirebaseMessagingService> service =
                    Robolectric.buildService(CustomFirebaseMessagingService.class, event).create().startCommand(0, 1);
            // The output may come from posted main-looper tasks or another thread, so the loop
            // polls every 20 ms for up to ten seconds and drains the main looper between checks.
            // On timeout it just ends, and the assertions below report what was printed.
            long deadline = System.currentTimeMillis() + 10000;
            while (!printed.toString().contains("Body") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            service.destroy();
        } finally {
            System.setOut(out);
        }
        // The captured text doubles as the failure message, so a failed check shows everything the
        // service printed.
        assertTrue(printed.toString(), printed.toString().contains("From: /topics/alarms"));
        assertTrue(printed.toString(), printed.toString().contains("Notification Message Body: New stations to wake up to"));
    }
}
