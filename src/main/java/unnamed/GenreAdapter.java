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
 * Rows show the genre's "name"; the row's tag holds its JSON object, which onItemClick reads.
 */
public class GenreAdapter extends ArrayAdapter<JSONObject> {
    private static String TAG = "GenreAdapter";

    public GenreAdapter(Context context, ArrayList<JSONObject> genres) {
        super(context, 0, genres);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject genre = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_genre, parent, false);
        }
        convertView.setTag(genre);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        try {
            tvName.setText(genre.getString("name"));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return convertView;
    }
}
