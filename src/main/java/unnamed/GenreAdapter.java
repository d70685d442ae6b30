package unnamed;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Rows show the genre's "name"; the row's tag holds its JSON object, which onItemClick reads.
 */
public class GenreAdapter extends CountryAdapter {

    public GenreAdapter(Context context, ArrayList<JSONObject> genres) {
        super(context, genres);
    }
}
