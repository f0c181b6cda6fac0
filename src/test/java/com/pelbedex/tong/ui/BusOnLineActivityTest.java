package com.pelbedex.tong.ui;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.pelbedex.tong.DBHelper;
import com.pelbedex.tong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.pelbedex.tong.AppDriver.await;
import static com.pelbedex.tong.AppDriver.open;
import static com.pelbedex.tong.AppDriver.startServers;
import static com.pelbedex.tong.AppDriver.strip;
import static com.pelbedex.tong.AppDriver.tab;
import static com.pelbedex.tong.AppDriver.tapLine;
import static com.pelbedex.tong.AppDriver.tapStation;
import static com.pelbedex.tong.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Android framework and the shadows used for toasts, started activities
 * and drawables.
 */
@RunWith(RobolectricTestRunner.class)
public class BusOnLineActivityTest {
    @Before
    public void setUp() throws Exception {
        // startServers skips its work once cs.url is set, so every test after the first reuses the
        // same servers.
        startServers();
    }

    @Test
    public void refreshRedrawsTheHeaderAndTheStrip() throws Exception {
        final BusOnLineActivity screen = open("1路");
        tapStation(screen, 0, 8);
        await(() -> text(screen, R.id.second_bus_time).equals("尚未发车"));
        // Before any refresh the strip draws only the eight names, so no bus mark appears.
        assertEquals(Arrays.asList("火车站", "五一广场", "黄兴路", "南门口", "天心阁", "湘雅医院", "麓山南路", "大学城"), strip(screen));
        ((TextView) screen.findViewById(R.id.route_info)).setText("");
        ((TextView) screen.findViewById(R.id.line_info)).setText("");
        // Tab 0 refreshes. The header texts were cleared above, so matching them again proves the
        // refresh rewrote them.
        tab(screen, 0);
        await(() -> text(screen, R.id.route_info).equals("火车站 -> 大学城"));
        assertEquals("首 06:30 末 22:00 票价 2", text(screen, R.id.line_info));
        // BusLineView draws each station's "车" before its name, so the marks belong to 五一广场, 南门口
        // and 天心阁.
        assertEquals(Arrays.asList("火车站", "车", "五一广场", "黄兴路", "车", "南门口", "车", "天心阁", "湘雅医院", "麓山南路", "大学城"), strip(screen));
    }

