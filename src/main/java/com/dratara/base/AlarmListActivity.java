/*
 * Shows the stored alarms in a swipeable list and lets the user add, edit, reorder and delete
 * them. init builds the toolbar, an adapter over Alarms.getAlarms, the swipe menu and the footer,
 * and it runs again after every change so the screen matches what the preferences hold. Each
 * change goes through Alarms. The application is then told to start the next alarm, and a toast
 * reports it. Adding and editing open AddAlarmActivity for a result, and a returned RESULT_OK
 * rebuilds the list and may schedule the one-time app intro.
 */
package com.dratara.base;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.dratara.base.adapter.AlarmListAdapter;
import com.dratara.base.tools.Alarms;
import com.dratara.base.tools.TimeHelper;
import com.dratara.base.tools.Toolbar;
import com.dratara.base.tools.ToolbarButton;
import com.dratara.base.views.SettingsView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own row-click and swipe-menu listener, and init registers it for both.
 */
public class AlarmListActivity extends BaseActivity implements AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener {
    private static String logTag = AlarmListActivity.class.getSimpleName();
    /**
     * Request codes given to startActivityForResult and told apart in onActivityResult; only
     * REQUEST_APP_INTRO skips the intro check.
     */
    public static final int REQUEST_EDIT_ALARM = 1;
    public static final int REQUEST_APP_INTRO = 2;

    protected SwipeMenuListView listView;
    protected AlarmListAdapter adapter;
    /**
     * Name of the counter kept through TimeHelper that records whether the intro has been
     * scheduled; zero means not yet.
     */
    protected static String PREF_KEY_APP_INTRO_SHOWN = "APP_INTRO_SHOWN";
    private TextView footerTextView;
    protected Toolbar toolbar;

    /**
     * Converts density-independent pixels to whole pixels for the swipe menu widths; e.g. 60 dp at
     * density 2.0 gives 120.0, cast down to 120, and any fraction is dropped.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds only the adapter from the stored alarms and leaves the toolbar, listeners and
     * footer as init set them. onCreate has already run init, so listView is set here. On a JSON
     * error the message is logged and the previous adapter stays in place.
     */
    private void loadAlarms() {
        try {

            ArrayList<JSONObject> alarmsList = new ArrayList<>();
            JSONArray alarms = Alarms.getAlarms(preferences, true);
            // Copies each JSONObject into a list because AlarmListAdapter takes an ArrayList
            // rather than the JSONArray.
            for (int i=0; i<alarms.length(); i++) {
                alarmsList.add(alarms.getJSONObject(i));
            }
            adapter = new AlarmListAdapter(this, alarmsList);
            listView.setAdapter(adapter);
        }
        catch (JSONException e) {
            android.util.Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }
    }

    private void showAppIntro() {
        Intent intent = new Intent(this, AppIntroActivity.class);
        startActivityForResult(intent, REQUEST_APP_INTRO);
    }

    /**
     * Opens a dialog whose body is a SettingsView and whose confirm button is labelled close.
     */
    private void showSettingsDialog() {
        SweetAlertDialog dialog = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        dialog.setTitleText(getString(R.string.alarmListActivity_settings_title))
                .setConfirmText(getString(R.string.general_close))
                .setCustomView(new SettingsView(this))
                .show();
    }

