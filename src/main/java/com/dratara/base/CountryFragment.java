/*
 * Country picker fragment: it lists every ISO country code under its display name in the default
 * locale, narrowed by the search box and sorted by name. onCreateView inflates the layout and init
 * wires up the search view and the list; the toolbar is set up once the host activity has been
 * created. Tapping a country opens the streams activity for a result, passing the country JSON and
 * two flags copied from the host's intent. A RESULT_OK that comes back is passed up to the host,
 * which then finishes. setCountryStreamsActivity swaps the activity that gets started.
 */
package com.dratara.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.dratara.base.tools.Toolbar;
import com.dratara.base.tools.ToolbarButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CountryAdapter;

public class CountryFragment extends Fragment
        implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    private static String TAG = "CountryFragment";
    /**
     * The activity opened when a country is tapped; setCountryStreamsActivity can replace it
     * before any tap.
     */
    private Class streamsActivityClass = CountryStreamsActivity.class;
    protected View view;
    protected ListView listView;
    private SearchView searchView;
    private Toolbar toolbar;
    /**
     * The same list instance the adapter holds; searching refills it in place, so
     * notifyDataSetChanged is enough to show the new rows.
     */
    private ArrayList<JSONObject> countries;
    private CountryAdapter adapter;

    /**
     * Called from onCreateView, so view is already inflated here.
     */
    protected void init() {
        searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(true);
        // Expanded but without focus, so the search field is visible and the keyboard does not
        // open straight away.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        // Returning true consumes the close event, so the search view is never collapsed.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return true;
            }
        });

        // Looks up the framework's search_plate view by name to restyle it; when no such view
        // exists, the null check leaves the default look.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(searchPlateId);
        if (searchPlateView != null) {
            searchPlateView.setBackgroundResource(R.drawable.tooltip_button);
        }

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setEmptyView(view.findViewById(R.id.emptyElement));
        listView.setOnItemClickListener(this);

        initAdapter();
    }

    private void initAdapter() {
        Log.d(TAG, "initAdapter()");

        // An empty filter matches every name, so all countries are listed at first.
        countries = filterCountries("");
        Log.d(TAG, "countries: " + this.countries);
        adapter = new CountryAdapter(getActivity(), countries);

        listView.setAdapter(adapter);
    }

    private void setupToolbar() {
        Drawable backButtonIcon;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            backButtonIcon = this.getActivity().getDrawable(R.drawable.toolbar_arrow_left);
        else
            backButtonIcon = getResources().getDrawable(R.drawable.toolbar_arrow_left);

        String backButtonTitle = getString(R.string.general_back);
        Boolean showSleepTimerSpinner = getActivity().getIntent().getBooleanExtra(
                StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false);
        if (showSleepTimerSpinner)
            backButtonTitle = getString(R.string.general_back);
        ToolbarButton backButton = new ToolbarButton(
                backButtonTitle, backButtonIcon,
                new ToolbarButton.ToolbarButtonListener() {
                    @Override
                    public void onToolbarButtonClicked() {
                        // The fragment may already be detached from its activity when the button
                        // fires.
                        if (getActivity() != null) {
                            BaseActivity.hideKeyboard(CountryFragment.this.getActivity());
                            CountryFragment.this.getActivity().finish();
                            CountryFragment.this.getActivity().overridePendingTransition(
                                    R.anim.left_in_animation, R.anim.right_out_animation);
                        }
                    }
                });

        // The toolbar gets an empty title and no second button.
        toolbar = new Toolbar(view.findViewById(R.id.toolbar), "", backButton, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupToolbar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches onItemClick; passing the result up carries a selection back
        // through each screen in turn.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            this.getActivity().setResult(Activity.RESULT_OK, data);
            this.getActivity().finish();
        }
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_country, container, false);
        this.init();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The country is read from the row view's tag rather than from the position, so the
        // adapter must tag each row with its JSONObject.
        JSONObject country = (JSONObject) view.getTag();

        Intent intent = new Intent(getActivity(), this.streamsActivityClass);
        intent.putExtra("country", country.toString());
        intent.putExtra("playThroughSpeaker",
                getActivity().getIntent().getBooleanExtra("playThroughSpeaker", false));
        intent.putExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY,
                getActivity().getIntent().getBooleanExtra(
                        StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, false));
        startActivityForResult(intent, 1);
        this.getActivity().overridePendingTransition(
                R.anim.right_in_animation, R.anim.left_out_animation);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {

        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state; returning false leaves the default submit
        // handling to the SearchView.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Rebuilt on every keystroke from the full ISO list, not from the previous result.
        countries.clear();
        countries.addAll(filterCountries(s));
        adapter.notifyDataSetChanged();

        return false;
    }

    /**
     * Matches the display name by case-insensitive substring and keeps every code whose display
     * name is empty. In an English locale the filter "ger" includes Algeria, Germany, Niger and
     * Nigeria.
     */
    private ArrayList<JSONObject> filterCountries(String filter) {
        String[] countryCodes = Locale.getISOCountries();
        ArrayList<JSONObject> countries = new ArrayList<JSONObject>();
        String query = filter.toLowerCase();
        for (String countryCode : countryCodes) {
            Locale locale = new Locale("", countryCode);
            String countryName = locale.getDisplayCountry();
            if (countryName.length() == 0 || countryName.toLowerCase().contains(query)) {
                JSONObject country = new JSONObject();
                try {
                    country.put("iso2", countryCode);
                    country.put("name", locale.getDisplayCountry());
                    countries.add(country);
                }
                catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        // String.compareTo orders by character code, so capital letters sort before lowercase ones
        // and accented names are not collated by locale; a JSON error makes two entries compare as
        // equal.
        Collections.sort(countries, new Comparator<JSONObject>() {

            private int compareByName(JSONObject a, JSONObject b) {
                int result = 0;
                try {
                    return a.getString("name").compareTo(b.getString("name"));
                }
                catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                return result;
            }

            @Override
            public int compare(JSONObject a, JSONObject b) {
                return this.compareByName(a, b);
            }
        });

        return countries;
    }

    protected void setCountryStreamsActivity(Class streamsActivityClass) {
        this.streamsActivityClass = streamsActivityClass;
    }
}
