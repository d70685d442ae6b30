/*
 * Lists audio files from the device's MediaStore, filtered by title or artist with the search
 * text, and shows them through a SongAdapter. loadSongs rebuilds songList on each call; the search
 * callbacks then copy the new list into the existing adapter. Tapping a song builds a small JSON
 * object with its title and file path and opens StreamDetailActivity with request code 2. When
 * that returns OK, only its stream extra is returned to this activity's caller and the activity
 * closes.
 */
package com.dratara.base;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.dratara.base.tools.Toolbar;
import com.dratara.base.tools.ToolbarButton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SongAdapter;

/**
 * Activity to pick offline music file
 */
public class SelectMusicPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener{

    /**
     * inner helper class: song
     */
    public class Song{

        /**
         * Holds one MediaStore row; the constructor takes id, title, artist, url in that order,
         * which differs from the field order.
         */
        private String songTitle;
        private String artist;
        private String songId;
        /**
         * Filled from the DATA column, the file path of the audio file, not a network address.
         */
        private String url;

        public Song(String songId, String songTitle, String artist, String url){
            this.songId = songId;
            this.songTitle = songTitle;
            this.artist = artist;
            this.url = url;
        }

        public String getArtist(){
            return this.artist;
        }

        public String getId(){
            return this.songId;
        }

        public String getSongTitle(){
            return this.songTitle;
        }

        public String getUrl(){
            return this.url;
        }
    }

    /**
     * Kept within 23 characters, the length limit older Android versions put on log tags.
     */
    private static String logTag = "SelectMusicPickerActivi";

    private ListView songListView;
    private SearchView searchView;
    /**
     * Replaced by a new list on every loadSongs call; the adapter keeps its own contents, so
     * callers refill it with clear and addAll after each load.
     */
    protected ArrayList<Song> songList;
    private SongAdapter songAdapter;
    /**
     * Kept so a previous too-many-results toast can be cancelled before a new load shows another.
     */
    Toast toast;
    private Toolbar toolbar;
    /**
     * Empty means no filter: loadSongs then queries every audio file.
     */
    private String query = "";

