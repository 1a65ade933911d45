/*
 * Captures the host activity's window as a JPEG, optionally blacks out one view, scales and
 * compresses the image, then hands it to other apps through an ACTION_SEND intent. A Builder
 * collects the options, gets a request code from a LifecycleManager and registers the built
 * instance there as a lifecycle listener. share() runs the pipeline: getScreenshotJpeg produces
 * the bytes, shareRaw picks a storage path by mode, and each path ends in shareUri, which starts
 * the share activity. The outcome arrives later in onActivityResult, which records analytics and
 * calls the listener. Screenshot files live in a private screenshots directory, and clear()
 * removes them.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The constructor is private, so instances come only from Builder, and every option is fixed once
 * build() returns.
 */
public final class ShareLib extends BaseLifecycleListener {

    private static final String TAG = "ShareLib";

    // Sharing mechanism.
    // MODE_CONTENT_PROVIDER:
    // Shares a jpeg using an <android.support.v4.content.FileProvider>.
    // MODE_STREAM_PROVIDER:
    // Shares a jpeg using a stream provider under "<package>.stream_provider".
    // MODE_MEDIA_STORE:
    // Standard media store thingy. Not preferred because it will persist all shared jpegs to the
    // user's media library.
    public static final int SHARE_MODE_CONTENT_PROVIDER = 1;
    /**
     * These three values are the only ones setShareMode accepts; any other integer, including 2,
     * makes it throw.
     */
    public static final int SHARE_MODE_MEDIA_STORE = 3;
    public static final int SHARE_MODE_STREAM_PROVIDER = 4;

    /**
     * Called only from onActivityResult, so it fires only for shares whose activity was actually
     * started; a false return from share() never reaches it.
     */
    public interface ShareListener {
        // Gives client feedback on whether sharing succeeded. Share will be considered (and
        // analytics recorded) successful when startActivit*ForResult() result code is RESULT_OK.
        void onShareComplete(boolean ok);
    }

    public static final class Builder {
        /**
         * The activity is kept so the share can be started for a result; mContext is the
         * application context and is used for resources, files and the package manager.
         */
        private final Activity mActivity;
        private final Context mContext;
        /**
         * Stays unset until build() fills it, just before constructing the instance that copies
         * it.
         */
        private int mShareActivityRequestCode;

        /**
         * Zero means unset, and shareUri then falls back to DEFAULT_SHARE_TITLE.
         */
        @StringRes private int mShareDialogTitleStringResourceId = 0;
        /**
         * Zero means no menu item triggers sharing; onOptionsItemSelected checks for zero before
         * comparing IDs.
         */
        @IdRes private int mShareMenuItemId = 0;

        private int mImageQuality = DEFAULT_IMAGE_QUALITY;
        private int mMaxDimension = DEFAULT_MAX_DIMENSION;
        private int mShareMode = SHARE_MODE_STREAM_PROVIDER;

        /**
         * Passed straight to findViewById in getScreenshotJpeg; a view is covered only when that
         * lookup returns non-null.
         */
        private int mExcludeViewId = 0;
        private boolean mBrandExcludedViewWithAppName;

        private ShareListener mListener = null;
        private boolean mUseUniqueFilenames = false;
        private boolean mShareWithoutChooser = false;

        public Builder(@NonNull Activity activity) {
            mActivity = activity;
            mContext = activity.getApplicationContext();
        }

        //
        // Options.
        //

        // Sets share dialog title string resource; see <Intent.createChooser()>.
        public Builder setShareDialogTitleStringResourceId(@StringRes int id) {
            mShareDialogTitleStringResourceId = id;
            return this;
        }

        // Sets ID of the options menu item that should trigger sharing.
        public Builder setShareMenuItemId(@IdRes int id) {
            mShareMenuItemId = id;
            return this;
        }

        // Sets image quality parameter. 0 (small, blocky) to 100 (large, pretty). If unset, defaults
        // to DEFAULT_IMAGE_QUALITY.
        public Builder setImageQuality(int quality) {
            // Both ends of the range are inclusive, matching the quality range that
            // Bitmap.compress takes.
            if (quality < 0 || quality > 100) {
                throw new IllegalArgumentException("quality must be in [0:100] range: " + quality);
            }
            mImageQuality = quality;
            return this;
        }

