/*
 * Sets the brightness of one window and saves the last chosen value under "nightModeBrightness" in
 * the given preferences. The constructor records the window's current brightness, then applies the
 * saved value, or the system brightness when nothing is saved. changeBrightness applies a new
 * value and saves it. restore puts back the recorded value but leaves the saved one alone, so the
 * next instance applies the saved brightness again.
 */
package com.dratara.base.tools;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * Changes the window brightness, remembers the chosen value in the
 * preferences and can restore the original brightness
 */
public class ChangeBrightnessGesture {

    private float originalBrightness;
    private Window window;
    private ContentResolver contentResolver;

    private static String TAG = ChangeBrightnessGesture.class.getSimpleName();

    private float brightness;

    private SharedPreferences preferences;

    public ChangeBrightnessGesture(SharedPreferences preferences, Window window,  ContentResolver contentResolver) {


        this.preferences = preferences;
        this.window = window;
        this.contentResolver = contentResolver;

        // The window value is kept before any brightness is applied, so restore() returns to it,
        // e.g. a negative value follows the system or auto brightness again.
        originalBrightness = window.getAttributes().screenBrightness;
        // The fallback is used only when no value was saved. It comes from the window or the
        // system setting.
        brightness = preferences.getFloat("nightModeBrightness", readSystemBrightness());

        Log.d(TAG, "systembrightness: "+originalBrightness);

        WindowManager.LayoutParams layout = window.getAttributes();
        layout.screenBrightness = brightness;
        window.setAttributes(layout);
    }

    /**
     * Returns the window brightness when it is 0 or above. A negative window value falls back to
     * the system setting, scaled from 0..255 to 0..1, so 128 gives about 0.502. If the setting
     * cannot be read, the negative window value is returned unchanged.
     */
    private float readSystemBrightness(){


        float curBrightnessValue = window.getAttributes().screenBrightness;

        if(curBrightnessValue<0){

            try {
                curBrightnessValue = android.provider.Settings.System.getInt(
                        this.contentResolver,
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                curBrightnessValue = (float) (curBrightnessValue / 255.0);
            }
            catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        return curBrightnessValue;

    }
    public void changeBrightness(float brightness) {

        WindowManager.LayoutParams layout = window.getAttributes();
        layout.screenBrightness = brightness;
        window.setAttributes(layout);

        // save changes
        this.brightness = brightness;
        // commit() writes synchronously, so the value is stored before the call returns.
        preferences.edit().putFloat("nightModeBrightness",brightness).commit();
    }

    public void restore(){

        WindowManager.LayoutParams layout = window.getAttributes();
        layout.screenBrightness = this.originalBrightness;
        window.setAttributes(layout);

        Log.d(TAG, "systembrightness restore: "+originalBrightness);
    }

}
