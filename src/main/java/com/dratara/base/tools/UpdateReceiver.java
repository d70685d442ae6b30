/*
 * Runs BootReceiver's handling first, then compares the installed versionName with the one saved
 * under app_version in the com.dratara.app preferences. A saved value that differs posts an update
 * notification. The current version is stored either way, so each change is announced once.
 */
package com.dratara.base.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import android.support.v4.app.NotificationCompat;

import com.dratara.base.R;

// Notifies the user when the installed version differs from the version stored on the last run.
public class UpdateReceiver extends BootReceiver {

    private static String TAG = "UpdateReceiver";

    private static String VERSION_KEY = "app_version";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d(TAG, "onReceive()");
        SharedPreferences p = context.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        String previousVersion = "";
        String currentVersion;
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing key means a first run, so nothing is announced. For example, stored 1.2
            // and installed 1.3 produce a notification; 1.3 is then saved and the next call stays
            // silent.
            if (p.contains(VERSION_KEY)) {
                previousVersion = p.getString(VERSION_KEY, "");
                if (!previousVersion.equals(currentVersion)) {
                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "InformationChannel")
                            .setSmallIcon(R.drawable.ic_logo_notif)
                            .setContentTitle(context.getText(R.string.app_updated_title).toString().replace("%APP_NAME%", context.getText(R.string.app_name)))
                            .setContentText(context.getText(R.string.app_updated_content).toString().replace("%APP_NAME%", context.getText(R.string.app_name)));

                    // Uses the same launch intent, flag and request code 78 as InstallReceiver.
                    // With FLAG_CANCEL_CURRENT, whichever receiver posts last supersedes the
                    // other's pending intent.
                    Intent notIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    notIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    PendingIntent contentIntent = PendingIntent.getActivity(context, 78, notIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    notificationBuilder.setContentIntent(contentIntent);

                    // Id 3 differs from the install notice's id 2, so both can show at once.
                    mNotificationManager.notify(3, notificationBuilder.build());
                }
            }
            // apply writes asynchronously. This step is skipped only when the package lookup
            // throws.
            p.edit().putString(VERSION_KEY, currentVersion).apply();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
