/*
 * Builds AppIntroActivity as the alarm list starts it and walks its pager through the six slides.
 * For each slide it checks the title string and the drawable resource it shows, then presses the
 * library's done button, which must finish with RESULT_OK. Each slide is selected and the main
 * looper idled before its views are read.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app intro, opened as the alarm list opens it. */
@RunWith(RobolectricTestRunner.class)
public class AppIntroActivityTest {

    @Test
    public void showsSixSlidesWithTitlesAndImagesAndDoneEndsWithOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppIntroActivity.class);
        AppIntroActivity intro = Robolectric.buildActivity(AppIntroActivity.class, intent).setup().get();
        // Parallel arrays: index i holds the expected title and image of slide i.
        int[] titles = {R.string.instructions_general_1_title, R.string.instructions_general_2_title,
                R.string.instructions_general_3_title, R.string.instructions_general_4_title,
                R.string.instructions_general_5_title, R.string.instructions_general_6_title};
        int[] images = {R.drawable.intro_bedrlogo, R.drawable.intro_alarmclock, R.drawable.intro_night,
                R.drawable.intro_rotate, R.drawable.intro_bed, R.drawable.intro_thumbsup};
        List<Fragment> slides = intro.getSlides();
        assertEquals(6, slides.size());
        for (int i = 0; i < 6; i++) {
            // Passing false jumps without a smooth scroll, so the change is complete after one
            // idle.
            intro.getPager().setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
            assertEquals(intro.getString(titles[i]),
                    ((TextView) slides.get(i).getView().findViewById(R.id.tvTitle)).getText().toString());
            ImageView image = slides.get(i).getView().findViewById(R.id.ivImage);
            // Compared by the resource id the drawable was created from, not by its pixels.
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }

        // performClick returns true only when a listener handled the click.
        assertTrue(intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
    }
}
