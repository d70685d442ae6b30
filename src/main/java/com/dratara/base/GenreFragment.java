/*
 * Fragment that lists genres loaded from a REST endpoint, with two sort orders that each use a
 * different endpoint. onCreateView inflates the root view, and init wires the list and
 * pull-to-refresh and starts the first fetch. onActivityCreated then builds the toolbar, whose
 * sort buttons change sortOrder and fetch again. fetchStreams shows loading text in the empty view
 * and replaces the adapter when the response arrives. Tapping a genre starts streamsActivity for a
 * result; an OK result is forwarded to the host activity, which then finishes.
 */
package com.dratara.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dratara.base.tools.BedrRestClient;
import com.dratara.base.tools.StreamOverviewToolbar;
import com.dratara.base.tools.ToolbarButton;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GenreAdapter;

public class GenreFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Chooses the endpoint in fetchStreams: most viewed uses topGenresUrl, name uses genresUrl.
     */
    enum SortOrder {
        SORT_BY_NAME,
        SORT_BY_MOST_VIEWED
    }

    /**
     * Root view set in onCreateView. init, fetchStreams and the response callbacks find their
     * widgets through it, so it must be assigned before init runs.
     */
    protected View              view;

    private static String       logTag = "GenreFragment";
    private StreamOverviewToolbar         toolbar;
    private ListView            listView;
    private SwipeRefreshLayout  swipeRefresh;
    private GenreAdapter        adapter;
    private static String       genresUrl = "stream/genres";
    private static String       topGenresUrl = "stream/topGenres";
    /**
     * Starts as most viewed, so the first fetch hits topGenresUrl. The toolbar listeners compare
     * against it so that tapping the already active order does not fetch again.
     */
    private SortOrder           sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
    /**
     * Activity opened when a genre is tapped; setGenreStreamsActivity can replace it before a tap.
     */
    private Class               streamsActivity = GenreStreamsActivity.class;

    private void setupToolbar() {

        Drawable arrowDrawable;
        int currentApiVersion = Build.VERSION.SDK_INT;
        // Context.getDrawable(int) exists only from API 21; older versions go through
        // Resources.getDrawable.
        if(currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
            arrowDrawable = getActivity().getDrawable(R.drawable.toolbar_arrow_left);
        } else{
            arrowDrawable = getResources().getDrawable(R.drawable.toolbar_arrow_left);
        }

        String backButtonText = getString(R.string.general_back);
        if (getActivity().getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false)) {
            backButtonText = getString(R.string.general_back);
        }
        ToolbarButton backToolbarButton = new ToolbarButton(backButtonText, arrowDrawable, new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                // The click may arrive after the fragment has been detached, when getActivity()
                // returns null.
                if (getActivity() != null) {
                    BaseActivity.hideKeyboard(getActivity());
                    getActivity().finish();

                    // Slide out to right
                    getActivity().overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
                }
            }
        });

        // Toolbar with a back button and two labelled sort options. Each listener updates
        // sortOrder and refetches only when the order actually changes.
        toolbar = new StreamOverviewToolbar(getActivity(),
                            getActivity().getLayoutInflater(),
                            view.findViewById(R.id.toolbar),
                            backToolbarButton,
                            getString(R.string.genreFragment_toolbar_sort_mostviewed),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (sortOrder != SortOrder.SORT_BY_MOST_VIEWED) {
                                        sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
                                        fetchStreams();
                                    }
                                }
                            },
                            getString(R.string.genreFragment_toolbar_sort_name),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (sortOrder != SortOrder.SORT_BY_NAME) {
                                        sortOrder = SortOrder.SORT_BY_NAME;
                                        fetchStreams();
                                    }
                                }
                            }
        );
    }

    private void fetchStreams() {

        Log.d(logTag, "fetchStreams()");

        TextView emptyElement = (TextView)view.findViewById(R.id.emptyElement);
        // The list's empty view shows this text until an adapter with items is set.
        emptyElement.setText(getActivity().getString(R.string.selectStreamOverviewActivity_loading));

        // Example: with SORT_BY_NAME the request goes to "stream/genres"; with the default it goes
        // to "stream/topGenres".
        String url = (sortOrder == SortOrder.SORT_BY_MOST_VIEWED) ? topGenresUrl : genresUrl;
        BedrRestClient.get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(logTag, response.toString());
                // The response can arrive after the fragment has been detached; skipping then
                // avoids calls on a null activity.
                if (getActivity() != null) {
                    try {
                        // The expected envelope is {"type":"success","params":[...]}. Each element
                        // of params becomes one row, so a params array of two objects yields two
                        // genres.
                        if ("success".equals(response.getString("type"))) {
                            JSONArray jsonArray = response.getJSONArray("params");
                            ArrayList<JSONObject> items = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                items.add(item);
                            }
                            // Each successful fetch creates a new adapter, which replaces all
                            // previous rows.
                            adapter = new GenreAdapter(getActivity(), items);
                            listView.setAdapter(adapter);
                        } else {
                            // The error text appears only while the list is empty, so rows from an
                            // earlier fetch stay visible.
                            emptyElement.setText(getActivity().getString(R.string.selectStreamOverviewActivity_loading_error));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        emptyElement.setText(getActivity().getString(R.string.selectStreamOverviewActivity_loading_error));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (view != null && getActivity() != null) {
                    TextView emptyElement = (TextView) view.findViewById(R.id.emptyElement);
                    emptyElement.setText(getActivity().getString(R.string.selectStreamOverviewActivity_loading_error));
                    ArrayList<JSONObject> items = new ArrayList<>();
                    // Setting an empty adapter clears the old rows, so the empty view with the
                    // error text is shown.
                    adapter = new GenreAdapter(getActivity(), items);
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    protected void init() {

        listView = (ListView)view.findViewById(R.id.listView);
        listView.setEmptyView(view.findViewById(R.id.emptyElement));
        listView.setOnItemClickListener(this);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);
        // The first fetch starts during onCreateView, before the toolbar is built.
        fetchStreams();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Toolbar setup comes after onCreateView, because it looks up R.id.toolbar inside view.
        setupToolbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches startActivityForResult in onItemClick. An OK result is passed up
        // with its data and the host is closed, so the whole chain unwinds back to the caller.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Propagate result
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_genre, container, false);
        init();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(getActivity(), streamsActivity);
        // Takes the genre JSONObject stored as the row's tag and passes it on as a string, since
        // an Intent extra cannot hold a JSONObject.
        JSONObject genre = (JSONObject)view.getTag();
        intent.putExtra("genre", genre.toString());
        // Forwards both flags from the host's own intent, defaulting to false when absent.
        intent.putExtra("playThroughSpeaker", getActivity().getIntent().getBooleanExtra("playThroughSpeaker", false));
        intent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, getActivity().getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false));
        startActivityForResult(intent, 1);

        // Slide in from right
        getActivity().overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }

    @Override
    public void onRefresh() {
        fetchStreams();
        // The spinner is hidden right after the asynchronous request starts, so the loading text
        // in the empty view is the only progress sign.
        swipeRefresh.setRefreshing(false);
    }

    protected void setGenreStreamsActivity(Class activity) {
        streamsActivity = activity;
    }
}
