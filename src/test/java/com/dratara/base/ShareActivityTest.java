/*
 * Opens the share screen from the info screen and checks its three rows and what each tap starts.
 * Row 0 starts the Facebook SDK's share activity with the site link. Row 1 sends a SEND intent to
 * one specific app's component. Row 2 opens a chooser wrapping a mailto SENDTO intent. Other apps
 * are simulated by registering activities and intent filters with Robolectric's package manager,
 * and a tap that nothing can answer must show a SweetAlert error dialog instead.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.FacebookActivity;
import com.facebook.internal.NativeProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The share screen from the info screen: Facebook, Twitter, e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * The link the Facebook dialog must carry and the text a tweet must end with.
     */
    private static final String SITE = "http://www.sample-station.example";

    private static ShareActivity openShare() {
        // Android grants the manifest's normal permissions at install; Robolectric leaves that to the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Row 1 of the info screen's list opens ShareActivity, which openRow builds and returns.
        return InfoActivityTest.openRow(InfoActivityTest.openInfo(), 1, ShareActivity.class);
    }

    /** Installs an activity of another app that answers the filter. */
    private static void install(String pkg, String cls, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, cls);
        pm.addActivityIfNotPresent(component);
        // Implicit starts only match filters that carry CATEGORY_DEFAULT, so it is added before
        // registering; this changes the caller's filter object.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    private static void assertErrorDialog(ShareActivity share, int content) {
        // Assumes the most recent dialog is the one the tap just showed; a dialog of another type
        // fails the cast.
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialog.getAlerType());
        assertEquals(share.getString(content), dialog.getContentText());
    }

    @Test
    public void listsTheThreeWaysAndFacebookOpensTheSdksShareDialogForTheSiteUrl() {
        ShareActivity share = openShare();
        ListView list = share.findViewById(R.id.listView);
        int[] titles = {R.string.shareActivity_facebook, R.string.shareActivity_twitter, R.string.shareActivity_email};
        // Exactly three rows, each checked by inflating its view and comparing tvTitle with the
        // expected string, in order.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(share.getString(titles[i]),
                    ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
        }

        // Row 0 must start FacebookActivity; the share parameters sit in the protocol-args bundle
        // under 'params'.
        Intent dialog = InfoActivityTest.tapRow(share, 0);
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());
        Bundle args = dialog.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS);
        assertEquals(SITE, args.getBundle("params").getString("link"));
    }

    @Test
    public void twitterSendsToTheInstalledTwitterActivityOrShowsTheErrorDialog() throws Exception {
        ShareActivity share = openShare();
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        // A generic text/plain SEND handler from another package, installed first to show that row
        // 1 does not use it.
        install("com.example.notes", "com.example.notes.ShareActivity", send);

        // Only the unrelated app can take the intent, so nothing is started and the not-found
        // error shows.
        assertNull(InfoActivityTest.tapRow(share, 1));
        assertErrorDialog(share, R.string.shareActivity_twitter_notfound);

        // Same filter, now under the package the share screen looks for; the tweet must name that
        // component explicitly.
        install("com.twitter.android", "com.twitter.composer.ComposerActivity", send);
        Intent tweet = InfoActivityTest.tapRow(share, 1);
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity"), tweet.getComponent());
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // The text ends with SITE, so the link follows any leading message.
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).endsWith(SITE));
    }

    @Test
    public void mailStartsAChooserOrShowsTheErrorDialogWhenNoMailAppExists() {
        ShareActivity share = openShare();
        // Starts are checked against what is installed: with nothing to take the mail, the start fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // Neither a chooser nor a mailto SENDTO handler exists yet, so the start fails and the
        // no-email-client dialog shows instead.
        assertNull(InfoActivityTest.tapRow(share, 2));
        assertErrorDialog(share, R.string.shareActivity_noEmailClient);

        // With activity checks on, the chooser intent itself must resolve, so a chooser activity
        // is registered under the android package.
        install("android", "com.android.internal.app.ChooserActivity", new IntentFilter(Intent.ACTION_CHOOSER));
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("mailto");
        install("com.example.mail", "com.example.mail.ComposeActivity", sendTo);
        Intent chooser = InfoActivityTest.tapRow(share, 2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent rides inside the chooser's EXTRA_INTENT; its text must equal
        // shareActivity_email_text.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(share.getString(R.string.shareActivity_email_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
