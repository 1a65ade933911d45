/*
 * Wraps a GoogleApiClient in an activity lifecycle listener that connects on start, disconnects on
 * stop, handles connection failures with an error dialog or a resolution activity, and shows or
 * hides optional sign-in and sign-out menu items. A Builder collects APIs, scopes, menu ids and
 * the revoke option, gets a request code from the LifecycleManager, builds the instance and
 * registers it so lifecycle callbacks reach it. A preferences flag decides whether onStart
 * connects on its own: a connection failure or a sign-out clears it, and a successful connection
 * sets it again. mIsInResolution stops a second resolution activity from starting and is kept in
 * saved instance state. On connect, the registered listener with the latest connect time is told,
 * if that time is later than the library's own.
 */
package com.elravik.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that provides sign-in functionality via GoogleApiClient.
 */
public final class GoogleApiLib extends BaseLifecycleListener implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /** Used for logging. */
    private static final String TAG = GoogleApiLib.class.getSimpleName();
    /** Preferences: Indicates that we should attempt to automatically connect to GoogleApiClient. */
    private static final String PREF_KEY_AUTO_CONNECT = "auto_connect";

    /** The context. */
    private final Context mContext;
    /** Listeners competing to be informed that we're signed in. */
    private final List<LastToConnectListener> mLastToConnectListeners = new ArrayList<>();
    /** Time of the last user-initiated sign in. */
    private long mLastConnectTime = 0L;
    /** The application's parent activity. */
    private final Activity mActivity;
    /** We will automatically bring up a sign-in website activity using this request code. */
    private final int mSignInActivityRequestCode;
    /** The API. */
    private final GoogleApiClient mGoogleApiClient;
    /** A flag indicating that a pending error dialog is already being shown, to prevent multiples. */
    private boolean mIsInResolution = false;
    /** The optional sign-in menu commands. */
    private final int mMenuItemSignIn;
    /**
     * Zero means no menu item is set. Builder.setSignInMenuItems sets both ids together and
     * rejects zero, so the two are either both zero or both non-zero.
     */
    private final int mMenuItemSignOut;
    /** Indicates that revoke should be called during sign-out. */
    private final boolean mRevokeOnSignOut;

    /** Returns the current time on the clock used for connect times. */
    public static long getConnectTime() {
        // Listeners should report getLastConnectTime on this clock, because onConnected compares
        // their times with mLastConnectTime, which is also read from uptimeMillis.
        return SystemClock.uptimeMillis();
    }

    private GoogleApiLib(Builder builder) {
        mActivity = builder.mActivity;
        // The application context is used for the permission check, preferences and the client.
        // The activity is kept only for UI work: invalidating menus, error dialogs and resolution
        // activities.
        mContext = builder.mActivity.getApplicationContext();
        // Fails fast, before any client is built, if the manifest lacks the INTERNET permission.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) !=
                PackageManager.PERMISSION_GRANTED) {
            // You forgot to add something to the manifest.
            throw new IllegalStateException("missing permission");
        }
        mSignInActivityRequestCode = builder.mSignInActivityRequestCode;
        mMenuItemSignIn = builder.mMenuItemSignIn;
        mMenuItemSignOut = builder.mMenuItemSignOut;
        mRevokeOnSignOut = builder.mRevokeOnSignOut;

        // Registering this object for both callbacks means the client drives onConnected,
        // onConnectionSuspended and onConnectionFailed below.
        GoogleApiClient.Builder googleBuilder = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        // APIs and scopes are added in the order they were given to the Builder.
        for (Api api : builder.mApis) {
            googleBuilder.addApi(api);
        }
        for (Scope scope : builder.mScopes) {
            googleBuilder.addScope(scope);
        }
        mGoogleApiClient = googleBuilder.build();

        // Sets up the signed-in metric. Later it gets a value of 100 on each connect and 0 when
        // onStart skips connecting or the resolution is canceled.
        AnalyticsLib.throttle(Analytics.SIGNED_IN_PERCENT);
    }

    /**
     * Listeners are added with no duplicate check and are never removed. Order matters on ties,
     * because onConnected picks the earliest-added listener among equal times.
     */
    public GoogleApiLib addLastToConnectListener(LastToConnectListener listener) {
        mLastToConnectListeners.add(listener);
        return this;
    }

    /**
     * Checks for the presence of Google Play Services on the device at runtime.
     * TODO: Does this run too early? If there's an update available will it pop up the update dialog before the splash screen?
     * TODO: If the dialog box has a negative option but we ignore it, will the user be stuck with no network access?
     */
    public boolean isAvailable() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        // An update-required result still counts as available, so onStart tries to connect and the
        // failure is then handled by onConnectionFailed.
        boolean isAvailable = result == ConnectionResult.SUCCESS ||
                result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        LogX.d(TAG, "isAvailable: result=" + isAvailable);
        return isAvailable;
    }

    /**
     * Starts a user-initiated sign-in flow.
     */
    public void beginUserInitiatedSignIn() {
        // The user has pressed a sign-in button.
        mIsInResolution = false;
        // mIsInResolution is cleared first so a failure from this attempt can start a new
        // resolution. Repeated taps while connected or connecting start nothing.
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            LogX.d(TAG, "beginUserInitiatedSignIn: connect");
            mGoogleApiClient.connect();
        } else {
            LogX.d(TAG, "beginUserInitiatedSignIn: already connected, aborting");
        }
    }

    /**
     * Returns the client.
     */
    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Retries connecting GoogleApiClient.
     */
    private void retryConnecting() {
        mIsInResolution = false;
        // Only the connecting state is checked here. Clearing the flag first lets the next failure
        // start a resolution again.
        if (!mGoogleApiClient.isConnecting()) {
            LogX.d(TAG, "retryConnecting connect");
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LogX.d(TAG, "onConnected");
        mIsInResolution = false;
        // Makes the activity call onPrepareOptionsMenu again, so sign-in is hidden and sign-out is
        // shown.
        mActivity.invalidateOptionsMenu();
        AnalyticsLib.trackAverage(Analytics.SIGNED_IN_PERCENT, 100L);
        SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean autoConnect = prefs.getBoolean(PREF_KEY_AUTO_CONNECT, true);
        // Turns auto-connect back on after a successful connect, so later onStart calls connect
        // without the user.
        if (!autoConnect) prefs.edit().putBoolean(PREF_KEY_AUTO_CONNECT, true).apply();
        // Only the listener with the latest connect time, if later than our own, is informed.
        long latestTime = mLastConnectTime;
        // Example: mLastConnectTime is 1000, and listeners A, B and C report 900, 1500 and 1500. A
        // is skipped, B is chosen because 1500 > 1000, and C is not chosen because 1500 is not >
        // 1500, so only B is told. If the menu sign-in set the time to 2000, no listener is told.
        LastToConnectListener lastListener = null;
        for (LastToConnectListener listener : mLastToConnectListeners) {
            long listenerTime = listener.getLastConnectTime();
            if (listenerTime > latestTime) {
                lastListener = listener;
                latestTime = listenerTime;
            }
        }
        if (lastListener != null) {
            LogX.d(TAG, "onConnected: last to connect = " + lastListener.getClass().getSimpleName());
            lastListener.onLastToConnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        LogX.d(TAG, "onConnectionSuspended");
        mActivity.invalidateOptionsMenu();
        // Refreshes the menu for the lost connection, then tries to connect again.
        retryConnecting();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogX.d(TAG, "onConnectionFailed: " + result.toString());
        mActivity.invalidateOptionsMenu();
        SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean autoConnect = prefs.getBoolean(PREF_KEY_AUTO_CONNECT, true);
        // Clearing auto-connect means the next onStart does not connect. Only a sign-in from the
        // menu, followed by a successful connect, turns it back on.
        if (autoConnect) prefs.edit().putBoolean(PREF_KEY_AUTO_CONNECT, false).apply();
        try {
            LogX.d(TAG, "onConnectionFailed hasResolution=" + result.hasResolution());
            // With no resolution, the Play Services error dialog for the code is shown, with
            // request code 0. getErrorDialog can return null, hence the check. mIsInResolution is
            // left unchanged on this path.
            if (!result.hasResolution()) {
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(mActivity,
                        result.getErrorCode(),
                        0 /*requestCode*/,
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                LogX.d(TAG, "onConnectionFailed.onCancel");
                                // Track errors caused by the user pressing back key to cancel dialog.
                                AnalyticsLib.trackCount(Analytics.CANCEL + ".getErrorDialog");
                            }
                        });
                if (dialog != null) dialog.show();
                return;
            }

            // A failure that arrives while a resolution activity is pending is ignored, so only
            // one is launched.
            if (mIsInResolution) {
                // Prevent stacked error messages.
                LogX.d(TAG, "onConnectionFailed isInResolution");
                return;
            }
            // The flag is set before launching. It is cleared by a canceled result, by
            // retryConnecting, by onConnected or by a user sign-in.
            mIsInResolution = true;
            try {
                LogX.d(TAG, "onConnectionFailed.startResolutionForResult");
                // The outcome comes back through onActivityResult with mSignInActivityRequestCode.
                result.startResolutionForResult(mActivity, mSignInActivityRequestCode);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                LogX.e(TAG, "Exception while starting resolution activity", e);
                AnalyticsLib.trackCount(Analytics.ERROR_INTENT + ".onConnectionFailed");
                // Clears mIsInResolution and reconnects to get a fresh ConnectionResult.
                retryConnecting();
            }
        } catch (WindowManager.BadTokenException e) {
            // BadTokenException is raised by the window manager when the activity's window is no
            // longer valid. This catch covers both the dialog and the resolution launch.
            LogX.e(TAG, "onConnectionFailed: " + e.toString(), e);
            AnalyticsLib.trackCount(Analytics.ERROR_TOKEN + ".onConnectionFailed");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean available = isAvailable();
        boolean autoConnect = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_AUTO_CONNECT, true);
        // Auto-connect defaults to true, so the first run connects whenever Play Services is
        // available.
        if (available && autoConnect) {
            LogX.d(TAG, "onStart connect");
            try {
                mGoogleApiClient.connect();
            } catch (VerifyError e) {
                LogX.e(TAG, "onStart.connect: " + e.toString(), e);
                AnalyticsLib.trackCount(Analytics.ERROR_VERIFY + ".onStart");
            }
        } else {
            LogX.e(TAG, "onStart: no autoconnect");
            // Records the session as not signed in for the metric.
            AnalyticsLib.trackAverage(Analytics.SIGNED_IN_PERCENT, 0L);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Disconnects on every stop. onStart reconnects later only if Play Services is
            // available and the preference allows it.
            mGoogleApiClient.disconnect();
        } catch (SecurityException e) {
            LogX.e(TAG, e.toString(), e);
            AnalyticsLib.trackCount(Analytics.ERROR_SECURITY + ".onStop");
        } catch (IllegalStateException e) {
            LogX.e(TAG, e.toString(), e);
            AnalyticsLib.trackCount(Analytics.ERROR_STATE + ".onStop");
        }
    }

    /** Bundle keys used to track certain GoogleApiLib fields. */
    private static final String STATE_KEY_IN_RESOLUTION = TAG + ".is_in_resolution";
    /**
     * Both keys are prefixed with the class name to keep them apart from other keys in the
     * activity's bundle.
     */
    private static final String STATE_KEY_LAST_CONNECT_TIME = TAG + ".last_connect_time";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flag means that after the activity is recreated while a resolution is open, a
        // new failure does not launch a second one.
        outState.putBoolean(STATE_KEY_IN_RESOLUTION, mIsInResolution);
        outState.putLong(STATE_KEY_LAST_CONNECT_TIME, mLastConnectTime);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The current values are the defaults, so a bundle without these keys leaves the fields as
        // they are.
        mIsInResolution = savedInstanceState.getBoolean(STATE_KEY_IN_RESOLUTION, mIsInResolution);
        mLastConnectTime = savedInstanceState.getLong(STATE_KEY_LAST_CONNECT_TIME, mLastConnectTime);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results for the request code taken from the LifecycleManager are handled here.
        if (requestCode != mSignInActivityRequestCode) return;
        // On cancel nothing retries. Auto-connect was already cleared in onConnectionFailed, so
        // the user must sign in from the menu. Result codes other than OK and CANCELED are ignored
        // and leave mIsInResolution set.
        if (resultCode == Activity.RESULT_CANCELED) {
            // We won't be automatically trying to sign in again.
            LogX.d(TAG, "onActivityResult: canceled");
            mIsInResolution = false;
            AnalyticsLib.trackCount(Analytics.CANCEL + ".onActivityResult");
            AnalyticsLib.trackAverage(Analytics.SIGNED_IN_PERCENT, 0L);
        } else if (resultCode == Activity.RESULT_OK) {
            LogX.d(TAG, "onActivityResult: ok");
            // The user resolved the problem, so connect again.
            retryConnecting();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LogX.d(TAG, "onPrepareOptionsMenu: connected=" + mGoogleApiClient.isConnected() + " connecting=" + mGoogleApiClient.isConnecting());
        boolean result = super.onPrepareOptionsMenu(menu);
        // A connection in progress counts as signed in, so sign-out is shown while connecting.
        boolean signedIn = mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting();
        // Skipped when no menu ids were set. An id missing from this menu only logs a warning.
        if (mMenuItemSignIn != 0) {
            MenuItem signIn = menu.findItem(mMenuItemSignIn);
            if (signIn != null) {
                signIn.setVisible(!signedIn);
            } else {
                LogX.w(TAG, "onPrepareOptionsMenu: missing sign in");
            }
        }
        if (mMenuItemSignOut != 0) {
            MenuItem signOut = menu.findItem(mMenuItemSignOut);
            if (signOut != null) {
                signOut.setVisible(signedIn);
            } else {
                LogX.w(TAG, "onPrepareOptionsMenu: missing sign out");
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass runs first. Its result is returned only when this method did not handle
        // the item.
        boolean result = super.onOptionsItemSelected(item);
        boolean handled = false;

        if (mMenuItemSignIn != 0 && item.getItemId() == mMenuItemSignIn) {
            LogX.d(TAG, "onOptionsItemSelected: sign in");
            // Records when the user asked to sign in, so onConnected informs only listeners that
            // asked later than this.
            mLastConnectTime = SystemClock.uptimeMillis();
            beginUserInitiatedSignIn();
            handled = true;
        } else if (mMenuItemSignOut != 0 && item.getItemId() == mMenuItemSignOut) {
            LogX.d(TAG, "onOptionsItemSelected: sign out");
            SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            boolean autoConnect = prefs.getBoolean(PREF_KEY_AUTO_CONNECT, true);
            // Sign-out clears auto-connect so the next onStart stays signed out.
            if (autoConnect) prefs.edit().putBoolean(PREF_KEY_AUTO_CONNECT, false).apply();
            try {
                if (mRevokeOnSignOut) {
                    // Revoking removes the app's granted access and disconnects; the call
                    // completes later through the callback.
                    Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    // The callback disconnects only if the client is still
                                    // connected, and it logs and counts errors on its own because
                                    // it runs outside the surrounding try.
                                    if (mGoogleApiClient.isConnected()) {
                                        try {
                                            mGoogleApiClient.disconnect();
                                        } catch (SecurityException e) {
                                            LogX.e(TAG, e.toString(), e);
                                            AnalyticsLib.trackCount(Analytics.ERROR_SECURITY + ".revokeAccessAndDisconnect");
                                        } catch (IllegalStateException e) {
                                            LogX.e(TAG, e.toString(), e);
                                            AnalyticsLib.trackCount(Analytics.ERROR_STATE + ".revokeAccessAndDisconnect");
                                        }
                                    }
                                }
                            });
                } else {
                    // Without revoke, the client is simply disconnected and access stays granted.
                    mGoogleApiClient.disconnect();
                }
            } catch (SecurityException e) {
                LogX.e(TAG, e.toString(), e);
                AnalyticsLib.trackCount(Analytics.ERROR_SECURITY + ".onOptionsItemSelected");
            } catch (IllegalStateException e) {
                LogX.e(TAG, e.toString(), e);
                AnalyticsLib.trackCount(Analytics.ERROR_STATE + ".onOptionsItemSelected");
            }
            // The item counts as handled even when disconnecting threw an exception.
            handled = true;
        }

        return handled ? true : result;
    }

    /**
     * Informed when Google Play Services has connected, if it was the most recent to request a connection.
     */
    public interface LastToConnectListener {
        /** Get the time this listener last requested a connection. */
        long getLastConnectTime();

        /**
         * Called from onConnected when this listener has the latest connect time.
         */
        void onLastToConnect();
    }

    /**
     * Used to assemble a GoogleApiLib and add it to the LifecycleManager.
     */
    public static final class Builder {
        private final List<Api> mApis = new ArrayList<>();
        private final List<Scope> mScopes = new ArrayList<>();
        private final Activity mActivity;
        /**
         * Set only in build, from the LifecycleManager, just before the constructor copies it.
         */
        private int mSignInActivityRequestCode;
        /**
         * Zero means no sign-in or sign-out menu item.
         */
        private int mMenuItemSignIn = 0;
        private int mMenuItemSignOut = 0;
        private boolean mRevokeOnSignOut = false;

        public Builder(Activity activity) {
            // Every setter rejects null or zero up front, so the constructor can use these values
            // without checking.
            if (activity == null) throw new IllegalArgumentException();
            mActivity = activity;
        }

        public Builder addApi(Api api) {
            if (api == null) throw new IllegalArgumentException();
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            if (scope == null) throw new IllegalArgumentException();
            mScopes.add(scope);
            return this;
        }

        /**
         * Zero is kept to mean "no menu item", so both ids must be real resource ids.
         */
        public Builder setSignInMenuItems(@IdRes int menuItemSignIn, @IdRes int menuItemSignOut) {
            if (menuItemSignIn == 0) throw new IllegalArgumentException();
            if (menuItemSignOut == 0) throw new IllegalArgumentException();
            mMenuItemSignIn = menuItemSignIn;
            mMenuItemSignOut = menuItemSignOut;
            return this;
        }

        /**
         * When true, sign-out revokes access through Plus.AccountApi as well as disconnecting.
         */
        public Builder setRevokeOnSignOut(boolean revokeOnSignOut) {
            mRevokeOnSignOut = revokeOnSignOut;
            return this;
        }

        /**
         * Each call takes a new request code and creates and registers a new instance. The code is
         * assigned before construction because the constructor copies it.
         */
        public GoogleApiLib build(LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) throw new IllegalArgumentException();
            mSignInActivityRequestCode = lifecycleManager.allocRequestCode();
            GoogleApiLib helper = new GoogleApiLib(this);
            // Registration is what routes onStart, onStop, saved state, activity results and menu
            // events to the new instance.
            lifecycleManager.addLifecycleListener(helper);
            return helper;
        }
    }

    /**
     * Metric names passed to AnalyticsLib. Error and cancel counts get a suffix naming the method
     * where they happened, for example ".onStop".
     */
    private static class Analytics {
        /**
         * Averaged over values of 100 (connected) and 0 (not signed in), and throttled in the
         * constructor.
         */
        private static final String SIGNED_IN_PERCENT = "GoogleApi.IsSignedInPct.T";
        private static final String CANCEL = "GoogleApi.Cancel";
        private static final String ERROR_TOKEN = "GoogleApi.Error.Token";
        private static final String ERROR_INTENT = "GoogleApi.Error.Intent";
        private static final String ERROR_VERIFY = "GoogleApi.Error.Verify";
        private static final String ERROR_SECURITY = "GoogleApi.Error.Security";
        private static final String ERROR_STATE = "GoogleApi.Error.State";
    }
}
