/*
 * Runs queued alarm work in the background and starts the alarm screen in a new task. It prefers
 * an AlarmActivity class in the app's own package, looked up by name at run time. It falls back to
 * the library's AlarmActivity when that class or the package info cannot be found. Work without
 * the service_alarm extra set to true does nothing.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.dratara.base.AlarmActivity;

public class AlarmService extends JobIntentService {
    /**
     * Job id used by every enqueueWork call for this service.
     */
    public static final int JOB_ID = 1;
    private static String TAG = "AlarmService";

    public static void enqueueWork(Context baseContext, Intent intent) {
        enqueueWork(baseContext, AlarmService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        if(intent.getBooleanExtra("service_alarm", false)) {
            Log.d(TAG, "onHandleIntent() service_alarm");

            Intent alarmIntent = null;
            try {
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                alarmIntent = new Intent(getBaseContext(), Class.forName(packageInfo.packageName + ".AlarmActivity"));
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                alarmIntent = new Intent(getBaseContext(), AlarmActivity.class);
            }
            alarmIntent.putExtra("alarm", intent.getStringExtra("alarm"));
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(alarmIntent);
        }
    }
}
