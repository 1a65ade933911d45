package com.elravik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.ArrayRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Banner and interstitial ads for one activity, registered with a LifecycleManager. The enabled
 * flag, targeting and the interstitial call count persist in SharedPreferences, so they survive
 * restarts.
 */
public final class AdLib extends BaseLifecycleListener {

    /**
     * Passed unchanged to AdRequest.Builder.setGender, whose constants use these same values.
     */
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_MALE = 1;

    private static final String TAG = "AdLib";

    public static final class Builder {
        private final Activity mActivity;
        private String mBannerAdUnitId = null;
        private String mInterstitialAdUnitId = null;
        private final List<String> mTestDevices = new ArrayList<>();
        private ViewGroup mBannerAdContainer = null;
        private boolean mAdAtBottom = false;
        /**
         * Used as a modulus in maybeFetchInterstitialAd, so it must be positive. 1 fetches on
         * every call.
         */
        private int mInterstitialAdEveryN = 1;
        private boolean mInterstitialResetOnShow = false;
        public Builder(Activity pActivity) {
            if (pActivity == null) throw new IllegalArgumentException();
            mActivity = pActivity;
        }
        public final Builder setBannerAdUnitId(@StringRes int pStringResId) {
            mBannerAdUnitId = mActivity.getString(pStringResId);
            if (mBannerAdUnitId == null) throw new IllegalArgumentException();
            return this;
        }
        public final Builder setInterstitialAdUnitId(@StringRes int pStringResId) {
            mInterstitialAdUnitId = mActivity.getString(pStringResId);
            if (mInterstitialAdUnitId == null) throw new IllegalArgumentException();
            return this;
        }
        public final Builder setTestDevices(@ArrayRes int pStringArrayResId) {
            final String[] lTestDevices = mActivity.getResources().getStringArray(pStringArrayResId);
            if (lTestDevices == null) throw new IllegalArgumentException();
            // This fixed id is added ahead of the resource's ids, and only when setTestDevices is
            // called.
            mTestDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
            Collections.addAll(mTestDevices, lTestDevices);
            return this;
        }
        public final Builder setBannerAdContainer(@IdRes int pLayoutResId) {
            // findViewById returns null before the content view is set, so call this after
            // setContentView.
            mBannerAdContainer = (ViewGroup) mActivity.findViewById(pLayoutResId);
            if (mBannerAdContainer == null) throw new IllegalArgumentException();
            return this;
        }
        public final Builder setAdAtBottom(boolean pAdAtBottom) {
            mAdAtBottom = pAdAtBottom;
            return this;
        }
        public final Builder setInterstitialAdEveryN(int pInterstitialAdEveryN) {
            mInterstitialAdEveryN = pInterstitialAdEveryN;
            return this;
        }
        public final Builder setInterstitialResetOnShow(boolean pInterstitialResetOnShow) {
            mInterstitialResetOnShow = pInterstitialResetOnShow;
            return this;
        }
        public final AdLib build(LifecycleManager pLifecycleManager) {
            if (pLifecycleManager == null) throw new IllegalArgumentException();
            final AdLib lAdLib = new AdLib(this);
            pLifecycleManager.addLifecycleListener(lAdLib);
            return lAdLib;
        }
    }

    public interface InterstitialAdListener {
        void onAdShown();
        void onAdClosed();
    }

    private static final String PREF_KEY_IS_ENABLED = "is_enabled";
    private static final String PREF_KEY_TARGET_GENDER = "target_gr";
    private static final String PREF_KEY_TARGET_BIRTHDAY = "target_b";
    private static final String PREF_KEY_INTERSTITIAL_N = "interstitial_n";

    private final Activity mActivity;
    private final Context mContext;
    private final String mBannerAdUnitId;
    private final String mInterstitialAdUnitId;
    private final List<String> mTestDevices;
    private final ViewGroup mBannerAdContainer;
    private final boolean mAdAtBottom;
    private final int mInterstitialAdEveryN;
    private final boolean mInterstitialResetOnShow;
    private boolean mIsEnabled;
    private int mTargetGender;
    private long mTargetBirthday;

    private final AdView mBannerAdView;
    private InterstitialAd mInterstitialAd = null;

    private boolean mIsPaused = false;

