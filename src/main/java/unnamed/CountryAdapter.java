/*
 * Adapts a list of JSON objects to rows that show each object's "name". The row's tag holds the
 * whole object for the click handler.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dratara.base.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows show the country's or genre's "name"; the row's tag holds its JSON object, which onItemClick reads.
 */
public class CountryAdapter extends ArrayAdapter<JSONObject> {
    private static String TAG = "CountryAdapter";

    public CountryAdapter(Context context, ArrayList<JSONObject> countries) {
        // Resource 0 is never used, because getView inflates its own row layout.
        super(context, 0, countries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject country = getItem(position);
        // Recycled rows are reused, and only new ones are inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_country, parent, false);
        }
        // The tag is set on every call, so a recycled row never keeps the previous item's object.
        convertView.setTag(country);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        try {
            // When "name" is missing, the error is logged and a recycled row keeps its old text.
            tvName.setText(country.getString("name"));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return convertView;
    }
}
