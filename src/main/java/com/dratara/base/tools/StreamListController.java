/*
 * Loads a paged JSON list of streams from a URL into a ListView, acting as its own HTTP response
 * handler. fetchStreams and pull-to-refresh load from offset 0 and reset the adapter. Once the
 * first page arrives, an endless scroll listener calls customLoadMoreDataFromApi, which asks for
 * the next 20 items starting at the current item count. The shared field offset is set before each
 * request and read in onSuccess to choose between replacing the adapter, which also stores the
 * server's total, and appending to it. Item taps pass the row's JSONObject to the listener, and
 * the footer view hosts a RequestStreamController form.
 */
package com.dratara.base.tools;

import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratara.base.BaseActivity;
import com.dratara.base.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamListController extends JsonHttpResponseHandler implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static final int REQUEST_CONFIRM_STREAM = 1;

    private TextView emptyView;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private String url;
    private IStreamListListener listener;
    private BaseActivity activity;
    private Toast toast;
    private StreamsAdapter adapter;
    /**
     * Start index of the latest request; onSuccess treats 0 as the first page.
     */
    private int offset = 0;
    /**
     * Total count the server reports with the first page; load-more stops once the adapter holds
     * this many items.
     */
    private int totalResults = 0;
    private static int pageSize = 20;
    private static String logTag = "StreamListController";
    private View footerView;
    private RequestStreamController requestController;

    public interface IStreamListListener {
        public void onStreamSelected(JSONObject stream) throws JSONException;
    }

    public StreamListController(BaseActivity activity, ListView listView, TextView emptyView, View footerView, SwipeRefreshLayout refreshLayout, String url, IStreamListListener listener) {
        super();
        this.activity = activity;
        this.listView = listView;
        this.emptyView = emptyView;
        this.footerView = footerView;
        this.refreshLayout = refreshLayout;
        this.url = url;
        this.listener = listener;

        initViews();
    }

    private void initViews() {
        this.listView.setEmptyView(emptyView);

        // The footer view must hold the request form's fields and button; the form controller is
        // created once and lives as long as this controller.
        requestController = new RequestStreamController(this.activity, footerView);

        listView.setOnItemClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    private void loadStreams(int start) {
        offset = start;
        // A load from 0 detaches the scroll listener first, so no load-more can fire while the
        // list is reset to an empty adapter showing the loading text.
        if (offset == 0) {
            detachScrollListener();
            emptyView.setText(this.activity.getString(R.string.selectStreamOverviewActivity_loading));
            emptyView.setVisibility(View.VISIBLE);
            listView.setEmptyView(emptyView);
            adapter = new StreamsAdapter(activity, new ArrayList<JSONObject>());
            listView.setAdapter(adapter);
        }

        if (footerView != null) {
            // The footer is removed before every request and added again in onSuccess, so it stays
            // at the end of the list and is never added twice.
            listView.removeFooterView(footerView);
        }

        // Example: start 40 requests url + "&start=40&limit=20"; url must already contain a query
        // string.
        BedrRestClient.get(url + "&start=" + start + "&limit=" + pageSize, null, this);
    }

    private EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public boolean onLoadMore(int page, int totalItemsCount) {
            // The page argument is only logged; the real start index comes from the adapter's item
            // count.
            customLoadMoreDataFromApi(page);
            // Returns true while the server reports more items than the adapter holds.
            return adapter.getItemsCount() < totalResults;
        }
    };

    private void attachScrollListener() {
        listView.setOnScrollListener(scrollListener);
    }

    private void detachScrollListener() {
        listView.setOnScrollListener(null);
    }

    public void changeUrl(String url) {
        this.url = url;
    }

    public void customLoadMoreDataFromApi(int page) {
        // Nothing happens once every reported item is loaded, e.g. 45 items of 45.
        if (adapter.getItemsCount() < totalResults) {
            // Next start is the item count, e.g. 20 items gives 20.
            offset = adapter.getItemsCount();
            Log.d("radioalarm", "load more: offset: " + page + " start: " + offset + " in list: " + adapter.getItemsCount() + " results: " + totalResults);
            // The previous fetching toast is cancelled so repeated scroll triggers do not queue up
            // toasts.
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this.activity, this.activity.getString(R.string.selectStreamOverviewActivity_fetching), Toast.LENGTH_LONG);
            toast.show();
            loadStreams(offset);
        }
    }

    public void fetchStreams() {
        loadStreams(0);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (toast != null)
            toast.cancel();

        // Any failure, even on a later page, drops all loaded rows, shows the error text and
        // starts again at offset 0.
        if (activity != null) {
            emptyView.setText(this.activity.getString(R.string.selectStreamOverviewActivity_loading_error));
            emptyView.setVisibility(View.VISIBLE);
            listView.setEmptyView(emptyView);

            ArrayList<JSONObject> items = new ArrayList<>();
            adapter = new StreamsAdapter(this.activity, items);
            listView.setAdapter(adapter);
            offset = 0;

            if (footerView != null) {
                listView.removeFooterView(footerView);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's JSONObject is read from the tag that StreamsAdapter.getView sets, not looked
        // up by position.
        JSONObject stream = (JSONObject)view.getTag();
        try {
            listener.onStreamSelected(stream);
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        fetchStreams();
        // The spinner is hidden as soon as the request starts, not when data arrives.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject responseObject) {
        if (toast != null)
            toast.cancel();

        if (activity != null) {
            try {
                String type = responseObject.getString("type");

                // A reply whose type is not "success" changes nothing but the cancelled toast, so
                // the list keeps its earlier state.
                if ("success".equals(type)) {
                    JSONArray data  = responseObject.getJSONObject("params").getJSONArray("streams");
                    ArrayList<JSONObject> items = new ArrayList<JSONObject>();

                    for (int i = 0; i < data.length(); i++) {
                        items.add(data.getJSONObject(i));
                    }

                    listView.addFooterView(footerView);
                    if (offset == 0) {
                        // The total is read only with the first page; later pages do not update
                        // it.
                        totalResults = responseObject.getJSONObject("params").getInt("results");
                        TextView noResults = (TextView)footerView.findViewById(R.id.tvNoResults);
                        // An empty first page hides the empty view and shows tvNoResults inside
                        // the footer instead, so the footer and its request form stay visible.
                        if (items.size() == 0) {
                            emptyView.setVisibility(View.GONE);
                            listView.setEmptyView(null);
                            noResults.setVisibility(View.VISIBLE);
                        } else {
                            noResults.setVisibility(View.GONE);
                        }
                        adapter = new StreamsAdapter(this.activity, items);
                        listView.setAdapter(adapter);
                        // The scroll listener is attached only here, after the first page has set
                        // totalResults.
                        attachScrollListener();
                    } else {
                        // Later pages are appended, and the grown item count becomes the next
                        // start index.
                        adapter.addAll(items);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
