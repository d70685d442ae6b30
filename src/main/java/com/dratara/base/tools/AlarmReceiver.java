/*
 * Dispatches alarm broadcasts by action. Three notification actions are handled directly through
 * BaseApplication. Any other intent becomes AlarmService work carrying the alarm string extra and
 * the service_alarm flag, which AlarmService checks before opening the alarm screen.
 */
package com.dratara.base.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dratara.base.BaseApplication;

import org.json.JSONException;

/**
 * AlarmReceiver handles the notification actions and otherwise hands
 * the alarm over to AlarmService.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()");

		if ("BaseApplication.RemoveStatusBarIcon".equals(intent.getAction())) {
			BaseApplication app = (BaseApplication)context.getApplicationContext();
			// Turns notifications off with a synchronous commit before startNextAlarm runs; a
			// JSONException from that call is only logged.
			app.getPreferences().edit().putBoolean("showNotifications", false).commit();

			try {
				app.startNextAlarm();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}

		} else if ("BaseApplication.SkipNextAlarm".equals(intent.getAction())) {
			Log.d(TAG, "skip next alarm button pressed");
			((BaseApplication)context.getApplicationContext()).skipNextAlarm();

		} else if ("BaseApplication.UnSkipNextAlarm".equals(intent.getAction())) {
			Log.d(TAG, "unskip next alarm button pressed");
			((BaseApplication)context.getApplicationContext()).unskipNextAlarm();

		} else {
			Intent serviceIntent = new Intent(context, AlarmService.class);
			serviceIntent.putExtra("alarm", intent.getStringExtra("alarm"));
			serviceIntent.putExtra("service_alarm", true);

			AlarmService.enqueueWork(context, serviceIntent);
		}
	}
}