    @Test
    public void aReplyWithoutStationsAsksToRetry() throws Exception {
        final BusOnLineActivity screen = open("1路");
        // The server knows 4路 but has no stations for it: the launcher can't open it ...
        SearchLineActivity launcher = tapLine("4路");
        await(() -> "请重试一下!".equals(ShadowToast.getTextOfLatestToast()));
        // No Intent was started, so no screen opened for 4路.
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
        // ... and, as the current line of the city server now, no refresh gets stations either.
        ShadowToast.reset();
        // The toast was reset above, so this await waits for the refresh's own toast rather than
        // the launcher's.
        tab(screen, 0);
        await(() -> "请重试一下!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("火车站 -> 大学城", text(screen, R.id.route_info));
    }

    @Test
    public void switchingDirectionShowsTheOtherWayUnlessTheLineIsOneWay() throws Exception {
        final BusOnLineActivity screen = open("1路");
        // Tab 1 switches direction, which reverses both the header and the station order on the
        // strip.
        tab(screen, 1);
        await(() -> text(screen, R.id.route_info).equals("大学城 -> 火车站"));
        assertEquals(Arrays.asList("大学城", "麓山南路", "车", "湘雅医院", "天心阁", "南门口", "黄兴路", "五一广场", "火车站"), strip(screen));

        BusOnLineActivity oneWay = open("2路");
        tab(oneWay, 1);
        // No await comes before this check, so the one-way refusal is expected at once, on the tap
        // itself.
        assertEquals("该线路为单程线", ShadowToast.getTextOfLatestToast());
        assertEquals("汽车西站 -> 汽车东站", text(oneWay, R.id.route_info));
    }

    @Test
    public void favouriteStoresTheLineAndASecondTapRemovesIt() throws Exception {
        BusOnLineActivity screen = open("1路");
        assertEquals(R.drawable.favorites, storeIcon(screen));
        tab(screen, 2);
        assertEquals("收藏成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.star_disable, storeIcon(screen));
        assertEquals(1, storedLines(screen));

        // A new screen built from the same Intent shows the stored icon, so stored state is read
        // back when the screen is set up.
        BusOnLineActivity reopened = Robolectric.buildActivity(BusOnLineActivity.class, screen.getIntent()).setup().get();
        assertEquals(R.drawable.star_disable, storeIcon(reopened));

        tab(screen, 2);
        assertEquals("已取消收藏！", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.favorites, storeIcon(screen));
        assertEquals(0, storedLines(screen));
    }

    @Test
    public void tappingACityStationShowsTheBusesBeforeIt() throws Exception {
        final BusOnLineActivity screen = open("1路");
        tapStation(screen, 0, 8);
        // Station 0 has no bus before it: the middle pane reads "尚未发车" and the first pane is
        // hidden.
        await(() -> text(screen, R.id.second_bus_time).equals("尚未发车"));
        assertEquals(View.GONE, screen.findViewById(R.id.first_bus).getVisibility());

        // One bus: its plate and stops in the middle pane.
        tapStation(screen, 2, 8);
        await(() -> text(screen, R.id.second_bus_time).equals("湘A10002"));
        assertEquals("1站", text(screen, R.id.second_bus_station));

        tapStation(screen, 3, 8);
        await(() -> text(screen, R.id.first_bus_time).equals("湘A10004"));
        assertEquals("即将到站", text(screen, R.id.first_bus_station));
        // With two buses, the first and third panes are filled and the middle pane is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.second_bus).getVisibility());
        assertEquals("湘A10002", text(screen, R.id.third_bus_time));
        assertEquals("2站", text(screen, R.id.third_bus_station));

        tapStation(screen, 5, 8);
        // Nearest bus first. 湘A10005 is at station 4, one stop away, 湘A10004 is at station 3 and
        // 湘A10002 at station 1.
        await(() -> text(screen, R.id.first_bus_time).equals("湘A10005"));
        assertEquals("1站", text(screen, R.id.first_bus_station));
        assertEquals("湘A10004", text(screen, R.id.second_bus_time));
        assertEquals("2站", text(screen, R.id.second_bus_station));
        assertEquals("湘A10002", text(screen, R.id.third_bus_time));
        assertEquals("4站", text(screen, R.id.third_bus_station));
    }

    @Test
    public void tappingAnArrivalTimeStationShowsMinutesAndStops() throws Exception {
        final BusOnLineActivity screen = open("3路");
        tapStation(screen, 4, 6);
        await(() -> text(screen, R.id.first_bus_time).equals("2分钟"));
        // Two buses stand at station 4: the panes show one of them, then the buses behind.
        assertEquals("即将到站", text(screen, R.id.first_bus_station));
        // Still on its way to station 3: one minute more than its stops take.
        assertEquals("5分钟", text(screen, R.id.second_bus_time));
        assertEquals("1站", text(screen, R.id.second_bus_station));
        assertEquals("8分钟", text(screen, R.id.third_bus_time));
        assertEquals("3站", text(screen, R.id.third_bus_station));
    }

    @Test
    public void theBackArrowClosesTheScreen() throws Exception {
        BusOnLineActivity screen = open("1路");
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The navigation button is found by its type, and clicking it should finish the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    /**
     * Returns the drawable resource that the store tab shows, as Robolectric recorded it.
     */
    private static int storeIcon(BusOnLineActivity screen) {
        Drawable icon = ((AHBottomNavigation) screen.findViewById(R.id.bottom_navigation)).getItem(2).getDrawable(screen);
        return shadowOf(icon).getCreatedFromResId();
    }

    /**
     * Counts the rows in line_collection. The try block closes the database afterwards.
     */
    private static long storedLines(BusOnLineActivity screen) {
        try (SQLiteDatabase db = new DBHelper(screen).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "line_collection");
        }
    }
}
