/*
 * Builds the settings dialog's content: one switch, initialised from the stored preference, that
 * writes the preference back and reschedules the next alarm whenever it is toggled.
 */
package com.dratara.base.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.dratara.base.BaseApplication;
import com.dratara.base.R;

import org.json.JSONException;

/**
 * Content of the alarm list's settings dialog: whether the next alarm is shown as a notification.
 */
public class SettingsView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    private static String logTag = "SettingsView";

    private BaseApplication application;

    public SettingsView(Context context) {
        super(context);
        inflate(context, R.layout.view_settings, this);
        this.application = (BaseApplication) context.getApplicationContext();

        SwitchCompat showNotificationsSwitch = (SwitchCompat) findViewById(R.id.switchShowNotifications);
        // Defaults to true when the preference has never been stored.
        showNotificationsSwitch.setChecked(application.getPreferences().getBoolean(BaseApplication.PREFERENCE_KEY_SHOW_NOTIFICATIONS, true));
        // The listener is attached after setChecked, so loading the stored value neither writes it
        // back nor reschedules an alarm.
        showNotificationsSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Stores the setting; rescheduling the next alarm shows or removes its notification.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // apply updates the in-memory preferences at once and writes to disk later, so any read
        // during startNextAlarm already sees the new value.
        application.getPreferences().edit().putBoolean(BaseApplication.PREFERENCE_KEY_SHOW_NOTIFICATIONS, isChecked).apply();
        // On a JSONException the error is only logged; the preference stays stored.
        try {
            application.startNextAlarm();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }
}
