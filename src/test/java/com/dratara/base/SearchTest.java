package com.dratara.base;

import static com.dratara.base.StationPickerTest.openPicker;
import static com.dratara.base.StationPickerTest.pickAndConfirm;
import static com.dratara.base.StationPickerTest.sortAndWait;
import static com.dratara.base.StationPickerTest.tab;
import static com.dratara.base.StationPickerTest.titles;
import static com.dratara.base.StationPickerTest.type;
import static com.dratara.base.StationPickerTest.until;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.dratara.stub.StubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the search tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0).useForApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void searchListsMatchingStationsAndTheSortButtonsRefetch() throws Exception {
        SelectStreamOverviewActivity picker = openPicker();
        View search = tab(picker, R.id.tab_search);
        ListView list = search.findViewById(R.id.listView);
        until(() -> list.getCount() > 1);

        List<String> mostViewed = Arrays.asList("Harbor Pop FM", "Alpenwelle Pop", "Thames Pop Radio", "Radio Seine Pop",
                "Donau Pop", "Radio Lac Pop");
        type(search, "pop", true);
        until(() -> mostViewed.equals(titles(list)));
        sortAndWait(search, R.id.button2, list, Arrays.asList("Alpenwelle Pop", "Donau Pop", "Harbor Pop FM", "Radio Lac Pop",
                "Radio Seine Pop", "Thames Pop Radio"));
        sortAndWait(search, R.id.button1, list, mostViewed);

        // No match: the footer says so in place of the empty view.
        type(search, "zzz", true);
        until(() -> list.getFooterViewsCount() == 1 && titles(list).isEmpty());
        View footer = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tvNoResults).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.emptyElement).getVisibility());

        // Clearing the text lists every station again.
        type(search, "", false);
        until(() -> titles(list).size() == 20);

        pickAndConfirm(picker, list, picker);
    }
}
