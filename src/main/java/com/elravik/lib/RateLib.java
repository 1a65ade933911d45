/*
 * Decides when to ask the user to rate the app and sends them to the store listing. Each maybeRate
 * call bumps a persisted counter and shows a yes/no dialog only on the call where the counter
 * equals the configured N, unless a persisted flag says rating already happened; choosing yes
 * opens the listing, and a successful launch sets that flag. Registered through the
 * LifecycleManager, the instance can also drive an optional menu item that opens the listing and
 * may be hidden once the flag is set. State lives in a preferences file named after the class,
 * shared by every instance.
 */
package com.elravik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

public final class RateLib extends BaseLifecycleListener {
    private static final String TAG = RateLib.class.getSimpleName();

    private static final int DEFAULT_RATE_AFTER_N = 5;
    private static final String DEFAULT_MAYBE_RATE_MESSAGE = "Hi, I hope you are enjoying %s!  Would you please take a moment to rate the app?";
    private static final String DEFAULT_BUTTON_YES = "Yes";
    private static final String DEFAULT_BUTTON_NO = "No";

    private static final String PREFS_KEY_MAYBE_COUNT = "maybeCount";
    private static final String PREFS_KEY_RATE_DONE = "rateDone";

    /**
     * Event name under which each prompt answer is averaged.
     */
    private static class Analytics {
        private static final String RATE_PERCENT = "Rate.RatePct";
    }

    private final Activity mActivity;
    /**
     * Application context from the builder, used for preferences, strings and the package manager;
     * the activity is kept separately because the dialog and startActivity need it.
     */
    private final Context mContext;
    private final int mRateAfterN;
    private final String mRateMessage;
    private final String mButtonYes;
    private final String mButtonNo;
    private final int mRateMenuItemId;
    private final boolean mHideRateMenuAfterRating;

    /**
     * Per-instance guard so one instance increments the persisted counter at most once, even if
     * maybeRate runs from the constructor and again from the caller.
     */
    private boolean mMaybeRateCalled = false;

    private RateLib(Builder b) {
        mActivity = b.mActivity;
        mContext = b.mContext;
        mRateAfterN = b.mRateAfterN;
        mRateMessage = b.mRateMessage;
        mButtonYes = b.mButtonYes;
        mButtonNo = b.mButtonNo;
        mRateMenuItemId = b.mRateMenuItemId;
        mHideRateMenuAfterRating = b.mHideRateMenuAfterRating;
        // Runs inside the constructor, before build registers the instance with the manager, so
        // the dialog can appear before menu callbacks are wired.
        if (b.mMaybeRateOnBuild) {
            maybeRate();
        }
    }

    public void maybeRate() {
        if (mMaybeRateCalled) {
            LogX.d(TAG, "maybeRate: already called for this instance, ignoring");
            return;
        }
        mMaybeRateCalled = true;

        SharedPreferences prefs = mContext.getSharedPreferences(TAG, 0);
        // The counter reads 0 when absent, so the first call stores 1; apply updates the in-memory
        // preferences at once and writes to disk later.
        int maybeCount = prefs.getInt(PREFS_KEY_MAYBE_COUNT, 0) + 1;
        prefs.edit().putInt(PREFS_KEY_MAYBE_COUNT, maybeCount).apply();
        LogX.d(TAG, "maybeRate: maybe count = " + maybeCount);

        // Only exact equality triggers: with the default N of 5, calls one to four return here,
        // the fifth may prompt, and the sixth onward count past N and return here too.
        if (maybeCount != mRateAfterN) {
            LogX.d(TAG, "maybeRate: not the Nth check, aborting");
            return;
        }

        // Checked after the counter is stored, so the count still advances once rating is done.
        final boolean rateDone = prefs.getBoolean(PREFS_KEY_RATE_DONE, false);
        if (rateDone) {
            LogX.d(TAG, "maybeRate: rate already happened, aborting");
            return;
        }

        askUserToRate();
    }

