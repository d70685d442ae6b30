/*
 * Remembers one music-stream volume level and later hands it back to
 * PlayerActivity.setSystemVolume, with false as the second argument. The one-argument constructor
 * reads the current level at creation, the other takes a level from the caller, and update()
 * re-reads it.
 */
package com.dratara.base.player;

import android.media.AudioManager;
import android.util.Log;

public class VolumeBackup {
    private AudioManager am;
    private static String TAG = "VolumeBackup";

    private int savedVolume = 0;

    public VolumeBackup(AudioManager am) {
        this.am = am;
        update();
    }

    public VolumeBackup(AudioManager am, int saveVolume) {
        this.am = am;
        this.savedVolume = saveVolume;
    }

    public int getStreamVolume() {
        return savedVolume;
    }

    public void restore(PlayerActivity playerActivity) {
        Log.d(TAG, "restore systemVolume: "+savedVolume);
        playerActivity.setSystemVolume(savedVolume, false);
    }

    public void update() {
        Log.d(TAG, "update systemVolume: "+am.getStreamVolume(AudioManager.STREAM_MUSIC));
        this.savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
