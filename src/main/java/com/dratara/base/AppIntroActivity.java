/*
 * Runs the first-start tutorial as an AppIntro pager of six slides, each an AppIntroSlideFragment
 * built from a title string, a description string and a drawable. Ending it with done or skip
 * returns RESULT_OK. AlarmListActivity receives that under REQUEST_APP_INTRO and rebuilds its list
 * without scheduling the intro again.
 */
package com.dratara.base;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

public class AppIntroActivity extends AppIntro {



    /**
     * Packs the slide's text and image id into the argument Bundle under the fragment's own keys.
     * The fragment copies them into fields inside setArguments, so the bundle must be complete
     * before that call.
     */
    private void addIntroSlide(String title, String description, int drawableResId) {
        AppIntroSlideFragment fragment = new AppIntroSlideFragment();
        Bundle bundle = new Bundle();
        bundle.putString(AppIntroSlideFragment.BUNDLE_KEY_TITLE, title);
        bundle.putString(AppIntroSlideFragment.BUNDLE_KEY_DESCRIPTION, description);
        bundle.putInt(AppIntroSlideFragment.BUNDLE_KEY_DRAWABLE, drawableResId);
        fragment.setArguments(bundle);
        addSlide(fragment);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides appear in the order they are added here.
        addIntroSlide(getString(R.string.instructions_general_1_title), getString(R.string.instructions_general_1_content), R.drawable.intro_bedrlogo);
        addIntroSlide(getString(R.string.instructions_general_2_title), getString(R.string.instructions_general_2_content), R.drawable.intro_alarmclock);
        addIntroSlide(getString(R.string.instructions_general_3_title), getString(R.string.instructions_general_3_content), R.drawable.intro_night);
        addIntroSlide(getString(R.string.instructions_general_4_title), getString(R.string.instructions_general_4_content), R.drawable.intro_rotate);
        addIntroSlide(getString(R.string.instructions_general_5_title), getString(R.string.instructions_general_5_content), R.drawable.intro_bed);
        addIntroSlide(getString(R.string.instructions_general_6_title), getString(R.string.instructions_general_6_content), R.drawable.intro_thumbsup);

        // OPTIONAL METHODS
        // Override bar/separator color.
        setBarColor(Color.parseColor("#00bcd4"));
        setSeparatorColor(Color.parseColor("#2196F3"));

        // Hide Skip button, keep the progress button.
        showSkipButton(false);
        setProgressButtonEnabled(true);

        // Turn vibration on and set intensity.
        setVibrate(true);
        setVibrateIntensity(30);

        setGoBackLock(true);

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Sets RESULT_OK after the library's own handling, then finishes, so the caller's
        // onActivityResult sees success.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Gives the same result as done, though onCreate hides the skip button.
        super.onSkipPressed(currentFragment);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
