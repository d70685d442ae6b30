/*
 * Posts a notification announcing the install, and a tap on it opens the app's launch activity.
 */
package com.dratara.base.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import android.support.v4.app.NotificationCompat;

import com.dratara.base.R;

public class InstallReceiver extends BroadcastReceiver {

    private static String TAG = "InstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive()");
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title and text replace the %APP_NAME% placeholder with the app_name string. The
        // builder targets the InformationChannel channel id.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "InformationChannel")
                .setSmallIcon(R.drawable.ic_logo_notif)
                .setContentTitle(context.getText(R.string.app_installed_title).toString().replace("%APP_NAME%", context.getText(R.string.app_name)))
                .setContentText(context.getText(R.string.app_installed_content).toString().replace("%APP_NAME%", context.getText(R.string.app_name)));

        Intent notIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // REORDER_TO_FRONT brings an existing launch activity forward rather than stacking a new
        // one.
        notIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 78 is shared with UpdateReceiver. With FLAG_CANCEL_CURRENT, the newest
        // pending intent replaces the earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 78, notIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        // Id 2 differs from the update notice's id 3, so the two never overwrite each other; a
        // repeated install notice replaces the last one.
        mNotificationManager.notify(2, notificationBuilder.build());
    }
}
