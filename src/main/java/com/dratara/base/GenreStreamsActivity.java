/*
 * Shows the streams of one genre, received as JSON in the "genre" extra, with a search field and
 * two sort orders; list loading is delegated to StreamListController. Every change to query or
 * sortOrder is turned into a URL by buildUrl and applied with changeUrl followed by fetchStreams,
 * in that order. onCreate sets the layout, builds the toolbar, then runs init, which parses the
 * genre, creates the controller and does the first fetch. Selecting a stream records it as last
 * played and opens the detail screen for a result, and an OK result is passed back up.
 */
package com.dratara.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dratara.base.tools.LastPlayedHelper;
import com.dratara.base.tools.StreamListController;
import com.dratara.base.tools.StreamOverviewToolbar;
import com.dratara.base.tools.ToolbarButton;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreStreamsActivity extends BaseActivity implements SearchView.OnQueryTextListener, StreamListController.IStreamListListener {

    enum SortOrder {
        SORT_BY_NAME,
        SORT_BY_MOST_VIEWED
    }

    private static String         logTag = "GenreStreamsActivity";
    /**
     * buildUrl appends the genre id, the encoded search text and an optional sort parameter to
     * this prefix.
     */
    private static String         searchUrlPrefix = "stream/search?genres=";
    private SearchView            searchView;
    private JSONObject            genre;
    /**
     * Starts empty, so the first request carries an empty search parameter.
     */
    private String                query = "";
    private StreamOverviewToolbar           toolbar;
    private TextView              genreLabel;
    /**
     * Null until init assigns it. The URL passed to the controller's constructor therefore has no
     * sort parameter; init then sets most viewed and rebuilds the URL before the first fetch.
     */
    private SortOrder             sortOrder;

    protected StreamListController  controller;

    private void setupToolbar() {

        Drawable arrowDrawable;
        int currentApiVersion = Build.VERSION.SDK_INT;
        if(currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
            arrowDrawable = getDrawable(R.drawable.toolbar_arrow_left);
        } else{
            arrowDrawable = getResources().getDrawable(R.drawable.toolbar_arrow_left);
        }

        String backButtonText = getString(R.string.genreStreamsActivity_backButton);
        // The back label depends on the sleep-timer flag from the launching intent.
        if (getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false)) {
            backButtonText = getString(R.string.general_back);
        }
        ToolbarButton backToolbarButton = new ToolbarButton(backButtonText, arrowDrawable, new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                BaseActivity.hideKeyboard(GenreStreamsActivity.this);
                finish();

                // Slide out to right
                overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
            }
        });

        toolbar = new StreamOverviewToolbar(this,
                getLayoutInflater(),
                findViewById(R.id.toolbar),
                backToolbarButton,
                getString(R.string.genreStreamsActivity_toolbar_sort_mostviewed),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sortOrder != SortOrder.SORT_BY_MOST_VIEWED) {
                            sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
                            // changeUrl must come before fetchStreams so that the fetch uses the
                            // new sort order.
                            controller.changeUrl(buildUrl());
                            controller.fetchStreams();
                        }
                    }
                },
                getString(R.string.genreStreamsActivity_toolbar_sort_name),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sortOrder != SortOrder.SORT_BY_NAME) {
                            if (sortOrder == SortOrder.SORT_BY_NAME) return;
                            sortOrder = SortOrder.SORT_BY_NAME;
                            controller.changeUrl(buildUrl());
                            controller.fetchStreams();
                        }
                    }
                }
        );
    }

    private String buildUrl() {

        // Falls back to id -1 when the genre has no readable "id". Example: id 7, query "rock fm"
        // and most viewed give "stream/search?genres=7&search=rock%20fm&sort=most_viewed". Sorting
        // by name omits the sort parameter.
        int genreId = -1;
        try {
            genreId = genre.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = searchUrlPrefix + genreId + "&search=" + Uri.encode(query);
        if (sortOrder == SortOrder.SORT_BY_MOST_VIEWED) url += "&sort=most_viewed";
        return url;
    }

    protected void init() throws JSONException {

        Intent i = getIntent();
        // Malformed genre JSON throws a JSONException, which onCreate logs; the controller then
        // stays unset.
        genre = new JSONObject(i.getStringExtra("genre"));
        ListView listView = (ListView)findViewById(R.id.listView);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The request-stream form is inflated without a parent and handed to the controller.
        View requestStreamForm = inflater.inflate(R.layout.form_requeststream, null, false);

        controller = new StreamListController(this,
                listView,
                (TextView)findViewById(R.id.emptyElement),
                requestStreamForm,
                (SwipeRefreshLayout)findViewById(R.id.swiperefresh),
                buildUrl(),
                this
        );

        searchView = (SearchView)findViewById(R.id.searchView);
        // Shows the field expanded but unfocused when the screen opens.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });
        Context searchContext = searchView.getContext();
        // search_plate is a framework view resolved by name. If it is not found, the id is 0,
        // findViewById returns null, and the background is left unchanged.
        int searchPlateId = searchContext.getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            searchPlate.setBackgroundResource(R.drawable.tooltip_button);
        }

        genreLabel = (TextView)findViewById(R.id.tvGenreLabel);
        // Upper-cases the name using the default locale.
        genreLabel.setText(genre.getString("name").toUpperCase());

        // Fetch popular streams
        sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
        // Initial load of the most viewed streams for this genre.
        controller.changeUrl(buildUrl());
        controller.fetchStreams();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches onStreamSelected. An OK result is passed up with its data and
        // this screen closes.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Propagate result
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is set after super.onBackPressed so that it applies to this finish.
        super.onBackPressed();
        // Slide out to right
        overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_streams);
        setupToolbar();
        try {
            init();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Reload the unfiltered list once the query has been cleared
        if (s.length() == 0) {
            query = s;
            controller.changeUrl(buildUrl());
            controller.fetchStreams();
            searchView.clearFocus();
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // The query is stored before buildUrl so that the new search text goes into the URL.
        query = s;
        searchView.clearFocus();
        controller.changeUrl(buildUrl());
        controller.fetchStreams();
        return false;
    }

    @Override
    public void onStreamSelected(JSONObject stream) {
        // Start stream detail activity
        Intent intent = new Intent(GenreStreamsActivity.this, StreamDetailActivity.class);
        intent.putExtra("stream", stream.toString()); // JSON string
        intent.putExtra("playThroughSpeaker", getIntent().getBooleanExtra("playThroughSpeaker", false));
        try {
            // The stream is recorded as last played before launching; if that fails, the error is
            // logged and the detail screen still opens.
            LastPlayedHelper.addItem(getPreferences(), stream);
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }
        intent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false));
        startActivityForResult(intent, 1);

        // Slide in from right
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }
}
