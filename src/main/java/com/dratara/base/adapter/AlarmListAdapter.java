/*
 * Renders each alarm, held as a JSON object, into a list row that shows its name or time, its
 * repeat days or fire-once text, a skip notice and an enable switch. getView reuses or inflates
 * the row, tags the row and the switch with the item, and fills the text from the item's keys. It
 * then attaches a switch listener that reacts only to the user's presses. A press updates the
 * stored alarm at the row's position through Alarms, asks the application to set up the next
 * alarm, shows a toast, and copies the new flag into the in-memory item.
 */
package com.dratara.base.adapter;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dratara.base.AlarmListActivity;
import com.dratara.base.R;
import com.dratara.base.tools.Alarms;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This adapter fills the listview for the alarm list activity.
 */
public class AlarmListAdapter extends ArrayAdapter<JSONObject>
{
    private static String TAG = "AlarmListAdapter";
    /**
     * Reference to the list handed to the constructor, kept so size() can report its count.
     */
    private ArrayList<JSONObject> items;


    public AlarmListAdapter(Context context, ArrayList<JSONObject> items) {
        // Resource id 0 is passed because getView inflates its own row layout instead of using
        // ArrayAdapter's default views.
        super(context, 0, items);
        this.items = items;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final JSONObject item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // The parent is passed only for layout params; attachToRoot is false so the list view
            // itself adds the row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_alarm, parent, false);
        }

        // store the item on the view
        convertView.setTag(item);

        // Get views of listitem_alarm
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvWeekdays = (TextView) convertView.findViewById(R.id.tvWeekdays);
        TextView tvSkippedAlarm = (TextView) convertView.findViewById(R.id.tvSkippedAlarm);
        SwitchCompat swActive = (SwitchCompat) convertView.findViewById(R.id.swActive);
        // The switch gets the item too, so code holding only the switch can reach its alarm.
        swActive.setTag(item);

        tvWeekdays.setText("");

        try {
            // With a name, the name is the title and the formatted time plus " - " starts the
            // second line; without one, the time is the title and the second line holds only the
            // repeat text.
            if (item.getString("name").length() > 0) {
                tvName.setText(item.getString("name"));
                tvWeekdays.setText(Alarms.getFormattedTime(getContext(), item.getString("time")) + " - ");
            } else {
                tvName.setText(Alarms.getFormattedTime(getContext(), item.getString("time")));
            }
            swActive.setChecked(item.getBoolean("enabled"));

            // set repeat text
            String repeatText = "";
            // A missing repeat key counts as repeating, so only an explicit false shows the
            // fire-once text; otherwise a missing weekdays array throws JSONException.
            if (item.has("repeat") && !item.getBoolean("repeat")) {
                repeatText = getContext().getString(R.string.alarmlistFireOnce);
            } else {
                String[] weekdayNames = getContext().getResources().getStringArray(R.array.weekdays_array);
                JSONArray weekdays = item.getJSONArray("weekdays");
                // Flag i maps to weekdayNames[i]; e.g. flags true only at 0 and 2 give "name0,
                // name2".
                for (int i = 0; i < weekdays.length(); i++) {
                    if (weekdays.getBoolean(i)) {
                        if (repeatText != ""){
                            repeatText += ", ";
                        }
                        repeatText += weekdayNames[i];
                    }
                }
            }

            // set skip info text
            if (item.has("skipUntil")) {
                // Only the presence of skipUntil matters here; its value is not read.
                tvSkippedAlarm.setVisibility(View.VISIBLE);
                tvSkippedAlarm.setText(getContext().getString(R.string.alarmListActivity_skipAlarm));
            } else {
                tvSkippedAlarm.setVisibility(View.GONE);
            }

            tvWeekdays.setText(tvWeekdays.getText() + repeatText);
        }
        catch (JSONException ex) {
            // A missing or mistyped key stops filling at that point; views not yet set keep what
            // the reused row or layout held.
            ex.printStackTrace();
        }

        // Set again on every bind, so the listener captures this row's position and item.
        swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isPressed()) {
                    // The adapter must be built with an AlarmListActivity as its context, or this
                    // cast throws.
                    AlarmListActivity alarmListActivity = (AlarmListActivity) getContext();
                    try {
                        // The row position is used as the alarm's index, so list order must match
                        // stored order.
                        Alarms.changeAlarmState(alarmListActivity.getApplicationContext(), alarmListActivity.getPreferences(), position, isChecked);
                        // start alarm (i.e. initialize for next alarm time)
                        alarmListActivity.getBaseApplication().startNextAlarm();
                        Alarms.showNextAlarmToast(alarmListActivity.getPreferences(), alarmListActivity);

                        // Runs only if the calls above succeed, so a rebind shows the new state
                        // without reloading.
                        item.put("enabled", isChecked);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });

        return convertView;
    }


    public int size() {
        return this.items.size();
    }
}
