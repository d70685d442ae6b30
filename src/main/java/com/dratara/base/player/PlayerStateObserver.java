/*
 * Watches a stream for stalls: it records each reported player state with its timestamp and, once
 * started, checks that history every second on an Android Handler. It reports
 * ERROR_TYPE_NOT_PLAYING when the newest state has been preparing or buffering for over 30
 * seconds, and ERROR_TYPE_BAD_RATIO when less than half of more than 30 counted seconds were spent
 * in STATE_READY. On either error it stops itself before calling the listener, so one error is
 * reported once. start() needs a thread with a Looper, and because start() calls stop(), states
 * added before it are discarded.
 */
package com.dratara.base.player;

import android.os.Handler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PlayerStateObserver {

    /**
     * Zero delay runs the first check on the Handler's next turn rather than synchronously inside
     * start().
     */
    private static long INITIAL_DELAY_MS = 0;
    private static long POLL_INTERVAL_MS = 1000;
    private static long BUFFER_TIMEOUT_SECONDS = 30;

    /**
     * Sums of finished READY and finished non-READY spans in whole seconds; the span since the
     * newest entry is added on the fly by the getters, and both sums are zeroed once their total
     * exceeds 60.
     */
    private long playingSeconds = 0;
    private long bufferingSeconds = 0;

    private Handler handler;

    private IPlayerStateObserver listener;

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            checkForErrors();
            // The poll reposts itself every second until stop() removes it and drops the handler,
            // which checkForErrors does on an error.
            if (handler != null) {
                handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
            }
        }
    };

    // sorted with the newest date first
    private Map<Date, PlayerService.PlayerState> stateTimes = new TreeMap<>(new Comparator<Date>() {
        @Override
        public int compare(Date lhs, Date rhs) {
            return rhs.compareTo(lhs);
        }
    });

    /**
     * Number of times each state was added; cleared by stop().
     */
    private Map<PlayerService.PlayerState, Integer> stateCounts = new HashMap<>();

    public PlayerStateObserver(IPlayerStateObserver listener) {
        this.listener = listener;
    }

    /**
     * Example: a newest BUFFERING entry 31 s old gives 31 > 30, so NOT_PLAYING. Otherwise, with 10
     * s playing and 25 s buffering the total is 35 > 30 and the ratio 10/35 ≈ 0.29 < 0.5, so
     * BAD_RATIO. The locals shadow the fields of the same names.
     */
    private synchronized void checkForErrors() {
        PlayerStateObserverErrorType errorType = null;

        final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Map.Entry<Date, PlayerService.PlayerState> latestEntry = getLatestEntry();

        if (latestEntry != null
                && (latestEntry.getValue() == PlayerService.PlayerState.STATE_PREPARING
                || latestEntry.getValue() == PlayerService.PlayerState.STATE_BUFFERING)) {
            Date latestDate = latestEntry.getKey();
            long timePassedMillis = Calendar.getInstance().getTime().getTime() - latestDate.getTime();
            long timePassedSeconds = timePassedMillis / 1000;

            System.out.println("playerstate changed latest player state is buffering or preparing with date: " + dateFormat.format(latestEntry.getKey()) + " seconds passed: " + timePassedSeconds);

            if (timePassedSeconds > BUFFER_TIMEOUT_SECONDS) {
                errorType = PlayerStateObserverErrorType.ERROR_TYPE_NOT_PLAYING;
            }
        }

        long playingSeconds = getPlayingSeconds();
        long bufferingSeconds = getBufferingSeconds();
        long totalSeconds = playingSeconds + bufferingSeconds;

        if (null == errorType && totalSeconds > 30) {
            float playingRatio = (totalSeconds > 0 ? (float) playingSeconds / (float) totalSeconds : 0);

            if (playingRatio < 0.5) {
                errorType = PlayerStateObserverErrorType.ERROR_TYPE_BAD_RATIO;
            }
        }

        // The reset runs after the ratio check and clears only the stored sums; the span since the
        // newest entry is still counted on the next poll.
        if (totalSeconds > 60) {
            this.playingSeconds = 0;
            this.bufferingSeconds = 0;
        }

        if (errorType != null) {
            //this is to avoid having the same player state processed twice and calling the listener twice
            stop();
            this.listener.onPlaybackError(errorType);
        }
    }

    /**
     * The first entry in the descending map is the newest; null when no state has been added since
     * the last stop().
     */
    private synchronized Map.Entry<Date, PlayerService.PlayerState> getLatestEntry() {
        Map.Entry<Date, PlayerService.PlayerState> latestEntry = null;
        if (this.stateTimes.entrySet().iterator().hasNext()) {
            latestEntry = this.stateTimes.entrySet().iterator().next();
        }
        return latestEntry;
    }

    /**
     * Millisecond spans are cut to whole seconds by integer division, so 2900 ms counts as 2.
     */
    private synchronized long getPlayingSeconds() {
        long seconds = this.playingSeconds;
        Map.Entry<Date, PlayerService.PlayerState> latestEntry = getLatestEntry();

        if (latestEntry != null) {
            if (latestEntry.getValue() == PlayerService.PlayerState.STATE_READY) {
                long playingMillis = Calendar.getInstance().getTime().getTime() - latestEntry.getKey().getTime();
                seconds += (playingMillis / 1000);
            }
        }
        return seconds;
    }

    private synchronized long getBufferingSeconds() {
        long seconds = this.bufferingSeconds;
        Map.Entry<Date, PlayerService.PlayerState> latestEntry = getLatestEntry();

        if (latestEntry != null) {
            if (latestEntry.getValue() != PlayerService.PlayerState.STATE_READY) {
                long bufferingMillis = Calendar.getInstance().getTime().getTime() - latestEntry.getKey().getTime();
                seconds += (bufferingMillis / 1000);
            }
        }
        return seconds;
    }

    /**
     * Closes the span of the newest entry: leaving READY adds it to playing time, entering READY
     * from another state adds it to buffering time, and a move between two non-READY states adds
     * nothing. Two states in the same millisecond share one Date key, so the later one replaces
     * the earlier.
     */
    public synchronized void addPlayerState(PlayerService.PlayerState state) {
        Date date = Calendar.getInstance().getTime();
        Map.Entry<Date, PlayerService.PlayerState> latestEntry = getLatestEntry();

        if (state != PlayerService.PlayerState.STATE_READY
                && latestEntry != null
                &&  latestEntry.getValue() == PlayerService.PlayerState.STATE_READY) {

            long playingMillis = Calendar.getInstance().getTime().getTime() - latestEntry.getKey().getTime();
            this.playingSeconds += (playingMillis / 1000);
        }
        else if (state == PlayerService.PlayerState.STATE_READY
                && latestEntry != null
                &&  latestEntry.getValue() != PlayerService.PlayerState.STATE_READY) {
            long bufferingMillis = Calendar.getInstance().getTime().getTime() - latestEntry.getKey().getTime();
            this.bufferingSeconds += (bufferingMillis / 1000);
        }

        this.stateTimes.put(date, state);
        if (!this.stateCounts.containsKey(state)) {
            this.stateCounts.put(state, 0);
        }
        this.stateCounts.put(state, this.stateCounts.get(state) + 1);
    }

    /**
     * The Handler binds to the calling thread's Looper; calling stop() first means a restart never
     * leaves two polls running.
     */
    public void start() {
        stop();

        this.handler = new Handler();
        this.handler.postDelayed(this.pollRunnable, INITIAL_DELAY_MS);
    }

    /**
     * Also clears all timing history and counts, so states added afterwards start from empty;
     * calling it twice is harmless.
     */
    public void stop() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.pollRunnable);
            this.handler = null;
        }
        this.playingSeconds = 0;
        this.bufferingSeconds = 0;
        this.stateTimes = new TreeMap<>(new Comparator<Date>() {
            @Override
            public int compare(Date lhs, Date rhs) {
                return rhs.compareTo(lhs);
            }
        });

        this.stateCounts = new HashMap<>();
    }

    public enum PlayerStateObserverErrorType {
        ERROR_TYPE_NOT_PLAYING,
        ERROR_TYPE_BAD_RATIO
    }

    /**
     * Implemented by PlayerService, which reacts to watchdog errors by moving to the next playlist
     * item or notifying its listeners.
     */
    public interface IPlayerStateObserver {

        void onPlaybackError(PlayerStateObserverErrorType errorType);
    }
}
