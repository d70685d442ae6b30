/*
 * Turns a list of stream JSON objects into rows showing title, genre and country, inflating
 * listitem_search or reusing a recycled row. Each row is tagged with its JSONObject, which
 * StreamListController reads on item click, and getItemsCount reports the size of the list held
 * here.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dratara.base.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamsAdapter extends ArrayAdapter<JSONObject> implements IStreamsAdapter {

    private ArrayList<JSONObject> items;

    public StreamsAdapter(Context context, ArrayList<JSONObject> streams) {
        // Resource id 0 because getView inflates its own row layout.
        super(context, 0, streams);
        this.items = streams;
    }

    @Override
    public int getItemsCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final JSONObject stream = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_search, parent, false);
        }
        // A recycled row has its tag replaced, so a tap always reads the stream currently shown.
        convertView.setTag(stream);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvCategory = (TextView) convertView.findViewById(R.id.tvCategory);
        TextView tvCountry = (TextView) convertView.findViewById(R.id.tvCountry);

        // A missing key stops at that field, so on a recycled row the later fields keep the
        // previous stream's text.
        try {
            tvName.setText(stream.getString("title"));
            tvCategory.setText(stream.getString("genre"));
            tvCountry.setText(stream.getString("country"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
