/*
 * Robolectric tests for in-screen tips: a tip's view is added to the layout of the screen showing
 * it, its buttons change its text or start other activities, and Tip.isShowing reports whether one
 * is visible. The rate tip is a two-step flow: the first bAction or bClose tap picks a branch, and
 * the second tap on the new buttons either starts an activity or closes the tip. Started
 * activities are read one at a time from the activity's shadow, so each branch checks only what it
 * started itself.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratara.base.tools.RateTip;
import com.dratara.base.tools.ShareTip;
import com.dratara.base.tools.Tip;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Tips, shown in the layout of the screen that gives them (the clock screen, the alarm form). */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {

    /**
     * Reads a text from the tip's own view, not from the screen, so a second tip elsewhere cannot
     * match.
     */
    private static String text(Tip tip, int id) {
        return ((TextView) tip.getView().findViewById(id)).getText().toString();
    }

    private static void tap(Tip tip, int id) {
        tip.getView().findViewById(id).performClick();
    }


    @Test
    public void oneButtonTipShowsInTheScreensLayoutAndItsCloseHidesIt() {
        // The clock screen from InfoActivityTest is the host screen for most tests here.
        MainActivity main = InfoActivityTest.openClock();
        main.findViewById(R.id.nightmodeBtn).performClick();
        // The tip is shown after the tap has been processed, so the main looper is idled before
        // looking for it.
        ShadowLooper.idleMainLooper();

        ViewGroup layout = main.findViewById(R.id.layout);
        // The tip is expected as the last child of the screen layout, i.e. appended after the
        // existing views.
        View tip = layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(main.getString(R.string.tooltip_nightclock_title), ((TextView) tip.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(main.getString(R.string.tooltip_nightclock_text), ((TextView) tip.findViewById(R.id.tvText)).getText().toString());
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertTrue(Tip.isShowing(main));

        tip.findViewById(R.id.bClose).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        assertFalse(Tip.isShowing(main));
    }

    @Test
    public void rateTipStepsLeadToTheStorePageTheFeedbackMailOrAway() throws Exception {
        MainActivity main = InfoActivityTest.openClock();

        // I love it -> Rate now: the store page of this app.
        RateTip rate = new RateTip(main);
        rate.showAnimated();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.rateTip_title1), text(rate, R.id.tvTitle));
        tap(rate, R.id.bAction);
        assertEquals(main.getString(R.string.rateTip_title2), text(rate, R.id.tvTitle));
        assertEquals(main.getString(R.string.rateTip_leftbtn2), text(rate, R.id.bAction));
        tap(rate, R.id.bAction);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());

        // Could be better -> Send feedback: a mail chooser.
        rate = new RateTip(main);
        ShadowLooper.idleMainLooper();
        // bClose on the first step takes the other branch, whose action button sends feedback.
        tap(rate, R.id.bClose);
        assertEquals(main.getString(R.string.rateTip_title3), text(rate, R.id.tvTitle));
        assertEquals(main.getString(R.string.rateTip_leftbtn3), text(rate, R.id.bAction));
        tap(rate, R.id.bAction);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser, so it is read from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // I love it -> Not now: the tip goes, nothing starts.
        rate = new RateTip(main);
        rate.showAnimated();
        ShadowLooper.idleMainLooper();
        tap(rate, R.id.bAction);
        // bClose on the second step of the "love it" branch dismisses the tip without starting
        // anything.
        tap(rate, R.id.bClose);
        assertEquals(View.GONE, rate.getView().getVisibility());
        assertFalse(Tip.isShowing(main));
        // Earlier started activities were already taken from the queue, so null here means nothing
        // new was started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void shareTipActionOpensTheShareScreen() throws Exception {
        MainActivity main = InfoActivityTest.openClock();
        ShareTip share = new ShareTip(main);
        share.showAnimated();
        assertEquals(main.getString(R.string.shareTip_title), text(share, R.id.tvTitle));
        tap(share, R.id.bAction);
        assertEquals(ShareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateNowWithoutAStoreAppOpensTheStoresWebPage() throws Exception {
        MainActivity main = InfoActivityTest.openClock();
        // The device has a browser but no store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String page = "https://play.google.com/store/apps/details?id=" + main.getPackageName();
        ComponentName browser = new ComponentName("browser.example", "browser.example.Browser");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, pages);

        RateTip rate = new RateTip(main);
        rate.showAnimated();
        ShadowLooper.idleMainLooper();
        tap(rate, R.id.bAction);
        tap(rate, R.id.bAction);
        assertEquals(page, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aClosedScreenThatShowedATipIsNotKeptByIt() {
        WeakReference<AddAlarmActivity> closed = closedFormWithTip();
        // Up to 20 rounds of garbage collection and looper idling; the loop stops as soon as the
        // form is collected.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(null, closed.get());
    }

    /** The alarm form, which shows its one-time tip on first open, then closed. */
    private static WeakReference<AddAlarmActivity> closedFormWithTip() {
        // Building the form in its own method leaves no local in the caller holding the activity,
        // only the weak reference.
        ActivityController<AddAlarmActivity> form = Robolectric.buildActivity(AddAlarmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAlarmActivity.class)).setup();
        assertTrue(Tip.isShowing(form.get()));
        form.pause().stop().destroy();
        return new WeakReference<>(form.get());
    }
}
