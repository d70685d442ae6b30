/*
 * Edits one alarm on a single form and stores it as a JSON object through the Alarms helper. On
 * creation, initViews wires the views, and when the intent carries an "alarm" JSON string,
 * populateFromAlarm copies its values into the widgets. onSaveInstanceState writes the current
 * form back into that same extra, so a recreated screen goes through the same loading path. The
 * stream and the backup sound are held as JSON objects, and child screens return new ones through
 * onActivityResult. Saving runs validateInput, then buildAlarmObject turns the widgets back into
 * JSON, and saveAlarm updates the entry at the "alarmpos" index or appends a new one before
 * rescheduling.
 */
package com.dratara.base;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.tools.Alarms;
import com.dratara.base.tools.OneButtonTip;
import com.dratara.base.tools.TimeHelper;
import com.dratara.base.tools.Tip;
import com.dratara.base.tools.Toolbar;
import com.dratara.base.tools.ToolbarButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity can be used to add a new or edit an existing alarm
 */
public class AddAlarmActivity extends BaseActivity {
    /**
     * Request codes given to startActivityForResult by the tap handlers and matched in
     * onActivityResult; every child screen answers with a "stream" extra holding a JSON string.
     */
    public static final int REQUEST_CONFIRM_STREAM= 1;
    public static final int REQUEST_SELECT_BACKUP_SOUND= 2;
    public static final int REQUEST_CONFIRM_BACKUP_SOUND= 3;
    public static final int REQUEST_CHANGE_STREAM_VOLUME= 4;
    public static final int REQUEST_CHANGE_BACKUPSOUND_VOLUME= 5;
    /**
     * Request code for the runtime storage permission request, checked in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE= 99;

    private ScrollView scrollView;
    private TimePicker timePicker;
    private SwitchCompat repeatSwitch;
    private TextView weekdaysLabel;
    private LinearLayout weekdaysLayout;
    private EditText alarmName;

    private TextView selectedStreamText;
    private TextView selectStreamText;
    private TextView changeStreamVolumeText;
    private TextView selectedBackupSoundText;
    private TextView selectBackupSoundText;
    private TextView changeBackupSoundVolumeText;

    private NumberPicker snoozeTimePicker;

    private SwitchCompat increaseVolumeSwitch;
    private TextView volumeIncreaseTimeLabel;
    private NumberPicker volumeIncreaseTimePicker;

    private SwitchCompat vibrationSwitch;
    private SwitchCompat wifiOnlySwitch;
    private SwitchCompat wifiAutoTurnOnSwitch;
    private SwitchCompat systemSpeakerSwitch;
    private SwitchCompat autoStopSwitch;

    private NumberPicker autoStopTimePicker;

    private Toolbar toolbar;

    /**
     * Messages gathered by validateInput and read by showValidationErrors; the list is rebuilt on
     * every validation, so it is null until the first one.
     */
    private List<String> validationErrors;

    /**
     * Selected stream, shown by its "title"; null until one is chosen or loaded, and a null stream
     * makes validateInput block saving.
     */
    private JSONObject stream;
    /**
     * Backup sound as a JSON object with a "title"; initViews starts it with the bundled classic
     * alarm file, and each later assignment replaces it with a newly parsed object.
     */
    private JSONObject backupSound;
    /**
     * Keeps the system speaker warning to one showing per activity instance; it is not written to
     * the saved state, so a recreated screen can show it again.
     */
    private boolean systemSpeakerWarningShown= false;

    private static String logTag= AddAlarmActivity.class.getSimpleName();

    /**
     * Key under which TimeHelper counts showings of the backup-music tip; onCreate shows the tip
     * only while that count is zero.
     */
    private static String tipBackupMusicKey= "tip_backup_music";

