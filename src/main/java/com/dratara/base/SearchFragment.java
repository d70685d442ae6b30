/*
 * Lets the user search streams by text and browse the results, which are loaded and shown by a
 * StreamListController. Each request URL is built the same way: the search prefix, the query text
 * and, when sorting by most viewed, a sort parameter; changing the sort, submitting a query or
 * clearing the field rebuilds that URL and fetches again. onCreateView inflates the root view and
 * creates the controller; onActivityCreated then builds the toolbar, whose sort buttons use that
 * controller, so this order is needed. Picking a stream records it as last played and opens
 * StreamDetailActivity for a result; an OK result is passed to the host activity's caller and the
 * host closes.
 */
package com.dratara.base;

import android.app.Activity;
import android.app.Fragment;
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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dratara.base.tools.LastPlayedHelper;
import com.dratara.base.tools.StreamListController;
import com.dratara.base.tools.StreamOverviewToolbar;
import com.dratara.base.tools.ToolbarButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment providing stream search
 */
public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener, StreamListController.IStreamListListener {

    /**
     * Only most viewed adds a parameter to the request URL; sorting by name sends the search term
     * alone.
     */
    private enum SortMode{SORT_BY_NAME, SORT_BY_MOST_VIEWED}

    private static String logTag = SearchFragment.class.getSimpleName();
    /**
     * Relative search path; the query text is appended directly after the '=' sign.
     */
    private static String searchUrlPrefix = "stream/search?search=";

    /**
     * Root view inflated in onCreateView; setupToolbar and setupStreamListAndSearch find their
     * child views through it, so it must be set before either runs.
     */
    protected View view;
    private SearchView searchView;
    private StreamListController streamListController;
    private StreamOverviewToolbar toolbar;

    /**
     * Last submitted or cleared search text, empty at start so the first fetch sends an empty
     * search term; the sort buttons reuse it when they rebuild the URL.
     */
    private String query = "";
    /**
     * Stays null until setupStreamListAndSearch runs, which sets it to most viewed before building
     * the first URL, so that URL carries the sort parameter.
     */
    private SortMode sortMode;

    /**
     * setup toolbar
     */
    private void setupToolbar(){
        Drawable leftArrowIcon;
        // Activity.getDrawable(int) exists only from API 21 (Lollipop), so older devices fall back
        // to Resources.getDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leftArrowIcon = getActivity().getDrawable(R.drawable.toolbar_arrow_left);
        }else{
            leftArrowIcon = getResources().getDrawable(R.drawable.toolbar_arrow_left);
        }

        String backButtonText = getString(R.string.general_back);
        if (getActivity().getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false)) {
            backButtonText = getString(R.string.general_back);
        }
        // The back button hides the soft keyboard before closing the host activity, then plays the
        // slide-back animation.
        ToolbarButton closeButton = new ToolbarButton(backButtonText, leftArrowIcon, new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                // getActivity() returns null once the fragment is detached, so a late tap does
                // nothing.
                if (getActivity() != null) {
                    BaseActivity.hideKeyboard(getActivity());
                    getActivity().finish();
                    getActivity().overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
                }
            }
        });
        // Each sort button ignores a tap when its mode is already active, which avoids a second
        // identical fetch; otherwise it switches the mode, rebuilds the URL from the current query
        // and fetches again.
        toolbar = new StreamOverviewToolbar(getActivity(),
                getActivity().getLayoutInflater(),
                view.findViewById(R.id.toolbar),
                closeButton,
                getString(R.string.searchFragment_toolbar_sort_mostviewed),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // E.g. with mode name and query "jazz", a tap gives
                        // "stream/search?search=jazz&sort=most_viewed".
                        if (sortMode != SortMode.SORT_BY_MOST_VIEWED) {
                            sortMode = SortMode.SORT_BY_MOST_VIEWED;
                            String url = searchUrlPrefix + Uri.encode(query);
                            if (sortMode == SortMode.SORT_BY_MOST_VIEWED) {
                                url += "&sort=most_viewed";
                            }
                            streamListController.changeUrl(url);
                            streamListController.fetchStreams();
                        }
                    }
                },
                getString(R.string.searchFragment_toolbar_sort_name),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // E.g. with mode most viewed and query "jazz", a tap gives
                        // "stream/search?search=jazz" with no sort parameter.
                        if (sortMode != SortMode.SORT_BY_NAME) {
                            sortMode = SortMode.SORT_BY_NAME;
                            String url = searchUrlPrefix + Uri.encode(query);
                            if (sortMode == SortMode.SORT_BY_MOST_VIEWED) {
                                url += "&sort=most_viewed";
                            }
                            streamListController.changeUrl(url);
                            streamListController.fetchStreams();
                        }
                    }
                }
        );
    }

    /**
     * setup listview, search view and stream list controller
     */
    private void setupStreamListAndSearch(){
        ListView listView = (ListView) view.findViewById(R.id.listView);
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated form has no parent here; it is handed to the controller along with the
        // list, the empty-state text and the swipe-refresh layout.
        View formView = layoutInflater.inflate(R.layout.form_requeststream, null, false);
        // E.g. query "jazz" with most-viewed sort gives "stream/search?search=jazz&sort=most_viewed".
        this.sortMode = SortMode.SORT_BY_MOST_VIEWED;
        String url = searchUrlPrefix + this.query;
        if (this.sortMode == SortMode.SORT_BY_MOST_VIEWED) {
            url += "&sort=most_viewed";
        }
        // Passing this as the listener is how onStreamSelected gets called when a row is tapped.
        this.streamListController = new StreamListController((BaseActivity) getActivity(), listView, (TextView)view.findViewById(R.id.emptyElement), formView, (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh), url, this);
        this.searchView = (SearchView)this.view.findViewById(R.id.searchView);
        // Iconified by default but expanded at once, then focus is cleared so the soft keyboard
        // does not open when the screen appears.
        this.searchView.setIconifiedByDefault(true);
        this.searchView.setIconified(false);
        this.searchView.clearFocus();
        this.searchView.setOnQueryTextListener(this);
        // Returning true consumes the close event, so the close button does not apply the default
        // collapse of the search view.
        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
               return true;
            }
        });
        // Change search plate background
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null){
            searchPlate.setBackgroundResource(R.drawable.tooltip_button);
        }
        // Initial fetch, with the empty query and most-viewed sort.
        this.streamListController.fetchStreams();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run by this point, so view and streamListController exist for
        // the toolbar's click handlers.
        this.setupToolbar();
    }

    /**
     * handle activity result
     * @param requestCode request code
     * @param resultCode result code
     * @param resultIntent intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The request code matches the startActivityForResult call in onStreamSelected, so a picked
        // stream is passed up and this activity closes.
        if(requestCode == StreamListController.REQUEST_CONFIRM_STREAM && resultCode == Activity.RESULT_OK){
            // The detail screen's result intent is forwarded unchanged to whoever started the host
            // activity.
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        this.view = inflater.inflate(R.layout.fragment_search, container, false);
        // Needs this.view assigned on the line above, since setup looks up every child view
        // through it.
        this.setupStreamListAndSearch();
        return this.view;
    }

    /**
     * called when query is changed; when query is "", reset search view and refresh list
     * @param newText new text
     * @return false, default handling
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing is ignored until submit; only an empty field acts, resetting the query and
        // refetching with an empty term while keeping the current sort. Returning false leaves the
        // default SearchView handling in place.
        if (newText.length() == 0){
            this.query = newText;
            String url = searchUrlPrefix + this.query;
            if (sortMode == SortMode.SORT_BY_MOST_VIEWED) {
                url += "&sort=most_viewed";
            }
            this.streamListController.changeUrl(url);
            this.streamListController.fetchStreams();
            this.searchView.clearFocus();
        }
        return false;
    }

    /**
     * start search when query submitted
     * @param newText query
     * @return false, default handling
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        // The query is stored so the sort buttons reuse it; Uri.encode escapes it, e.g. "rock &
        // roll" becomes "rock%20%26%20roll", so an '&' cannot start a new parameter.
        this.query = newText;
        this.searchView.clearFocus();
        String url = searchUrlPrefix + Uri.encode(this.query);
        if (this.sortMode == SortMode.SORT_BY_MOST_VIEWED){
            url += "&sort=most_viewed";
        }
        this.streamListController.changeUrl(url);
        this.streamListController.fetchStreams();
        return false;
    }

    /**
     * called from stream list controller when stream is selected
     * @param jsonObject stream data
     */
    @Override
    public void onStreamSelected(JSONObject jsonObject) {
        Intent intent = new Intent(getActivity(), StreamDetailActivity.class);
        intent.putExtra("stream", jsonObject.toString());
        // The speaker flag is copied from the intent that opened the host activity, defaulting to
        // false.
        intent.putExtra("playThroughSpeaker", getActivity().getIntent().getBooleanExtra("playThroughSpeaker", false));

        // We try to add it to the last played streams
        try{
            // Recording as last played happens before navigating; a JSON failure is only logged
            // and the detail screen still opens.
            LastPlayedHelper.addItem(((BaseActivity) getActivity()).getPreferences(), jsonObject);
        }catch(JSONException ex){
            Log.e(logTag, ex.getMessage());
            ex.printStackTrace();
        }

        intent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, getActivity().getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false));
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with the same request code.
        startActivityForResult(intent, StreamListController.REQUEST_CONFIRM_STREAM);
        getActivity().overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }
}
