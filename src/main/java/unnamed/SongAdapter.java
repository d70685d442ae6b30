/*
 * Turns the music picker's songs into list rows, showing each song's title and artist.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dratara.base.R;
import com.dratara.base.SelectMusicPickerActivity;

import java.util.ArrayList;

/**
 * Rows of the music picker: the song's title and artist.
 */
public class SongAdapter extends ArrayAdapter<SelectMusicPickerActivity.Song> {

    public SongAdapter(Context context, ArrayList<SelectMusicPickerActivity.Song> songs) {
        // Resource 0 is unused, because getView inflates listitem_song itself.
        super(context, 0, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectMusicPickerActivity.Song song = getItem(position);
        if (convertView == null) {
            // Inflated only when no row is recycled; both texts are set on every call, so a reused
            // row shows no stale song.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_song, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(song.getSongTitle());
        ((TextView) convertView.findViewById(R.id.tvArtist)).setText(song.getArtist());
        return convertView;
    }
}
