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
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the countries tab and a country's stations. */
@RunWith(RobolectricTestRunner.class)
public class CountriesTest {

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
    public void typedTextFiltersCountriesAndACountryListsItsStationsMostViewedFirst() throws Exception {
        SelectStreamOverviewActivity picker = openPicker();
        View countries = tab(picker, R.id.tab_country);
        ListView countryList = countries.findViewById(R.id.listView);
        type(countries, "germ", false);
        assertEquals(Collections.singletonList("Germany"), titles(countryList));

        shadowOf(countryList).performItemClick(0);
        CountryStreamsActivity country = startFrom(picker, CountryStreamsActivity.class);
        ListView list = country.findViewById(R.id.listView);
        until(() -> list.getCount() > 1);
        assertEquals(Arrays.asList("Alpenwelle Pop", "Rheinland Rock", "Technoflug", "Nachrichten 24", "Klassik am Morgen",
                "Jazzkeller Radio"), titles(list));
        assertEquals(country.getString(R.string.countryStreamsActivity_list_countrylabel) + " GERMANY",
                ((TextView) country.findViewById(R.id.tvCountryLabel)).getText().toString());

        type(country.getWindow().getDecorView(), "en", true);
        until(() -> titles(list).equals(Arrays.asList("Alpenwelle Pop", "Nachrichten 24", "Klassik am Morgen")));
        sortAndWait(country.getWindow().getDecorView(), R.id.button2, list,
                Arrays.asList("Alpenwelle Pop", "Klassik am Morgen", "Nachrichten 24"));

        confirmBackTo(picker, pickAndConfirm(country, list, picker));
    }
}