    /**
     * Converts a minutes value to the corresponding index in the snoozetime_array
     * @param minutes
     * @return index for snoozetime_array
     */
    private int snoozeMinutesToIndex(int minutes) {
        int index;

        // The first ten indexes are 1 to 10 minutes, then steps of five; e.g. 1 → 0, 10 → 9, 15 →
        // 7+3 = 10, 30 → 7+6 = 13, 45 → 14, and any other value, such as 60, → 15. This must stay
        // the inverse of getSnoozeMinutes.
        if (minutes<=10) {
            index= minutes-1;
        } else if (minutes<=30) {
            index= 7+(minutes/5);
        } else if (minutes==45) {
            index= 14;
        } else {
            index= 15;
        }

        return index;
    }

    /**
     * Shows or hides the volumeIncreaseTimeLabel and volumeIncreaseTimePicker
     * @param visible
     */
    private void setVolumeIncreaseTimeVisible(boolean visible) {
        // Label and picker are toggled together; called from the increaseVolumeSwitch listener and
        // again after loading, because setChecked fires the listener only when the state actually
        // changes.
        volumeIncreaseTimeLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
        volumeIncreaseTimePicker.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts the seconds value to the index in the volumeincreasetime_array
     * @param seconds
     * @return index for volumeincreasetime_array
     */
    private int volumeIncreaseTimeToIndex(int seconds) {
        int index;

        // Index 0 stands for thirty seconds and index n for n whole minutes, mirroring
        // getVolumeIncreaseSeconds; e.g. 30 → 0, 120 → 2, 300 → 5, while 90 → 1 because integer
        // division drops the half minute.
        if (seconds<=30) {
            index= 0;
        } else {
            index= seconds/60;
        }

        return index;
    }

    /**
     * Holds references to some views, initializes snoozeTimePicker, increaseVolumeSwitch,
     * volumeIncreaseTimePicker, autostopTimePicker and toolbar.
     * Also sets listeners needed for some checkboxes.
     */
    private void initViews() throws JSONException {
        // prevent keyboard from opening automatically
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        alarmName= (EditText) findViewById(R.id.alarmName);

        alarmName.clearFocus();

        // On the keyboard's Done action the keyboard is hidden and the field is made unfocusable,
        // which drops its focus; re-enabling focus in touch mode lets a later tap edit the name
        // again. Other actions return false, so their default handling still runs.
        alarmName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // hide keyboard
                    InputMethodManager imm= (InputMethodManager)alarmName.getContext().
                                                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(alarmName.getWindowToken(), 0);

                    alarmName.setFocusable(false);
                    alarmName.setFocusableInTouchMode(true);

                    handled = true;
                }
                return handled;
            }
        });

        timePicker= (TimePicker) findViewById(R.id.timePicker);
        // Only the display follows the device's 12- or 24-hour setting; formatAlarmTime reads the
        // hour as 0 to 23, so the stored time is always 24-hour.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));

        repeatSwitch= (SwitchCompat) findViewById(R.id.swRepeat);

        // Default for a new alarm; the repeat listener is attached only later, so this does not
        // reset the weekday buttons, and populateFromAlarm may still override it.
        repeatSwitch.setChecked(true);

        weekdaysLabel= (TextView) findViewById(R.id.tvWeekdays);
        weekdaysLayout= (LinearLayout) findViewById(R.id.weekdays);

        // show localized weekdays in weekdaysLayout buttons
        for(int i=0; i<7; i++) {
            // The first seven children of weekdaysLayout must be ToggleButtons in the order of the
            // "weekday1" to "weekday7" string resources; the same index i is used when saving and
            // loading the weekdays array.
            ToggleButton button= (ToggleButton) weekdaysLayout.getChildAt(i);
            int resId= getResources().getIdentifier("weekday"+(i+1), "string", getPackageName());
            String day= getResources().getString(resId);
            button.setText(day);
            button.setTextOff(day);
            button.setTextOn(day);
        }

        selectedStreamText= (TextView) findViewById(R.id.tvSelectedStream);
        selectStreamText= (TextView) findViewById(R.id.tvSelectStream);
        changeStreamVolumeText = (TextView) findViewById(R.id.tvChangeStreamVolume);
        // The volume control stays hidden until a stream exists, because
        // onChangeStreamVolumeBtnTapped serializes the stream and needs it non-null.
        changeStreamVolumeText.setVisibility(View.GONE);

        selectedBackupSoundText= (TextView) findViewById(R.id.tvSelectedBackupSound);
        selectBackupSoundText= (TextView) findViewById(R.id.tvSelectBackupSound);
        changeBackupSoundVolumeText= (TextView) findViewById(R.id.tvChangeBackupSoundVolume);

        // activate default backup sound
        backupSound= new JSONObject();
        // This default stays in place when a loaded alarm has no "backupsound" key, because
        // populateFromAlarm ignores that JSONException.
        backupSound.put("title", "Default Alarm Sound");
        backupSound.put("url", Alarms.getClassicAlarmFile(this).getAbsolutePath());
        selectedBackupSoundText.setText("Default Alarm Sound");
        changeBackupSoundVolumeText.setVisibility(View.VISIBLE);

        snoozeTimePicker = (NumberPicker) findViewById(R.id.snoozeTimePicker);
        snoozeTimePicker.setMinValue(0);
        // Sixteen positions, 0 to 15, matching the indexes produced by snoozeMinutesToIndex and
        // read back by getSnoozeMinutes.
        snoozeTimePicker.setMaxValue(15);
        snoozeTimePicker.setDisplayedValues(getResources().getStringArray(R.array.snoozetime_array));

        increaseVolumeSwitch= (SwitchCompat) findViewById(R.id.swIncreaseVolume);
        volumeIncreaseTimeLabel = (TextView) findViewById(R.id.tvVolumeIncreaseTime);
        volumeIncreaseTimePicker = (NumberPicker) findViewById(R.id.volumeIncreaseTimePicker);

        // Attached before populateFromAlarm runs, so loading an alarm that has increase volume on
        // also reveals the time picker through this listener.
        increaseVolumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setVolumeIncreaseTimeVisible(b);
            }
        });

        volumeIncreaseTimePicker.setMinValue(0);
        // Six positions: 0 stands for thirty seconds and 1 to 5 for whole minutes.
        volumeIncreaseTimePicker.setMaxValue(5);
        volumeIncreaseTimePicker.setDisplayedValues(getResources().getStringArray(R.array.volumeincreasetime_array));

        vibrationSwitch= (SwitchCompat) findViewById(R.id.swVibration);
        wifiOnlySwitch= (SwitchCompat) findViewById(R.id.swWifiOnly);
        wifiAutoTurnOnSwitch= (SwitchCompat) findViewById(R.id.swWifiAutoTurnOn);
        systemSpeakerSwitch= (SwitchCompat) findViewById(R.id.swSystemSpeaker);
        autoStopSwitch= (SwitchCompat) findViewById(R.id.swAutoStop);

        autoStopTimePicker= (NumberPicker) findViewById(R.id.autostopTimePicker);
        autoStopTimePicker.setMinValue(0);
        // Six positions, which autoStopMinutesToIndex and getAutoStopMinutes map to 10, 20, 30,
        // 45, 60 and 120 minutes.
        autoStopTimePicker.setMaxValue(5);
        autoStopTimePicker.setDisplayedValues(getResources().getStringArray(R.array.autostoptime_array));

        // hide autostopTimePicker initially
        autoStopTimePicker.setVisibility(View.GONE);

        // set up toolbar
        ToolbarButton leftBtn= new ToolbarButton(getString(R.string.general_cancel), new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                // Cancel leaves without saving or setting a result, then plays the reverse slide
                // animation.
                finish();
                overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
            }
        });

        String rightBtnTitle;
        // Any "alarm" extra selects the save label, including one that onCreate put back from
        // saved state.
        if (getIntent().getStringExtra("alarm")!=null) {
            rightBtnTitle= getString(R.string.addAlarmActivity_button_save);
        } else {
            rightBtnTitle= getString(R.string.addAlarmActivity_button_add);
        }

        ToolbarButton rightBtn= new ToolbarButton(rightBtnTitle, new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                // A JSONException from building or storing the alarm is only logged, and the
                // screen stays open.
                try {
                    onSaveBtnTapped();
                    overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        });

        String toolbarTitle= getString(R.string.addAlarmActivity_toolbar_new);
        // Loading happens after the increaseVolumeSwitch listener is attached but before the
        // repeat, auto-stop and system speaker listeners, so restoring values neither clears the
        // loaded weekdays nor shows the speaker warning. A required key missing from the JSON
        // throws out of initViews before the toolbar and those listeners are set up.
        if (getIntent().getStringExtra("alarm")!=null) {
            toolbarTitle= getString(R.string.addAlarmActivity_toolbar_edit);

            populateFromAlarm();
        }

        //noinspection ConstantConditions
        toolbar= new Toolbar(findViewById(R.id.toolbar), toolbarTitle, leftBtn, rightBtn);

        // Turning repeat on clears every weekday so the user can pick days; turning it off checks
        // all seven, so a one-time alarm still passes validateInput's at-least-one-day check. The
        // button texts are applied again on each change.
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                weekdaysLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                weekdaysLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);

                // reset weekdays when changing repeatSwitch's state
                for(int i=0; i<7; i++) {
                    ToggleButton button= (ToggleButton) weekdaysLayout.getChildAt(i);
                    int resId= getResources().getIdentifier("weekday"+(i+1), "string", getPackageName());
                    String day= getResources().getString(resId);
                    button.setText(day);
                    button.setTextOff(day);
                    button.setTextOn(day);
                    button.setChecked(!isChecked); // check all weekdays when switch is off
                }
            }
        });

        autoStopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                autoStopTimePicker.setVisibility(b ? View.VISIBLE : View.GONE);

                if (b) {
                    // scroll to autoStopTimePicker
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, autoStopTimePicker.getBottom());
                        }
                    });
                }
            }
        });

        systemSpeakerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The warning fires on the first change in either direction and only when a stream
                // or a backup sound is set; once initViews has set the default backup sound, that
                // condition holds.
                if (!systemSpeakerWarningShown && (stream!=null || backupSound!=null)) {
                    SweetAlertDialog sd= new SweetAlertDialog(AddAlarmActivity.this, SweetAlertDialog.WARNING_TYPE);
                    sd.setTitleText(getString(R.string.addAlarmActivity_systemSpeakerSwitch_warning_title));
                    sd.setContentText(getString(R.string.addAlarmActivity_systemSpeakerSwitch_warning_text));
                    sd.setConfirmText(getString(R.string.general_okay));
                    sd.show();

                    systemSpeakerWarningShown= true;
                }
            }
        });
    }

    /**
     * Converts a minutes value to the corresponding index in the autostoptime_array
     * @param minutes
     * @return index for autostoptime_array
     */
    private int autoStopMinutesToIndex(int minutes) {
        int index;

        // Zero or less means auto-stop is off and maps to index 0, which the user only sees after
        // switching auto-stop on. For example, 10 → 0, 20 → 1, 30 → 2, 45 → 3 and 60 → 4, while
        // any other value, such as 120, → 5. This must stay the inverse of getAutoStopMinutes.
        if (minutes<=0) {
            index= 0;
        } else if (minutes<=30) {
            index= (minutes/10)-1;
        } else if (minutes==45) {
            index= 3;
        } else if (minutes==60) {
            index= 4;
        } else {
            index= 5;
        }

        return index;
    }

    /**
     * Populates the views using the alarm from intent with key "alarm".
     * @throws JSONException
     */
    private void populateFromAlarm() throws JSONException {
        // On recreation this string is the snapshot that onSaveInstanceState wrote, so unsaved
        // edits are loaded the same way as a stored alarm.
        JSONObject alarm= new JSONObject(getIntent().getStringExtra("alarm"));
        alarmName.setText(alarm.getString("name"));

        // "time" must have the hh:mm 24-hour form that formatAlarmTime writes; e.g. "07:05" splits
        // into hour 7 and minute 5.
        String[] time= alarm.getString("time").split(":");

        int version = Build.VERSION.SDK_INT;

        // setHour and setMinute exist from API 23; older releases use the deprecated
        // setCurrentHour and setCurrentMinute.
        if (version >= Build.VERSION_CODES.M) {
            timePicker.setHour(Integer.valueOf(time[0]));
            timePicker.setMinute(Integer.valueOf(time[1]));
        } else {
            timePicker.setCurrentHour(Integer.valueOf(time[0]));
            timePicker.setCurrentMinute(Integer.valueOf(time[1]));
        }

        // A missing "repeat" key counts as repeating. Visibility is set directly here because the
        // repeat listener is not attached yet.
        boolean repeat= true;
        if (alarm.has("repeat")) {
            repeat= alarm.getBoolean("repeat");
        }
        repeatSwitch.setChecked(repeat);
        weekdaysLabel.setVisibility(repeat ? View.VISIBLE : View.GONE);
        weekdaysLayout.setVisibility(repeat ? View.VISIBLE : View.GONE);
        // "weekdays" is required; entry i sets button i, in the same order buildAlarmObject writes
        // them.
        JSONArray weekdays= alarm.getJSONArray("weekdays");
        for(int i=0; i<weekdays.length(); i++) {
            ToggleButton button = (ToggleButton) weekdaysLayout.getChildAt(i);
            button.setChecked(weekdays.getBoolean(i));
        }
        // A new alarm's snapshot has no stream until one is chosen.
        stream= alarm.optJSONObject("stream");
        // Without a stream, the volume control stays hidden and validateInput will block saving.
        if (stream!=null) {
            selectedStreamText.setText(stream.getString("title"));
            changeStreamVolumeText.setVisibility(View.VISIBLE);
        }
        try {
            backupSound= alarm.getJSONObject("backupsound");
            selectedBackupSoundText.setText(backupSound.getString("title"));
            changeBackupSoundVolumeText.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            // don't do anything when an error occurs (e.g. backupsound doesn't exist in the JSON file)
        }
        // getInt and getBoolean throw a JSONException when a key is absent, so these keys are
        // required; the exception ends the loading at that point.
        snoozeTimePicker.setValue(snoozeMinutesToIndex(alarm.getInt("snoozetime")));
        // This fires the increaseVolumeSwitch listener only on a state change, so the explicit
        // visibility call below also covers the unchanged case.
        increaseVolumeSwitch.setChecked(alarm.getBoolean("increasevolume"));
        int volumeIncreaseTimeIndex= volumeIncreaseTimeToIndex(alarm.getInt("increasevolumetime"));
        volumeIncreaseTimePicker.setValue(volumeIncreaseTimeIndex);
        setVolumeIncreaseTimeVisible(increaseVolumeSwitch.isChecked());
        vibrationSwitch.setChecked(alarm.getBoolean("vibration"));
        wifiOnlySwitch.setChecked(alarm.getBoolean("wifionly"));

        // Optional key; when it is absent, the switch keeps its layout default.
        if (alarm.has("wifiautoturnon")) {
            wifiAutoTurnOnSwitch.setChecked(alarm.getBoolean("wifiautoturnon"));
        }

        systemSpeakerSwitch.setChecked(alarm.getBoolean("systemspeaker"));
        // An "autostop" of 0 or less means off. The picker visibility below is set directly
        // because the auto-stop listener is attached only after loading.
        autoStopSwitch.setChecked(alarm.getInt("autostop") > 0);
        int autoStopTimeIndex= autoStopMinutesToIndex(alarm.getInt("autostop"));
        autoStopTimePicker.setValue(autoStopTimeIndex);

        // Hide picker if autoStopSwitch is disabled
        autoStopTimePicker.setVisibility(alarm.getInt("autostop") > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * @return alarm settings as JSONObject
     * @throws JSONException
     */
    private JSONObject buildAlarmObject() throws JSONException {
        // The keys and value types here must match what populateFromAlarm reads back, since
        // onSaveInstanceState passes the form through both.
        JSONObject alarm= new JSONObject();
        alarm.put("name", alarmName.getText());
        alarm.put("time", formatAlarmTime());
        alarm.put("repeat", repeatSwitch.isChecked());

        JSONArray weekdays= new JSONArray();
        for(int i=0; i<7; i++) {
            ToggleButton button= (ToggleButton) weekdaysLayout.getChildAt(i);
            weekdays.put(button.isChecked());
        }

        alarm.put("weekdays", weekdays);
        // With org.json, putting a null value removes the key, so an alarm without a stream has no
        // "stream" entry; populateFromAlarm reads it with optJSONObject for that reason.
        alarm.put("stream", stream);
        alarm.put("backupsound", backupSound);
        alarm.put("snoozetime", getSnoozeMinutes());
        alarm.put("increasevolume", increaseVolumeSwitch.isChecked());
        alarm.put("increasevolumetime", getVolumeIncreaseSeconds());
        alarm.put("vibration", vibrationSwitch.isChecked());
        alarm.put("wifionly", wifiOnlySwitch.isChecked());
        alarm.put("wifiautoturnon", wifiAutoTurnOnSwitch.isChecked());
        alarm.put("systemspeaker", systemSpeakerSwitch.isChecked());
        alarm.put("autostop", getAutoStopMinutes());
        alarm.remove("skipUntil");
        // Saving always marks the alarm enabled, so editing a disabled alarm turns it back on.
        alarm.put("enabled", true);

        return alarm;
    }

    /**
     * Saves settings of the selected alarm or creates a new alarm.
     * @throws JSONException
     */
    private void saveAlarm() throws JSONException {
        JSONObject alarm= buildAlarmObject();
        // A missing "alarmpos" extra gives -1, and the alarm is appended as new; a position of
        // zero or more replaces the entry at that index.
        int position= getIntent().getIntExtra("alarmpos", -1);

        if (position>=0) {
            Alarms.updateAlarm(getApplicationContext(), preferences, position, alarm);
        } else {
            Alarms.addAlarm(getApplicationContext(), preferences, alarm);
        }

        // Rescheduling runs after the list changes, so the next pending alarm reflects this edit.
        getBaseApplication().startNextAlarm();
    }

    /**
     * @return the alarm time as String
     */
    private String formatAlarmTime() {
        int hour;
        int minute;

        int version = Build.VERSION.SDK_INT;

        if (version >= Build.VERSION_CODES.M) {
            hour= timePicker.getHour();
            minute= timePicker.getMinute();
        } else {
            hour= timePicker.getCurrentHour();
            minute= timePicker.getCurrentMinute();
        }

        String hourStr= String.valueOf(hour);
        String minuteStr;

        // Zero-padding keeps the fixed hh:mm form; e.g. 7 h 5 min gives "07:05" and 23 h 45 min
        // gives "23:45".
        if (hour<10) {
            // prepend 0
            hourStr= "0"+hourStr;
        }

        if (minute<10) {
            // prepend 0
            minuteStr= "0"+String.valueOf(minute);
        } else {
            minuteStr= String.valueOf(minute);
        }

        // hh:mm
        return hourStr+":"+minuteStr;
    }

    /**
     * Shows a SweetAlertDialog with all current validation errors
     */
    private void showValidationErrors() {
        // No dialog is shown once the activity is finishing, so none is attached to a closing
        // window.
        if (!isFinishing()) {
            // Build string with all validation errors
            String errors= "";
            // Every message ends with a newline; two errors give "first\nsecond\n".
            for (String error : validationErrors) {
                errors += error + "\n";
            }

            SweetAlertDialog dialog = new SweetAlertDialog(this);
            dialog.setTitleText(getString(R.string.addAlarmActivity_validation_errorTitle));
            dialog.setContentText(errors);
            dialog.show();
        }
    }

    /**
     * @return the selected snooze time value in minutes
     */
    private int getSnoozeMinutes() {
        int val= snoozeTimePicker.getValue();
        int minutes;

        // Inverse of snoozeMinutesToIndex: 0 → 1, 9 → 10, 10 → 15, 13 → 30, 14 → 45, and 15 → 60.
        if (val<=9) {
            minutes= 1+val;
        } else if (val<=13) {
            minutes= 10+((val-9)*5);
        } else if (val==14) {
            minutes= 45;
        } else {
            minutes= 60;
        }

        return minutes;
    }

    /**
     * @return time in seconds
     */
    private int getVolumeIncreaseSeconds() {
        int seconds;
        int val= volumeIncreaseTimePicker.getValue();

        // Index 0 stands for thirty seconds and other indexes for whole minutes; e.g. 3 → 180.
        if (val>0) {
            seconds = val * 60;
        } else {
            seconds = 30;
        }

        return seconds;
    }

    /**
     * @return the selected autostop value in minutes
     */
    private int getAutoStopMinutes() {
        int minutes;

        // The picker's value is ignored while the switch is off, and 0 is stored to mean no
        // auto-stop. When the switch is on, 0 → 10, 2 → 30, 3 → 45, 4 → 60 and 5 → 120.
        if (autoStopSwitch.isChecked()) {
            int val= autoStopTimePicker.getValue();

            if (val<=2) {
                minutes= 10*(1+val);
            } else if (val==3) {
                minutes= 45;
            } else if (val==4) {
                minutes= 60;
            } else {
                minutes= 120;
            }
        } else {
           minutes= 0;
        }

        return minutes;
    }

    /**
     * Checks if the input is valid.
     * @return true if alarm settings are valid
     */
    private boolean validateInput() {
        boolean valid= true;
        // A fresh list on every call keeps errors from an earlier tap out of the dialog; both
        // checks always run, so the dialog can list two messages.
        validationErrors= new ArrayList<>();

        // check if at least one day of the week is selected
        boolean weekdaySelected= false;
        // For a one-time alarm, the repeat listener has checked every day, so this check passes.
        for(int i=0; i<7; i++) {
            ToggleButton button= (ToggleButton) weekdaysLayout.getChildAt(i);
            if (button.isChecked()) {
                weekdaySelected = true;
                break;
            }
        }

        if (!weekdaySelected) {

            validationErrors.add(getString(R.string.addAlarmActivity_validation_noWeekDaySelected));
            valid= false;
        }

        // check if a stream has been selected
        if (stream==null) {
            validationErrors.add(getString(R.string.addAlarmActivity_validation_noStreamSelected));
            valid= false;
        }

        return valid;
    }

    /**
     * Called when an activity returns a result
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored and keep the previous selection. All four request codes
        // read the same "stream" extra, even for the backup sound.
        if (resultCode==RESULT_OK) {
            if (requestCode==REQUEST_CONFIRM_STREAM) {
                try {
                    stream= new JSONObject(data.getStringExtra("stream"));
                    selectedStreamText.setText(stream.getString("title"));
                    changeStreamVolumeText.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestCode==REQUEST_SELECT_BACKUP_SOUND) {
                try {

                    backupSound= new JSONObject(data.getStringExtra("stream"));
                    selectedBackupSoundText.setText(backupSound.getString("title"));
                    changeBackupSoundVolumeText.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            } else if (requestCode==REQUEST_CHANGE_STREAM_VOLUME) {
                try {

                    // The volume screens return the whole object, which replaces the current one;
                    // the displayed title is left unchanged.
                    stream= new JSONObject(data.getStringExtra("stream"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            } else if (requestCode==REQUEST_CHANGE_BACKUPSOUND_VOLUME) {
                try {
                    backupSound= new JSONObject(data.getStringExtra("stream"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        }
    }

    /**
     * Called when the back button/gesture has been used.
     * We have to show a custom animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super, which finishes the activity, so it applies to the
        // closing animation.
        overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
    }

    /**
     * @param v
     */
    public void onChangeBackupSoundVolumeBtnTapped(View v) {
        Intent intent = new Intent(this, StreamDetailActivity.class);
        // Sends the current backup sound and the speaker setting; the returned JSON replaces
        // backupSound in onActivityResult.
        intent.putExtra("stream", backupSound.toString());
        intent.putExtra("playThroughSpeaker", systemSpeakerSwitch.isChecked());
        startActivityForResult(intent, REQUEST_CHANGE_BACKUPSOUND_VOLUME);
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }

    /**
     * @param v
     */
    public void onChangeStreamVolumeBtnTapped(View v) {
        Intent intent = new Intent(this, StreamDetailActivity.class);
        // stream must be non-null here; the volume text becomes visible only after a stream is
        // set.
        intent.putExtra("stream", stream.toString());
        intent.putExtra("playThroughSpeaker", systemSpeakerSwitch.isChecked());
        startActivityForResult(intent, REQUEST_CHANGE_STREAM_VOLUME);
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }

    /**
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addalarm);

        // On recreation, the form snapshot replaces the intent's "alarm" extra, so initViews loads
        // it like an existing alarm; "alarmpos" is untouched, so saving still targets the original
        // position or appends.
        if (savedInstanceState!=null) {
            // restore intent data
            getIntent().putExtra("alarm", savedInstanceState.getString("alarm"));
        }

        try {
            initViews();
            // The tip is shown while the stored count is zero, and the count is raised right
            // after. If no layout container is found, the tip is skipped without raising the
            // count.
            TimeHelper timeHelper= new TimeHelper(getPreferences());

            if (timeHelper.getCallCount(tipBackupMusicKey)==0) {
                try {
                    new OneButtonTip(this, getString(R.string.addAlarmActivity_setupBackupMusicTip_title),
                                     getString(R.string.addAlarmActivity_setupBackupMusicTip_content)).showAnimated();

                    timeHelper.increaseCallCount(tipBackupMusicKey);
                } catch (Tip.LayoutContainerNotFoundException e) {
                    Log.e(logTag, e.getMessage());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted result restarts the picker flow; onSelectBackupSoundBtnTapped checks the
        // permission again, and that check now passes. A denial does nothing.
        if (requestCode==REQUEST_PERMISSION_READ_EXTERNAL_STORAGE && grantResults.length>0 &&
            grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            // start music picker after permission has been granted
            onSelectBackupSoundBtnTapped(null);
        }
    }

    /**
     * Handles saving of the alarm when the save button has been tapped.
     * @throws JSONException
     */
    public void onSaveBtnTapped() throws JSONException {
        if (validateInput()) {
            saveAlarm();
            // The toast is shown after saving and rescheduling, so it reflects the updated alarm
            // list; RESULT_OK then tells the caller that something was stored.
            Alarms.showNextAlarmToast(preferences, this);

            setResult(RESULT_OK);
            finish();
        } else {
            showValidationErrors();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the whole form as alarm JSON under "alarm" so onCreate can reload it; a
            // JSONException here is only logged.
            outState.putString("alarm", buildAlarmObject().toString());
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Launches the music picker when button has been tapped.
     * @param v
     */
    public void onSelectBackupSoundBtnTapped(View v) {
        int version= Build.VERSION.SDK_INT;

        // The storage permission is requested at runtime only from API 23 on; the answer arrives
        // in onRequestPermissionsResult, which calls this method again.
        if (version >= Build.VERSION_CODES.M &&
            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                               REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
        } else {
            Intent selectMusicIntent = new Intent(this, SelectMusicPickerActivity.class);
            // Passes the system speaker setting; the chosen sound returns under
            // REQUEST_SELECT_BACKUP_SOUND and replaces backupSound.
            selectMusicIntent.putExtra("playThroughSpeaker", systemSpeakerSwitch.isChecked());
            startActivityForResult(selectMusicIntent, REQUEST_SELECT_BACKUP_SOUND);
            overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
        }
    }

    /**
     * Switches to SelectStreamOverviewActivity when button has been tapped.
     * @param v
     */
    public void onSelectStreamBtnTapped(View v) {
        Intent intent = new Intent(this, SelectStreamOverviewActivity.class);
        // The chosen stream returns under REQUEST_CONFIRM_STREAM, becomes the stream field, and
        // unhides its volume control.
        intent.putExtra("playThroughSpeaker", systemSpeakerSwitch.isChecked());
        startActivityForResult(intent, REQUEST_CONFIRM_STREAM);
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }
}