    /**
     * The adapter lists the stored alarms in array order, so the list position is passed straight
     * to Alarms as the index to remove.
     */
    protected void deleteItem(int position) {

        try {
            Alarms.removeAlarm(getApplicationContext(), preferences, position);
            updateFooterViewText();
            init();
            // The application restarts scheduling after the stored list changes, so the next alarm
            // comes from the new list, and the toast then reports it.
            getBaseApplication().startNextAlarm();
            Alarms.showNextAlarmToast(getPreferences(), this);
        }
        catch (JSONException e) {
            e.printStackTrace();
            android.util.Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Builds the whole screen and can run many times: from onCreate, after each delete or move,
     * and after a result returns. Each run creates a new toolbar, adapter and swipe menu creator
     * and sets the listeners again. A JSONException while reading the stored alarms stops it
     * before the list and footer are set up.
     */
    protected void init() throws JSONException {
        Drawable imageBack, imagePlus;
        // Context.getDrawable(int) exists from API 21, and older versions go through Resources
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // lollipop
            imageBack = getDrawable(R.drawable.toolbar_arrow_left);
            imagePlus = getDrawable(R.drawable.toolbar_plus);
        }
        else {
            imageBack = getResources().getDrawable(R.drawable.toolbar_arrow_left);
            imagePlus = getResources().getDrawable(R.drawable.toolbar_plus);
        }


        // Back closes this screen with the slide-right animation, the same one onBackPressed uses.
        ToolbarButton backButton = new ToolbarButton(getString(R.string.general_back), imageBack, new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                finish();
                overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
            }
        });


