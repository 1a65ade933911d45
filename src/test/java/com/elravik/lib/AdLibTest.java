/*
 * Robolectric tests for AdLib. Each test builds a fresh CallerActivity and hands AdLib that
 * activity's lifecycle manager, then runs posted main-thread work before checking results. The
 * tests check where the banner goes in its container and that its ad request is built from the
 * configured targeting and test devices. They also check that the enabled flag is carried to an
 * AdLib built later in the same test, that interstitials are fetched on every Nth call and show
 * depending on pause state, and that a failed load is retried. A final test checks that build
 * refuses to run without network-state permission.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elravik.wordhasit.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdLibTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks are appended in order, so an assertion checks both which events fired and
     * their sequence.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final AdLib.InterstitialAdListener mListener = new AdLib.InterstitialAdListener() {
        @Override public void onAdShown() { mEvents.add("shown"); }
        @Override public void onAdClosed() { mEvents.add("closed"); }
    };
    /**
     * Each builder() call replaces this controller, so build() and container() always act on the
     * newest activity.
     */
    private ActivityController<CallerActivity> mController;

    @Before
    public void setUp() {
        // missingNetworkPermissionThrows revokes one of these grants to make build fail.
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    private AdLib.Builder builder() {
        // setup() creates, starts and resumes the activity, so the banner container exists before
        // the library looks it up.
        mController = Robolectric.buildActivity(CallerActivity.class).setup();
        return new AdLib.Builder(mController.get())
                .setBannerAdUnitId(R.string.admob_ad_unit_id)
                .setInterstitialAdUnitId(R.string.admob_ad_unit_id)
                .setBannerAdContainer(CallerActivity.ID_CONTAINER)
                .setTestDevices(R.array.admob_test_devices);
    }

    private AdLib build(AdLib.Builder builder) {
        AdLib adLib = builder.build(mController.get().getLifecycleManager());
        // Advancing the main looper 10 ms runs the work the library posted during build, such as
        // adding and requesting the banner, before any assertion reads the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        return adLib;
    }

    private ViewGroup container() {
        return (ViewGroup) mController.get().findViewById(CallerActivity.ID_CONTAINER);
    }

    /**
     * Returns the request of the first AdView among the container's children; throwing
     * AssertionError when there is none makes the test fail with a clear message rather than a
     * null dereference.
     */
    private AdRequest bannerRequest() {
        for (int i = 0; i < container().getChildCount(); i++) {
            if (container().getChildAt(i) instanceof AdView) {
                return ((AdView) container().getChildAt(i)).getAdRequest();
            }
        }
        throw new AssertionError("no banner");
    }

    private void fetch(AdLib adLib) {
        adLib.fetchInterstitialAd(mListener);
        // Idling lets the load and show callbacks reach mListener before the caller inspects
        // mEvents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerGoesFirstInItsContainerAndLoadsWithTestDevices() {
        build(builder());
        assertTrue(container().getChildAt(0) instanceof AdView);
        // The request's test devices must equal the one-entry list read from the test-devices
        // resource array.
        assertEquals(Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB"), bannerRequest().getTestDevices());
    }

    @Test
    public void bannerGoesLastWhenAtBottom() {
        build(builder().setAdAtBottom(true));
        // With the ad at the bottom, the container's existing child keeps index 0 and the AdView
        // is appended after it at index 1.
        assertEquals(CallerActivity.ID_CONTAINER_CHILD, container().getChildAt(0).getId());
        assertTrue(container().getChildAt(1) instanceof AdView);
    }

    @Test
    public void disablingHidesTheBannerAndIsKept() {
        AdLib adLib = build(builder());
        adLib.setEnabled(false);
        assertEquals(View.GONE, container().getVisibility());

        // A second AdLib on a fresh activity reads the disabled state: the container stays GONE,
        // the AdView is still inserted but never requested, and no interstitial is fetched.
        AdLib again = build(builder());
        assertFalse(again.getEnabled());
        assertEquals(View.GONE, container().getVisibility());
        assertNull(((AdView) container().getChildAt(0)).getAdRequest());
        assertFalse(again.maybeFetchInterstitialAd(mListener));
    }

    @Test
    public void interstitialIsFetchedEveryNthCallWithTheCountKept() {
        AdLib adLib = build(builder().setInterstitialAdEveryN(3));
        assertFalse(adLib.maybeFetchInterstitialAd(mListener));
        assertFalse(adLib.maybeFetchInterstitialAd(mListener));
        // With N = 3, calls one and two return false and the third returns true.
        assertTrue(adLib.maybeFetchInterstitialAd(mListener));

        AdLib again = build(builder().setInterstitialAdEveryN(3));
        // Calls four to six, made on the new instance, again give false, false, true, so the count
        // restarts after each fetch.
        assertFalse(again.maybeFetchInterstitialAd(mListener));
        assertFalse(again.maybeFetchInterstitialAd(mListener));
        assertTrue(again.maybeFetchInterstitialAd(mListener));
    }

    @Test
    public void loadedInterstitialShowsWhenResumedAndWaitsWhilePaused() {
        AdLib adLib = build(builder());
        fetch(adLib);
        assertEquals(Arrays.asList("shown", "closed"), mEvents);

        // While paused, a fetch records "shown" with no "closed"; after resume, another fetch adds
        // "shown" and "closed", for three events in all.
        mController.pause();
        mEvents.clear();
        fetch(adLib);
        assertEquals(Arrays.asList("shown"), mEvents);
        mController.resume();
        fetch(adLib);
        assertEquals(Arrays.asList("shown", "shown", "closed"), mEvents);
    }

    @Test
    public void aFailedInterstitialLoadIsRetriedByTheNextFetch() {
        AdLib.Builder offline = builder();
        ConnectivityManager cm = (ConnectivityManager) mController.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored after the offline attempt.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AdLib adLib = build(offline);
        fetch(adLib);
        // With no active network the load fails and the listener hears nothing.
        assertEquals(0, mEvents.size());

        shadowOf(cm).setActiveNetworkInfo(network);
        fetch(adLib);
        assertEquals(Arrays.asList("shown", "closed"), mEvents);
    }

    @Test
    public void targetingGoesIntoTheRequestOnlyWhenSet() {
        build(builder());
        // Without targeting the request carries gender 0 and no birthday.
        assertEquals(0, bannerRequest().getGender());
        assertNull(bannerRequest().getBirthday());

        AdLib adLib = build(builder());
        adLib.setTargetGender(AdLib.GENDER_FEMALE).setTargetBirthday(new Date(86400000L));
        // Targeting set on the earlier instance only shows up in a banner built afterwards,
        // because the first banner was requested before it was set; 86,400,000 ms is one day past
        // the epoch.
        build(builder());
        assertEquals(AdLib.GENDER_FEMALE, bannerRequest().getGender());
        assertEquals(new Date(86400000L), bannerRequest().getBirthday());

        // A gender value the library does not know leaves the next request's gender at 0.
        adLib.setTargetGender(7);
        build(builder());
        assertEquals(0, bannerRequest().getGender());
    }

    @Test
    public void missingNetworkPermissionThrows() {
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            // build must throw IllegalStateException; fail() is reached only if it returns.
            builder().build(mController.get().getLifecycleManager());
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