    public final void askUserToRate() {
        LogX.d(TAG, "askUserToRate");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mRateMessage);
        // Yes records 100 while No and cancel record 0 under the same average, so the mean reads
        // as the percentage of yes answers; for example two yes and three no give 40. Dismissing
        // through a button does not fire the cancel listener, so each answer is counted once.
        builder.setPositiveButton(mButtonYes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                AnalyticsLib.trackAverage(Analytics.RATE_PERCENT, 100L);
                openAppStoreListing();
            }
        });
        builder.setNegativeButton(mButtonNo, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                AnalyticsLib.trackAverage(Analytics.RATE_PERCENT, 0L);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AnalyticsLib.trackAverage(Analytics.RATE_PERCENT, 0L);
            }
        });
        // BadTokenException is thrown when the activity's window is no longer valid; the dialog is
        // then skipped and no answer is recorded.
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            LogX.e(TAG, "askUserToRate: " + e.toString(), e);
        }
    }

    public final boolean openAppStoreListing() {
        PackageManager manager = mContext.getPackageManager();
        String pkg = mContext.getPackageName();
        // The installer may be null, for example when the app was not installed by a store;
        // equalsIgnoreCase on a literal then returns false and the default branch is taken.
        String installer = manager.getInstallerPackageName(pkg);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // One installer package gets its own amzn URI scheme; two others and every unknown
        // installer get the market details URI for the same package name.
        if ("com.amazon.venezia".equalsIgnoreCase(installer)) {
            intent.setData(Uri.parse("amzn://apps/android?p=" + pkg));
        } else if (
                ("com.android.vending".equalsIgnoreCase(installer))
                        ||
                        ("com.google.android.feedback".equalsIgnoreCase(installer))
                ) {
            intent.setData(Uri.parse("market://details?id=" + pkg));
        } else {
            // Uses the platform logger directly, so this warning is emitted even while LogX
            // logging is off.
            Log.w(TAG, "openAppStoreListing: unknown installer '" + installer + "', defaulting to Google Play");
            intent.setData(Uri.parse("market://details?id=" + pkg));
        }
        // Checking resolution first avoids starting an intent nothing can handle; returning false
        // leaves the rated flag unset so the menu item stays usable.
        if (intent.resolveActivity(manager) == null) {
            LogX.w(TAG, "openAppStoreListing: no market activity");
            return false;
        }

        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogX.e(TAG, e.toString(), e);
            return false;
        }

        // Set once startActivity has returned without throwing, meaning the listing was opened,
        // not that a rating was submitted.
        mContext.getSharedPreferences(TAG, 0).edit().putBoolean(PREFS_KEY_RATE_DONE, true).apply();
        if (mRateMenuItemId != 0) {
            // Forces onPrepareOptionsMenu to run again so the item can be hidden right away.
            mActivity.invalidateOptionsMenu();
        }
        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        boolean consumed = super.onPrepareOptionsMenu(menu);
        if (mRateMenuItemId != 0) {
            MenuItem menuItem = menu.findItem(mRateMenuItemId);
            final boolean rated = mContext.getSharedPreferences(TAG, 0).getBoolean(PREFS_KEY_RATE_DONE, false);
            if (menuItem != null) {
                // Hidden only when hiding is enabled and rating is done; for example hide false
                // keeps the item visible even after rating.
                menuItem.setVisible(!mHideRateMenuAfterRating || !rated);
            } else {
                LogX.w(TAG, "onPrepareOptionsMenu: missing item");
            }
            // Reported consumed whenever a menu item ID is configured, even if this menu lacks the
            // item.
            consumed = true;
        }
        return consumed;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = super.onOptionsItemSelected(item);
        if (mRateMenuItemId != 0 && item.getItemId() == mRateMenuItemId) {
            final boolean rated = mContext.getSharedPreferences(TAG, 0).getBoolean(PREFS_KEY_RATE_DONE, false);
            // Once rated, selecting the item does nothing but is still consumed.
            if (!rated) {
                openAppStoreListing();
            }
            consumed = true;
        }
        return consumed;
    }

    public static final class Builder {
        private final Activity mActivity;
        private final Context mContext;
        private int mRateAfterN = DEFAULT_RATE_AFTER_N;
        private String mRateMessage = DEFAULT_MAYBE_RATE_MESSAGE;
        private String mButtonYes = DEFAULT_BUTTON_YES;
        private String mButtonNo = DEFAULT_BUTTON_NO;
        private int mRateMenuItemId = 0;
        private boolean mHideRateMenuAfterRating = true;
        private boolean mMaybeRateOnBuild = true;

        public Builder(Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException();
            }
            mActivity = activity;
            // The application context is what the instance later uses for preferences, strings and
            // store lookups.
            mContext = mActivity.getApplicationContext();
        }

        @NonNull
        public final Builder setRateAfterN(int rateAfterN) {
            mRateAfterN = rateAfterN;
            return this;
        }

        @NonNull
        public final Builder setRateMessage(@StringRes int rateMessageResId, @StringRes int buttonYesResId, @StringRes int buttonNoResId) {
            // Resources are resolved immediately; a message containing %s is formatted only later,
            // in build.
            mRateMessage = mContext.getString(rateMessageResId);
            if (mRateMessage == null) {
                throw new IllegalArgumentException();
            }
            mButtonYes = mContext.getString(buttonYesResId);
            if (mButtonYes == null) {
                throw new IllegalArgumentException();
            }
            mButtonNo = mContext.getString(buttonNoResId);
            if (mButtonNo == null) {
                throw new IllegalArgumentException();
            }
            return this;
        }

        @NonNull
        public final Builder setRateMenuItemId(@IdRes int menuItemId, boolean hideMenuItemAfterRating) {
            // 0 is rejected because the instance treats 0 as no menu item configured.
            if (menuItemId == 0) {
                throw new IllegalArgumentException();
            }
            mRateMenuItemId = menuItemId;
            mHideRateMenuAfterRating = hideMenuItemAfterRating;
            return this;
        }

        @NonNull
        public final Builder setMaybeRateOnBuild(boolean maybeRateOnBuild) {
            mMaybeRateOnBuild = maybeRateOnBuild;
            return this;
        }

        @NonNull
        public final RateLib build(LifecycleManager manager) {
            // Replaces %s with the text of the application's label resource, both for the default
            // message and for one set through setRateMessage.
            if (mRateMessage.contains("%s")) {
                ApplicationInfo applicationInfo = mContext.getApplicationInfo();
                int stringId = applicationInfo.labelRes;
                String appName = mContext.getString(stringId);
                mRateMessage = String.format(mRateMessage, appName);
            }
            // The constructor may show the prompt before registration on the next line.
            RateLib lib = new RateLib(this);
            manager.addLifecycleListener(lib);
            return lib;
        }
    }
}
