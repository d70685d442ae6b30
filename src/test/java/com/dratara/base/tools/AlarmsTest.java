/*
 * Tests the static Alarms helpers against a private preferences file. The helpers compute one
 * alarm JSON object's next trigger time and pick the earliest enabled alarm among the stored ones.
 * They also count all or only enabled alarms and toggle, reorder and remove by index. The alarm()
 * builder produces the JSON the helpers read (name, time as HH:mm, a seven-entry weekdays array
 * and enabled), and SchedulingTest reuses it.
 */
package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that scheduling rests on: the next alarm time, its order among alarms, and list edits. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private Context context;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = context.getSharedPreferences("alarms-test", Context.MODE_PRIVATE);
    }

    /** An alarm at the given time on one weekday, given as Calendar.DAY_OF_WEEK. */
    public static JSONObject alarm(String name, String time, int dayOfWeek, boolean enabled) throws Exception {
        JSONArray weekdays = new JSONArray();
        // The formula maps each weekday to its index: Calendar.SUNDAY (1) gives (1+5)%7 = 6, and
        // SATURDAY (7) gives 12%7 = 5. Exactly one entry is true.
        for (int i = 0; i < 7; i++) {
            // Monday first: Calendar.MONDAY is 2, so Monday is index 0 and Sunday index 6.
            weekdays.put(i == (dayOfWeek + 5) % 7);
        }
        return new JSONObject().put("name", name).put("time", time)
                .put("weekdays", weekdays).put("enabled", enabled);
    }

    @Test
    public void nextAlarmFallsOnItsWeekdayAfterNow() throws Exception {
        // All seven weekdays are tried, so whatever today is, the result must land on the given
        // day, strictly after now and at most seven days ahead.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            GregorianCalendar next = Alarms.getNextAlarm(alarm("a", "07:30", day, true));
            assertEquals(day, next.get(Calendar.DAY_OF_WEEK));
            assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, next.get(Calendar.MINUTE));
            assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
            assertTrue(next.getTimeInMillis() - System.currentTimeMillis() <= 7L * 24 * 3600 * 1000);
        }
    }

    @Test
    public void skipUntilMovesTheAlarmOnByAWeek() throws Exception {
        JSONObject a = alarm("a", "06:00", Calendar.WEDNESDAY, true);
        long first = Alarms.getNextAlarm(a).getTimeInMillis();
        a.put("skipUntil", first);
        // With skipUntil set to the first trigger, the next one moves a week on (604 800 000 ms).
        // The one-hour tolerance allows for a daylight-saving shift in between.
        assertEquals(7L * 24 * 3600 * 1000, Alarms.getNextAlarm(a).getTimeInMillis() - first, 3600 * 1000);
    }

    @Test
    public void nextOfSeveralIsTheEarliestEnabledOne() throws Exception {
        GregorianCalendar inTwoDays = new GregorianCalendar();
        inTwoDays.add(Calendar.DATE, 2);
        GregorianCalendar inFourDays = new GregorianCalendar();
        inFourDays.add(Calendar.DATE, 4);
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);
        // Alarms are added in an order unlike their times, so the result must come from comparing
        // times, not list position. The disabled alarm for tomorrow would win if the enabled flag
        // were ignored.
        Alarms.addAlarm(context, preferences, alarm("later", "08:00", inFourDays.get(Calendar.DAY_OF_WEEK), true));
        Alarms.addAlarm(context, preferences, alarm("sooner", "08:00", inTwoDays.get(Calendar.DAY_OF_WEEK), true));
        Alarms.addAlarm(context, preferences, alarm("off", "08:00", tomorrow.get(Calendar.DAY_OF_WEEK), false));

        assertEquals("sooner", Alarms.getNextAlarm(preferences).getString("name"));
        assertEquals(2, Alarms.getAlarms(preferences, false).length());
        assertEquals(3, Alarms.getAlarms(preferences, true).length());

        // Indices follow insertion order: 1 is "sooner" and 0 is "later". With both turned off and
        // "off" already disabled, no alarm is left and null comes back.
        Alarms.changeAlarmState(context, preferences, 1, false);
        Alarms.changeAlarmState(context, preferences, 0, false);
        assertNull(Alarms.getNextAlarm(preferences));
    }

    @Test
    public void moveAndRemoveKeepTheOrder() throws Exception {
        for (String name : new String[] {"a", "b", "c"}) {
            Alarms.addAlarm(context, preferences, alarm(name, "08:00", Calendar.MONDAY, true));
        }
        // Targets outside the list, -1 and 3 in a three-item list, are refused with false and
        // leave the order as it was.
        assertFalse(Alarms.moveAlarmPosition(preferences, 0, -1));
        assertFalse(Alarms.moveAlarmPosition(preferences, 2, 3));
        // Moving index 2 to 1 swaps c and b, giving [a, c, b]. Moving 0 to 1 then gives [c, a, b].
        assertTrue(Alarms.moveAlarmPosition(preferences, 2, 1));
        assertEquals("[a, c, b]", names());
        assertTrue(Alarms.moveAlarmPosition(preferences, 0, 1));
        assertEquals("[c, a, b]", names());

        // Removing index 1 (a) leaves the other two in their order.
        Alarms.removeAlarm(context, preferences, 1);
        assertEquals("[c, b]", names());
    }

    private String names() throws Exception {
        JSONArray alarms = Alarms.getAlarms(preferences, true);
        StringBuilder names = new StringBuilder("[");
        for (int i = 0; i < alarms.length(); i++) {
            names.append(i > 0 ? ", " : "").append(alarms.getJSONObject(i).getString("name"));
        }
        return names.append("]").toString();
    }
}
