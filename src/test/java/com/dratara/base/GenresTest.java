package com.dratara.base;

import static com.dratara.base.StationPickerTest.confirmBackTo;
import static com.dratara.base.StationPickerTest.openPicker;
import static com.dratara.base.StationPickerTest.pickAndConfirm;
import static com.dratara.base.StationPickerTest.sortAndWait;
import static com.dratara.base.StationPickerTest.startFrom;
import static com.dratara.base.StationPickerTest.tab;
import static com.dratara.base.StationPickerTest.titles;
import static com.dratara.base.StationPickerTest.type;
import static com.dratara.base.StationPickerTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratara.stub.StubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the genres tab and a genre's stations. */
@RunWith(RobolectricTestRunner.class)
public class GenresTest {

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
    public void genresByPopularityAndNameAndAGenreListsItsStations() throws Exception {
        SelectStreamOverviewActivity picker = openPicker();
        View genres = tab(picker, R.id.tab_category);
        ListView genreList = genres.findViewById(R.id.listView);
        List<String> byName = Arrays.asList("Classical", "Country", "Electronic", "Hip Hop", "Jazz", "News", "Pop", "Rock");
        until(() -> genreList.getCount() > 0);
        assertEquals(Arrays.asList("Pop", "News", "Rock", "Electronic", "Jazz", "Classical", "Hip Hop", "Country"), titles(genreList));
        sortAndWait(genres, R.id.button2, genreList, byName);

        shadowOf(genreList).performItemClick(byName.indexOf("Jazz"));
        GenreStreamsActivity genre = startFrom(picker, GenreStreamsActivity.class);
        ListView list = genre.findViewById(R.id.listView);
        until(() -> list.getCount() > 1);
        assertEquals(Arrays.asList("Blue Note Lounge", "Jazz Rive Gauche", "Zurich Jazz Radio", "Jazzkeller Radio"), titles(list));
        assertEquals("JAZZ", ((TextView) genre.findViewById(R.id.tvGenreLabel)).getText().toString());

        type(genre.getWindow().getDecorView(), "radio", true);
        until(() -> titles(list).equals(Arrays.asList("Zurich Jazz Radio", "Jazzkeller Radio")));
        sortAndWait(genre.getWindow().getDecorView(), R.id.button2, list, Arrays.asList("Jazzkeller Radio", "Zurich Jazz Radio"));

        confirmBackTo(picker, pickAndConfirm(genre, list, picker));
    }
}