        // Sets maximum image dimension. If unset, defaults to DEFAULT_MAX_DIMENSION. If max is 0, no
        // scaling is applied.
        public Builder setMaxDimension(int max) {
            // Zero is allowed and turns scaling off, because scaleBitmapToMaxDimension returns
            // early for values <= 0.
            if (max < 0) {
                throw new IllegalArgumentException("bad max dimension " + max);
            }
            mMaxDimension = max;
            return this;
        }

        // Sets sharing mode. If unset, defaults to SHARE_MODE_STREAM_PROVIDER.
        public Builder setShareMode(int mode) {
            // The fallthrough groups the valid modes, and checking them here means shareRaw's
            // default branch cannot be reached from a built instance.
            switch (mode) {
                case SHARE_MODE_CONTENT_PROVIDER:
                case SHARE_MODE_MEDIA_STORE:
                case SHARE_MODE_STREAM_PROVIDER:
                    mShareMode = mode;
                    break;
                default:
                    throw new IllegalArgumentException("bad share mode " + mode);
            }
            return this;
        }

        // Specifies a view to fill with a black rectangle rather than letting it participate in
        // sharing, optionally stamped with the app name. If unset, nothing is excluded.
        public Builder setExcludeViewId(@IdRes int id, boolean includeAppName) {
            mExcludeViewId = id;
            mBrandExcludedViewWithAppName = includeAppName;
            return this;
        }

        // Installs listener that's informed when share is complete. Share will be considered (and
        // analytics recorded) successful when startActivit*ForResult() result code is RESULT_OK.
        public Builder setShareListener(@Nullable ShareListener listener) {
            mListener = listener;
            return this;
        }

        // Appends a random suffix to screenshot filenames rather than reusing a single file. Call
        // clear() to remove the accumulating files.
        public Builder setUseUniqueFilenames(boolean unique) {
            mUseUniqueFilenames = unique;
            return this;
        }

        // Fires the share intent directly instead of wrapping it in an activity chooser.
        public Builder setShareWithoutChooser(boolean flag) {
            mShareWithoutChooser = flag;
            return this;
        }

        // Allocates the share request code and registers the new instance with <lifecycleManager>.
        public ShareLib build(@NonNull LifecycleManager lifecycleManager) {
            // The request code must be allocated before construction, because the constructor
            // copies this field; in the other order the instance would keep zero. Registering the
            // instance lets the lifecycle manager pass it menu and activity-result callbacks.
            mShareActivityRequestCode = lifecycleManager.allocRequestCode();
            ShareLib lib = new ShareLib(this);
            lifecycleManager.addLifecycleListener(lib);
            return lib;
        }
    }

    // Data.
    private final Activity mActivity;
    private final Context mContext;
    /**
     * Compared in onActivityResult to pick this library's share result out of the other results
     * the activity receives.
     */
    private final int mShareActivityRequestCode;

    // Options.
    private final int mShareDialogTitleStringResourceId;
    private final int mShareMenuItemId;
    private final int mImageQuality;
    private final int mMaxDimension;
    private final int mShareMode;
    private final int mExcludeViewId;
    private final boolean mBrandExcludedViewWithAppName;
    private final ShareListener mListener;
    private final boolean mUseUniqueFilenames;
    private final boolean mShareWithoutChooser;

    // Analytics events.
    private static class ANALYTICS {
        /**
         * Every share result records both percentage events, one as 100 and the other as 0, so
         * their running averages read as success and cancel rates. For example, results OK, OK,
         * canceled average OkPct to about 66.7 and CanceledPct to about 33.3.
         */
        public static final String SHARE_CANCELED_PCT = "Share.CanceledPct";
        public static final String SHARE_OK_PCT = "Share.OkPct";
        /**
         * Counted in shareUri only after an activity has resolved, so requests that fail earlier
         * are not counted.
         */
        public static final String SHARE_REQUEST = "Share.Request";
    }

    // Constants.
    private static final String DEFAULT_SHARE_TITLE = "Share";
    private static final int DEFAULT_IMAGE_QUALITY = 90;
    private static final int DEFAULT_MAX_DIMENSION = 1024;

