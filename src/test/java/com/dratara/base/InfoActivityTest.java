/*
 * Checks the info screen and supplies the navigation helpers that FaqTest reuses. openClock binds
 * a real player service and launches the clock screen from the package's launch intent. openInfo
 * clicks its info button, and tapRow and openRow click a list row and return or build whatever it
 * started. Each helper reads Robolectric's queue of started activities, so every tap's intent must
 * be taken before the next tap, or a later read returns an older intent. The test walks the four
 * rows: a mail chooser, share, FAQ and a credits dialog.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The info screen, opened from the clock screen's info button. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /** The clock screen as the launcher opens it. */
    static MainActivity openClock() {
        Context app = RuntimeEnvironment.getApplication();
        // Binding first means any bindService the clock screen makes while it is set up connects
        // to this real instance.
        Host.bindPlayerService();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's class is built but returned as this package's MainActivity, so it must
        // extend it.
        return Robolectric.buildActivity(com.dratara.app.MainActivity.class, launch).setup().get();
    }

    /** The clock screen's info button tapped: the started InfoActivity. */
    static InfoActivity openInfo() {
        MainActivity main = openClock();
        main.findViewById(R.id.infoBtn).performClick();
        // getNextStartedActivity takes the oldest recorded start off the queue. If nothing was
        // started it is null, and getComponent throws.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InfoActivity.class, started).setup().get();
    }

    /** Taps row i of the screen's list and returns the intent the tap started (or null). */
    static Intent tapRow(Activity activity, int i) {
        ListView list = activity.findViewById(R.id.listView);
        // performItemClick needs a row view, so the adapter builds one for row i, with position
        // and id both i. The returned intent is null when the row starts no activity, as with the
        // credits row.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps row i and opens the activity it started, as Android would. */
    static <T extends Activity> T openRow(Activity activity, int i, Class<T> type) {
        Intent started = tapRow(activity, i);
        // The class is checked first, so tapping a wrong row fails as a clear mismatch instead of
        // building an unexpected activity.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void showsVersionAndItsRowsMailShareFaqAndCredits() {
        InfoActivity info = openInfo();
        // The label is the localized prefix, a space and the version name, here 1.0.
        assertEquals(info.getString(R.string.infoActivity_versionNo) + " 1.0",
                ((TextView) info.findViewById(R.id.tvVersionNo)).getText().toString());
        assertEquals(4, ((ListView) info.findViewById(R.id.listView)).getAdapter().getCount());

        Intent chooser = tapRow(info, 0);
        // Row 0 wraps the mail intent in a chooser, so the SENDTO intent itself is read from the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@feedback.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(info.getString(R.string.app_name)));

        assertEquals(ShareActivity.class.getName(), tapRow(info, 1).getComponent().getClassName());
        assertEquals(FaqListActivity.class.getName(), tapRow(info, 2).getComponent().getClassName());

        // Row 3 starts no activity and shows a SweetAlert dialog instead, found as the latest
        // dialog Robolectric recorded.
        tapRow(info, 3);
        SweetAlertDialog credits = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        assertEquals(info.getString(R.string.infoActivity_credits_title), credits.getTitleText());
        assertEquals(info.getString(R.string.infoActivity_credits_content), credits.getContentText());
    }
}
