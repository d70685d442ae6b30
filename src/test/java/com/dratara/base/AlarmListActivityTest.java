/*
 * Opens AlarmListActivity over two stored alarms and checks the row texts, the enable switch, the
 * swipe menu, the add and edit buttons, the settings dialog, and when the app intro starts. setUp
 * stores the alarms and forces 24-hour time; open() builds the activity and caches its ListView,
 * so each test calls it first. The static idle, touch and tap helpers dispatch raw motion events
 * and advance the main looper, and AlarmActivityTest reuses touch. Rows are looked up relative to
 * the first visible position, and storedTimes reads the preferences back to check what an action
 * wrote.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dratara.base.tools.AlarmsTest;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The alarm list as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {
    private BaseApplication app;
    private SharedPreferences preferences;
    /**
     * Set by open(); row and text use list, which is set at the same time.
     */
    private AlarmListActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        preferences = app.getPreferences();
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // "Work": Tuesday and Thursday 07:05; an unnamed one-time alarm, switched off and skipped.
        JSONObject work = AlarmsTest.alarm("Work", "07:05", Calendar.TUESDAY, true);
        work.getJSONArray("weekdays").put(3, true);
        // Not repeating and carrying skipUntil, so row 1 shows the one-time text and the skip
        // line.
        JSONObject once = AlarmsTest.alarm("", "21:30", Calendar.FRIDAY, false)
                .put("repeat", false).put("skipUntil", 1L);
        // Written before any test calls open(), so the adapter reads both alarms on creation.
        preferences.edit().putString("alarms", new JSONArray().put(work).put(once).toString()).commit();
    }

    private void open() {
        // setup() takes the activity to resumed; the idle that follows lets the list lay out its
        // rows before they are looked up.
        activity = Robolectric.buildActivity(AlarmListActivity.class, new Intent(app, AlarmListActivity.class)).setup().get();
        list = activity.findViewById(R.id.listView);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void touch(View target, int action, float x, float y) {
        // Each event gets the current uptime as both down and event time, so a DOWN and UP sent by
        // two calls form one gesture.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap at the middle of a view, as the finger gives it to the view's window. */
    static void tap(View view) {
        // The centre is the view's window offset plus half its size; for example, a 200 by 60 view
        // at (0, 120) is tapped at (100, 150). Dispatching to the root view makes the touch pass
        // through every parent, as a finger's would.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private View row(int position) {
        // getChildAt counts only laid-out rows, so the adapter position is shifted by the first
        // visible one; a position not on screen yields null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int position, int id) {
        TextView view = row(position).findViewById(id);
        // Null for a view that is not visible, so asserts can tell a hidden line from empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Times in stored order separated by spaces, for example "07:05 21:30".
     */
    private String storedTimes() throws Exception {
        JSONArray alarms = new JSONArray(preferences.getString("alarms", ""));
        String times = "";
        for (int i = 0; i < alarms.length(); i++) {
            times += alarms.getJSONObject(i).getString("time") + " ";
        }
        return times.trim();
    }

    /** Drags a row to the left past half its menu, then taps the menu item (0 up, 1 down, 2 delete). */
    private void swipeMenu(int position, int item) {
        View row = row(position);
        // Starts 10 px inside the list's right edge at the row's vertical centre and moves 40,
        // then 200 px left before lifting.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 40, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 200, y);
        touch(list, MotionEvent.ACTION_UP, x - 200, y);
        idle();
        // The menu is the row's first child and must be visible before one of its items is tapped.
        ViewGroup menu = (ViewGroup) ((ViewGroup) row).getChildAt(0);
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(menu.getChildAt(item));
    }

    @Test
    public void rowsShowTheAlarmsAndTheSwitchStoresAndReschedules() throws Exception {
        open();
        assertEquals(2, list.getCount());
        assertEquals("Work", text(0, R.id.tvName));
        assertEquals("07:05 - Tue, Thu", text(0, R.id.tvWeekdays));
        assertNull(text(0, R.id.tvSkippedAlarm));
        assertEquals("21:30", text(1, R.id.tvName));
        assertEquals(app.getString(R.string.alarmlistFireOnce), text(1, R.id.tvWeekdays));
        assertEquals(app.getString(R.string.alarmListActivity_skipAlarm), text(1, R.id.tvSkippedAlarm));
        assertEquals(app.getString(R.string.alarmlistFooterNotEmpty),
                ((TextView) activity.findViewById(R.id.tvFooter)).getText().toString());

        // Switching "Work" off leaves only the one-time alarm, switched on next: it is scheduled.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        tap(row(0).findViewById(R.id.swActive));
        // The switch writes enabled false into the first stored alarm; with both alarms off,
        // nothing is scheduled.
        assertFalse(new JSONArray(preferences.getString("alarms", "")).getJSONObject(0).getBoolean("enabled"));
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertEquals(app.getString(R.string.profileDeActivated), ShadowToast.getTextOfLatestToast());

        // Switching row 1 on also removes its skipUntil and schedules it.
        tap(row(1).findViewById(R.id.swActive));
        JSONObject once = new JSONArray(preferences.getString("alarms", "")).getJSONObject(1);
        assertTrue(once.getBoolean("enabled"));
        assertFalse(once.has("skipUntil"));
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Next alarm: "));
    }

    @Test
    public void swipeMenuMovesUpOrDownAndDeletes() throws Exception {
        open();
        // Moving the first row up leaves the order as it was, while moving it down swaps the two,
        // as the stored times show.
        swipeMenu(0, 0);
        assertEquals("07:05 21:30", storedTimes());
        swipeMenu(0, 1);
        assertEquals("21:30 07:05", storedTimes());
        assertEquals("21:30", text(0, R.id.tvName));
        swipeMenu(1, 0);
        assertEquals("07:05 21:30", storedTimes());
        // Deleting leaves one row, and deleting that one switches the footer to its empty text.
        swipeMenu(1, 2);
        assertEquals("07:05", storedTimes());
        assertEquals(1, list.getCount());
        swipeMenu(0, 2);
        assertEquals(0, list.getCount());
        assertEquals(app.getString(R.string.alarmlistFooterEmpty),
                ((TextView) activity.findViewById(R.id.tvFooter)).getText().toString());
    }

    @Test
    public void plusAddsARowEditsAndTheSettingsIconOpensTheDialog() throws Exception {
        open();
        // The plus button starts AddAlarmActivity without alarmpos; tapping a row passes its
        // position and its alarm JSON.
        tap(activity.findViewById(R.id.bIconRight));
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("alarmpos"));

        tap(row(1));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("alarmpos", -1));
        assertEquals("21:30", new JSONObject(edit.getStringExtra("alarm")).getString("time"));

        tap(activity.findViewById(R.id.bIconRight2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // SettingsView's switch is in the dialog: off removes the next-alarm notification, on brings it back.
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        // Three clicks: off stores false, on posts one notification, off again removes it.
        dialog.findViewById(R.id.switchShowNotifications).performClick();
        assertFalse(preferences.getBoolean(BaseApplication.PREFERENCE_KEY_SHOW_NOTIFICATIONS, true));
        dialog.findViewById(R.id.switchShowNotifications).performClick();
        assertEquals(1, shadowOf(notifications).size());
        dialog.findViewById(R.id.switchShowNotifications).performClick();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void appIntroOpensOnceAfterTheFirstSavedAlarm() {
        open();
        tap(activity.findViewById(R.id.bIconRight));
        Intent add = shadowOf(activity).getNextStartedActivity();
        // A canceled result starts nothing; the first OK starts AppIntroActivity; neither the
        // intro's own OK nor a later save starts anything.
        shadowOf(activity).receiveResult(add, AlarmListActivity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).receiveResult(add, AlarmListActivity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());

        // The intro's own RESULT_OK and later saves open nothing more.
        shadowOf(activity).receiveResult(intro, AlarmListActivity.RESULT_OK, null);
        shadowOf(activity).receiveResult(add, AlarmListActivity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
