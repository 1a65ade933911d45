/*
 * Robolectric tests for the static AnalyticsLib, which read back the hits recorded on the newest
 * GoogleAnalytics tracker. The tests check the action, label, value, exception and transaction
 * fields each track call produces, and that every call does nothing while the library's tracker
 * field is null. They also check throttling: a throttled key sends once per day, judged by the day
 * of the year stored under "last.<key>" in the "AnalyticsLib" shared preferences.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsLibTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The application built the library on start; this is the tracker it made. */
    private List<Map<String, String>> hits() {
        List<Tracker> trackers = GoogleAnalytics.getInstance(mApp).getTrackers();
        // An empty tracker list would throw IndexOutOfBoundsException here.
        return trackers.get(trackers.size() - 1).getHits();
    }

    @Test
    public void countAverageExceptionAndPurchaseReachTheTracker() {
        AnalyticsLib.trackCount("level");
        AnalyticsLib.trackAverage("score", 42);
        AnalyticsLib.trackException("load: ", new IllegalStateException("broken"));
        AnalyticsLib.trackPurchase("coins", "order-1");

        List<Map<String, String>> hits = hits();
        assertEquals("Count", hits.get(0).get("action"));
        assertEquals("level", hits.get(0).get("label"));
        assertEquals("Average", hits.get(1).get("action"));
        assertEquals("42", hits.get(1).get("value"));
        // The description is the given prefix, the exception's simple class name and its message
        // in parentheses; "fatal" is "false".
        assertTrue(hits.get(2).get("description").startsWith("load: IllegalStateException (broken)"));
        assertEquals("false", hits.get(2).get("fatal"));
        // trackPurchase yields two hits, at indexes 3 and 4: both carry the order id, and the
        // second also carries the sku.
        assertEquals("order-1", hits.get(3).get("transactionId"));
        assertEquals("order-1", hits.get(4).get("transactionId"));
        assertEquals("coins", hits.get(4).get("sku"));
    }

    @Test
    public void everyTrackCallIsANoOpBeforeBuild() throws Exception {
        // Reflection clears the private static tracker; hits() still reads the application's
        // tracker, so an empty list shows that none of the four calls reached it.
        Field tracker = AnalyticsLib.class.getDeclaredField("sTracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        AnalyticsLib.trackCount("level");
        AnalyticsLib.trackAverage("score", 1);
        AnalyticsLib.trackException("load: ", new RuntimeException());
        AnalyticsLib.trackPurchase("coins", "order-1");
        assertTrue(hits().isEmpty());
    }

    @Test
    public void throttledKeySendsOnceADay() {
        AnalyticsLib.throttle("daily");
        AnalyticsLib.trackCount("daily");
        AnalyticsLib.trackCount("daily");
        AnalyticsLib.trackAverage("daily", 3);
        // After throttle, two counts and one average on "daily" send only one hit.
        assertEquals(1, hits().size());

        int yesterday = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1;
        // Storing yesterday's day of the year makes the last send a day old, so one more "daily"
        // hit goes through; "other" is not throttled and sends twice, for 1 + 1 + 2 = 4 hits.
        mApp.getSharedPreferences("AnalyticsLib", 0).edit().putInt("last.daily", yesterday).apply();
        AnalyticsLib.trackCount("daily");
        AnalyticsLib.trackCount("other");
        AnalyticsLib.trackCount("other");
        assertEquals(4, hits().size());
    }
}
