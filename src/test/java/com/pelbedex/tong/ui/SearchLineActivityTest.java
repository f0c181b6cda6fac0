/*
 * Drives the line search and line screens under Robolectric against the local servers, which are
 * started before each test. A search fills line_list and is checked by count and by item. Opening
 * a line then checks its title, route, times and a strip of station names mixed with bus markers.
 * A city line measures its buses to a station and fills three panels, while an arrival-time line
 * shows a prompt to choose a station and hides two of the panels.
 */
package com.pelbedex.tong.ui;

import android.view.View;
import android.widget.ListView;

import com.pelbedex.tong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.pelbedex.tong.AppDriver.await;
import static com.pelbedex.tong.AppDriver.open;
import static com.pelbedex.tong.AppDriver.search;
import static com.pelbedex.tong.AppDriver.startServers;
import static com.pelbedex.tong.AppDriver.strip;
import static com.pelbedex.tong.AppDriver.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SearchLineActivityTest {
    @Before
    public void setUp() throws Exception {
        startServers();
    }

    @Test
    public void searchListsTheLinesWhoseNameHoldsIt() throws Exception {
        SearchLineActivity launcher = Robolectric.buildActivity(SearchLineActivity.class).setup().get();
        final ListView list = (ListView) launcher.findViewById(R.id.line_list);
        search(launcher, "路");
        // The list fills after search returns, so the count is polled with await before any item
        // is read; "路" matches four lines, and index 2 is 3路.
        await(() -> list.getCount() == 4);
        assertEquals("1路", list.getItemAtPosition(0));
        assertEquals("3路", list.getItemAtPosition(2));
        search(launcher, "9");
        // No line name holds "9", so the earlier four results must be replaced by an empty list
        // rather than kept.
        await(() -> list.getCount() == 0);
    }

    @Test
    public void openingACityLineShowsItsStationsAndBuses() throws Exception {
        BusOnLineActivity screen = open("1路");
        assertEquals("1路", screen.getSupportActionBar().getTitle());
        assertEquals("火车站 -> 大学城", text(screen, R.id.route_info));
        assertEquals("首 06:30 末 22:00 票价 2", text(screen, R.id.line_info));
        // The strip mixes the eight station names with one 车 entry for each of the three buses.
        assertEquals(Arrays.asList("火车站", "车", "五一广场", "黄兴路", "车", "南门口", "车", "天心阁", "湘雅医院", "麓山南路", "大学城"), strip(screen));
        // Measured to the second-to-last station, order 7: buses at 5, 4 and 2.
        assertEquals("湘A10005", text(screen, R.id.first_bus_time));
        // Stops away is the target order minus the bus order: 7 - 5 = 2, 7 - 4 = 3 and 7 - 2 = 5,
        // nearest bus first, with the plate shown in the time field.
        assertEquals("2站", text(screen, R.id.first_bus_station));
        assertEquals("湘A10004", text(screen, R.id.second_bus_time));
        assertEquals("3站", text(screen, R.id.second_bus_station));
        assertEquals("湘A10002", text(screen, R.id.third_bus_time));
        assertEquals("5站", text(screen, R.id.third_bus_station));
    }

    @Test
    public void openingAnArrivalTimeLineAsksForAStation() throws Exception {
        BusOnLineActivity screen = open("3路");
        assertEquals("3路", screen.getSupportActionBar().getTitle());
        assertEquals("星沙 -> 橘子洲", text(screen, R.id.route_info));
        assertEquals("首 06:00 末 23:00 票价 2", text(screen, R.id.line_info));
        assertEquals(Arrays.asList("车", "星沙", "四方坪", "车", "伍家岭", "车", "开福寺", "湘江中路", "橘子洲"), strip(screen));
        // With no station chosen yet, the middle panel carries the prompt and the first and third
        // are hidden.
        assertEquals("选择站台", text(screen, R.id.second_bus_time));
        assertEquals(View.GONE, screen.findViewById(R.id.first_bus).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.third_bus).getVisibility());
    }
}