    //
    // Public API.
    //

    public final boolean share() {
        // Returns false when capture fails, otherwise whatever shareRaw reports. That is true once
        // the share activity has been started, not when sharing finishes.
        LogX.d(TAG, "share");
        byte[] jpeg = getScreenshotJpeg();
        if (jpeg == null) {
            LogX.w(TAG, "share: null jpeg, aborting");
            return false;
        } else {
            return shareRaw(jpeg);
        }
    }

    /**
     * Lets callers share a JPEG they made themselves, skipping capture, exclusion and scaling.
     */
    public final boolean shareRaw(@Nullable byte[] jpeg) {
        if (jpeg == null) {
            LogX.w(TAG, "shareRaw: null jpeg, aborting");
            return false;
        }

        LogX.d(TAG, "shareRaw: " + jpeg.length + " bytes");
        switch (mShareMode) {
            case SHARE_MODE_CONTENT_PROVIDER:
                return shareContentProvider(jpeg);
            case SHARE_MODE_MEDIA_STORE:
                return shareMediaStore(jpeg);
            case SHARE_MODE_STREAM_PROVIDER:
                return shareStreamProvider(jpeg);
            default:
                throw new IllegalStateException("no such mode '" + mShareMode + "'");
        }
    }

    /**
     * With unique names on, deletes every entry in the screenshots directory; otherwise deletes
     * only the single fixed-name file. If the directory cannot be obtained, the IOException is
     * logged and nothing is deleted.
     */
    public final void clear() {
        List<File> files = new ArrayList<>();
        try {
            // With unique names each share leaves a new file behind, so the whole directory is
            // scanned instead of rebuilding names.
            if (mUseUniqueFilenames) {
                File screenshotDir = getScreenshotDir();
                LogX.d(TAG, "clear: scanning '" + screenshotDir.toString() + "'");
                String[] screenshotFilenames = screenshotDir.list();
                for (int i = 0; i < screenshotFilenames.length; ++i) {
                    File f = new File(screenshotDir, screenshotFilenames[i]);
                    if (f.exists()) {
                        files.add(f);
                    }
                }
            } else {
                // Passing false avoids creating or truncating a file just to delete it. With
                // unique names off the name is fixed, so this is the same file the share paths
                // wrote.
                File f = getContentProviderScreenshotFile(false);
                if (f.exists()) {
                    files.add(f);
                }
            }
        } catch (IOException ignore) {
            LogX.d(TAG, "clear: " + ignore.toString() + ", aborting");
        }

        for (File f : files) {
            LogX.d(TAG, "clear: removing '" + f.toString() + "', " + f.length() + " bytes");
            // The result of delete() is ignored, so a file that cannot be removed stays without
            // any report.
            f.delete();
        }
    }

    private boolean shareContentProvider(@NonNull byte[] jpeg) {
        LogX.d(TAG, "shareContentProvider");

        // Construct file.
        File f = null;
        OutputStream os = null;
        try {
            // Uses the same path logic as the stream mode. With unique names off, each share
            // truncates and overwrites the previous screenshot.
            f = getContentProviderScreenshotFile(true /* createEmptyFile */);
            os = new BufferedOutputStream(new FileOutputStream(f), 4096);
            os.write(jpeg);
            os.flush();
            os.close();
        } catch (IOException error) {
            LogX.e(TAG, "shareContentProvider: " + error.toString(), error);
            // Only the stream is closed on failure; any partly written file stays on disk until
            // clear() runs.
            try { if (os != null) os.close(); } catch (IOException ignore) { }
            return false;
        }

        // Construct URI.
        String authority = mContext.getPackageName() + ".file_provider";
        LogX.d(TAG, "shareContentProvider: authority='" + authority + "'");
        // The authority must match a FileProvider declared under the package name plus
        // ".file_provider", and the file must lie under a path that provider exposes, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(mContext, authority, f);
        LogX.d(TAG, "shareContentProvider: bytes=" + f.length() + " uri='" + uri + "'");
        return shareUri(uri, true /* grantReadAccess */);
    }

