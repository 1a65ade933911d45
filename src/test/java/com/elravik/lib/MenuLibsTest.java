/*
 * Tests two menu helpers through the LifecycleManager of a set-up CallerActivity, using a RoboMenu
 * that holds a rate item and a privacy policy item. RateLib's item opens a store listing through
 * ACTION_VIEW, but only when the package manager resolves that exact URI; a test supplies the
 * resolution with installStore. Hiding after a rating shows up on the next onPrepareOptionsMenu.
 * The installer package decides which listing URI is used, and PrivacyPolicyLib's item opens its
 * page with ACTION_VIEW.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuLibsTest {
    private static final int RATE_ITEM = 11;
    private static final int POLICY_ITEM = 12;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private CallerActivity mActivity;
    private RoboMenu mMenu;

    @Before
    public void setUp() {
        // setup() drives the activity to the resumed state, so the menu calls act on a live
        // activity.
        mActivity = Robolectric.buildActivity(CallerActivity.class).setup().get();
        mMenu = new RoboMenu(mActivity);
        mMenu.add(0, RATE_ITEM, 0, "Rate");
        mMenu.add(0, POLICY_ITEM, 0, "Privacy policy");
    }

    /** The host's part: a store app that opens this kind of listing. */
    private void installStore(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "Listing";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    private RateLib rateLib(boolean hideAfterRating) {
        // Turning the build-time option off leaves the menu item as the only path these tests
        // exercise.
        return new RateLib.Builder(mActivity).setMaybeRateOnBuild(false)
                .setRateMenuItemId(RATE_ITEM, hideAfterRating).build(mActivity.getLifecycleManager());
    }

    private MenuItem rateItem() {
        // The item's visibility is set during onPrepareOptionsMenu, so prepare has to run before
        // the flag is read.
        mActivity.getLifecycleManager().onPrepareOptionsMenu(mMenu);
        return mMenu.findItem(RATE_ITEM);
    }

    @Test
    public void rateMenuItemOpensTheListingAndHidesAfterRating() {
        installStore("market://details?id=com.elravik.wordhasit");
        rateLib(true);
        assertTrue(rateItem().isVisible());
        // A true result means RateLib claimed the item and started the listing activity.
        assertTrue(mActivity.getLifecycleManager().onOptionsItemSelected(mMenu.findItem(RATE_ITEM)));
        assertEquals("market://details?id=com.elravik.wordhasit",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
        // Because hideAfterRating was true, the prepare after a selection hides the item.
        assertFalse(rateItem().isVisible());
    }

    @Test
    public void rateMenuItemStaysWhenNotAskedToHide() {
        installStore("market://details?id=com.elravik.wordhasit");
        rateLib(false);
        mActivity.getLifecycleManager().onOptionsItemSelected(mMenu.findItem(RATE_ITEM));
        assertTrue(rateItem().isVisible());
    }

    @Test
    public void installerPicksTheStore() {
        // With this installer recorded, the library builds a listing URI with a different scheme.
        // It reports false until a handler for exactly that URI is installed.
        mApp.getPackageManager().setInstallerPackageName(mApp.getPackageName(), "com.amazon.venezia");
        RateLib rateLib = rateLib(true);
        assertFalse(rateLib.openAppStoreListing());
        installStore("amzn://apps/android?p=com.elravik.wordhasit");
        assertTrue(rateLib.openAppStoreListing());
        assertEquals("amzn://apps/android?p=com.elravik.wordhasit",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyPolicyMenuItemOpensThePolicyPage() {
        new PrivacyPolicyLib.Builder(mActivity).setPrivacyPolicyMenuItemId(POLICY_ITEM)
                .build(mActivity.getLifecycleManager());
        // No RateLib is built in this test, so no listener claims the rate item and the manager
        // returns false.
        assertFalse(mActivity.getLifecycleManager().onOptionsItemSelected(mMenu.findItem(RATE_ITEM)));
        assertTrue(mActivity.getLifecycleManager().onOptionsItemSelected(mMenu.findItem(POLICY_ITEM)));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://policy-host.example/privacypolicy.html", intent.getDataString());
    }
}
