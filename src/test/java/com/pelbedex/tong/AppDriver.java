package com.pelbedex.tong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.pelbedex.tong.ui.BusOnLineActivity;
import com.pelbedex.tong.ui.SearchLineActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.BusServers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user would, against the stand-in servers. */
public class AppDriver {
    /** Starts the stand-in once for the whole run and points the app's settings at it. */
    public static void startServers() throws Exception {
        if (System.getProperty("cs.url") == null) {
            for (Map.Entry<String, String> setting : BusServers.start(0).settings().entrySet()) {
                System.setProperty(setting.getKey(), setting.getValue());
            }
        }
    }

    /** Lets worker threads and the main looper run until done holds, for five seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void search(SearchLineActivity launcher, String name) {
        ((EditText) launcher.findViewById(R.id.line_name)).setText(name);
        launcher.findViewById(R.id.search).performClick();
    }

    /** Searches the line by its name on a new launcher and taps it in the list. */
    public static SearchLineActivity tapLine(String name) throws InterruptedException {
        SearchLineActivity launcher = Robolectric.buildActivity(SearchLineActivity.class).setup().get();
        final ListView list = (ListView) launcher.findViewById(R.id.line_list);
        search(launcher, name);
        await(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        return launcher;
    }

    /** Taps the line on the launcher and opens the screen it starts. */
    public static BusOnLineActivity open(String name) throws InterruptedException {
        final SearchLineActivity launcher = tapLine(name);
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(BusOnLineActivity.class, intent).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void tab(Activity screen, int position) {
        ((AHBottomNavigation) screen.findViewById(R.id.bottom_navigation)).setCurrentItem(position);
    }

    /** Taps the station at index on the strip, which holds count stations. */
    public static void tapStation(Activity screen, int index, int count) {
        android.view.View strip = screen.findViewById(R.id.bus_line);
        float x = strip.getWidth() * (index + 0.5f) / count;
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /** The texts the strip draws, left to right: station names, and "车" before a station with a bus. */
    public static List<String> strip(Activity screen) {
        final List<String> drawn = new ArrayList<>();
        screen.findViewById(R.id.bus_line).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }
}