    private boolean shareMediaStore(@NonNull byte[] bytes) {
        // The JPEG is decoded back into a bitmap because insertImage takes a Bitmap and encodes it
        // again itself; the app label serves as both title and description.
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        String appName = mContext.getString(mContext.getApplicationInfo().labelRes);
        String imageUrl = MediaStore.Images.Media.insertImage(
                mContext.getContentResolver(), b, appName, appName);
        if (imageUrl == null) {
            LogX.d(TAG, "shareMediaStore: insertImage failed");
            return false;
        }

        // content://media/external/images/media/142353
        Uri uri = Uri.parse(imageUrl);
        LogX.d(TAG, "shareMediaStore: wrote '" + uri.toString() + "'");
        // No read grant is added on this path, unlike the two provider modes.
        return shareUri(uri, false /* grantReadAccess */);
    }

    private boolean shareStreamProvider(@NonNull byte[] jpeg) {
        LogX.d(TAG, "shareStreamProvider");

        // Construct file.
        File f = null;
        OutputStream os = null;
        try {
            f = getContentProviderScreenshotFile(true /* createEmptyFile */);
            os = new BufferedOutputStream(new FileOutputStream(f), 4096);
            os.write(jpeg);
            os.flush();
            os.close();
        } catch (IOException error) {
            LogX.e(TAG, "shareStreamProvider: " + error.toString(), error);
            try { if (os != null) os.close(); } catch (IOException ignore) { }
            return false;
        }

        // Construct URI.
        String authority = mContext.getPackageName() + ".stream_provider";
        LogX.d(TAG, "shareStreamProvider: authority='" + authority + "'");
        Uri uri = Uri.parse("content://" + authority).buildUpon()
                .appendPath("screenshots")
                .appendPath(f.getName())
                .build();
        LogX.d(TAG, "shareStreamProvider: bytes=" + f.length() + " uri='" + uri + "'");
        return shareUri(uri, true /* grantReadAccess */);
    }

    private boolean shareUri(@NonNull Uri uri, boolean grantReadAccess) {
        LogX.d(TAG, "shareUri: '" + uri.toString() + "'");

        // Fire implicit intent.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // EXTRA_STREAM carries the URI to receivers of ACTION_SEND; setType alone leaves the
        // intent with no data URI.
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        // Grant the receiving app read access to the uri.
        if (grantReadAccess) {
            // setDataAndType also puts the URI in the intent's data field, where
            // FLAG_GRANT_READ_URI_PERMISSION applies. setFlags replaces any flags that were
            // already set rather than adding to them.
            intent.setDataAndType(uri, "image/jpeg");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Handle chooser or direct sharing.
        if (mShareWithoutChooser) {
            LogX.d(TAG, "shareUri: direct");
        } else {
            LogX.d(TAG, "shareUri: chooser");
            String chooserTitle = mShareDialogTitleStringResourceId != 0
                    ? mContext.getString(mShareDialogTitleStringResourceId)
                    : DEFAULT_SHARE_TITLE;
            // From here on, intent refers to the chooser wrapper, so the resolve check and the
            // start below act on it rather than on the inner send intent.
            intent = Intent.createChooser(intent, chooserTitle);
        }
        // When nothing can handle the intent, returns false without recording analytics or
        // starting anything.
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            LogX.d(TAG, "shareUri: no resolve candidate, aborting");
            return false;
        }

        AnalyticsLib.trackCount(ANALYTICS.SHARE_REQUEST);
        // The outcome comes back with this request code to onActivityResult below, which tells it
        // apart from other results.
        mActivity.startActivityForResult(intent, mShareActivityRequestCode);
        return true;
    }

    //
    // Implementation.
    //

