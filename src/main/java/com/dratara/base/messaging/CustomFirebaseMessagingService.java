package com.dratara.base.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Custom firebase messaging service to receive messages provided by the google firebase service.
 */

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Only logs the sender and any notification body; data payloads are not read.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        System.out.println("From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            System.out.println("Notification Message Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
