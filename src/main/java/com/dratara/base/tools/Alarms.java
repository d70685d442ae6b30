/*
 * Stores the alarm list as one JSON array string in SharedPreferences under "alarms" and computes
 * when alarms next fire. Each change reads the whole array, edits it in memory and writes it back
 * with a synchronous commit; most of these methods are static synchronized so their
 * read-modify-write steps do not interleave. An alarm holds "time" as hours:minutes, seven
 * "weekdays" booleans starting with Monday, "enabled" and an optional "skipUntil" in epoch
 * milliseconds. getNextAlarm(JSONObject) finds one alarm's next firing time, and the
 * preference-based lookups rank enabled alarms by it.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.dratara.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarms {
	private static String TAG = "Alarms";
	
	private static String ALARMS_KEY = "alarms";
	/**
	 * The last toast shown by showNextAlarmToast, kept so a new toast cancels it instead of
	 * queuing behind it.
	 */
	private static Toast nextAlarmToast;

	/**
	 * Removes skipUntil from every alarm in the given array only, so callers must write the array
	 * back; the toast appears only when at least one skip was present.
	 */
	private static void undoAlarmSkips(Context context, JSONArray alarms) throws JSONException {
        boolean alarmSkipRemoved = false;
        for(int i=0; i<alarms.length(); i++) {
            if (alarms.getJSONObject(i).has("skipUntil")) {
                alarms.getJSONObject(i).remove("skipUntil");
                alarmSkipRemoved = true;
            }
        }

        if (alarmSkipRemoved)
            Toast.makeText(context, "The alarm skip has been undone.", Toast.LENGTH_LONG).show();
    }

    /**
     * Appends the alarm at the end and clears every pending skip before saving.
     */
    public synchronized static void addAlarm(Context context, SharedPreferences preferences, JSONObject obj) throws JSONException {
        JSONArray existing = Alarms.getAlarms(preferences, true);
        existing.put(obj);
        Alarms.undoAlarmSkips(context, existing);
        preferences.edit().putString(ALARMS_KEY, existing.toString()).commit();
    }

    /**
     * Sets "enabled" on the alarm at index and, as addAlarm does, clears all skips before saving.
     */
    public synchronized static void changeAlarmState(Context context, SharedPreferences preferences, int index, boolean state) throws JSONException {
        JSONArray existing = Alarms.getAlarms(preferences, true);
        existing.getJSONObject(index).put("enabled", state);
        Alarms.undoAlarmSkips(context, existing);
        preferences.edit().putString(ALARMS_KEY, existing.toString()).commit();
    }

    public synchronized static JSONArray getAlarms(SharedPreferences preferences, boolean all) throws JSONException {
        // With no stored value an empty array is parsed; each call returns a freshly parsed array
        // that callers can change freely until they write it back.
        JSONArray alarms = new JSONArray(preferences.getString(ALARMS_KEY, new JSONArray().toString()));
        if (!all) {
            JSONArray enabledAlarms = new JSONArray();
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject alarm = alarms.getJSONObject(i);
                // Each stored alarm needs an "enabled" value here, because getBoolean throws
                // JSONException when it is missing.
                if (alarm.getBoolean("enabled"))
                    enabledAlarms.put(alarm);
            }
            return enabledAlarms;
        } else {
            return alarms;
        }
    }

    /**
     * Returns the enabled alarm whose next firing time is latest, or null when none is enabled;
     * with equal times the later one in the list wins because of <= 0.
     */
    public synchronized static JSONObject getPrevAlarm(SharedPreferences preferences) throws JSONException {
        JSONArray alarms = Alarms.getAlarms(preferences, false);
        JSONObject lastAlarm = null;
        Calendar lastTime = null;
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            Calendar alarmTime = Alarms.getNextAlarm(alarm);
            if (alarmTime != null && (lastTime == null
                    || lastTime.compareTo(alarmTime) <= 0)) {
                lastAlarm = alarm;
                lastTime = alarmTime;
            }
        }
        return lastAlarm;
    }

    /**
     * Moves the alarm at oldPosition to newPosition by rebuilding the array: for [A,B,C,D], 0→2
     * gives [B,C,A,D] and 3→1 gives [A,D,B,C]. Returns false and saves nothing when the positions
     * are equal, the list has fewer than two alarms, or newPosition is out of range.
     */
    public synchronized static boolean moveAlarmPosition(SharedPreferences preferences, int oldPosition, int newPosition) throws JSONException {
	    boolean positionChanged = true;
	    JSONArray alarms = Alarms.getAlarms(preferences, true);

	    if(oldPosition!=newPosition && alarms.length() > 1 && newPosition >= 0 && newPosition < alarms.length()) {
            JSONObject obj = alarms.getJSONObject(oldPosition);
            JSONArray res = new JSONArray();
            for(int i=0; i<alarms.length(); i++) {
                // Moving up puts the alarm before the element at newPosition; moving down puts it
                // after that element, below.
                if(i==newPosition && oldPosition>newPosition) {
                    res.put(obj);
                }
                // Compares references: getJSONObject returns the object held in the array, so only
                // the moved alarm is skipped here.
                if(alarms.getJSONObject(i)!=obj) {
                        res.put(alarms.getJSONObject(i));
                }
                if(i==newPosition && oldPosition<newPosition)
                    res.put(obj);
            }
            preferences.edit().putString(ALARMS_KEY, res.toString()).commit();
        } else {
            positionChanged = false;
        }

	    return positionChanged;
    }

    /**
     * Saves every alarm except the one at index; an index outside the list removes nothing.
     */
    public synchronized static void removeAlarm(Context context, SharedPreferences preferences, int index) throws JSONException {
        JSONArray existing = Alarms.getAlarms(preferences, true);
        JSONArray result = new JSONArray();
        for (int i = 0; i < existing.length(); i++)
            if (i != index)
                result.put(existing.getJSONObject(i));
        preferences.edit().putString(ALARMS_KEY, result.toString()).commit();
    }
    
    /**
     * Clears all skips and saves the array, showing the undo toast if any skip existed.
     */
    public static void removeAndSaveAlarmSkip(Context context, SharedPreferences preferences) throws JSONException {
        JSONArray existing = Alarms.getAlarms(preferences, true);
        Alarms.undoAlarmSkips(context, existing);
        preferences.edit().putString(ALARMS_KEY, existing.toString()).commit();
    }

    /**
     * Replaces the alarm at index with newAlarm; unlike addAlarm and changeAlarmState, it keeps
     * existing skipUntil values.
     */
    public synchronized static void updateAlarm(Context context, SharedPreferences preferences, int index, JSONObject newAlarm) throws JSONException {
        JSONArray existing = Alarms.getAlarms(preferences, true);
        existing.put(index, newAlarm);
        preferences.edit().putString(ALARMS_KEY, existing.toString()).commit();
    }

    /**
     * Finds the first day, starting today, at the alarm's time with zero seconds, that is enabled,
     * later than now and later than skipUntil when one is set. For example, at Wednesday 08:00 an
     * alarm "07:30" enabled on Wednesday and Thursday fails today because 07:30 has passed, and
     * returns Thursday 07:30.
     */
    public synchronized static GregorianCalendar getNextAlarm(JSONObject alarm) throws JSONException {
        GregorianCalendar now = new GregorianCalendar();

        GregorianCalendar next = new GregorianCalendar();
        String[] timeParts = alarm.getString("time").split(":");
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        JSONArray source = alarm.getJSONArray("weekdays");
        List<String> days = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            days.add(String.valueOf(source.getBoolean(i)));
        }
        // Moving the seventh entry (Sunday) to the front lets index DAY_OF_WEEK - 1 pick the right
        // day, since Calendar.SUNDAY is 1.
        days.add(0, days.get(6));
        days.remove(7);

        // A value of 0 or an absent value means no skip; otherwise occurrences at or before this
        // epoch time are passed over.
        long skipUntil = 0;
        if (alarm.has("skipUntil"))
            skipUntil = alarm.getLong("skipUntil");

        boolean first = true;
        while (true) {
            // The first pass checks today as built; each later pass moves one day ahead and keeps
            // the time of day.
            if (!first)
                next.add(Calendar.DATE, 1);
            first = false;
            boolean enabled = Boolean.valueOf(days.get(next.get(Calendar.DAY_OF_WEEK) - 1));
            Log.d(TAG, "skipuntil: "+skipUntil + " next: "+next.getTimeInMillis());
            if (enabled && next.compareTo(now) > 0 && (skipUntil <= 0 || next.getTimeInMillis() > skipUntil))
                break;
        }
        Log.d(TAG, "getNextAlarm() next: "+next.getTime() + " skipUntil: "+skipUntil + " next: "+next.getTimeInMillis());
        return next;
    }

    /**
     * Returns the enabled alarm that fires soonest, or null when none is enabled; with equal times
     * the later one in the list wins because of >= 0.
     */
    public synchronized static JSONObject getNextAlarm(SharedPreferences preferences) throws JSONException {
        JSONArray alarms = Alarms.getAlarms(preferences, false);
        JSONObject nextAlarm = null;
        Calendar nextTime = null;
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            Calendar alarmTime = Alarms.getNextAlarm(alarm);
            if (alarmTime != null && (nextTime == null
                    || nextTime.compareTo(alarmTime) >= 0)) {
                nextAlarm = alarm;
                nextTime = alarmTime;
            }
        }
        return nextAlarm;
    }

    /**
     * Shows how long until the next alarm and when it fires, or profileDeActivated when no alarm
     * is enabled; HOURS, MINUTES and TIME in nextProfileStarts are replaced with plain text.
     */
    public static void showNextAlarmToast(SharedPreferences preferences, Context context) throws JSONException {
        if (Alarms.nextAlarmToast != null)
            Alarms.nextAlarmToast.cancel();

        String text = null;
        JSONObject profile = Alarms.getNextAlarm(preferences);
        if (profile != null) {
            GregorianCalendar nextTime = Alarms.getNextAlarm(profile);
            Calendar now = Calendar.getInstance();
            long millis = nextTime.getTimeInMillis() - now.getTimeInMillis();
            // Splits the remaining time into whole hours and minutes and drops seconds: 9,330,000
            // ms gives hours 2, a remainder of 2,130,000 and minutes 35.
            long hours = millis / (1000 * 60 * 60);
            millis = millis - (hours * 1000 * 60 * 60);
            long minutes = millis / (1000*60);

            String time;
            // With 12-hour settings, "hh" gives 01 to 12 and the am/pm suffix comes from
            // HOUR_OF_DAY, so 19:05 on a Monday shows "Mon, 07:05 pm" in an English locale.
            if(!DateFormat.is24HourFormat(context)) {
                time = "";
                SimpleDateFormat f = new SimpleDateFormat("E, hh:mm");
                time += f.format(nextTime.getTime());

                if(nextTime.get(Calendar.HOUR_OF_DAY)>=12) {
                    time += " pm";
                } else {
                    time += " am";
                }
            } else {
                time = "";
                SimpleDateFormat f = new SimpleDateFormat("E, HH:mm");
                time += f.format(nextTime.getTime());
            }

            text = context.getString(R.string.nextProfileStarts)
                    .replace("HOURS", String.valueOf(hours))
                    .replace("MINUTES", String.valueOf(minutes))
                    .replace("TIME", time);
        } else {
            text = context.getString(R.string.profileDeActivated);
        }

        Alarms.nextAlarmToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        Alarms.nextAlarmToast.show();
    }

    /**
     * Returns the alarm sound copied from a raw resource into the app's files directory; the copy
     * is made only when the file is not there yet.
     */
    public static File getClassicAlarmFile(Context context) {
        Log.d(TAG, "getClassicAlarmFile()");
        File file = new File(context.getFilesDir(), "classic_alarm1.ogg");

        if (!file.exists()) {
            Log.d(TAG, "getClassicAlarmFile() file does not exist, create new one");

            byte[] buff = new byte[1024];
            int read = 0;

            try (InputStream in = context.getResources().openRawResource(R.raw.classic_alarm);
                 FileOutputStream out = new FileOutputStream(file)) {
                // Copies in 1 KB chunks until read returns no more bytes, and try-with-resources
                // closes both streams.
                while ((read = in.read(buff)) > 0)
                    out.write(buff, 0, read);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                // A partial copy is removed, so the next call copies the sound again.
                file.delete();
            }
        }

        return file;
    }

    /**
     * Formats an hours:minutes string on today's date using the device's 12/24-hour setting, so
     * "7:05" gives "07:05", with an AM/PM marker in 12-hour mode.
     */
    public static String getFormattedTime(Context context, String time) {
        String[] parts = time.split(":");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(parts[0]));
        cal.set(Calendar.MINUTE, Integer.valueOf(parts[1]));

        CharSequence timeString = null;
        if(DateFormat.is24HourFormat(context)) {
            timeString = DateFormat.format("HH:mm", cal);
        } else {
            timeString = DateFormat.format("hh:mm a", cal);
        }
        return timeString.toString();
    }
}
