/*
 * Offers three ways to share: a Facebook link dialog, a plain-text post sent directly to an
 * installed Twitter activity, or an email through an app chooser. setupList fills the list in a
 * fixed order, and onItemClick maps the tapped position back to one of the share methods, so the
 * two must stay in step. When no Twitter activity or email app is found, an error dialog is shown
 * instead of sharing.
 */
package com.dratara.base;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dratara.base.tools.Toolbar;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.ShareItem;
import unnamed.ShareItemAdapter;

/**
 * Activity to share content to facebook, twitter or via email
 */
public class ShareActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    private static String logTag = ShareActivity.class.getSimpleName();
    /**
     * One site address shared by the Facebook link and the end of the tweet text.
     */
    private static String siteUrl = "http://www.sample-station.example";

    private ListView listView;
    private Toolbar toolbar;

    /**
     * initial setup of list
     */
    private void setupList(){
        // Setup toolbar
        toolbar = new Toolbar(findViewById(R.id.toolbar), "Share");
        // Setup list view
        listView = (ListView)findViewById(R.id.listView);
        // We add the share items to the list
        List<ShareItem> shareItemList = new ArrayList<ShareItem>();
        // Add facebook
        shareItemList.add(new ShareItem(R.drawable.ic_facebook, getString(R.string.shareActivity_facebook)));
        // Add twitter
        shareItemList.add(new ShareItem(R.drawable.ic_twitter, getString(R.string.shareActivity_twitter)));
        // Add E-Mail
        shareItemList.add(new ShareItem(R.drawable.ic_mail, getString(R.string.shareActivity_email)));
        // List order defines the positions onItemClick dispatches on: 0 Facebook, 1 Twitter, 2
        // email; reordering here needs the same change there.
        ShareItemAdapter shareItemAdapter = new ShareItemAdapter(this, shareItemList);
        listView.setAdapter(shareItemAdapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * share stuff on facebook
     */
    private void shareLink(){
        // Link-only content; AUTOMATIC mode lets the Facebook SDK choose how to show the dialog.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(siteUrl))
                .build();
        new ShareDialog(this).show(content, ShareDialog.Mode.AUTOMATIC);
    }


    /**
     * share on twitter
     */
    private void shareOnTwitter(){
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");
        // The text is the share string, then " - ", then siteUrl.
        tweetIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareActivity_twitter_text) + " - " + siteUrl);

        PackageManager pm = getPackageManager();
        // Every activity that accepts plain-text sends is listed; the first whose class name
        // contains lowercase "twitter" is used, and the loop stops there.
        List<ResolveInfo> matchingActivities = pm.queryIntentActivities(tweetIntent, 0);
        boolean resolved = false;
        for (final ResolveInfo ri : matchingActivities) {
            if (ri.activityInfo.name.contains("twitter")) {
                ActivityInfo activityInfo = ri.activityInfo;
                ComponentName comp = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                // The component is set explicitly, so the send goes straight to that activity with
                // no chooser, started in a new task.
                tweetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                tweetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                tweetIntent.setComponent(comp);
                startActivity(tweetIntent);
                resolved = true;
                break;
            }
        }
        // Reached when no matching activity was found; the title string is shared with the stream
        // request error.
        if(!resolved){
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            sweetAlertDialog.setTitleText(this.getString(R.string.requestStreamController_submit_errortitle));
            sweetAlertDialog.setContentText(getString(R.string.shareActivity_twitter_notfound));
            sweetAlertDialog.show();
        }
    }

    /**
     * share by e-mail
     */
    private void shareByEmail(){
        // ACTION_SENDTO with mailto data narrows the chooser to email apps; the subject reuses the
        // Twitter share text.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:info@sample-station.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareActivity_twitter_text));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareActivity_email_text));

        try {
            // If no app can take the intent, the ActivityNotFoundException is caught and an error
            // dialog is shown.
            startActivity(Intent.createChooser(intent, getString(R.string.shareActivity_choosemailapp)));
        } catch (ActivityNotFoundException ex) {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            sweetAlertDialog.setTitleText(this.getString(R.string.requestStreamController_submit_errortitle));
            sweetAlertDialog.setContentText(this.getString(R.string.shareActivity_noEmailClient));
            sweetAlertDialog.show();
        }
    }

    /**
     * close button tapped
     * @param view view
     */
    public void onCloseBtnTapped(View view) {
        // Has the public void (View) form that a layout android:onClick attribute needs.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_share);
        this.setupList();
    }

    /**
     * on select
     * @param parent parent
     * @param view view
     * @param position position
     * @param id id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions other than 0 to 2 do nothing.
        if(position == 0){
            this.shareLink();
        }else if(position == 1){
            this.shareOnTwitter();
        }else if(position == 2){
            this.shareByEmail();
        }
    }
}
