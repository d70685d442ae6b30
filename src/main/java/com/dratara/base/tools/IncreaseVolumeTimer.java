/*
 * Fades a player's volume in from 0 to a maximum over a given number of seconds. The constructor
 * sets the volume to 0 at once. start() runs a java.util.Timer that ticks every second on a
 * background thread, computes the next volume on a cubic curve and hands it to the player on the
 * UI thread, until the curve passes the maximum. currentTime and currentVolume can be read between
 * ticks to resume later with start(int, float).
 */
package com.dratara.base.tools;

import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.PlayerActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper to increase the volume of a player
 *
 *
 */
public class IncreaseVolumeTimer {

    private static String TAG = IncreaseVolumeTimer.class.getSimpleName();

    private PlayerActivity playerActivity;

    private int currentTime = 0;
    private float currentVolume = 0;

    private float maxVolume;
    private int duration;

    private Timer timer;

    /**
     * STREAM_MUSIC by default; the constructor overwrites it anyway.
     */
    int streamType = AudioManager.STREAM_MUSIC;

    private static int TICK_SECONDS = 1;

    public IncreaseVolumeTimer(PlayerActivity playerActivity, float maxVolume, int duration, boolean alarmStreamType){
        this.playerActivity = playerActivity;
        this.maxVolume = maxVolume;
        this.duration = duration;
        // Passing true selects STREAM_ALARM, and false selects STREAM_MUSIC.
        streamType = alarmStreamType ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;

        try {
            playerActivity.setVolume(currentVolume, streamType);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Cubic ease-in: (t/d)³ times changeInValue plus beginningValue. With duration 10 and a change
     * of 1.0, second 5 gives 0.125 and second 10 gives exactly 1.0.
     */
    private float calculateVolume (int currentTime, float beginningValue, float changeInValue, int duration) {
        Log.d(TAG, "calculateVolume(): currentTime: "+currentTime+" beginningValue: "+beginningValue+" changeInValue: "+changeInValue+" duration: "+duration);
        float returnValue = (float)currentTime / (float)duration;
        return returnValue * (changeInValue * returnValue * returnValue) + beginningValue;
    }

    static String getTag(){
        return TAG;
    }

    public int getCurrentTime(){
        return currentTime;
    }

    public float getCurrentVolume(){
        return currentVolume;
    }

    public void setMaxVolume(float maxVolume){
        this.maxVolume = maxVolume;
    }

    public void start() {
        start(0, 0);
    }

    /**
     * The first tick runs immediately and already advances the time by one second. The volume
     * passed in is then replaced by that tick's value, because volumes are computed from
     * currentTime alone.
     */
    public void start(int currentTime, float currentVolume) {

        Log.d(TAG, "start()");
        this.currentTime = currentTime;
        this.currentVolume = currentVolume;

        // Cancelling the earlier timer keeps a second start() from running two fades at once.
        if(timer!=null){
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                IncreaseVolumeTimer.this.currentTime += TICK_SECONDS;

                // The curve always starts at 0 and reads maxVolume on each tick, so setMaxVolume
                // affects the following ticks.
                float volToSet = calculateVolume(IncreaseVolumeTimer.this.currentTime, 0, maxVolume, duration);

                // The value stored here is taken before clamping, for example 1.331 at second 11
                // of a 10-second fade to 1.0. At second 10 the value equals the maximum exactly,
                // so the timer is cancelled only on the following tick.
                IncreaseVolumeTimer.this.currentVolume = volToSet;

                // clamp to the max volume and stop increasing
                if (volToSet > maxVolume) {
                    volToSet = maxVolume;
                    timer.cancel();
                }

                // The player takes commands on the main thread only, not on this timer's thread.
                final float volume = volToSet;
                playerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d(getTag(), "tick set volume: " + volume);
                            playerActivity.setVolume(volume, streamType);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Log.e(getTag(), e.getMessage());
                        }
                    }
                });
            }
        }, 0, TICK_SECONDS * 1000);
    }

    /**
     * stop() keeps currentTime and currentVolume, so they can be passed to start(int, float) to
     * continue the fade.
     */
    public void stop(){
        Log.d(TAG, "stop()");
        if(timer!=null) {
            timer.cancel();
        }
    }
}