    private AdLib(Builder pBuilder) {
        mActivity = pBuilder.mActivity;
        mContext = pBuilder.mActivity.getApplicationContext();
        // Fails at construction when the manifest lacks the permissions that ad loading needs.
        if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("missing permission");
        }
        if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("missing permission");
        }
        mBannerAdUnitId = pBuilder.mBannerAdUnitId;
        mInterstitialAdUnitId = pBuilder.mInterstitialAdUnitId;
        // Read-only view over the builder's list.
        mTestDevices = Collections.unmodifiableList(pBuilder.mTestDevices);
        mBannerAdContainer = pBuilder.mBannerAdContainer;
        mAdAtBottom = pBuilder.mAdAtBottom;
        mInterstitialAdEveryN = pBuilder.mInterstitialAdEveryN;
        mInterstitialResetOnShow = pBuilder.mInterstitialResetOnShow;

        final SharedPreferences lSharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Ads default to enabled when nothing is stored.
        mIsEnabled = lSharedPreferences.getBoolean(PREF_KEY_IS_ENABLED, true);
        mTargetGender = lSharedPreferences.getInt(PREF_KEY_TARGET_GENDER, GENDER_UNKNOWN);
        mTargetBirthday = lSharedPreferences.getLong(PREF_KEY_TARGET_BIRTHDAY, 0);

        if (mBannerAdContainer == null) {
            mBannerAdView = null;
        } else {
            // A banner container without a unit id is rejected here instead of failing later in
            // the SDK.
            if (mBannerAdUnitId == null) {
                throw new IllegalStateException("missing ad unit id");
            }
            mBannerAdView = new AdView(mContext);
            mBannerAdView.setAdUnitId(mBannerAdUnitId);
            mBannerAdView.setAdSize(AdSize.SMART_BANNER);
            if (mAdAtBottom) {
                mBannerAdContainer.addView(mBannerAdView);
            } else {
                // Index 0 puts the banner ahead of the container's existing children; otherwise it
                // is appended.
                mBannerAdContainer.addView(mBannerAdView, 0);
            }
        }

        if (mBannerAdContainer != null) {
            if (!mIsEnabled) {
                mBannerAdContainer.setVisibility(View.GONE);
            } else {
                // Only runs when enabled at construction. Exceptions and Errors from the load are
                // logged so they don't escape the posted runnable.
                mBannerAdView.postDelayed(new Runnable() {
                    @Override public final void run() {
                        LogX.d(TAG, "AdLib.postDelayed: banner");
                        try {
                            mBannerAdView.loadAd(createAdRequest());
                        } catch (final Exception | Error e) {
                            LogX.e(TAG, e.toString(), new RuntimeException(e));
                        }
                    }
                }, 10);
            }
        }

        if (mInterstitialAdUnitId != null) {
            // new Handler() uses the current thread's Looper, so the constructor must run on a
            // Looper thread.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    LogX.d(TAG, "AdLib.postDelayed: interstitial");
                    prepareInterstitialAd();
                }
            }, 10);
        }
    }

    public final int getInterstitialAdEveryN() {
        return mInterstitialAdEveryN;
    }

    /**
     * @param pGender See constants GENDER*.
     */
    public final AdLib setTargetGender(int pGender) {
        LogX.d(TAG, "setTargetGender");
        switch (pGender) {
            case GENDER_UNKNOWN:
            case GENDER_FEMALE:
            case GENDER_MALE: {
                mTargetGender = pGender;
                break;
            }
            default: {
                LogX.w(TAG, "bad value '" + pGender + "'");
                mTargetGender = GENDER_UNKNOWN;
                break;
            }
        }
        mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).
                edit().putInt(PREF_KEY_TARGET_GENDER, mTargetGender).apply();
        return this;
    }

    public final AdLib setTargetBirthday(Date pBirthday) {
        LogX.d(TAG, "setTargetBirthday");
        // A null date throws. A date whose getTime() is 0 is treated as unset by createAdRequest.
        mTargetBirthday = pBirthday.getTime();
        mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).
                edit().putLong(PREF_KEY_TARGET_BIRTHDAY, pBirthday.getTime()).apply();
        return this;
    }

    public final boolean getEnabled() {
        return mIsEnabled;
    }

    public final AdLib setEnabled(boolean pIsEnabled) {
        LogX.d(TAG, "setEnabled: " + pIsEnabled);
        mIsEnabled = pIsEnabled;
        mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).
                edit().putBoolean(PREF_KEY_IS_ENABLED, pIsEnabled).apply();
        // Disabling hides the banner container. Enabling neither shows it again nor loads an ad.
        if (!mIsEnabled) {
            if (mBannerAdContainer != null) {
                mBannerAdContainer.setVisibility(View.GONE);
            }
        }
        return this;
    }

    private AdRequest createAdRequest() {
        final AdRequest.Builder adRequestBldr = new AdRequest.Builder();
        for (final String testDevice : mTestDevices) {
            adRequestBldr.addTestDevice(testDevice);
        }
        // An unknown gender and a zero birthday are left out of the request.
        if (mTargetGender != GENDER_UNKNOWN) {
            adRequestBldr.setGender(mTargetGender);
        }
        if (mTargetBirthday != 0) {
            adRequestBldr.setBirthday(new Date(mTargetBirthday));
        }
        return adRequestBldr.build();
    }

    /**
     * Returns true when an instance already exists, loaded or not. On a load exception or a
     * failed load the instance is cleared, so the next call retries.
     */
    private boolean prepareInterstitialAd() {
        LogX.d(TAG, "prepareInterstitialAd " + mInterstitialAdUnitId);
        boolean isPrepared = false;
        if (mInterstitialAd != null) {
            LogX.d(TAG, "prepareInterstitialAd: already prepared, aborting");
            isPrepared = true;
        } else {
            mInterstitialAd = new InterstitialAd(mActivity);
            mInterstitialAd.setAdUnitId(mInterstitialAdUnitId);
            // Until a fetch sets its own listener, a failed load drops the instance here too.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override public void onAdFailedToLoad(int errorCode) {
                    LogX.d(TAG, "prepareInterstitialAd.onAdFailedToLoad: " + errorCode);
                    mInterstitialAd = null;
                }
            });
            try {
                isPrepared = true;
                mInterstitialAd.loadAd(createAdRequest());
            } catch (final IllegalStateException e) {
                LogX.e(TAG, e.toString(), e);
                isPrepared = false;
                mInterstitialAd = null;
            } catch (final AssertionError e) {
                LogX.e(TAG, e.toString(), new Throwable(e));
                isPrepared = false;
                mInterstitialAd = null;
            }
        }
        return isPrepared;
    }

    public final void fetchInterstitialAd(final InterstitialAdListener pListener) {
        LogX.d(TAG, "fetchInterstitialAd");
        if (!mIsEnabled) {
            LogX.d(TAG, "fetchInterstitialAd: disabled, aborting");
        } else {
            // Short-circuits. prepareInterstitialAd is called only when there is no instance, and
            // a true result leaves one in place.
            if ((mInterstitialAd != null) || prepareInterstitialAd()) {
                if (!mInterstitialAd.isLoaded()) {
                    LogX.d(TAG, "fetchInterstitialAd: not yet loaded");
                }
                // Replaces any earlier listener, so only the latest pListener gets callbacks.
                final AdListener lAdListener = new AdListener() {
                    @Override public final void onAdLoaded() {
                        LogX.d(TAG, "fetchInterstitialAd.onAdLoaded");
                        super.onAdLoaded();
                        if (pListener != null) {
                            // onAdShown fires before show() and fires even while paused.
                            pListener.onAdShown();
                        }
                        if (!mIsPaused) {
                            if (mInterstitialAd != null) {
                                mInterstitialAd.show();
                            }
                            // After showing, the next fetch builds a new ad. When paused, the
                            // loaded ad is kept, so the next fetch shows it at once through the
                            // isLoaded check below.
                            mInterstitialAd = null;
                            if (mInterstitialResetOnShow) {
                                prepareInterstitialAd();
                            }
                        } else {
                            LogX.d(TAG, "fetchInterstitialAd.onAdLoaded: paused, aborting");
                        }
                    }
                    @Override public final void onAdClosed() {
                        LogX.d(TAG, "fetchInterstitialAd.onAdClosed");
                        super.onAdClosed();
                        if (pListener != null) {
                            pListener.onAdClosed();
                        }
                    }
                    @Override public void onAdFailedToLoad(int errorCode) {
                        LogX.d(TAG, "fetchInterstitialAd.onAdFailedToLoad: " + errorCode);
                        super.onAdFailedToLoad(errorCode);
                        // The failed instance is dropped, so the next fetch prepares a new one.
                        mInterstitialAd = null;
                    }
                    @Override public void onAdOpened() {
                        LogX.d(TAG, "fetchInterstitialAd.onAdOpened");
                        super.onAdOpened();
                    }
                    @Override public void onAdLeftApplication() {
                        LogX.d(TAG, "fetchInterstitialAd.onAdLeftApplication");
                        super.onAdLeftApplication();
                    }
                };
                mInterstitialAd.setAdListener(lAdListener);
                // An ad that has already loaded won't call onAdLoaded again, so it is invoked
                // here.
                if (mInterstitialAd.isLoaded()) {
                    LogX.d(TAG, "fetchInterstitialAd: already loaded, triggering onAdLoaded");
                    lAdListener.onAdLoaded();
                }
            } else {
                LogX.w(TAG, "fetchInterstitialAd: unable to prepare ad");
            }
        }
    }

    public final boolean maybeFetchInterstitialAd(InterstitialAdListener pListener) {
        boolean isFetched = false;
        if (!mIsEnabled) {
            LogX.d(TAG, "maybeFetchInterstitialAd: disabled, aborting");
        } else {
            final SharedPreferences lSharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // The count persists and rises only while enabled. With N=3, calls 3, 6, 9… fetch.
            long lInterstitialAdN = lSharedPreferences.getLong(PREF_KEY_INTERSTITIAL_N, 0) + 1;
            lSharedPreferences.edit().putLong(PREF_KEY_INTERSTITIAL_N, lInterstitialAdN).apply();
            LogX.d(TAG, "maybeFetchInterstitialAd: " + lInterstitialAdN + " of " + mInterstitialAdEveryN);
            if (((lInterstitialAdN % mInterstitialAdEveryN) == 0)) {
                fetchInterstitialAd(pListener);
                isFetched = true;
            }
        }
        return isFetched;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mBannerAdView != null) {
            mBannerAdView.removeAllViews();
            mBannerAdView.destroy();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (mBannerAdView != null) {
            mBannerAdView.pause();
        }
        // onAdLoaded reads this so it does not show an ad while the activity is in the background.
        mIsPaused = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (mBannerAdView != null) {
            mBannerAdView.resume();
        }
        mIsPaused = false;
    }
}
