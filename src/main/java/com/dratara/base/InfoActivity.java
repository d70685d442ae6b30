/*
 * Info screen that shows the app version and a fixed menu read from a string array, with each
 * row's position choosing an action. onCreate makes the window fullscreen without a title, sets
 * the layout, then setupViews fills in the version label and the list. onItemClick dispatches on
 * indexes 0 to 3: feedback email, share screen, FAQ list and credits dialog. The order of
 * infodialog_list_array therefore has to match these indexes.
 */
package com.dratara.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class InfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static String logTag = "InfoActivity";
    protected ArrayAdapter<String> adapter;
    protected ArrayList<String>             listViewItems;
    protected ListView                      listView;
    private TextView                      versionText;

    private void setupViews() {

        versionText = (TextView)findViewById(R.id.tvVersionNo);
        listView = (ListView)findViewById(R.id.listView);

        try {
            // The version comes from the package manager. If the lookup throws, the error is only
            // logged and the label keeps its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.infoActivity_versionNo) + " " + versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }

        // Copied into a modifiable ArrayList, which backs the adapter.
        listViewItems = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.infodialog_list_array)));
        adapter = new ArrayAdapter<String>(InfoActivity.this, R.layout.listitem_with_arrow, android.R.id.text1, listViewItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private void sendFeedbackEmail() {

        // ACTION_SENDTO with a mailto URI limits the handlers to email apps. The subject is the
        // app name followed by " (Android)".
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:contact@feedback.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " (Android)");

        emailIntent.putExtra(Intent.EXTRA_TEXT   , "");
        try {
            // If no app can handle the chooser, a toast is shown instead of crashing.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.infoActivity_sendMailUsing)));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(InfoActivity.this, getString(R.string.infoActivity_noEmailClient), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Has the public (View) signature that an android:onClick layout attribute requires.
     */
    public void onCloseBtnTapped(View view) {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_info);
        setupViews();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Positions outside 0 to 3 do nothing.
        if (i == 0) {
            sendFeedbackEmail();
        }
        else if (i == 1) {
            startActivity(new Intent(InfoActivity.this, ShareActivity.class));
        }
        else if (i == 2) {
            startActivity(new Intent(InfoActivity.this, FaqListActivity.class));
        }
        else if (i == 3) {
            // Credits are shown in a dialog rather than on a separate screen.
            new SweetAlertDialog(InfoActivity.this)
                    .setTitleText(getString(R.string.infoActivity_credits_title))
                    .setContentText(getString(R.string.infoActivity_credits_content))
                    .show();
        }
    }
}