    /**
     * setup activity
     */
    private void setupViews(){
        // setup list view
        this.songListView = (ListView)findViewById(R.id.listView);
        // setup search view
        this.searchView = (SearchView)findViewById(R.id.searchView);
        // Expanded at once but unfocused, so the keyboard stays closed until the user taps the
        // field.
        this.searchView.setIconifiedByDefault(true);
        this.searchView.setIconified(false);
        this.searchView.clearFocus();
        this.searchView.setOnQueryTextListener(this);
        // Returning true consumes the close event, so the default collapse is not applied.
        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
        // Change search plate background
        int searchPlateId = this.searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = this.searchView.findViewById(searchPlateId);
        if (searchPlate != null){
            searchPlate.setBackgroundResource(R.drawable.tooltip_button);
        }
        // setup toolbar
        ToolbarButton leftToolbarButton = new ToolbarButton(getString(R.string.general_cancel), new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                SelectMusicPickerActivity.this.finish();
                SelectMusicPickerActivity.this.overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
            }
        });
        String toolbarTitle = getString(R.string.selectMusicPicker_toolbarTitle);
        this.toolbar = new Toolbar(findViewById(R.id.toolbar), toolbarTitle, leftToolbarButton, null);
        // load songs, create SongAdapter and bind it to list view
        loadSongs();
        this.songAdapter = new SongAdapter(this, this.songList);
        this.songListView.setAdapter(this.songAdapter);
        this.songListView.setOnItemClickListener(this);
    }

    /**
     * load music files and populates song list
     */
    private void loadSongs() {
        String selection;
        String[] selectionArgs;
        // The loop reads at most MAX_RESULTS + 50 rows and warns only when more than MAX_RESULTS
        // were read. E.g. 600 matches: 550 are added and the toast shows; exactly 500: all are
        // added and there is no toast.
        int MAX_RESULTS = 500;
        int listCounter = 0;
        this.songList = new ArrayList<Song>();
        ContentResolver musicResolver = this.getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // filter by title or artist if a query is set
        if(this.query.length() > 0){
            // Matches the text anywhere in title or artist. The text is passed through
            // selectionArgs, so it is bound as a value rather than pasted into the SQL; '%' or '_'
            // typed by the user still act as LIKE wildcards.
            selection = MediaStore.Audio.Media.TITLE +" LIKE ? OR " + MediaStore.Audio.Media.ARTIST + " LIKE ?";
            selectionArgs = new String[]{"%"+this.query+"%", "%"+this.query+"%"};
        }else{
            selection = null;
            selectionArgs = null;
        }
        // A null projection returns all columns; results are sorted by title, then by artist for
        // equal titles.
        Cursor musicCursor = musicResolver.query(musicUri, null, selection, selectionArgs, MediaStore.Audio.Media.TITLE + " ASC, " + MediaStore.Audio.Media.ARTIST + " ASC");
        // A null cursor or an empty result leaves songList empty; a non-null cursor is closed in
        // both branches.
        if(musicCursor!=null && musicCursor.moveToFirst()){
            //get columns
            int idColumn = musicCursor.getColumnIndex (android.provider.MediaStore.Audio.Media._ID);
            int titleColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE);
            int artistColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST);
            int dataColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            //add songs to list
            do {
                String thisId = musicCursor.getString(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String thisUrl = musicCursor.getString(dataColumn);
                songList.add(new Song(thisId, thisTitle, thisArtist, thisUrl));
                listCounter++;
            }
            while (musicCursor.moveToNext() && listCounter < MAX_RESULTS+50);
            musicCursor.close();
            // Any earlier warning is cancelled on every non-empty load, so a narrower search
            // removes a stale warning.
            if (toast != null){
                toast.cancel();
            }
            if(listCounter > MAX_RESULTS){
                toast = Toast.makeText(getApplicationContext(), this.getString(R.string.selectMusicPicker_tooManyResults), Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (musicCursor != null) {
            musicCursor.close();
        }
    }

    /**
     * intent helper used to close activity if stream was selected
     * @param requestCode request code passed to intent
     * @param resultCode result code from intent
     * @param data intent data passed to this filter function
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the one used in onItemClick; a cancelled detail screen leaves
        // this picker open.
        if(resultCode == RESULT_OK && requestCode == 2){
            Intent returnIntent = new Intent();
            returnIntent.putExtra("stream", data.getStringExtra("stream"));
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * called when activity is requested (creation)
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_selectmusicpicker);
        this.setupViews();
    }

    /**
     * called if list item is tapped
     * @param parent parent
     * @param view view
     * @param position position of tapped item
     * @param id id of item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches songList because the adapter is refilled from this same list after
        // every load.
        Song streamToBePrepared = this.songList.get(position);
        // We try to create the stream data object to pass it to the detail view
        JSONObject streamData;
        try {
            Intent intent = new Intent(this, StreamDetailActivity.class);
            streamData = new JSONObject();
            // Only title and file path go into the stream object; the id and artist are not passed
            // on.
            streamData.put("title", streamToBePrepared.getSongTitle());
            streamData.put("url", streamToBePrepared.getUrl());
            intent.putExtra("stream", streamData.toString());
            intent.putExtra("playThroughSpeaker", this.getIntent().getBooleanExtra("playThroughSpeaker", false));

            this.startActivityForResult(intent, 2);

        }catch(JSONException ex){
            ex.printStackTrace();
            Log.e(logTag, ex.getMessage());
        }
    }

    /**
     * search function
     * @param query search text
     * @return false, default handling
     */
    @Override
    public boolean onQueryTextChange(String query) {
        if (query.length() == 0 && this.query.length() > 0){
        }
        // Every text change, including each keystroke, runs a new MediaStore query and replaces
        // the adapter contents.
        this.query = query;
        this.loadSongs();
        this.songAdapter.clear();
        this.songAdapter.addAll(this.songList);
        this.songAdapter.notifyDataSetChanged();
        return false;
    }

    /**
     * search function
     * @param query search text
     * @return false, default handling
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.query = query;
        // Clearing focus hides the soft keyboard after submit; the reload is the same as for a
        // text change.
        this.searchView.clearFocus();
        this.loadSongs();
        this.songAdapter.clear();
        this.songAdapter.addAll(this.songList);
        this.songAdapter.notifyDataSetChanged();
        return false;
    }
}
