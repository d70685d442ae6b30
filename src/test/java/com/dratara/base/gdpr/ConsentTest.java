/*
 * Robolectric tests for the consent screen, the consent settings screen and
 * ConsentActivity.reportConsent, all sharing the app's preferences. The screens are checked for
 * their text, links and buttons and for the keys each switch or button writes; the settings screen
 * must start from the stored choices on a later visit. ProApplication makes getPackageName return
 * the pro package only while an activity is being created, so the settings screen builds itself as
 * in the pro app. reportConsent is driven on a real Volley queue against the StubServer, and the
 * logged flags must be set only after a successful post.
 */
package com.dratara.base.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dratara.app.MainApplication;
import com.dratara.base.R;
import com.dratara.stub.StubServer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The consent screens and reportConsent. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    /** The app as the pro app: while a screen is created, its Application answers the pro package name. */
    public static class ProApplication extends MainApplication {
        /**
         * True only between an activity's pre-created and post-created callbacks, i.e. while its
         * onCreate runs.
         */
        boolean creatingScreen;

        @Override
        public void onCreate() {
            super.onCreate();
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                public void onActivityPreCreated(Activity activity, Bundle state) { creatingScreen = true; }
                public void onActivityPostCreated(Activity activity, Bundle state) { creatingScreen = false; }
                public void onActivityCreated(Activity activity, Bundle state) { }
                public void onActivityStarted(Activity activity) { }
                public void onActivityResumed(Activity activity) { }
                public void onActivityPaused(Activity activity) { }
                public void onActivityStopped(Activity activity) { }
                public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                public void onActivityDestroyed(Activity activity) { }
            });
        }

        @Override
        public String getPackageName() {
            // Outside activity creation the real name is returned, so everything else keeps the
            // normal package.
            return creatingScreen ? "com.dratara.proapp" : super.getPackageName();
        }
    }

    /**
     * Finds the single Button whose text matches the string resource; the assertion fails if none
     * or several match, which guards against tapping the wrong control.
     */
    private static View button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof Button));
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static SharedPreferences preferences() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getPreferences();
    }

    @Test
    public void consentScreenShowsTheTextContinuesAndOpensTheSettings() {
        Context app = RuntimeEnvironment.getApplication();
        ConsentActivity activity = Robolectric.buildActivity(ConsentActivity.class, new Intent(app, ConsentActivity.class)).setup().get();

        // The title is two lines: the consent title, then the app name.
        assertEquals(app.getString(R.string.gdpr_title) + "\n" + app.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        Spanned links = (Spanned) ((TextView) activity.findViewById(R.id.tvLinks)).getText();
        URLSpan[] spans = links.getSpans(0, links.length(), URLSpan.class);
        // Exactly one link is expected, pointing at the privacy policy address.
        assertEquals(1, spans.length);
        assertEquals(app.getString(R.string.privacy_policy_url), spans[0].getURL());
        assertTrue(links.toString().contains("privacy policy"));

        // Back must not close the screen, so consent cannot be skipped.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        button(activity, R.string.layout_settings).performClick();
        // Settings is started for a result, so it is read from the for-result queue.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConsentSettingsActivity.class.getName(), settings.getComponent().getClassName());

        button(activity, R.string.layout_continue).performClick();
        // Continue records acceptance of the privacy policy and then finishes.
        assertTrue(preferences().getBoolean(ConsentActivity.PRIVACY_POLICY_KEY, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsStartFromTheStoredChoicesStoreEachChangeAndAcceptAll() {
        SharedPreferences p = preferences();
        // The logged flags start true so the test can see each switch change clear its own flag;
        // the choice keys themselves are left unset.
        p.edit().putBoolean(ConsentActivity.ANALYTICS_LOGGED_KEY, true).putBoolean(ConsentActivity.ERROR_REPORTING_LOGGED_KEY, true).commit();
        Context app = RuntimeEnvironment.getApplication();
        ConsentSettingsActivity activity = Robolectric.buildActivity(ConsentSettingsActivity.class,
                new Intent(app, ConsentSettingsActivity.class)).setup().get();
        SwitchCompat errors = activity.findViewById(R.id.swErrorReporting);
        SwitchCompat analytics = activity.findViewById(R.id.swAnalytics);
        SwitchCompat ads = activity.findViewById(R.id.swPersonalizedAds);
        // With no choices stored, the switches open with error reporting on and analytics and
        // personalised ads off.
        assertTrue(errors.isChecked());
        assertFalse(analytics.isChecked());
        assertFalse(ads.isChecked());
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.tvAnalyticsDescription)).getText().toString().startsWith("Send anonymous usage"));

        // Each tap stores the new choice at once and clears the matching logged flag, so the
        // change will be reported again.
        analytics.performClick();
        assertTrue(p.getBoolean(ConsentActivity.ANALYTICS_KEY, false));
        assertFalse(p.getBoolean(ConsentActivity.ANALYTICS_LOGGED_KEY, true));
        errors.performClick();
        assertFalse(p.getBoolean(ConsentActivity.ERROR_REPORTING_KEY, true));
        assertFalse(p.getBoolean(ConsentActivity.ERROR_REPORTING_LOGGED_KEY, true));
        // The untouched ads switch has written nothing.
        assertFalse(p.contains(ConsentActivity.PERSONALIZED_ADS_KEY));

        // A second visit starts from what was stored.
        ConsentSettingsActivity again = Robolectric.buildActivity(ConsentSettingsActivity.class,
                new Intent(app, ConsentSettingsActivity.class)).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.swErrorReporting)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.swAnalytics)).isChecked());

        // Accept all sets all three choices to true and closes the screen.
        button(again, R.string.layout_accept_all).performClick();
        assertTrue(p.getBoolean(ConsentActivity.ERROR_REPORTING_KEY, false));
        assertTrue(p.getBoolean(ConsentActivity.ANALYTICS_KEY, false));
        assertTrue(p.getBoolean(ConsentActivity.PERSONALIZED_ADS_KEY, false));
        assertTrue(again.isFinishing());
    }

    @Test
    @Config(application = ProApplication.class)
    public void theProAppHidesThePersonalisedAdsChoice() {
        // A stored ads consent does not matter here: the switch stays hidden and unchecked.
        preferences().edit().putBoolean(ConsentActivity.PERSONALIZED_ADS_KEY, true).commit();
        Context app = RuntimeEnvironment.getApplication();
        ConsentSettingsActivity activity = Robolectric.buildActivity(ConsentSettingsActivity.class,
                new Intent(app, ConsentSettingsActivity.class)).setup().get();
        SwitchCompat ads = activity.findViewById(R.id.swPersonalizedAds);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvPersonalizedAdsTitle).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvPersonalizedAdsDescription).getVisibility());
        assertFalse(ads.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.swAnalytics).getVisibility());
    }

    /** Runs reportConsent on a queue made as the app makes it and waits until Volley has delivered the answer. */
    private static void report(SharedPreferences p) throws InterruptedException {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        RequestQueue queue = Volley.newRequestQueue(app);
        AtomicInteger finished = new AtomicInteger();
        queue.addRequestFinishedListener(request -> finished.incrementAndGet());
        ConsentActivity.reportConsent(app, p, queue);
        long deadline = System.currentTimeMillis() + 10000;
        while (finished.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        queue.stop();
        assertEquals(1, finished.get());
    }

    @Test
    public void reportConsentPostsTheChoicesAndMarksThemLoggedOnlyOnSuccess() throws Exception {
        StubServer server = StubServer.start(0).useForApp();
        try {
            SharedPreferences p = preferences();
            // privacy_policy is never stored in this test, yet it is sent as "1".
            p.edit().putBoolean(ConsentActivity.ERROR_REPORTING_KEY, false).putBoolean(ConsentActivity.ANALYTICS_KEY, true)
                    .putBoolean(ConsentActivity.PERSONALIZED_ADS_KEY, false).commit();

            // The stand-in doesn't know this address: the request fails and nothing is marked.
            System.setProperty(StubServer.CONSENT_BASE_URL, server.baseUrl() + "gone/");
            // After the failed post nothing is recorded and no logged flag is set, so
            // hasAllConsents stays false.
            report(p);
            assertTrue(server.reports("reportConsent").isEmpty());
            assertFalse(p.getBoolean(ConsentActivity.PRIVACY_POLICY_LOGGED_KEY, false));
            assertFalse(ConsentActivity.hasAllConsents(p));

            // Calling useForApp again lets the second report reach a known address and succeed.
            server.useForApp();
            report(p);
            Map<String, String> sent = server.reports("reportConsent").get(0);
            // Choices are sent as "1" or "0" together with the app's package name.
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.get("app"));
            assertEquals("1", sent.get("privacy_policy"));
            assertEquals("0", sent.get("error_reporting"));
            assertEquals("1", sent.get("analytics"));
            assertEquals("0", sent.get("personalized_ads"));
            // After success every one of the four logged flags is set, which is what makes
            // hasAllConsents true.
            for (String key : new String[]{ConsentActivity.PRIVACY_POLICY_LOGGED_KEY, ConsentActivity.ERROR_REPORTING_LOGGED_KEY,
                    ConsentActivity.ANALYTICS_LOGGED_KEY, ConsentActivity.PERSONALIZED_ADS_LOGGED_KEY}) {
                assertTrue(key, p.getBoolean(key, false));
            }
            assertTrue(ConsentActivity.hasAllConsents(p));
        } finally {
            server.stop();
        }
    }

    @Test
    public void untouchedChoicesAreReportedAsTheSettingsScreenShowsThem() throws Exception {
        StubServer server = StubServer.start(0).useForApp();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The screen is only opened, never touched, so the stored defaults it shows must equal
            // what reportConsent sends.
            ConsentSettingsActivity screen = Robolectric.buildActivity(ConsentSettingsActivity.class,
                    new Intent(app, ConsentSettingsActivity.class)).setup().get();
            report(preferences());
            Map<String, String> sent = server.reports("reportConsent").get(0);
            assertEquals(((SwitchCompat) screen.findViewById(R.id.swErrorReporting)).isChecked() ? "1" : "0", sent.get("error_reporting"));
            assertEquals(((SwitchCompat) screen.findViewById(R.id.swAnalytics)).isChecked() ? "1" : "0", sent.get("analytics"));
            assertEquals(((SwitchCompat) screen.findViewById(R.id.swPersonalizedAds)).isChecked() ? "1" : "0", sent.get("personalized_ads"));
        } finally {
            server.stop();
        }
    }
}
