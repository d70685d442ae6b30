/*
 * Keeps per-key call counters and start timestamps in SharedPreferences and measures the time
 * since a timestamp. Counters are stored under the key itself and timestamps under "ts_" + key, so
 * the two never overwrite each other. Elapsed-time queries return -1 when no timestamp is stored.
 */
package com.dratara.base.tools;

import android.content.SharedPreferences;

public class TimeHelper {
    private SharedPreferences prefs;

    private static String logTag = "TimeHelper";

    public TimeHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public int getCallCount(String key) {
        return prefs.getInt(key, 0);
    }

    public int getDaysPassed(String key) {
        int seconds = getSecondsPassed(key);

        // Integer division rounds down, e.g. 100000 seconds gives 1 day.
        return seconds > -1 ? seconds / (24 * 60 * 60) : -1;
    }

    public int getSecondsPassed(String key) {
        int sec = -1;

        if (prefs.contains("ts_" + key)) {
            long start = prefs.getLong("ts_" + key, 0);
            long now = System.currentTimeMillis();

            // Milliseconds are divided down to whole seconds before the cast to int.
            sec = (int)((now - start) / 1000);
        }

        return sec;
    }

    public long getTimestamp(String key) {
        return prefs.getLong("ts_" + key, -1);
    }

    public void increaseCallCount(String key) {
        int newCallCount = getCallCount(key) + 1;

        // commit writes synchronously, so the new count is stored before this returns.
        prefs.edit().putInt(key, newCallCount).commit();
    }

    public boolean isGreaterOrEqualThan(String key, int days) {
        int seconds = days * 24 * 60 * 60;
        // Example: 3 days is 259200 seconds. A missing timestamp gives -1, so the result is false
        // for any non-negative days.
        int delta = getSecondsPassed(key) - seconds;

        return delta >= 0;
    }

    public boolean keyExists(String key) {
        long ts = prefs.getLong("ts_" + key, -1);

        // Unlike getSecondsPassed, which checks contains, this treats a stored negative timestamp
        // as absent.
        return ts > -1;
    }

    public void putTimestamp(String key) {
        putTimestamp(key, System.currentTimeMillis());
    }

    public void putTimestamp(String key, long ts) {
        prefs.edit().putLong("ts_" + key, ts).commit();
    }
}
