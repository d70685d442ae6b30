/*
 * Lists the radio streams of one country, which arrives as a JSON string extra. A
 * StreamListController fetches the list from a relative URL built from the country code, the
 * search text and the sort order. The two toolbar sort buttons and the search view change that
 * state, then rebuild the URL and fetch again. Selecting a stream records it as last played and
 * opens the detail screen for a result; a RESULT_OK is handed back to the caller, and this
 * activity finishes.
 */
package com.dratara.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

public class CountryStreamsActivity extends BaseActivity
        implements SearchView.OnQueryTextListener, StreamListController.IStreamListListener {


    /**
     * SORT_BY_MOST_VIEWED adds a sort parameter to the URL; SORT_BY_NAME sends none.
     */
    enum SortOrder {
        SORT_BY_NAME,
        SORT_BY_MOST_VIEWED
    }

    private static String TAG = "CountryStreamsActivity";
    /**
     * A relative path that buildSearchUrl completes with the country code.
     */
    private static String SEARCH_BY_COUNTRY_URL = "stream/searchByCountry?iso2=";
    /**
     * Starts empty, so the first request carries an empty search parameter.
     */
    private String query = "";
    protected StreamListController controller;
    private StreamOverviewToolbar toolbar;
    private SearchView searchView;
    private TextView countryLabel;
    private JSONObject country;
    /**
     * Null until init sets it, and buildSearchUrl treats null the same as SORT_BY_NAME.
     */
    private SortOrder sortOrder;

    private void setupToolbar() {
        Drawable backButtonIcon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            backButtonIcon = this.getDrawable(R.drawable.toolbar_arrow_left);
        else
            backButtonIcon = getResources().getDrawable(R.drawable.toolbar_arrow_left);


        String backButtonTitle = getString(R.string.countryStreamsActivity_backButton);
        Boolean showSleepTimerSpinner = getIntent().getBooleanExtra(
                StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false);
        if (showSleepTimerSpinner)
            backButtonTitle = getString(R.string.general_back);
        ToolbarButton backButton = new ToolbarButton(
                backButtonTitle, backButtonIcon,
                new ToolbarButton.ToolbarButtonListener() {
                    @Override
                    public void onToolbarButtonClicked() {
                        BaseActivity.hideKeyboard(CountryStreamsActivity.this);
                        CountryStreamsActivity.this.finish();
                        overridePendingTransition(
                                R.anim.left_in_animation, R.anim.right_out_animation);
                    }
                });

        toolbar = new StreamOverviewToolbar(
                this,
                this.getLayoutInflater(),
                findViewById(R.id.toolbar),
                backButton,
                getString(R.string.countryStreamsActivity_toolbar_sort_mostviewed),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping the sort order that is already active does nothing, so no extra
                        // fetch is made.
                        if (sortOrder != SortOrder.SORT_BY_MOST_VIEWED) {
                            sortOrder = SortOrder.SORT_BY_MOST_VIEWED;

                            controller.changeUrl(buildSearchUrl());
                            controller.fetchStreams();
                        }
                    }
                },
                getString(R.string.countryStreamsActivity_toolbar_sort_stationname),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (sortOrder != SortOrder.SORT_BY_NAME) {
                            sortOrder = SortOrder.SORT_BY_NAME;

                            controller.changeUrl(buildSearchUrl());
                            controller.fetchStreams();
                        }
                    }
                });
    }

    private String buildSearchUrl() {
        String countryIso2 = null;
        try {
            // If iso2 is missing, the error is only printed and the URL contains the text null as
            // the country code.
            countryIso2 = country.getString("iso2");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: iso2 "DE" and query "rock" give
        // "stream/searchByCountry?iso2=DE&search=rock&sort=most_viewed"; sorting by name sends
        // no sort parameter.
        String url = SEARCH_BY_COUNTRY_URL + countryIso2 + "&search=" + Uri.encode(this.query);
        // The query was escaped with Uri.encode, so "hip hop" is sent as "hip%20hop"; only the
        // most-viewed order appends a sort parameter.
        if (this.sortOrder == SortOrder.SORT_BY_MOST_VIEWED)
            url += "&sort=most_viewed";

        return url;
    }

    protected void init()
            throws JSONException {

        // Malformed JSON in the extra throws JSONException, which onCreate catches.
        country = new JSONObject(getIntent().getStringExtra("country"));

        ListView listView = (ListView) findViewById(R.id.listView);
        // The request-stream form is inflated without a parent and handed to the controller.
        View requestStreamView = ((LayoutInflater)CountryStreamsActivity.this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.form_requeststream, null, false);
        // This activity serves both as the context and as the listener that receives
        // onStreamSelected. The URL built here has no sort parameter yet, because sortOrder is
        // still null.
        controller = new StreamListController(
                this,
                listView,
                (TextView) findViewById(R.id.emptyElement),
                requestStreamView,
                (SwipeRefreshLayout) findViewById(R.id.swiperefresh),
                buildSearchUrl(),
                this);

        searchView = (SearchView) findViewById(R.id.searchView);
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

        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(searchPlateId);
        if (searchPlateView != null) {
            searchPlateView.setBackgroundResource(R.drawable.tooltip_button);
        }

        // Shows the country name from the extra, upper-cased with the default locale.
        countryLabel = (TextView) findViewById(R.id.tvCountryLabel);
        countryLabel.setText(
                getString(R.string.countryStreamsActivity_list_countrylabel) + " " + country.getString("name").toUpperCase());

        // set mostviewed active
        sortOrder = SortOrder.SORT_BY_MOST_VIEWED;
        // Rebuilds the URL now that the sort order is set, then loads the first list.
        controller.changeUrl(buildSearchUrl());
        controller.fetchStreams();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches onStreamSelected; a result from the detail screen is passed on to
        // this activity's caller.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            this.setResult(Activity.RESULT_OK, data);
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with the same slide the back button uses.
        this.overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_streams);

        try {
            // setupToolbar runs first; its sort handlers use controller, which init creates.
            this.setupToolbar();
            this.init();
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Only clearing the text reloads the list without a search; other typing waits for submit.
        if (s.length() == 0) {
            this.query = s;

            controller.changeUrl(buildSearchUrl());
            controller.fetchStreams();

            searchView.clearFocus();
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Stores the submitted text so that buildSearchUrl includes it.
        this.query = s;
        searchView.clearFocus();

        controller.changeUrl(buildSearchUrl());
        controller.fetchStreams();

        return false;
    }

    @Override
    public void onStreamSelected(JSONObject stream) {
        Intent intent = new Intent(this, StreamDetailActivity.class);
        intent.putExtra("stream",stream.toString());
        intent.putExtra("playThroughSpeaker",
                getIntent().getBooleanExtra("playThroughSpeaker", false));
        try {
            // The stream is recorded as last played before the detail screen opens; if that fails,
            // the error is logged and the stream still opens.
            LastPlayedHelper.addItem(getPreferences(), stream);
        }
        catch(JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        intent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY,
                getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false));
        // Request code 1 matches onActivityResult above.
        this.startActivityForResult(intent, 1);
        this.overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }
}
