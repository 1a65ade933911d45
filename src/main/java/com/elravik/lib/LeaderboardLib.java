/*
 * Submits scores to Play Games leaderboards and opens the leaderboard screens for an activity,
 * taking part in its lifecycle through LifecycleManager. Each score carries a tag made of the
 * score, a timestamp in seconds, a salted and truncated SHA-1 digest, and optional metadata. show
 * starts the leaderboard activity or, when the client is disconnected, records the time and starts
 * a connection. As a GoogleApiLib.LastToConnectListener, it exposes that time through
 * getLastConnectTime and calls show again in onLastToConnect. The recorded time survives
 * instance-state saves, and a configured menu item also triggers show.
 */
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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public final class LeaderboardLib extends BaseLifecycleListener
        implements GoogleApiLib.LastToConnectListener {
    private static final String TAG = "LeaderboardLib";
    private static final String STATE_KEY_LAST_CONNECT_TIME = TAG + ".last_connect_time";

    private final Activity mActivity;
    private final Context mContext; // for resource lookups
    private final GoogleApiClient mApiClient;
    private final int mLeaderboardActivityRequestCode; // fixed at build()
    private final int mLeaderboardMenuItemId;
    private final String mScoreSalt;
    private final String mSingleLeaderboardId;
    /**
     * SystemClock.uptimeMillis taken when show last requested a connection; 0 until then.
     */
    private long mLastConnectTime = 0L; // uptimeMillis

    public static final class Builder {
        private final Activity mActivity;
        private GoogleApiClient mApiClient = null;
        private int mLeaderboardActivityRequestCode = 0;
        private int mLeaderboardMenuItemId = 0;
        private String mScoreSalt = null;
        private String mSingleLeaderboardId = null;
        public Builder(Activity activity) {
            if (activity == null) throw new IllegalArgumentException();
            mActivity = activity;
        }
        public Builder setApiClient(GoogleApiClient apiClient) {
            if (apiClient == null) throw new IllegalArgumentException();
            mApiClient = apiClient;
            return this;
        }
        public Builder setLeaderboardMenuItemId(@IdRes int leaderboardMenuItemId) {
            if (leaderboardMenuItemId == 0) throw new IllegalArgumentException();
            mLeaderboardMenuItemId = leaderboardMenuItemId;
            return this;
        }
        public Builder setScoreSalt(String scoreSalt) {
            if ((scoreSalt == null) || scoreSalt.isEmpty()) throw new IllegalArgumentException();
            mScoreSalt = scoreSalt;
            return this;
        }
        /**
         * Resolves the string resource at once through the activity and stores the id text.
         */
        public Builder setSingleLeaderboard(@StringRes int singleLeaderboardId) {
            mSingleLeaderboardId = mActivity.getString(singleLeaderboardId);
            if (mSingleLeaderboardId == null) throw new IllegalArgumentException();
            return this;
        }
        /**
         * The request code is allocated before construction so the constructor can copy it, and
         * the new instance is then registered for lifecycle callbacks. setApiClient must be called
         * before build, because submit and show use the client without a null check.
         */
        public LeaderboardLib build(LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) throw new IllegalArgumentException();
            mLeaderboardActivityRequestCode = lifecycleManager.allocRequestCode();
            LeaderboardLib leaderboardLib = new LeaderboardLib(this);
            lifecycleManager.addLifecycleListener(leaderboardLib);
            return leaderboardLib;
        }
    }

    private LeaderboardLib(Builder builder) {
        mActivity = builder.mActivity;
        mContext = builder.mActivity.getApplicationContext();
        mLeaderboardActivityRequestCode = builder.mLeaderboardActivityRequestCode;
        mApiClient = builder.mApiClient;
        mLeaderboardMenuItemId = builder.mLeaderboardMenuItemId;
        mScoreSalt = builder.mScoreSalt;
        mSingleLeaderboardId = builder.mSingleLeaderboardId;
    }

    // Submits the score with a tag carrying a timestamp, a salted digest and the optional metadata.
    public void submit(@StringRes int leaderboardId, long score, String metadata) {
        String id = mContext.getString(leaderboardId);
        if (id == null) {
            LogX.w(TAG, "submit: missing leaderboard res id '" + leaderboardId + "'");
            return;
        }
        LogX.d(TAG, "submit: '" + id + "' " + score);

        if (!mApiClient.isConnected()) {
            LogX.d(TAG, "submit: not connected, aborting");
            return;
        }

        // Seconds since the epoch
        int timestamp = (int)(new Date().getTime() / 1000);

        // SHA-1 over score, timestamp and salt, truncated to 16 hex digits
        String digest;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The digest input for score 42 at second 1000 with salt s is the text "42.1000.s";
            // without a salt it is "42.1000".
            md.update(Long.toString(score).getBytes());
            md.update(".".getBytes()); // delimiter
            md.update(Integer.toString(timestamp).getBytes());
            if (mScoreSalt != null) {
                md.update(".".getBytes());
                md.update(mScoreSalt.getBytes());
            }

            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            digest = sb.toString().substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            LogX.w(TAG, "submit: NoSuchAlgorithmException");
            return;
        }

        // Score tag format is <score>.<timestamp>.<digest>[.<metadata>], with <digest> in
        // lowercase hex.
        StringBuilder sb = new StringBuilder(64);
        sb.append(score);
        sb.append(".");
        sb.append(timestamp);
        sb.append(".");
        sb.append(digest.toLowerCase());
        if (metadata != null) {
            sb.append(".");
            sb.append(metadata);
        }

        // Request the submit
        try {
            // A SecurityException or IllegalStateException from this call is logged and swallowed,
            // so the caller gets no failure signal.
            Games.Leaderboards.submitScore(mApiClient, id, score, sb.toString());

        } catch (SecurityException e) {
            LogX.d(TAG, e.toString(), e);
        } catch (IllegalStateException e) {
            LogX.e(TAG, e.toString(), e);
        }
    }

    // Shows the single leaderboard if one has been provided via the builder, otherwise shows
    // all leaderboards. If not connected, a connection will be initiated instead, and the
    // leaderboard is shown once connected.
    public void show() {
        if (!mApiClient.isConnected()) {
            LogX.d(TAG, "show: not connected, connecting");
            // The time is recorded even when a connection is already in progress, so
            // getLastConnectTime reflects the latest request to show.
            mLastConnectTime = SystemClock.uptimeMillis();
            if (!mApiClient.isConnecting()) {
                mApiClient.connect(); // connect, and on connect, the leaderboard will be shown
            }
            return;
        }

        LogX.d(TAG, "show");
        try {
            Intent intent = (mSingleLeaderboardId != null) ?
                    Games.Leaderboards.getLeaderboardIntent(mApiClient, mSingleLeaderboardId) :
                    Games.Leaderboards.getAllLeaderboardsIntent(mApiClient);
            // The result comes back through the activity's onActivityResult with this request
            // code.
            mActivity.startActivityForResult(intent, mLeaderboardActivityRequestCode);

        } catch (SecurityException e) {
            LogX.d(TAG, e.toString(), e);
        } catch (IllegalStateException e) {
            LogX.e(TAG, e.toString(), e);
        } catch (ActivityNotFoundException e) {
            LogX.e(TAG, e.toString(), e);
        }
    }

    //// Lifecycle ////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_KEY_LAST_CONNECT_TIME, mLastConnectTime);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the key is absent, the default argument keeps the current value.
        mLastConnectTime = savedInstanceState.getLong(STATE_KEY_LAST_CONNECT_TIME, mLastConnectTime);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handling runs first, then the leaderboard item is claimed; an id of 0 means no
        // menu item was configured, so nothing matches.
        boolean result = super.onOptionsItemSelected(item);
        if (mLeaderboardMenuItemId != 0 && item.getItemId() == mLeaderboardMenuItemId) { // leaderboards
            show();
            result = true;
        }
        return result;
    }

    //// GoogleApiLib.LastToConnectListener ////

    @Override
    public long getLastConnectTime() {
        return mLastConnectTime;
    }

    @Override
    public void onLastToConnect() {
        LogX.d(TAG, "onLastToConnect");
        // If the client has disconnected again by now, show starts another connection instead of
        // opening the screen.
        show();
    }
}
