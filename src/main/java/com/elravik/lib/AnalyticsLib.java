package com.elravik.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.XmlRes;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static analytics wrapper. Every track call is a no-op until build has run.
 */
public final class AnalyticsLib {

    private static final String TAG = "AnalyticsLib";

    /**
     * Keys whose events go out at most once per day. A null key throws, since TreeSet uses natural
     * ordering.
     */
    private static final Set<String> sThrottle = new TreeSet<String>();
    private static StandardExceptionParser sStandardExceptionParser;
    private static SharedPreferences sSharedPreferences;
    private static Tracker sTracker;

    @SuppressLint("MissingPermission")
    public static void build(Context pContext, @XmlRes int pXmlResourceId) {
        if (pContext == null) { throw new IllegalArgumentException(); }
        // 0 is not a valid resource id.
        if (pXmlResourceId == 0) { throw new IllegalArgumentException(); }
        sSharedPreferences = pContext.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        sStandardExceptionParser = new StandardExceptionParser(pContext.getApplicationContext(), null);
        sTracker = GoogleAnalytics.getInstance(pContext)
                .newTracker(pXmlResourceId);
    }

    private AnalyticsLib() {}

    public static void throttle(String pKey) {
        sThrottle.add(pKey);
    }

    /**
     * Stores the day of year per key. A first call on day 45 records 45 and passes, later calls
     * that day are blocked, and day 46 passes. The year is ignored, so day 45 a year later also
     * blocks unless another day's call came between.
     */
    private static boolean isThrottled(String pKey) {
        boolean isThrottled;
        if (!sThrottle.contains(pKey)) {
            isThrottled = false;
        } else {
            final SharedPreferences lSharedPreferences = sSharedPreferences;
            final String lLastKey = "last." + pKey;
            final int lLast = lSharedPreferences.getInt(lLastKey, 0);
            final Calendar lNow = Calendar.getInstance();
            final int now = lNow.get(Calendar.DAY_OF_YEAR);
            isThrottled = (lLast == now);
            if (!isThrottled) {
                // Written only when the event passes, so the first event of each day is sent.
                lSharedPreferences.edit().putInt(lLastKey, now).apply();
            }
        }
        return isThrottled;
    }

    public static void trackAverage(String pName, long pValue) {
        if ((sTracker != null)
                && !isThrottled(pName)) {
            LogX.d(TAG, "trackAverage: '" + pName + "' " + pValue);
            sTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Value")
                .setAction("Average")
                .setLabel(pName)
                .setValue(pValue)
                .build());
        }
    }

    public static void trackCount(String pName) {
        if ((sTracker != null)
                && !isThrottled(pName)) {
            LogX.d(TAG, "trackCount: '" + pName + "'");
            sTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Value")
                .setAction("Count")
                .setLabel(pName)
                .setValue(1)
                .build());
        }
    }

    public static void trackException(String pDescription, Throwable pThrowable) {
        if (sTracker != null) {
            final String lDescription = sStandardExceptionParser.getDescription(Thread.currentThread().getName(), pThrowable);
            sTracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(pDescription + lDescription)
                    .setFatal(false)
                    .build());
        }
    }

    public static void trackPurchase(String pSku, String pOrderId) {
        if (sTracker != null) {
            LogX.d(TAG, "trackPurchase");
            final String currencyCode = "USD";
            sTracker.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(pOrderId)
                    .setAffiliation("In-app Store")
                    .setRevenue(1.0)
                    .setTax(0.15)
                    .setShipping(0.30)
                    .setCurrencyCode(currencyCode)
                    .build());
            // The item hit shares pOrderId with the transaction hit, so the two are linked.
            sTracker.send(new HitBuilders.ItemBuilder()
                    .setTransactionId(pOrderId)
                    .setName(pSku)
                    .setSku(pSku)
                    .setCategory("In-app purchase")
                    .setPrice(1.0)
                    .setQuantity(1)
                    .setCurrencyCode(currencyCode)
                    .build());
        }
    }
}
