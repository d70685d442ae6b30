/*
 * Common base for the app's activities. It wraps the context for Calligraphy fonts, caches the
 * BaseApplication and its SharedPreferences in onCreate, and makes the status bar translucent.
 * Subclasses must call super.onCreate before using preferences or getBaseApplication, which stay
 * null until then.
 */
package com.dratara.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends Activity {
    private BaseApplication baseApplication;
    protected SharedPreferences preferences;

    /**
     * Hides the soft keyboard for the given activity. When no view has focus it uses a new View,
     * so getWindowToken is never called on null.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView == null) {
            currentFocusedView = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public BaseApplication getBaseApplication() {
        return baseApplication;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast works only if the app's Application class is a BaseApplication; otherwise it
        // throws.
        this.baseApplication = (BaseApplication) super.getApplication();
        this.preferences = baseApplication.getPreferences();

        // Sets the default font from the given assets path and lets the fontPath attribute
        // override it per view. This runs again each time an activity is created.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // give the window a translucent status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
