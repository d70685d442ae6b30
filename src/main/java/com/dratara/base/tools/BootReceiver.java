package com.dratara.base.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BootReceiver is called if the system has finished booting. It enqueues
 * work for AlarmService.
 */
public class BootReceiver extends BroadcastReceiver {
	private static String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()");
		Intent serviceIntent = new Intent(context, AlarmService.class);
		serviceIntent.putExtra("alarm", false);
		AlarmService.enqueueWork(context, serviceIntent);
	}
}
