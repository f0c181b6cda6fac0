/*
 * Calls CSHttpUtils directly against the local servers and collects each callback into holders
 * that other threads can fill, polling with await until the replies arrive. One test checks that
 * the encrypted station and bus queries answer for the line and station they carry. The other
 * checks that a one-way line, a refresh for a line set on GatewaySwitch, and a search that matches
 * no line each still call back, with null.
 */
package com.pelbedex.tong.utils;

import com.pelbedex.tong.model.SZLineBusData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static com.pelbedex.tong.AppDriver.await;
import static com.pelbedex.tong.AppDriver.startServers;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CSHttpUtilsTest {
    @Before
    public void setUp() throws Exception {
        startServers();
    }

    @Test
    public void encryptedQueriesAnswerForTheLineAndStationTheyCarry() throws Exception {
        final AtomicReference<SZLineBusData> stations = new AtomicReference<>();
        CSHttpUtils.searchBus("1路", 1, stations::set);
        await(() -> stations.get() != null);
        assertEquals(8, stations.get().getStations().size());
        // Direction 1 starts at 大学城, the end of the 火车站 -> 大学城 route checked in the activity test.
        assertEquals("大学城", stations.get().getStations().get(0).getSn());
        assertEquals("1路", stations.get().getOtherlines().get(0).getLineId());

        // Station 6 of the way up has buses at 5, 4 and 2; the query asks for two.
        final AtomicReference<SZLineBusData> buses = new AtomicReference<>();
        CSHttpUtils.searchBusToStatus("1010-6", "1010", buses::set);
        await(() -> buses.get() != null);
        // Of the buses at 5, 4 and 2, the carnum limit keeps only the two nearest, and they come
        // back with orders 1 and 2.
        assertEquals(2, buses.get().getBuses().size());
        assertEquals(1, buses.get().getBuses().get(0).getOrder());
        assertEquals(2, buses.get().getBuses().get(1).getOrder());
    }

    @Test
    public void queriesWithoutTwoStationsOrAnyLineStillCallBackWithNull() throws Exception {
        // A thread-safe list, because the callbacks may add to it while await reads its size.
        final List<SZLineBusData> replies = new CopyOnWriteArrayList<>();
        // 2路 runs one way only: the other direction has no stations.
        CSHttpUtils.searchBus("2路", 1, replies::add);
        SZLineBusData.Line line = new SZLineBusData.Line();
        line.setName("2路");
        GatewaySwitch.getInstance().setLine(line);
        GatewaySwitch.getInstance().setDirection(1);
        CSHttpUtils.refreshBusToStatus("1020-1", "1020", replies::add);
        // No line's name holds "9".
        CSHttpUtils.searchBusRich("9", 0, replies::add);
        // The three queries are in flight together, so replies are counted rather than matched to
        // their callers; their order does not matter since all three are null.
        await(() -> replies.size() == 3);
        assertEquals(Arrays.asList(null, null, null), replies);
    }
}
