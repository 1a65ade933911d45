/*
 * Exercises ShareLib under Robolectric. Each test builds a ShareLib through builder, whose
 * listener appends every result to mResults. It then shares by menu item or by share(), checks the
 * started intent and the screenshot behind its Uri, and sends back an activity result. Before any
 * share, setUp must clear FileProvider's static root cache and build the activity, and
 * installReceiver must register a handler so the package manager can resolve the intent. Analytics
 * hits are read back from the newest tracker through lastHit.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareLibTest {
    /**
     * Any id works, as long as the same value goes to setShareMenuItemId and to the RoboMenuItem
     * that is selected.
     */
    private static final int SHARE_ITEM = 21;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Holds each ok flag passed to onShareComplete, in call order, so a test can check both how
     * many results came and what they were.
     */
    private final List<Boolean> mResults = new ArrayList<>();
    private CallerActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots statically, while each test gets a new data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so access is opened before reading it, and get(null) reads the static
        // field itself.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup() takes the activity through create, start and resume, so its views have sizes
        // before a screenshot is taken.
        mActivity = Robolectric.buildActivity(CallerActivity.class).setup().get();
    }

    /** The host's part: an app that takes this kind of intent. */
    private void installReceiver(String action, String scheme) throws Exception {
        ComponentName receiver = new ComponentName("receiver", "receiver.Share");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a null scheme the filter matches on action and category alone, which suits
        // ACTION_CHOOSER. With a scheme it also needs that data scheme and an image type, so an
        // ACTION_SEND carrying a content Uri typed image/jpeg resolves.
        if (scheme != null) {
            filter.addDataScheme(scheme);
            filter.addDataType("image/*");
        }
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(receiver);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(receiver, filter);
    }

    /**
     * Callers chain further options onto this and call build with the activity's lifecycle
     * manager.
     */
    private ShareLib.Builder builder(int mode) {
        return new ShareLib.Builder(mActivity).setShareMode(mode).setShareListener(new ShareLib.ShareListener() {
            @Override
            public void onShareComplete(boolean ok) {
                mResults.add(ok);
            }
        });
    }

    private Bitmap read(Uri uri) throws Exception {
        // The content resolver routes the Uri to whichever provider serves it, and
        // try-with-resources closes the stream even if decoding throws.
        try (InputStream in = mApp.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * back counts from the end of the newest tracker's hits: with hits [a, b, c], lastHit(1) is c
     * and lastHit(2) is index 3 - 2 = 1, which is b.
     */
    private Map<String, String> lastHit(int back) {
        List<Tracker> trackers = GoogleAnalytics.getInstance(mApp).getTrackers();
        List<Map<String, String>> hits = trackers.get(trackers.size() - 1).getHits();
        return hits.get(hits.size() - back);
    }

    @Test
    public void menuItemSharesTheScreenThroughAChooserAndReportsTheResult() throws Exception {
        // Only a chooser handler exists, so the share must go out as ACTION_CHOOSER wrapping the
        // send intent.
        installReceiver(Intent.ACTION_CHOOSER, null);
        // setMaxDimension(0) is paired with the check below that the shot keeps the decor view's
        // full width, and setExcludeViewId names the view expected to be blacked out.
        builder(ShareLib.SHARE_MODE_CONTENT_PROVIDER).setShareMenuItemId(SHARE_ITEM).setMaxDimension(0)
                .setExcludeViewId(CallerActivity.ID_EXCLUDED, true).build(mActivity.getLifecycleManager());
        // The assertion requires the lifecycle manager to report the share item as handled.
        assertTrue(mActivity.getLifecycleManager().onOptionsItemSelected(new RoboMenuItem(SHARE_ITEM)));

        // The ACTION_SEND intent travels inside the chooser as EXTRA_INTENT, and in content
        // provider mode the image Uri is carried in EXTRA_STREAM.
        Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.elravik.wordhasit.file_provider/screenshots/Word%20Has%20It.jpg", uri.toString());
        Bitmap shot = read(uri);
        View root = mActivity.getWindow().getDecorView();
        assertEquals(root.getWidth(), shot.getWidth());
        int[] excluded = new int[2];
        mActivity.findViewById(CallerActivity.ID_EXCLUDED).getLocationOnScreen(excluded);
        // The excluded view is blacked out, and the app name stamped on it in white.
        assertTrue((shot.getPixel(excluded[0] + 2, excluded[1] + 2) & 0xFFFFFF) < 0x202020);
        // Masking with 0xFFFFFF drops alpha, so only RGB is compared. A pixel just inside the
        // excluded view's top-left corner must be near black, while one just above it must not be,
        // so the black box ends at the view's edge.
        assertTrue((shot.getPixel(excluded[0] + 2, excluded[1] - 2) & 0xFFFFFF) > 0x202020);
        boolean stamped = false;
        // Scans 100 pixels along the row 30 pixels into the excluded view; & 0xFF keeps the blue
        // channel, and any value above 0xC0 counts as the white stamp.
        for (int x = excluded[0]; x < excluded[0] + 100; x++) {
            stamped |= (shot.getPixel(x, excluded[1] + 30) & 0xFF) > 0xC0;
        }
        assertTrue(stamped);

        // A RESULT_OK for the chooser must reach the listener once with true and record a
        // Share.OkPct hit of 100 as the second-newest hit.
        shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, mResults.size());
        assertTrue(mResults.get(0));
        assertEquals("Share.OkPct", lastHit(2).get("label"));
        assertEquals("100", lastHit(2).get("value"));
    }

    @Test
    public void streamProviderSharesDirectlyAScaledShotUnderAUniqueName() throws Exception {
        // A direct ACTION_SEND handler for content Uris is installed, since
        // setShareWithoutChooser(true) starts no chooser.
        installReceiver(Intent.ACTION_SEND, "content");
        ShareLib shareLib = builder(ShareLib.SHARE_MODE_STREAM_PROVIDER).setShareWithoutChooser(true)
                .setUseUniqueFilenames(true).setMaxDimension(200).build(mActivity.getLifecycleManager());
        assertTrue(shareLib.share());

        Intent send = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // In stream provider mode the test expects the Uri as the intent's data, not as
        // EXTRA_STREAM, along with an explicit image/jpeg type.
        Uri uri = send.getData();
        // With unique filenames the name gains a hyphen and a lowercase hex suffix before .jpg,
        // and the spaces appear encoded as %20.
        assertTrue(uri.toString().matches("content://com\\.elravik\\.wordhasit\\.stream_provider/screenshots/Word%20Has%20It-[0-9a-f]+\\.jpg"));
        Bitmap shot = read(uri);
        // The larger of width and height must come out at exactly 200, so the shot is scaled down
        // to the set dimension.
        assertEquals(200, Math.max(shot.getWidth(), shot.getHeight()));

        // A cancelled result must give the listener false; the hit before last then carries 0 and
        // the newest carries 100.
        shadowOf(mActivity).receiveResult(send, Activity.RESULT_CANCELED, null);
        assertFalse(mResults.get(0));
        assertEquals("0", lastHit(2).get("value"));
        assertEquals("100", lastHit(1).get("value"));
    }

    @Test
    public void clearRemovesTheFixedFileOrEveryScreenshot() throws Exception {
        // Both modes below write into this folder, so its file count tracks what share and clear
        // leave behind.
        File dir = new File(mApp.getFilesDir(), "screenshots");
        installReceiver(Intent.ACTION_CHOOSER, null);
        ShareLib unique = builder(ShareLib.SHARE_MODE_STREAM_PROVIDER).setUseUniqueFilenames(true)
                .build(mActivity.getLifecycleManager());
        // fixed uses the default naming, so its file has no hex suffix, which is how the two files
        // are told apart below.
        ShareLib fixed = builder(ShareLib.SHARE_MODE_STREAM_PROVIDER).build(mActivity.getLifecycleManager());
        assertTrue(unique.share());
        assertTrue(fixed.share());
        assertEquals(2, dir.list().length);

        // clear on the fixed-name instance removes only its own file, leaving the unique one,
        // whose name starts with "Word Has It-".
        fixed.clear();
        assertEquals(1, dir.list().length);
        assertTrue(dir.list()[0].startsWith("Word Has It-"));
        fixed.share();
        // clear on the unique-name instance must empty the whole folder, including the fixed file
        // the share just above recreated.
        unique.clear();
        assertEquals(0, dir.list().length);
    }

    @Test
    public void nothingIsSharedWithoutAReceiverOrAMediaStore() {
        // No receiver is installed in this test, so no share intent can resolve.
        ShareLib shareLib = builder(ShareLib.SHARE_MODE_CONTENT_PROVIDER).build(mActivity.getLifecycleManager());
        assertFalse(shareLib.share());
        assertFalse(builder(ShareLib.SHARE_MODE_MEDIA_STORE).build(mActivity.getLifecycleManager()).share());
        // shareRaw(null) must return false without throwing, and none of these three calls may
        // start an activity.
        assertFalse(shareLib.shareRaw(null));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