    @Override // <BaseLifecycleListener>
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);
        // Consumes the event whenever the configured item is selected, even if share() returned
        // false; other items keep the superclass result.
        if (mShareMenuItemId != 0 && item.getItemId() == mShareMenuItemId) {
            share();
            result = true;
        }
        return result;
    }

    @Override // <BaseLifecycleListener>
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored. Any result code other than RESULT_OK,
        // including custom codes, counts as canceled.
        if (requestCode == mShareActivityRequestCode) {

            // Capture metrics and notify listeners.
            if (resultCode == Activity.RESULT_OK) {
                LogX.d(TAG, "onActivityResult: share succeeded");
                AnalyticsLib.trackAverage(ANALYTICS.SHARE_OK_PCT, 100L);
                AnalyticsLib.trackAverage(ANALYTICS.SHARE_CANCELED_PCT, 0L);
            } else {
                LogX.d(TAG, "onActivityResult: share canceled");
                AnalyticsLib.trackAverage(ANALYTICS.SHARE_OK_PCT, 0L);
                AnalyticsLib.trackAverage(ANALYTICS.SHARE_CANCELED_PCT, 100L);
            }
            if (mListener != null) {
                mListener.onShareComplete(resultCode == Activity.RESULT_OK);
            }
        }
    }

    /**
     * Copies every option from the builder. Calling build() again on the same builder allocates a
     * fresh request code for the new instance.
     */
    private ShareLib(@NonNull Builder builder) {
        mActivity = builder.mActivity;
        mContext = builder.mContext;
        mShareDialogTitleStringResourceId = builder.mShareDialogTitleStringResourceId;
        mShareMenuItemId = builder.mShareMenuItemId;
        mImageQuality = builder.mImageQuality;
        mMaxDimension = builder.mMaxDimension;
        mShareMode = builder.mShareMode;
        mExcludeViewId = builder.mExcludeViewId;
        mBrandExcludedViewWithAppName = builder.mBrandExcludedViewWithAppName;
        mShareActivityRequestCode = builder.mShareActivityRequestCode;
        mListener = builder.mListener;
        mUseUniqueFilenames = builder.mUseUniqueFilenames;
        mShareWithoutChooser = builder.mShareWithoutChooser;
    }

    // Gets/creates screenshot dir.
    private File getScreenshotDir() throws IOException {
        // The directory sits inside the app's internal files directory, and other apps reach its
        // files only through the provider URIs built above.
        File f = new File(mContext.getFilesDir(), "screenshots");
        // mkdirs runs only when the path is not already a directory; if it fails, every caller
        // gets an IOException.
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("mkdirs failed '" + f.getAbsolutePath() + "'");
        }
        LogX.d(TAG, "getScreenshotDir: '" + f.toString() + "'");
        return f;
    }

    // Gets screenshot file, optionally creating it empty.
    private File getContentProviderScreenshotFile(boolean createEmptyFile)
            throws IOException {

        // Get full filepath.
        //   <filesDir>/screenshots/<appName>[-uniqueId].jpg
        String appName = mContext.getString(mContext.getApplicationInfo().labelRes);
        // With unique names on, appends a hyphen and a random 64-bit value in hex, seeded from
        // elapsedRealtime. Otherwise the name is the app label plus ".jpg", so every share reuses
        // one file.
        String uniqueId = mUseUniqueFilenames
                ? ("-" + Long.toHexString(new Random(SystemClock.elapsedRealtime()).nextLong()))
                : "";
        File dir = getScreenshotDir();
        final File f = new File(dir, appName + uniqueId + ".jpg");

        if (createEmptyFile) {

            // Create if it doesn't exist.
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    throw new IOException("createNewFile failed '" + f.getAbsolutePath() + "'");
                }
            }

            // Truncate if it exists so no old content is left behind.
            else {
                // Opening in append mode keeps the stream from truncating the file itself;
                // truncate(0) on its channel then empties it, leaving the file in place at zero
                // bytes.
                FileOutputStream fos = new FileOutputStream(f, true /* append */);
                FileChannel channel = fos.getChannel();
                channel.truncate(0);
                channel.close();
            }
        }
        LogX.d(TAG, "getContentProviderScreenshotFile: '" + f.toString() + "'");
        return f;
    }

    // Produces a JPEG of this activity's root view.
    @Nullable private byte[] getScreenshotJpeg() {

        // Take initial copy of root view.
        View v = mActivity.getWindow().getDecorView().getRootView();
        // The previous drawing-cache setting is saved here and restored after copying, so capture
        // leaves the view's own setting unchanged.
        boolean wasDrawingCacheEnabled = v.isDrawingCacheEnabled();
        v.setDrawingCacheEnabled(true);
        Bitmap b1 = v.getDrawingCache();
        // A mutable copy is needed because the Canvas below draws onto it, and it is taken before
        // the cache setting is restored.
        Bitmap b2 = b1.copy(b1.getConfig(), true /* mutable */);
        v.setDrawingCacheEnabled(wasDrawingCacheEnabled);

        // Privacy mode exclusion: cover the excluded view with a black rectangle.
        v = mActivity.findViewById(mExcludeViewId);
        if (v != null) {
            LogX.d(TAG, "getScreenshotJpeg: excluding view");

            // Get view coords.
            int[] locationOnScreen = new int[2];
            // Screen coordinates are used directly as bitmap coordinates. They line up when the
            // root view's bitmap starts at the screen origin.
            v.getLocationOnScreen(locationOnScreen);
            float viewX1 = locationOnScreen[0];
            float viewY1 = locationOnScreen[1];
            // For example, a 300x100 view at screen position (40, 200) gives a rectangle from (40,
            // 200) to (340, 300).
            float viewX2 = viewX1 + (float) v.getWidth();
            float viewY2 = viewY1 + (float) v.getHeight();

            // Paint padding rectangle.
            Canvas canvas = new Canvas(b2);
            Paint paint = new Paint();
            paint.setColor(0xff000000);
            canvas.drawRect(viewX1, viewY1, viewX2, viewY2, paint);

            // Stamp with app name.
            if (mBrandExcludedViewWithAppName) {
                paint.setColor(0xffffffff);
                // The text size is half the view height, 50 for the 100-pixel example. With
                // centered alignment and the baseline shifted by half of descent plus ascent
                // (ascent is negative), the label sits centered in the rectangle.
                paint.setTextSize(.5f * (viewY2 - viewY1));
                paint.setTextAlign(Paint.Align.CENTER);
                String appName = mContext.getString(mContext.getApplicationInfo().labelRes);
                float textXOffset = (viewX1 + viewX2) / 2;
                float textYOffset = (viewY1 + viewY2) / 2 - (paint.descent() + paint.ascent()) / 2;
                canvas.drawText(appName, textXOffset, textYOffset, paint);
            }
        }

        // Write JPEG. No need for <BufferedOutputStream> since we're going straight to memory.
        Bitmap b3 = scaleBitmapToMaxDimension(b2);
        byte[] result;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Closing an in-memory stream has no effect but declares IOException, which is the
            // only reason the catch below exists.
            b3.compress(Bitmap.CompressFormat.JPEG, mImageQuality, os);
            os.close();
            result = os.toByteArray();
        } catch (IOException error) {
            LogX.e(TAG, "getScreenshotJpeg: " + error.toString(), error);
            return null;
        }
        LogX.d(TAG, "getScreenshotJpeg: " + result.length + " bytes");
        return result;
    }

    // Scales <bitmap> to largest size where width and height are both <= <mMaxDimension>. If
    // max <= 0, no scaling is applied.
    private Bitmap scaleBitmapToMaxDimension(Bitmap bitmap) {
        if (mMaxDimension <= 0) {
            return bitmap;
        }

        float scaleRatio;
        // The longer side sets the ratio; when the sides are equal, the height branch gives the
        // same result. For example, 2048x1536 with a max of 1024 gives a ratio of 0.5 and a
        // 1024x768 result.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            scaleRatio = (float) mMaxDimension / bitmap.getWidth();
        } else {
            scaleRatio = (float) mMaxDimension / bitmap.getHeight();
        }
        // Images already within the limit are returned unchanged; they are never enlarged.
        if (scaleRatio >= 1) {
            return bitmap;
        }
        // The casts truncate, so a side can come out up to one pixel short of exact proportion.
        int width = (int) (scaleRatio * bitmap.getWidth());
        int height = (int) (scaleRatio * bitmap.getHeight());

        try {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true /* filter */);
            LogX.d(TAG, "scaleBitmapToMaxDimension: scaled to " + width + "x" + height);
            return bitmap;
        } catch (OutOfMemoryError error) {
            LogX.w(TAG, "scaleBitmapToMaxDimension: " + error.toString());
            return bitmap;
        }
    }
}
