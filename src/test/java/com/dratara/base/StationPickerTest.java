/*
 * Exercises the station picker, opened from the add-alarm form, against a local HTTP server that
 * each test starts and stops. Tests assert both on what the lists show and on the requests and
 * reports the server recorded. Server-loaded lists arrive asynchronously, so those checks go
 * through until, which drains the main looper and polls. Changes that stay local, such as a typed
 * country filter or the favourites toggle, are asserted at once. Static helpers open the picker,
 * read titles, type into search views and carry a pick through StreamDetailActivity, a sub-screen
 * and the picker. MusicPickerTest reuses openFromAddAlarm and type. A picked station travels as
 * JSON in the 'stream' extra at every hop.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dratara.base.tools.FavouritesManager;
import com.dratara.base.tools.LastPlayedHelper;
import com.dratara.stub.StubServer;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** The station picker as the add-alarm form opens it, and its countries, genres and search. */
@RunWith(RobolectricTestRunner.class)
public class StationPickerTest {

    /**
     * Fresh per test; tests read server.requests() and server.reports(...) to see what the app
     * sent.
     */
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0).useForApp();
    }

    @After
    public void stopServer() {
        // Stopping after every test keeps one test's server from answering the next.
        server.stop();
    }

    /** Polls until the condition holds, running what the HTTP client posted to the main looper. */
    static void until(BooleanSupplier condition) {
        // Ten seconds of wall-clock time: replies arrive on other threads, so real time rather
        // than the looper clock bounds the wait.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task queued on the main looper, where the HTTP callbacks land, before
            // each check.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so one that turns true on the last
            // pass still succeeds.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                // A short real sleep lets background threads deliver the next reply.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Titles (of stations) or names (of countries, genres) a list shows, footer left out. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Footers follow the rows, so leaving off the last getFooterViewsCount() positions keeps
        // only data rows; a header view would be read as a row.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            JSONObject row = (JSONObject) list.getItemAtPosition(i);
            // Stations carry 'title', countries and genres 'name'; a row with neither gives an
            // empty string.
            titles.add(row.optString("title", row.optString("name")));
        }
        return titles;
    }

    static View tab(Activity picker, int fragmentId) {
        // The fragment with that id is the tab's content; callers search its root view for the
        // tab's list and buttons.
        return picker.getFragmentManager().findFragmentById(fragmentId).getView();
    }

    /** The add-alarm form with the speaker switch on, and the intent its station row starts. */
    static ShadowActivity.IntentForResult openFromAddAlarm(AddAlarmActivity form, int rowId) {
        // The speaker switch goes on before the row is tapped, so the started intent carries
        // playThroughSpeaker=true, which later helpers assert.
        form.findViewById(R.id.swSystemSpeaker).performClick();
        form.findViewById(rowId).performClick();
        // Consumes the started intent, which both builds the picker and is the key the form's
        // result is delivered against.
        return shadowOf(form).getNextStartedActivityForResult();
    }

    @Test
    public void whatsHotListsTopStationsTabsSwitchAndAPickedStationReturnsToTheForm() throws Exception {
        AddAlarmActivity form = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        ShadowActivity.IntentForResult opened = openFromAddAlarm(form, R.id.tvSelectedStream);
        assertEquals(SelectStreamOverviewActivity.class.getName(), opened.intent.getComponent().getClassName());
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class, opened.intent).setup().get();

        ListView list = tab(picker, R.id.tab_whatshot).findViewById(R.id.listView);
        // getCount includes footer views, so waiting for more than one entry waits for data rows,
        // not just a footer.
        until(() -> list.getCount() > 1);
        assertEquals(Arrays.asList("Harbor Pop FM", "Desert Rock Radio", "City News Now", "Midnight Beats", "Bay Hip Hop",
                "Blue Note Lounge", "Open Road Country"), titles(list));

        // Each bottom-bar tab switches the TabHost to its fragment.
        TabHost tabHost = picker.findViewById(R.id.tabHost);
        View bar = picker.findViewById(R.id.bottomBar);
        // Pairs of bottom-bar button and expected tab content id; the genre button maps to the
        // tab_category fragment, the others to their own ids.
        int[][] tabs = {{R.id.tab_genre, R.id.tab_category}, {R.id.tab_search, R.id.tab_search},
                {R.id.tab_country, R.id.tab_country}, {R.id.tab_whatshot, R.id.tab_whatshot}};
        for (int[] t : tabs) {
            bar.findViewById(t[0]).performClick();
            // Robolectric's TabHost keeps the current tab spec but does not hide the others' views.
            assertEquals(t[1], shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentViewId());
        }

        // What's Hot is a tab inside the picker, so the picker is both the screen that starts the
        // detail and the picker.
        Intent confirmed = pickAndConfirm(picker, list, picker);
        // The form receives the confirmed data against the intent it started and shows the picked
        // station's title.
        shadowOf(form).receiveResult(opened.intent, Activity.RESULT_OK, confirmed);
        assertEquals("Harbor Pop FM", ((TextView) form.findViewById(R.id.tvSelectedStream)).getText().toString());
    }

    /**
     * Picks a list's first station on a screen: it opens StreamDetailActivity with the station and the picker's extras
     * (playThroughSpeaker on, no sleep timer); the detail screen's RESULT_OK goes to the screen, which must close with
     * the same data. Returns that data.
     */
    static Intent pickAndConfirm(Activity screen, ListView list, Activity picker) throws Exception {
        // Row 0 is the station every later check compares against; the click must start
        // StreamDetailActivity from screen, not from the picker.
        shadowOf(list).performItemClick(0);
        ShadowActivity.IntentForResult detail = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(StreamDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        JSONObject stream = new JSONObject(detail.intent.getStringExtra("stream"));
        // The extra must be the row's JSON unchanged, compared as strings.
        assertEquals(list.getItemAtPosition(0).toString(), stream.toString());
        assertTrue(detail.intent.getBooleanExtra("playThroughSpeaker", false));
        // Both defaults are the opposite of the wanted values, so a missing extra fails these
        // checks.
        assertFalse(detail.intent.getBooleanExtra(StreamDetailActivity.SHOW_SLEEPTIMER_SPINNER_INTENT_KEY, true));
        // Checked before any detail result arrives, so the tap itself records the station as last
        // played in the picker's preferences.
        assertEquals(stream.getInt("id"), LastPlayedHelper.getLastPlayedItem(((BaseActivity) picker).getPreferences()).getInt("id"));

        // Builds the RESULT_OK data the detail screen would return: the same station JSON under
        // 'stream'.
        Intent confirmed = new Intent().putExtra("stream", stream.toString());
        // The screen must finish with RESULT_OK and pass the same stream on, so the caller can
        // hand it one level up.
        shadowOf(screen).receiveResult(detail.intent, Activity.RESULT_OK, confirmed);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(stream.toString(), shadowOf(screen).getResultIntent().getStringExtra("stream"));
        return confirmed;
    }

    /** Starts a screen the picker started for a result, and returns it with that intent. */
    static <T extends Activity> T startFrom(Activity picker, Class<T> screen) {
        // Only peeks, leaving the intent queued so confirmBackTo can later take it and answer it.
        Intent intent = shadowOf(picker).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The speaker flag chosen on the form must survive into each sub-screen.
        assertTrue(intent.getBooleanExtra("playThroughSpeaker", false));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The first screen a picker started hands a confirmed station back to it; the picker closes with it. */
    static void confirmBackTo(Activity picker, Intent confirmed) {
        // Takes the intent startFrom peeked; the result is delivered against it, since results are
        // matched to their request.
        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, confirmed);
        assertTrue(picker.isFinishing());
        // Only the 'stream' extra is compared, so the picker may return a different intent as long
        // as the station is the same.
        assertEquals(confirmed.getStringExtra("stream"), shadowOf(picker).getResultIntent().getStringExtra("stream"));
    }

    static SelectStreamOverviewActivity openPicker() {
        AddAlarmActivity form = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        // Goes through the form so the picker is built from the intent the form starts, speaker
        // flag included.
        Intent intent = openFromAddAlarm(form, R.id.tvSelectedStream).intent;
        return Robolectric.buildActivity(SelectStreamOverviewActivity.class, intent).setup().get();
    }

    /** Submits a search text, or only types it. */
    static void type(View screen, String text, boolean submit) {
        ((SearchView) screen.findViewById(R.id.searchView)).setQuery(text, submit);
        // Advances the main looper 100 ms, so filter or query work posted with a short delay runs
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a toolbar toggle (button1 or button2) and waits for the list to show the expected titles. */
    static void sortAndWait(View screen, int button, ListView list, List<String> expected) {
        screen.findViewById(button).performClick();
        // Compares the whole list on each pass, so it returns only once the refetched rows are in
        // the expected order, not at the first change.
        until(() -> expected.equals(titles(list)));
    }

    /** Scrolls a list to its last row and lets it lay out. */
    static void scrollToEnd(ListView list) {
        // getCount includes the footer, so this selects the footer position, the very end of the
        // list.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWithoutSkippingStations() {
        SelectStreamOverviewActivity picker = openPicker();
        // The search tab lists the whole catalogue (31 stations); no country of the stand-in has more than a page.
        ListView list = tab(picker, R.id.tab_search).findViewById(R.id.listView);
        until(() -> list.getCount() > 1);
        // 20 is the first page, matching limit=20 in the logged requests.
        assertEquals(20, titles(list).size());
        // Request count before scrolling, so the wait below can see the next-page request.
        int asked = server.requests().size();

        scrollToEnd(list);
        // The footer leaves while a page loads and comes back with it.
        until(() -> server.requests().size() > asked && list.getFooterViewsCount() == 1);
        List<String> all = titles(list);
        // 20 + 11: the page at start=20 adds the remaining 11 of 31 stations.
        assertEquals(31, all.size());
        // The count is the same after removing duplicates, so no station appears on both pages.
        assertEquals(31, new HashSet<>(all).size());
        // The first list follows the sort the toolbar shows: most viewed.
        assertTrue(server.requests().contains("GET /api/stream/search?search=&sort=most_viewed&start=20&limit=20"));

        // At the end of the results no further page is asked for (a load would take the footer away at once).
        scrollToEnd(list);
        // Checked at once without until: an extra load would already have removed the footer.
        assertEquals(1, list.getFooterViewsCount());

        // A refetch (here the name sort) starts paging over.
        List<String> sorted = new ArrayList<>(all);
        // The expected name order ignores case, so a lower-case title is not pushed behind all
        // capitalised ones.
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        View search = tab(picker, R.id.tab_search);
        // button2 is the name sort; the refetch starts again from row 0, so only the first 20
        // names show.
        sortAndWait(search, R.id.button2, list, sorted.subList(0, 20));
        int refetched = server.requests().size();
        scrollToEnd(list);
        until(() -> server.requests().size() > refetched && list.getFooterViewsCount() == 1);
        // After the second page, all 31 titles follow the name order with no break at position 20.
        assertEquals(sorted, titles(list));
    }

    @Test
    public void storedFavouritesOpenFirstAndTheToolbarSwitchesToTopStations() throws Exception {
        SharedPreferences preferences = ((BaseApplication) RuntimeEnvironment.getApplication()).getPreferences();
        // Favourites are written to the application's preferences before the picker opens, so it
        // starts on them.
        FavouritesManager.addStream(preferences, new JSONObject("{id:19,title:'Jazz Rive Gauche',genre:'Jazz',country:'FR'}"));
        FavouritesManager.addStream(preferences, new JSONObject("{id:13,title:'Jazzkeller Radio',genre:'Jazz',country:'DE'}"));
        SelectStreamOverviewActivity picker = openPicker();
        View whatsHot = tab(picker, R.id.tab_whatshot);
        ListView list = whatsHot.findViewById(R.id.listView);
        TextView title = whatsHot.findViewById(R.id.tvTopStations);

        // Favourites need no server: title and rows are there right after setup, with no footer
        // and no wait.
        assertEquals(picker.getString(R.string.layoutFragmentWhatsHot_titleFavourite), title.getText().toString());
        assertEquals(Arrays.asList("Jazz Rive Gauche", "Jazzkeller Radio"), titles(list));
        assertEquals(0, list.getFooterViewsCount());

        // button2 switches to top stations, which load from the server; the wait ends when all
        // seven rows are in.
        whatsHot.findViewById(R.id.button2).performClick();
        until(() -> titles(list).size() == 7);
        assertEquals("Harbor Pop FM", titles(list).get(0));
        assertEquals(picker.getString(R.string.layoutFragmentWhatsHot_title), title.getText().toString());
        // Top stations bring back the footer, which holds the request form; favourites have none.
        assertEquals(1, list.getFooterViewsCount());

        // button1 returns to favourites straight away, again without a server round trip.
        whatsHot.findViewById(R.id.button1).performClick();
        assertEquals(Arrays.asList("Jazz Rive Gauche", "Jazzkeller Radio"), titles(list));
        assertEquals(0, list.getFooterViewsCount());
        // Pull-to-refresh is turned off while favourites show.
        assertFalse(((SwipeRefreshLayout) whatsHot.findViewById(R.id.swiperefresh)).isEnabled());
    }

    static SweetAlertDialog latestAlert() {
        // Most recent dialog of any kind; callers expect a SweetAlertDialog.
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void requestFormRefusesEmptyFieldsAndSendsAFilledOne() {
        SelectStreamOverviewActivity picker = openPicker();
        ListView list = tab(picker, R.id.tab_whatshot).findViewById(R.id.listView);
        // The request form is the list's footer; once it appears, the top stations have loaded.
        until(() -> list.getFooterViewsCount() == 1);
        // The last adapter position is the footer, so getView returns the form view itself, whose
        // fields the test then fills.
        View form = list.getAdapter().getView(list.getCount() - 1, null, list);
        EditText station = form.findViewById(R.id.etStation);
        EditText country = form.findViewById(R.id.etCountry);

        // Station only: the empty country is refused locally, so the error shows at once and
        // nothing reaches the server.
        station.setText("Kiez & Co Radio");
        form.findViewById(R.id.bSubmit).performClick();
        assertEquals(picker.getString(R.string.requestStreamController_submit_errortitle), latestAlert().getTitleText());
        assertEquals(picker.getString(R.string.requestStreamController_submit_error), latestAlert().getContentText());

        country.setText("Germany");
        form.findViewById(R.id.bSubmit).performClick();
        // Success needs the server's answer, so this waits until the latest dialog carries the
        // success title.
        until(() -> picker.getString(R.string.requestStreamController_submit_successtitle).equals(latestAlert().getTitleText()));
        assertEquals(picker.getString(R.string.requestStreamController_submit_success), latestAlert().getContentText());
        List<Map<String, String>> received = server.reports("requestNewStation");
        // One report: the first, refused attempt never reached the service.
        assertEquals(1, received.size());
        assertEquals("Kiez & Co Radio", received.get(0).get("name"));
        assertEquals("Germany", received.get(0).get("country"));
        // The joined text is empty only if both fields were cleared after the success.
        assertEquals("", station.getText().toString() + country.getText());

        // A request the service refuses (a blank country) shows the other error and keeps the input.
        station.setText("Kiez Radio");
        // One space is not empty, so it gets past the local check and goes to the service.
        country.setText(" ");
        form.findViewById(R.id.bSubmit).performClick();
        until(() -> picker.getString(R.string.requestStreamController_submit_error2).equals(latestAlert().getContentText()));
        assertEquals("Kiez Radio", station.getText().toString());
        // The refused request adds no report, so the count stays at the one success.
        assertEquals(1, server.reports("requestNewStation").size());
    }

    @Test
    public void withTheServiceDownTheListsShowTheLoadingError() {
        // Stopped before the picker opens, so every first load fails.
        server.stop();
        SelectStreamOverviewActivity picker = openPicker();
        String error = picker.getString(R.string.selectStreamOverviewActivity_loading_error);
        // Both server-loaded tabs must put the same loading-error text in a visible empty view.
        for (int tab : new int[]{R.id.tab_whatshot, R.id.tab_category}) {
            TextView empty = tab(picker, tab).findViewById(R.id.emptyElement);
            until(() -> error.equals(empty.getText().toString()));
            assertEquals(View.VISIBLE, empty.getVisibility());
        }
    }

    /** The countries tab and a country's stations. */
    @Test
    public void typedTextFiltersCountriesAndACountryListsItsStationsMostViewedFirst() throws Exception {
        SelectStreamOverviewActivity picker = openPicker();
        View countries = tab(picker, R.id.tab_country);
        ListView countryList = countries.findViewById(R.id.listView);
        // Not submitted and asserted at once, so countries are filtered locally; lower-case 'germ'
        // matching 'Germany' shows the match ignores case.
        type(countries, "germ", false);
        assertEquals(Collections.singletonList("Germany"), titles(countryList));

        shadowOf(countryList).performItemClick(0);
        // Tapping Germany starts CountryStreamsActivity for a result; startFrom builds it from
        // that intent and leaves the intent queued for confirmBackTo.
        CountryStreamsActivity country = startFrom(picker, CountryStreamsActivity.class);
        ListView list = country.findViewById(R.id.listView);
        until(() -> list.getCount() > 1);
        // Six German stations, most viewed first.
        assertEquals(Arrays.asList("Alpenwelle Pop", "Rheinland Rock", "Technoflug", "Nachrichten 24", "Klassik am Morgen",
                "Jazzkeller Radio"), titles(list));
        // The label is the resource string, a space, then the country name in capitals.
        assertEquals(country.getString(R.string.countryStreamsActivity_list_countrylabel) + " GERMANY",
                ((TextView) country.findViewById(R.id.tvCountryLabel)).getText().toString());

        // Submitted, so the filtered list arrives later, hence until; 'en' keeps Alpenwelle Pop,
        // Nachrichten 24 and Klassik am Morgen.
        type(country.getWindow().getDecorView(), "en", true);
        until(() -> titles(list).equals(Arrays.asList("Alpenwelle Pop", "Nachrichten 24", "Klassik am Morgen")));
        // button2 re-sorts the same three by name; the 'en' filter stays in force.
        sortAndWait(country.getWindow().getDecorView(), R.id.button2, list,
                Arrays.asList("Alpenwelle Pop", "Klassik am Morgen", "Nachrichten 24"));

        // The country screen confirms first; its result then goes to the picker, which must close
        // with the same station.
        confirmBackTo(picker, pickAndConfirm(country, list, picker));
    }

    /** The genres tab and a genre's stations. */
    @Test
    public void genresByPopularityAndNameAndAGenreListsItsStations() throws Exception {
        SelectStreamOverviewActivity picker = openPicker();
        View genres = tab(picker, R.id.tab_category);
        ListView genreList = genres.findViewById(R.id.listView);
        List<String> byName = Arrays.asList("Classical", "Country", "Electronic", "Hip Hop", "Jazz", "News", "Pop", "Rock");
        until(() -> genreList.getCount() > 0);
        // Genres start by popularity; button2 switches them to name order.
        assertEquals(Arrays.asList("Pop", "News", "Rock", "Electronic", "Jazz", "Classical", "Hip Hop", "Country"), titles(genreList));
        sortAndWait(genres, R.id.button2, genreList, byName);

        // The list is now in byName order, so indexOf gives Jazz's position, 4.
        shadowOf(genreList).performItemClick(byName.indexOf("Jazz"));
        GenreStreamsActivity genre = startFrom(picker, GenreStreamsActivity.class);
        ListView list = genre.findViewById(R.id.listView);
        until(() -> list.getCount() > 1);
        assertEquals(Arrays.asList("Blue Note Lounge", "Jazz Rive Gauche", "Zurich Jazz Radio", "Jazzkeller Radio"), titles(list));
        // The genre label is the genre name in capitals.
        assertEquals("JAZZ", ((TextView) genre.findViewById(R.id.tvGenreLabel)).getText().toString());

        // 'radio' keeps the two stations with Radio in their titles, in most-viewed order; the
        // name sort then puts Jazzkeller first.
        type(genre.getWindow().getDecorView(), "radio", true);
        until(() -> titles(list).equals(Arrays.asList("Zurich Jazz Radio", "Jazzkeller Radio")));
        sortAndWait(genre.getWindow().getDecorView(), R.id.button2, list, Arrays.asList("Jazzkeller Radio", "Zurich Jazz Radio"));

        // Same hand-back chain as for a country: genre screen first, then the picker.
        confirmBackTo(picker, pickAndConfirm(genre, list, picker));
    }

    /** The search tab. */
    @Test
    public void searchListsMatchingStationsAndTheSortButtonsRefetch() throws Exception {
        SelectStreamOverviewActivity picker = openPicker();
        View search = tab(picker, R.id.tab_search);
        ListView list = search.findViewById(R.id.listView);
        // The empty search lists the first page of the whole catalogue.
        until(() -> list.getCount() > 1);

        List<String> mostViewed = Arrays.asList("Harbor Pop FM", "Alpenwelle Pop", "Thames Pop Radio", "Radio Seine Pop",
                "Donau Pop", "Radio Lac Pop");
        // 'pop' matches six stations across countries; button2 sorts them by name and button1
        // restores most viewed.
        type(search, "pop", true);
        until(() -> mostViewed.equals(titles(list)));
        sortAndWait(search, R.id.button2, list, Arrays.asList("Alpenwelle Pop", "Donau Pop", "Harbor Pop FM", "Radio Lac Pop",
                "Radio Seine Pop", "Thames Pop Radio"));
        sortAndWait(search, R.id.button1, list, mostViewed);

        // No match: the footer says so in place of the empty view. The text reaches the service whole.
        type(search, "R&B", true);
        until(() -> list.getFooterViewsCount() == 1 && titles(list).isEmpty());
        // The & arrives percent-encoded as %26, so it stays inside the search value instead of
        // splitting the query string.
        assertTrue(server.requests().contains("GET /api/stream/search?search=R%26B&sort=most_viewed&start=0&limit=20"));
        // With no data rows, position 0 is the footer view.
        View footer = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tvNoResults).getVisibility());
        // The tab's empty view stays hidden; the footer carries the no-results message instead.
        assertEquals(View.GONE, search.findViewById(R.id.emptyElement).getVisibility());

        // Clearing the text lists every station again.
        type(search, "", false);
        // Waits for the first page of 20 to come back.
        until(() -> titles(list).size() == 20);

        // The picker hosts this list itself, so it is passed as both screen and picker.
        pickAndConfirm(picker, list, picker);
    }
}
