package com.elravik.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.MenuItem;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Play Games achievements for one activity. Calls made while disconnected are dropped, not queued;
 * only show() starts a connection.
 */
public final class AchievementLib extends BaseLifecycleListener implements GoogleApiLib.LastToConnectListener {

    private static final String TAG = "AchievementLib";

    private static final String STATE_KEY_LAST_CONNECT_TIME = TAG + ".last_connect_time";

    public static final class Builder {
        private final Activity mActivity;
        private GoogleApiClient mApiClient = null;
        private int mAchievementActivityRequestCode = 0;
        private int mAchievementMenuItemId = 0;
        public Builder(Activity pActivity) {
            if (pActivity == null) throw new IllegalArgumentException();
            mActivity = pActivity;
        }
        public final Builder setApiClient(GoogleApiClient pApiClient) {
            if (pApiClient == null) throw new IllegalArgumentException();
            mApiClient = pApiClient;
            return this;
        }
        public final Builder setAchievementMenuItemId(@IdRes int pMenuItemId) {
            mAchievementMenuItemId = pMenuItemId;
            return this;
        }
        /**
         * Registering here is what delivers the instance-state and menu callbacks below.
         */
        public final AchievementLib build(LifecycleManager pLifecycleManager) {
            if (pLifecycleManager == null) throw new IllegalArgumentException();
            // The constructor copies this from the builder, so it must be set before the instance
            // is created.
            mAchievementActivityRequestCode = pLifecycleManager.allocRequestCode();
            final AchievementLib lLib = new AchievementLib(this);
            pLifecycleManager.addLifecycleListener(lLib);
            return lLib;
        }
    }

    private final Activity mActivity;
    private final Context mContext;
    private final GoogleApiClient mApiClient;
    private final int mAchievementActivityRequestCode;
    private final int mAchievementMenuItemId;

    /**
     * Uptime of the last show() that asked to connect; 0 until one does.
     */
    private long mLastConnectTime = 0;

    private AchievementLib(Builder pBuilder) {
        mActivity = pBuilder.mActivity;
    	mContext = pBuilder.mActivity.getApplicationContext();
        mAchievementActivityRequestCode = pBuilder.mAchievementActivityRequestCode;
        mApiClient = pBuilder.mApiClient;
        mAchievementMenuItemId = pBuilder.mAchievementMenuItemId;
    }

    /**
     * Unlock is a no-op when the string is missing or the client is disconnected. Play Games
     * exceptions are logged and never propagate.
     */
    public final void unlock(@StringRes int pStringResId) {
        final String lStringId = mContext.getString(pStringResId);
        if (lStringId == null) {
            LogX.w(TAG, "unlock: missing achievement res id '" + pStringResId + "'");
        } else {
            LogX.d(TAG, "unlock: " + lStringId);
            if (!mApiClient.isConnected()) {
                LogX.d(TAG, "unlock: not connected, aborting");
            } else {
                try {
                    // - Throws SecurityException.
                    Games.Achievements.unlock(mApiClient, lStringId);
                } catch (final SecurityException e) {
                    LogX.d(TAG, e.toString(), e);
                } catch (final IllegalStateException e) {
                    LogX.e(TAG, e.toString(), e);
                }
            }
        }
    }

    /**
     * Same rules as unlock. pDelta goes unchecked to Games.Achievements.increment.
     */
    public final void increment(@StringRes int pStringResId, int pDelta) {
        final String lStringId = mContext.getString(pStringResId);
        if (lStringId == null) {
            LogX.w(TAG, "increment: missing achievement res id '" + pStringResId + "'");
        } else {
            LogX.d(TAG, "increment: " + lStringId + " by " + pDelta);
            if (!mApiClient.isConnected()) {
                LogX.d(TAG, "increment: not connected, aborting");
            } else {
                try {
                    // - Throws SecurityException.
                    Games.Achievements.increment(mApiClient, lStringId, pDelta);
                } catch (final SecurityException e) {
                    LogX.d(TAG, e.toString(), e);
                } catch (final IllegalStateException e) {
                    LogX.e(TAG, e.toString(), e);
                }
            }
        }
    }

    public final void show() {
        if (!mApiClient.isConnected()) {
            LogX.d(TAG, "show: not connected, connecting");
            // Stamped before connecting, even when a connect is already running, so this listener
            // can be the most recent requester and get onLastToConnect.
            mLastConnectTime = SystemClock.uptimeMillis();
            if (!mApiClient.isConnecting()) {
                mApiClient.connect();
            }
        } else {
            LogX.d(TAG, "show");
            try {
                // - Throws SecurityException.
                final Intent intent = Games.Achievements.getAchievementsIntent(mApiClient);
                // The request code comes from the LifecycleManager, so the result does not clash
                // with other listeners' requests.
                mActivity.startActivityForResult(intent, mAchievementActivityRequestCode);
            } catch (final SecurityException e) {
                LogX.d(TAG, e.toString(), e);
            } catch (final IllegalStateException e) {
                LogX.e(TAG, e.toString(), e);
            } catch (final ActivityNotFoundException e) {
                LogX.e(TAG, e.toString(), e);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        pOutState.putLong(STATE_KEY_LAST_CONNECT_TIME, mLastConnectTime);
    }

    @Override
    public final void onRestoreInstanceState(Bundle pInState) {
        super.onRestoreInstanceState(pInState);
        // If the key is absent, the current value stays.
        mLastConnectTime = pInState.getLong(STATE_KEY_LAST_CONNECT_TIME, mLastConnectTime);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem pItem) {
        boolean isHandled = super.onOptionsItemSelected(pItem);

        final int lItemId = pItem.getItemId();
        if (mAchievementMenuItemId != 0 && lItemId == mAchievementMenuItemId) {
            show();
            // Reports handled on a match, whatever super returned.
            isHandled = true;
        }

        return isHandled;
    }

    @Override
    public final long getLastConnectTime() {
        return mLastConnectTime;
    }

    @Override
    public final void onLastToConnect() {
        LogX.d(TAG, "onLastToConnect");
        // The client is connected by now, so show() opens the achievements screen instead of
        // connecting again.
        show();
    }
}