        // Plus opens AddAlarmActivity without extras, unlike onItemClick, which passes the alarm
        // to edit; the result comes back under REQUEST_EDIT_ALARM.
        ToolbarButton plusButton = new ToolbarButton(imagePlus, new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                Intent intent = new Intent(AlarmListActivity.this, AddAlarmActivity.class);
                startActivityForResult(intent, REQUEST_EDIT_ALARM);
                overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
            }
        });

        toolbar = new Toolbar(findViewById(R.id.toolbar),
                getString(R.string.alarmListActivity_toolbar_title),
                backButton,
                plusButton);

        Drawable imageSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // lollipop
            imageSettings = getDrawable(R.drawable.ic_action_settings);
        }
        else {
            imageSettings = getResources().getDrawable(R.drawable.ic_action_settings);
        }
        // The second right-hand toolbar button opens the settings dialog.
        toolbar.initSecondRightButton(imageSettings, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(logTag, "onsetttingsclicked");
                showSettingsDialog();
            }
        });

        listView = (SwipeMenuListView) findViewById(R.id.listView);
        // Same copy into a list as in loadAlarms.
        ArrayList<JSONObject> alarmsList = new ArrayList<>();
        JSONArray alarms = Alarms.getAlarms(preferences, true);
        for (int i=0; i<alarms.length(); i++) {
            alarmsList.add(alarms.getJSONObject(i));

        }
        adapter = new AlarmListAdapter(this, alarmsList);
        listView.setAdapter(adapter);
        // Tapping a row opens that alarm for editing through onItemClick.
        listView.setOnItemClickListener(this);

        // Create swipe menu creator
        SwipeMenuCreator swipeMenuCreator;
        // The creator adds items in the order up, down, delete, so their indexes are 0, 1 and 2,
        // the values onMenuItemClick switches on. Reordering these calls changes what each button
        // does.
        swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // One transparent drawable is shared by the up and down items, so only their icons
                // show.
                ColorDrawable backgroundButtons = new ColorDrawable(Color.TRANSPARENT);

                SwipeMenuItem upItem = new SwipeMenuItem(getApplicationContext());
                upItem.setBackground(backgroundButtons);
                upItem.setWidth(dpToPx(60));
                upItem.setIcon(R.drawable.ic_keyboard_arrow_up_white_48dp);
                menu.addMenuItem(upItem);

                SwipeMenuItem downItem = new SwipeMenuItem(getApplicationContext());
                downItem.setBackground(backgroundButtons);
                downItem.setWidth(dpToPx(60));
                downItem.setIcon(R.drawable.ic_keyboard_arrow_down_white_48dp);
                menu.addMenuItem(downItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // Delete gets a solid red background and a wider 100 dp slot, against 60 dp for
                // each arrow.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x32, 0x32)));
                deleteItem.setWidth(dpToPx(100));
                deleteItem.setIcon(R.drawable.ic_delete_white_48dp);
                menu.addMenuItem(deleteItem);
            }
        };


        listView.setOnMenuItemClickListener(this);
        listView.setMenuCreator(swipeMenuCreator);


        // The adapter is already set when this runs, which matters because the footer text depends
        // on its size.
        footerTextView = (TextView) findViewById(R.id.tvFooter);
        updateFooterViewText();

    }

    /**
     * Asks Alarms to move the alarm one place down. The screen is rebuilt and the schedule
     * restarted only when moveAlarmPosition returns true; otherwise nothing here changes.
     */
    protected void moveItemDown(int position) {
        try {
            if (Alarms.moveAlarmPosition(getPreferences(), position, position+1)) {
                init();
                getBaseApplication().startNextAlarm();
                Alarms.showNextAlarmToast(getPreferences(), this);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            android.util.Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Mirror of moveItemDown using position-1; e.g. position 0 asks for -1, and the outcome rests
     * on what moveAlarmPosition returns.
     */
    protected void moveItemUp(int position) {
        try {
            if (Alarms.moveAlarmPosition(getPreferences(), position, position-1)) {
                init();
                getBaseApplication().startNextAlarm();
                Alarms.showNextAlarmToast(getPreferences(), this);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            android.util.Log.e(logTag, e.getMessage());
        }
    }


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Cancelled results leave the list untouched, and any RESULT_OK, from either request,
        // rebuilds it.
        if (resultCode == RESULT_OK) {
            try {
                init();
                // The check is skipped when the intro itself returns, so the intro is never
                // scheduled again from its own result.
                if (requestCode != REQUEST_APP_INTRO) {
                    // present the AppIntroActivity
                    android.util.Log.d(logTag, "showappintro");
                    TimeHelper timeHelper = new TimeHelper(getPreferences());
                    if (timeHelper.getCallCount(PREF_KEY_APP_INTRO_SHOWN) == 0) {
                        // show the app intro only once
                        Handler handler = new Handler();
                        // The intro is posted with a 300 ms delay instead of started at once. The
                        // counter is raised right away, before the delayed start runs, so a later
                        // result sees a nonzero count and does not schedule it again.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAppIntro();
                            }
                        }, 300);
                        timeHelper.increaseCallCount(PREF_KEY_APP_INTRO_SHOWN);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                android.util.Log.e(logTag, e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same slide-right animation as the toolbar back button.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first because BaseActivity fills the preferences that init reads.
        super.onCreate(savedInstanceState);
        // The layout is set before init, which looks up the toolbar, list and footer views by id.
        setContentView(R.layout.activity_alarmlist);

        try {
            init();
        }
        catch (JSONException e) {
            e.printStackTrace();
            android.util.Log.e(logTag, e.getMessage());
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the row's position as "alarmpos" and the alarm, serialized with
        // JSONObject.toString, as "alarm" to the editor.
        Intent intent = new Intent(AlarmListActivity.this, AddAlarmActivity.class);
        intent.putExtra("alarmpos", position);
        intent.putExtra("alarm", adapter.getItem(position).toString());
        startActivityForResult(intent, REQUEST_EDIT_ALARM);
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }


    /** Handle the swipe menu item clicks */
    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

        // index is the item's order as added by the creator in init: 0 up, 1 down, 2 delete.
        switch (index) {
            case 0:
                moveItemUp(position);
                break;
            case 1:
                moveItemDown(position);
                break;
            case 2:
                deleteItem(position);

                break;
            default:

                break;
        }

        // return false: close the menu; true: not close
        return false;
    }


    @Override
    protected void onResume() {
        // Reloads before super.onResume so the list shows changes made while the screen was
        // hidden.
        loadAlarms();
        super.onResume();
    }

    /**
     * Reads adapter.size(), so init must have set an adapter and the footer view first. It picks
     * the empty text when the list has no rows.
     */
    protected void updateFooterViewText() {
        // update the footer text with the alarmlist empty or not empty text
        footerTextView.setText(adapter.size() > 0 ? getText(R.string.alarmlistFooterNotEmpty) : getText(R.string.alarmlistFooterEmpty));
    }

}
