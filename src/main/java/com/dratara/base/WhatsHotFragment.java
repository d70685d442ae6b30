/*
 * Lists radio streams in one of two modes: the favourites stored in preferences, or the top
 * stations for the device's country, fetched by StreamListController. init picks favourites when
 * at least one is stored and otherwise starts a fetch; the toolbar built in onActivityCreated
 * switches between the modes. Picking a stream records it as last played and opens
 * StreamDetailActivity for a result, passing on the host's speaker and sleep-timer flags. An OK
 * result is handed to the host, which then finishes.
 */
package com.dratara.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dratara.base.tools.FavouritesManager;
import com.dratara.base.tools.LastPlayedHelper;
import com.dratara.base.tools.StreamListController;
import com.dratara.base.tools.StreamOverviewToolbar;
import com.dratara.base.tools.StreamsAdapter;
import com.dratara.base.tools.ToolbarButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhatsHotFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, StreamListController.IStreamListListener {

	private static String logTag="WhatsHotFragment";
	private static String topStationsUrlPath="stream/topStations?country=";
	private static int pageSize = 20;

	protected StreamListController controller;
	protected View view;

	private View footerView;
	private StreamsAdapter favouritesAdapter;
	private ListView listView;
	private StreamOverviewToolbar overviewToolbar;
	private SwipeRefreshLayout swipeRefresh;
	private TextView titleView;
	private SharedPreferences preferences;
	/**
	 * Starts as top stations; init switches to favourites before any list is filled if favourites
	 * are stored.
	 */
	private StreamListMode mode = StreamListMode.TOP_STATIONS;

	enum StreamListMode {
		FAVOURITES,
		TOP_STATIONS
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.fragment_whatshot, container, false);
		init();
		return view;
	}

	/**
	 * Needs both the inflated view and the activity, so it runs from onActivityCreated after
	 * onCreateView has set the view. The back button hides the keyboard and closes the host, doing
	 * nothing once the fragment is detached.
	 */
	private void setupToolbar() {
		Drawable img;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			img = getActivity().getDrawable(R.drawable.toolbar_arrow_left);
		else img = getResources().getDrawable(R.drawable.toolbar_arrow_left);
		String leftButtonTitle = getString(R.string.general_back);
		if (getActivity().getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY,false)) {
			leftButtonTitle = getString(R.string.general_back);
		}
		ToolbarButton buttonLeft = new ToolbarButton(leftButtonTitle, img, new ToolbarButton.ToolbarButtonListener() {
			@Override
			public void onToolbarButtonClicked() {
				if (getActivity() != null) {
					BaseActivity.hideKeyboard(getActivity());
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
				}
			}
		});

		this.overviewToolbar = new StreamOverviewToolbar(
				this.getActivity(),
				getActivity().getLayoutInflater(),
				this.view.findViewById(R.id.toolbar),
				buttonLeft,
				getString(R.string.whatsHotFragment_toolbar_favourites),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Favourites are local, so the list's scroll listener and request-stream
						// footer are removed and pull-to-refresh is disabled before the list is
						// swapped.
						mode = StreamListMode.FAVOURITES;
						titleView.setText(getString(R.string.layoutFragmentWhatsHot_titleFavourite));
						listView.setOnScrollListener(null);
						listView.removeFooterView(footerView);
						swipeRefresh.setEnabled(false);

						showFavourites();
					}
				},
				getString(R.string.whatsHotFragment_toolbar_topStations),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Switching back enables pull-to-refresh again and lets the controller
						// fetch top stations anew.
						mode = StreamListMode.TOP_STATIONS;
						titleView.setText(getString(R.string.layoutFragmentWhatsHot_title));
						swipeRefresh.setEnabled(true);
						controller.fetchStreams();
					}
				}
		);

		if (mode != StreamListMode.FAVOURITES)
			this.overviewToolbar.setActiveButton(false);
	}

	/**
	 * loads the favourites into the listview
	 */
	private void showFavourites() {
		// The empty view shows a loading text until the adapter is set, then a no-favourites text
		// that appears only if the list is empty; if reading fails, the loading text stays.
		// Nothing is loaded unless the mode is FAVOURITES.
		TextView emptyElement = (TextView)this.view.findViewById(R.id.emptyElement);
		emptyElement.setText(getString(R.string.selectStreamOverviewActivity_loading));
		if (this.mode == StreamListMode.FAVOURITES) {
			try {
				JSONArray favourites = FavouritesManager.getStreams(preferences);
				ArrayList<JSONObject> items = new ArrayList<>();
				// The stored JSONArray is copied into a list of objects, which StreamsAdapter
				// takes.
				for (int i = 0; i < favourites.length(); i++) {
					items.add(favourites.getJSONObject(i));
				}
				this.favouritesAdapter = new StreamsAdapter(getActivity(), items);
				this.listView.setAdapter(this.favouritesAdapter);
				emptyElement.setText(getString(R.string.whatsHotFragment_noFavourites));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(logTag, e.getMessage());
			}
		}
	}

	protected void init() {
		// Preferences come from the host, so the host must be a BaseActivity.
		preferences = ((BaseActivity) getActivity()).preferences;
		try {
			// At least one stored favourite makes favourites the start mode; a read error keeps
			// top stations.
			if (FavouritesManager.getStreams(preferences).length() > 0)
				this.mode = StreamListMode.FAVOURITES;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}

		this.titleView = (TextView)view.findViewById(R.id.tvTopStations);
		// The footer is inflated with no parent and handed to the controller.
		this.footerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.form_requeststream, null, false);
		this.swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
		this.listView = (ListView) view.findViewById(R.id.listView);
		this.listView.setEmptyView(view.findViewById(R.id.emptyElement));

		String urlPath;
		// only android 7.0 and above has getLocales method
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The country code of the first locale is appended, so a locale with country DE gives
			// "stream/topStations?country=DE".
			urlPath = topStationsUrlPath + this.getResources().getConfiguration().getLocales().get(0).getCountry();
		} else {
			urlPath = topStationsUrlPath + this.getResources().getConfiguration().locale.getCountry();
		}

		this.controller = new StreamListController(
			((BaseActivity) getActivity()),
			this.listView,
			(TextView) view.findViewById(R.id.emptyElement),
			footerView,
			(SwipeRefreshLayout) view.findViewById(R.id.swiperefresh),
			urlPath,
			this
		);
		// Same setup as the favourites toolbar button; in the other mode the controller fetches at
		// once.
		if (this.mode == StreamListMode.FAVOURITES) {
			titleView.setText(getString(R.string.layoutFragmentWhatsHot_titleFavourite));
			this.listView.setOnScrollListener(null);
			this.listView.removeFooterView(this.footerView);
			swipeRefresh.setEnabled(false);

			showFavourites();
		} else {
			this.controller.fetchStreams();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupToolbar();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the StreamDetailActivity opened in onStreamSelected. An OK result
		// closes this screen with the same data. Cancels are ignored.
		if (requestCode == StreamListController.REQUEST_CONFIRM_STREAM && resultCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	@Override
	public void onRefresh() {}

	@Override
	public void onStreamSelected(JSONObject selectedStream) {
		Intent streamDetailActivity = new Intent(getActivity(), StreamDetailActivity.class);
		streamDetailActivity.putExtra("stream", selectedStream.toString());
		// The speaker and sleep-timer flags are read from the host's intent and forwarded
		// unchanged, defaulting to false.
		streamDetailActivity.putExtra("playThroughSpeaker", getActivity().getIntent().getBooleanExtra("playThroughSpeaker", false));
		try {
			// The stream is recorded as last played on selection, before the detail screen
			// confirms it; a JSON error is logged and the screen still opens.
			LastPlayedHelper.addItem(((BaseActivity)getActivity()).getPreferences(), selectedStream);
		} catch (JSONException e) {
			Log.e(logTag, e.getMessage());
			e.printStackTrace();
		}
		streamDetailActivity.putExtra(
				StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY,
				getActivity().getIntent().getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false)
		);
		// Started from the fragment, so its own onActivityResult receives the result.
		startActivityForResult(streamDetailActivity, StreamListController.REQUEST_CONFIRM_STREAM);
		getActivity().overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
	}
}
