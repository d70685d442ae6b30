/*
 * On API 26 and newer, wipes the app's internal and external cache directories and then all of its
 * user data when the broadcast arrives. On older versions it only logs.
 */
package com.dratara.base.tools;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.apache.commons.io.FileUtils;

public class EraseAppDataReceiver extends BroadcastReceiver {

    private static String TAG = "EraseAppDataReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "erase data onreceive");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // deleteQuietly returns false instead of throwing. It also does so when
            // getExternalCacheDir gives null because no external storage is available.
            boolean success = FileUtils.deleteQuietly(context.getCacheDir());
            Log.d(TAG, "clear cache: " + success);

            success = FileUtils.deleteQuietly(context.getExternalCacheDir());
            Log.d(TAG, "clear external cache: " + success);

            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // Runs last because clearing user data also stops the app's process.
                success = activityManager.clearApplicationUserData();
                Log.d(TAG, "clear application user data: " + success);
            }
        }
    }
}
