/*
 * Drives AddAlarmActivity through Robolectric, as the alarm list opens it: a new form, or an edit
 * with alarmpos and alarm extras. Helpers open the form and wait on the main looper, click save,
 * answer the chooser screens with stream JSON, and read the stored "alarms" array. The tests check
 * validation errors, the JSON that is stored and where, the scheduled trigger, the one-time tip,
 * and the extras sent to the pickers. Each test starts from the preferences of the application
 * Robolectric created.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dratara.base.tools.Alarms;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The alarm form, opened as the alarm list opens it (plus, or a row with alarmpos and alarm). */
@RunWith(RobolectricTestRunner.class)
public class AddAlarmActivityTest {
    /**
     * Serves both as a chooser answer and as a stored stream; its 0.5 volume is what the volume
     * test replaces with 0.9.
     */
    private static final String STATION = "{\"id\":7,\"title\":\"Radio Seven\",\"url\":\"http://127.0.0.1:1/seven\",\"volume\":0.5}";
    private BaseApplication app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        preferences = app.getPreferences();
    }

    /**
     * Waits 300 ms on the main looper after setup, so tasks posted with that much delay have run
     * before the test checks the screen.
     */
    private AddAlarmActivity open(Intent intent) {
        AddAlarmActivity activity = Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    private static void save(Activity activity) {
        // bRight is the add or save button; idling afterwards lets the work it posted finish.
        activity.findViewById(R.id.bRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a chooser button and answers the screen it started with the given stream JSON. */
    private static Intent choose(Activity activity, int button, String stream) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees the next one.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Delivers the answer to the activity's result handler as if the started screen had
        // finished.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("stream", stream));
        return started;
    }

    private JSONArray stored() throws Exception {
        // "[]" stands for "nothing saved yet", so a new install reads as zero alarms.
        return new JSONArray(preferences.getString("alarms", "[]"));
    }

    /** The form's layout holds the form, and the tip when one is shown. */
    private static int tips(Activity activity) {
        // Child 0 is the form, so the result is 1 while the tip is shown and 0 otherwise.
        return ((ViewGroup) activity.findViewById(R.id.layout)).getChildCount() - 1;
    }

    @Test
    public void newAlarmIsValidatedThenStoredScheduledAndToasted() throws Exception {
        AddAlarmActivity activity = open(new Intent(app, AddAlarmActivity.class));
        // The first form that is opened shows the tip.
        assertEquals(1, tips(activity));
        // A new alarm's button reads "add"; an edit reads "save".
        assertEquals(app.getString(R.string.addAlarmActivity_button_add), ((TextView) activity.findViewById(R.id.bRight)).getText().toString());

        // Repeat is on and no weekday is picked; no station: both errors, nothing stored.
        save(activity);
        // The validation errors appear together in one dialog.
        Dialog errors = ShadowDialog.getLatestDialog();
        String text = ((TextView) errors.findViewById(R.id.content_text)).getText().toString();
        assertTrue(text.contains(app.getString(R.string.addAlarmActivity_validation_noWeekDaySelected)));
        assertTrue(text.contains(app.getString(R.string.addAlarmActivity_validation_noStreamSelected)));
        // A failed validation stores nothing and keeps the form open.
        assertEquals(0, stored().length());
        assertFalse(activity.isFinishing());
        errors.dismiss();

        ((EditText) activity.findViewById(R.id.alarmName)).setText("Early");
        TimePicker time = activity.findViewById(R.id.timePicker);
        time.setHour(6);
        time.setMinute(5);
        ((ViewGroup) activity.findViewById(R.id.weekdays)).getChildAt(2).performClick();
        Intent picker = choose(activity, R.id.tvSelectStream, STATION);
        assertEquals(SelectStreamOverviewActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("Radio Seven", ((TextView) activity.findViewById(R.id.tvSelectedStream)).getText().toString());
        // The music picker needs the storage permission first; its song becomes the backup sound.
        activity.findViewById(R.id.tvSelectBackupSound).performClick();
        // The permission request shows up as a started activity with the request-permissions
        // action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The test passes the granted result itself; only after it does the form start the music
        // picker.
        activity.onRequestPermissionsResult(AddAlarmActivity.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent music = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectMusicPickerActivity.class.getName(), music.getComponent().getClassName());
        shadowOf(activity).receiveResult(music, Activity.RESULT_OK, new Intent().putExtra("stream", "{\"title\":\"My Song\",\"url\":\"/music/my.mp3\"}"));
        assertEquals("My Song", ((TextView) activity.findViewById(R.id.tvSelectedBackupSound)).getText().toString());
        ((NumberPicker) activity.findViewById(R.id.snoozeTimePicker)).setValue(11);
        // Switches vibration from its off default to true.
        activity.findViewById(R.id.swVibration).performClick();
        save(activity);

        // A valid save finishes the form with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONArray alarms = stored();
        assertEquals(1, alarms.length());
        JSONObject alarm = alarms.getJSONObject(0);
        assertEquals("Radio Seven", alarm.getJSONObject("stream").getString("title"));
        assertEquals("/music/my.mp3", alarm.getJSONObject("backupsound").getString("url"));
        // The streams are checked separately above; removing them lets the remaining fields be
        // compared as one exact string.
        alarm.remove("stream");
        alarm.remove("backupsound");
        // Comparing toString also checks key order; the fields not touched here show the form's
        // defaults, such as increasevolumetime 30 and autostop 0.
        assertEquals(new JSONObject("{\"name\":\"Early\",\"time\":\"06:05\",\"repeat\":true,"
                + "\"weekdays\":[false,false,true,false,false,false,false],\"snoozetime\":20,\"increasevolume\":false,"
                + "\"increasevolumetime\":30,\"vibration\":true,\"wifionly\":false,\"wifiautoturnon\":false,"
                + "\"systemspeaker\":false,\"autostop\":0,\"enabled\":true}").toString(), alarm.toString());

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The saved alarm is scheduled at its computed next occurrence.
        assertEquals(Alarms.getNextAlarm(alarm).getTimeInMillis(), shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Next alarm: "));

        // The tip was shown once: the next form has none.
        assertEquals(0, tips(open(new Intent(app, AddAlarmActivity.class))));
    }

    @Test
    public void editingShowsTheAlarmAndSavesItInItsPlace() throws Exception {
        // Kept at position 0, so the edited alarm at position 1 proves that saving replaces it in
        // place.
        JSONObject other = new JSONObject().put("name", "other").put("time", "09:00").put("enabled", false)
                .put("weekdays", new JSONArray("[true,false,false,false,false,false,false]"));
        // Every field differs from the form's defaults, and skipUntil is set, so any field the
        // form loses or resets shows up in the final comparison.
        JSONObject alarm = new JSONObject().put("name", "").put("time", "22:45").put("repeat", false)
                .put("weekdays", new JSONArray("[true,true,true,true,true,true,true]"))
                .put("stream", new JSONObject(STATION))
                .put("backupsound", new JSONObject("{\"title\":\"Song\",\"url\":\"/music/song.mp3\",\"volume\":0.3}"))
                .put("snoozetime", 45).put("increasevolume", true).put("increasevolumetime", 180)
                .put("vibration", false).put("wifionly", true).put("wifiautoturnon", true).put("systemspeaker", true)
                .put("autostop", 60).put("enabled", false).put("skipUntil", 5L);
        preferences.edit().putString("alarms", new JSONArray().put(other).put(alarm).toString()).commit();
        // alarmpos 1 and the alarm JSON together open the form in edit mode.
        AddAlarmActivity activity = open(new Intent(app, AddAlarmActivity.class)
                .putExtra("alarmpos", 1).putExtra("alarm", alarm.toString()));
        assertEquals(app.getString(R.string.addAlarmActivity_button_save), ((TextView) activity.findViewById(R.id.bRight)).getText().toString());
        // The stored backup sound's title is shown without visiting the picker.
        assertEquals("Song", ((TextView) activity.findViewById(R.id.tvSelectedBackupSound)).getText().toString());

        // The volume buttons open the station detail with the stream; its answer replaces the stream.
        String louder = STATION.replace("0.5", "0.9"), quieter = "{\"title\":\"Song\",\"url\":\"/music/song.mp3\",\"volume\":0.1}";
        Intent detail = choose(activity, R.id.tvChangeStreamVolume, louder);
        assertEquals(StreamDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the current stream, still at 0.5, before its answer replaces
        // it.
        assertEquals(new JSONObject(STATION).toString(), detail.getStringExtra("stream"));
        // systemspeaker true in the alarm reaches the detail screen as playThroughSpeaker.
        assertTrue(detail.getBooleanExtra("playThroughSpeaker", false));
        // Sets the backup sound's volume to 0.1 through the same chooser round trip.
        choose(activity, R.id.tvChangeBackupSoundVolume, quieter);
        save(activity);

        // Every other field comes back as it was; saving enables the alarm and drops its skip.
        alarm.put("stream", new JSONObject(louder)).put("backupsound", new JSONObject(quieter)).put("enabled", true).remove("skipUntil");
        // The whole array is compared: the other alarm is unchanged, the edited one sits at
        // position 1, and its key order is kept.
        assertEquals(new JSONArray().put(other).put(alarm).toString(), stored().toString());
    }

    @Test
    public void aNewFormRecreatedBeforeAStationIsChosenStillSaves() throws Exception {
        // setup without the 300 ms idle used by open.
        ActivityController<AddAlarmActivity> controller = Robolectric.buildActivity(AddAlarmActivity.class, new Intent(app, AddAlarmActivity.class)).setup();
        ((EditText) controller.get().findViewById(R.id.alarmName)).setText("Nap");
        // recreate destroys and rebuilds the activity; the typed name must survive through the
        // saved state.
        AddAlarmActivity activity = controller.recreate().get();
        assertEquals("Nap", ((EditText) activity.findViewById(R.id.alarmName)).getText().toString());
        ((ViewGroup) activity.findViewById(R.id.weekdays)).getChildAt(0).performClick();
        choose(activity, R.id.tvSelectStream, STATION);
        save(activity);
        // The form rebuilt before any station was chosen still saves, and keeps the name.
        assertEquals("Nap", stored().getJSONObject(0).getString("name"));
    }
}
