/*
 * Wraps the Play in-app billing service for one activity. A Builder collects product listeners,
 * menu items, ready listeners and an optional public key, and build() registers the new instance
 * with a LifecycleManager. The constructor requests the service binding. Once onServiceConnected
 * stores the service, a background task reads owned purchases, fires purchase listeners and then
 * ready listeners. Owned purchases are cached in mPurchaseTokenCache, mapping product id to
 * purchase token; isPurchased, consumeAsync and menu preparation read this cache, and resume,
 * update broadcasts, consumption and purchase results clear it. purchase() launches the billing
 * activity, whose outcome returns through onActivityResult, where payload and signature are
 * checked before the listener fires.
 */
package com.elravik.lib;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.IInAppBillingService;
import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is both a lifecycle listener and the connection callback handed to bindService, so
 * the same object receives onServiceConnected as well as the activity hooks.
 */
public final class BillingLib extends BaseLifecycleListener implements ServiceConnection {
    
    private static final String TAG = "BillingLib";

    /**
     * newPurchase is true only after a completed purchase in onActivityResult. Restored and
     * already-owned purchases pass false, and restored ones also pass a null orderId.
     */
    public interface OnPurchaseListener {
        void onPurchase(@NonNull String productId, @Nullable String orderId, boolean newPurchase);
    }

    /**
     * Fired from the restore task that onServiceConnected starts, after the purchase listeners for
     * owned products have run.
     */
    public interface OnBillingReadyListener {
        void onBillingReady();
    }

    /**
     * Each add method rejects a null argument with IllegalArgumentException and a duplicate key or
     * listener with IllegalStateException, so every product id and menu item id maps to exactly
     * one entry.
     */
    public static final class Builder {

        private final Activity mActivity;
        private final Context mContext;
        /**
         * Stays 0 until build() takes a code from the LifecycleManager.
         */
        private int mBillingActivityRequestCode = 0;
        /**
         * Left null when setBase64PublicKey is never called; verifyPurchaseSignature then passes
         * every signature.
         */
        private String mBase64PublicKey = null;
        private String mSaltedDigest = null;
        /**
         * Keyed by product id; purchase, onActivityResult and the restore task look listeners up
         * here.
         */
        private final Map<String, OnPurchaseListener> mPurchaseListeners = new TreeMap<>();
        /**
         * Maps a menu item id to the product id that the item offers for purchase.
         */
        private final Map<Integer, String> mPurchaseMenuItems = new TreeMap<>();
        private final List<OnBillingReadyListener> mBillingReadyListeners = new ArrayList<>();

        public Builder(@NonNull Activity pActivity) {
            if (pActivity == null)
                throw new IllegalArgumentException();
            mActivity = pActivity;
            // Service binding, resource lookups and receiver registration below use this
            // application context, while menu work and starting the billing activity use the
            // activity itself.
            mContext = pActivity.getApplicationContext();
        }

        /**
         * Adds the Base64-encoded public key, requires salted digest too
         */
        public final Builder setBase64PublicKey(@StringRes int pBase64PublicKey_StrId, @StringRes int pSaltedDigest_StrId) {
            // Both strings come from resources. The constructor later hashes the key with a fixed
            // salt and compares the first 16 hex characters with the digest string.
            mBase64PublicKey = mContext.getString(pBase64PublicKey_StrId);
            if (mBase64PublicKey == null)
                throw new IllegalArgumentException();

            mSaltedDigest = mContext.getString(pSaltedDigest_StrId);
            if (mSaltedDigest == null)
                throw new IllegalArgumentException();

            return this;
        }

        /**
         * Registers a callback for when a product id is purchased
         */
        public final Builder addPurchaseListener(@NonNull String pProductID, @NonNull OnPurchaseListener pListener) {
            if (pProductID == null)
                throw new IllegalArgumentException();
            if (pListener == null)
                throw new IllegalArgumentException();
            if (mPurchaseListeners.containsKey(pProductID))
                throw new IllegalStateException("already registered");
            mPurchaseListeners.put(pProductID, pListener);
            return this;   
        }

        /**
         * Registers a menu item to be shown when a product id is not purchased
         */
        public final Builder addPurchaseMenuItem(@IdRes int pMenuItemId, @NonNull String pProductID) {
            if (pMenuItemId == 0)
                throw new IllegalArgumentException();
            if (pProductID == null)
                throw new IllegalArgumentException();
            if (mPurchaseMenuItems.containsKey(pMenuItemId))
                throw new IllegalStateException("already registered");
            mPurchaseMenuItems.put(pMenuItemId, pProductID);
            return this;
        }

        /**
         * Registers a callback for when the billing service is ready
         */
        public final Builder addOnBillingReadyListener(@NonNull OnBillingReadyListener pListener) {
            if (pListener == null)
                throw new IllegalArgumentException();
            if (mBillingReadyListeners.contains(pListener))
                throw new IllegalStateException();
            mBillingReadyListeners.add(pListener);
            return this;
        }

        /**
         * Use this to create a new instance
         */
        public final BillingLib build(@NonNull LifecycleManager pLifecycleManager) {
            if (pLifecycleManager == null)
                throw new IllegalArgumentException();
            // The request code must be set before the constructor runs, because the constructor
            // copies it into a final field.
            mBillingActivityRequestCode = pLifecycleManager.allocRequestCode();
            BillingLib instance = new BillingLib(this);
            // The instance is registered only after construction, so the service binding has
            // already been requested by the time it joins the manager.
            pLifecycleManager.addLifecycleListener(instance);
            return instance;
        }
    }

    /**
     * Builds the product id that restore analytics look for; for example, package my.app gives
     * my.app.purchased. The PURCHASED_PERCENT average is tracked only when a listener is
     * registered for this id.
     */
    public static String getPurchasedItemId(@NonNull Context pContext) {
        return pContext.getPackageName() + ".purchased";
    }

    /**
     * Event names passed to AnalyticsLib. Error counts get a suffix naming the method; for
     * example, ERROR_REMOTE raised in purchase is counted as Billing.Error.Remote.purchase.
     */
    private static class Analytics {
        private static final String ERROR_PERMISSION = "Billing.Error.Permission";
        private static final String ERROR_KEY = "Billing.Error.Key";
        private static final String ERROR_SERVICE = "Billing.Error.Service";
        private static final String ERROR_REMOTE = "Billing.Error.Remote";
        private static final String ERROR_NULL = "Billing.Error.Null";
        private static final String ERROR_RESPONSE = "Billing.Error.Response";
        private static final String ERROR_JSON = "Billing.Error.Json";
        private static final String ERROR_SIGNATURE = "Billing.Error.Signature";
        private static final String ERROR_INTENT = "Billing.Error.Intent";
        private static final String ERROR_SEND = "Billing.Error.Send";
        private static final String ERROR_PAYLOAD = "Billing.Error.Payload";
        private static final String PURCHASED_PERCENT = "Billing.IsPurchasedPct.T";
        private static final String PURCHASE_PERCENT = "Billing.PurchasePct";
        private static final String CANCEL = "Billing.Cancel";
        private static final String SUCCESS = "Billing.Success";
    }

    private final Activity mActivity;
    private final Context mContext;
    private final int mBillingActivityRequestCode; // used for pendingIntent/onActivityResult
    private final String mBase64PublicKey;
    private final Map<String, OnPurchaseListener> mPurchaseListeners;
    private final Map<Integer, String> mPurchaseMenuItems;
    private final List<OnBillingReadyListener> mBillingReadyListeners;

    // set in onServiceConnected; cleared in onServiceDisconnected and onDestroy
    private IInAppBillingService mService = null;

    // created on successful getPurchaseTokens; destroyed by consumeAsync, onActivityResult, onResume, broadcast receiver
    private Map<String, String> mPurchaseTokenCache = null;

    /**
     * Checks permissions, copies the builder state, requests the service binding and compares the
     * key with its salted digest. A key mismatch is only counted and never thrown.
     */
    private BillingLib(@NonNull Builder pBuilder) {
        mActivity = pBuilder.mActivity;
        mContext = pBuilder.mContext;

        // checks
        if (mContext.checkCallingOrSelfPermission("com.android.vending.BILLING") != PackageManager.PERMISSION_GRANTED) {
            // A missing billing permission is always counted. It throws only when
            // LogX.isOddVersion is true and the build fingerprint lacks generic; otherwise
            // construction continues.
            AnalyticsLib.trackCount(Analytics.ERROR_PERMISSION + ".BillingLib");
            if (LogX.isOddVersion(mContext) && !Build.FINGERPRINT.contains("generic"))
                throw new IllegalStateException("missing permission");
        }
        // Unlike the billing permission, a missing INTERNET permission always aborts construction.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("missing permission");

        // assign
        mBillingActivityRequestCode = pBuilder.mBillingActivityRequestCode;
        mBase64PublicKey = pBuilder.mBase64PublicKey;
        // These are read-only views over the builder's own collections, so any later add calls on
        // the same builder would also show through here.
        mPurchaseListeners = Collections.unmodifiableMap(pBuilder.mPurchaseListeners);
        mPurchaseMenuItems = Collections.unmodifiableMap(pBuilder.mPurchaseMenuItems);
        mBillingReadyListeners = Collections.unmodifiableList(pBuilder.mBillingReadyListeners);

        // bind service
        {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            {
                // Setting the package makes the bind intent explicit, so only the
                // com.android.vending billing service is bound.
                serviceIntent.setPackage("com.android.vending");
            }
            // The connection arrives later in onServiceConnected. Until then mService is null,
            // isReady returns false and every billing call returns early.
            mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }

        // check key
        {
            // create hex digest
            String digest = null;
            // Without a key, digest stays null, and the comparison below treats that as a match.
            if (mBase64PublicKey != null) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    md.update(mBase64PublicKey.getBytes());
                    // The salt is appended to the key bytes before hashing, so the digest resource
                    // must be computed from the same key followed by the same salt.
                    md.update("6e4d1ac3eb341338".getBytes());
                    StringBuilder sb = new StringBuilder();
                    // Each byte becomes two lowercase hex digits, so SHA-1's 20 bytes give 40
                    // characters.
                    for (byte b : md.digest()) {
                        sb.append(String.format("%02x", b));
                    }
                    // Only the first 16 of the 40 hex characters are kept. The comparison ignores
                    // case, so an uppercase resource string also matches.
                    digest = sb.toString().substring(0, 16);
                } catch (NoSuchAlgorithmException e) {
                    LogX.w(TAG, "BillingLib: NoSuchAlgorithmException");
                }
            }

            // compare
            if (digest == null || pBuilder.mSaltedDigest.equalsIgnoreCase(digest)) {
                // A null digest, from a missing key or missing SHA-1, counts as a match.
                // Short-circuiting on it also keeps mSaltedDigest from being read when no key was
                // set.
                LogX.d(TAG, "BillingLib: key matches salted digest");
            } else {
                // A mismatch is only counted; the same key is still used for every signature
                // check.
                AnalyticsLib.trackCount(Analytics.ERROR_KEY + ".BillingLib");
            }
        }
    }

    /**
     * Callers clear the cache whenever owned purchases may have changed, so that the next
     * getPurchaseTokens call asks the service again.
     */
    private void invalidatePurchaseTokenCache() {
        LogX.d(TAG, "invalidatePurchaseTokenCache");
        mPurchaseTokenCache = null;
    }

    private String getDeveloperPayload(@NonNull String pProductId) {
        // For example, product premium gives BillingLib.premium. onActivityResult rebuilds this
        // from the returned productId and rejects any purchase whose payload differs.
        return TAG + "." + pProductId;
    }

    public final boolean isReady() {
        // True from onServiceConnected until onServiceDisconnected or onDestroy clears the
        // service.
        return mService != null;
    }

    /**
     * Returns product id to purchase token for owned in-app items with verified signatures, or
     * null on any service, bundle or response failure. Only a successful read fills the cache, so
     * a failure is retried on the next call. It runs on the restore task's background thread and
     * on the main thread through isPurchased and consumeAsync.
     */
    private Map<String, String> getPurchaseTokens() {
        LogX.d(TAG, "getPurchaseTokens");

        // use cache
        {
            // A cached map is returned as is, even an empty one, until something invalidates it.
            if (mPurchaseTokenCache != null)
                return mPurchaseTokenCache;
        }

        // checks
        if (mService == null) {
            LogX.w(TAG, "getPurchaseTokens: service not available");
            AnalyticsLib.trackCount(Analytics.ERROR_SERVICE + ".getPurchaseTokens");
            return null;
        }
        Bundle ownedItems;
        try {
            ownedItems = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            LogX.e(TAG, "getPurchaseTokens: " + e.toString(), e);
            AnalyticsLib.trackCount(Analytics.ERROR_REMOTE + ".getPurchaseTokens");
            return null;
        }
        if (ownedItems == null) {
            LogX.e(TAG, "getPurchaseTokens: missing owned bundle");
            AnalyticsLib.trackCount(Analytics.ERROR_NULL + ".getPurchaseTokens");
            return null;
        }
        
        // validate
        int response = ownedItems.getInt("RESPONSE_CODE");
        // Any nonzero code discards the whole result without caching it.
        if (response != 0) {
            LogX.w(TAG, "getPurchaseTokens: bad response code " + response);
            AnalyticsLib.trackCount(Analytics.ERROR_RESPONSE + ".getPurchaseTokens");
            return null;
        }
        List<String> productIdList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (productIdList == null) {
            LogX.e(TAG, "getPurchaseTokens: missing item list");
            AnalyticsLib.trackCount(Analytics.ERROR_NULL + ".getPurchaseTokens");
            return null;
        }

        // loop through list
        Map<String, String> map = new TreeMap<>();
        // The three lists are read in parallel by the same index. An item that fails JSON parsing
        // or the signature check is skipped, while the remaining items are still added.
        for (int i = 0; i < productIdList.size(); i++) {
            String productId = productIdList.get(i);
            String purchaseData = purchaseDataList.get(i);
            String signature = signatureList.get(i);

            // parse
            @Nullable
            String purchaseToken = null;
            try {
                JSONObject o = new JSONObject(purchaseData);
                // getString throws when purchaseToken is absent, so such an item is dropped
                // through the catch below.
                purchaseToken = o.getString("purchaseToken");
            } catch (JSONException e) {
                LogX.e(TAG, "getPurchaseToken: " + e.toString() + " for '" + productId + "'");
                AnalyticsLib.trackCount(Analytics.ERROR_JSON + ".getPurchaseTokens");
                continue;
            }

            // verify signature
            boolean verified = verifyPurchaseSignature(productId, purchaseData, signature);
            // Only verified items enter the map, so isPurchased and restore never see a product
            // whose signature failed. With no public key, every parsed item passes.
            if (verified) {
                map.put(productId, purchaseToken);
            } else {
                LogX.w(TAG, "getPurchaseToken: signature mismatch, rejecting '" + productId + "'");
                AnalyticsLib.trackCount(Analytics.ERROR_SIGNATURE + ".getPurchaseTokens");
            }
        }
        
        // An empty map is cached too, so a user with no purchases causes no further service calls
        // until the next invalidation.
        mPurchaseTokenCache = map;
        return map;
    }

    /**
     * Returns true iff already purchased.
     */
    public final boolean isPurchased(@NonNull String pProductId) {
        // Returns false both when the product is not owned and when tokens cannot be read, for
        // example before the service connects.
        Map<String, String> purchaseTokens = getPurchaseTokens();
        return purchaseTokens != null && purchaseTokens.containsKey(pProductId);
    }

    /**
     * Starts purchase of the given product id. OnPurchaseListener in builder will be fired when purchased. Result arrives through onActivityResult.
     */
    public final void purchase(@NonNull String pProductID) {
        LogX.d(TAG, "purchase: '" + pProductID + "'");

        // cache listener
        OnPurchaseListener listener = mPurchaseListeners.get(pProductID);

        // checks
        if (mService == null) {
            // Without the service the call returns silently: no listener fires and no activity
            // starts. A product with no registered listener still goes through the purchase flow,
            // but nothing is notified.
            LogX.w(TAG, "purchase: service not available");
            AnalyticsLib.trackCount(Analytics.ERROR_SERVICE + ".purchase");
            return;
        }

        // get a pending intent bundle
        String developerPayload = getDeveloperPayload(pProductID);
        Bundle buyIntentBundle;
        try {
            // The payload sent here is what onActivityResult later expects back in the purchase
            // JSON.
            buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), pProductID, "inapp", developerPayload);
        } catch (RemoteException e) {
            LogX.e(TAG, "purchase: " + e.toString(), e);
            AnalyticsLib.trackCount(Analytics.ERROR_REMOTE + ".purchase");
            return;
        }
        if (buyIntentBundle == null) {
            LogX.w(TAG, "purchase: null buyIntentBundle");
            AnalyticsLib.trackCount(Analytics.ERROR_INTENT + ".purchase");
            return;
        }
        int response = buyIntentBundle.getInt("RESPONSE_CODE");

        // handle item already owned
        if (response == 7) {
            // An already-owned product fires its listener with newPurchase false and the orderId
            // from the returned data, provided parsing and the signature check pass. No billing
            // activity starts.
            LogX.w(TAG, "purchase: already owned");
            String purchaseData = buyIntentBundle.getString("INAPP_PURCHASE_DATA");
            String signature = buyIntentBundle.getString("INAPP_DATA_SIGNATURE");

            // parse, verify, fire
            if (purchaseData != null) {
                String orderId = null;
                try {
                    JSONObject o = new JSONObject(purchaseData);
                    // A missing orderId throws and ends the whole call without firing the
                    // listener.
                    orderId = o.getString("orderId");
                } catch (JSONException e) {
                    LogX.e(TAG, e.toString(), e);
                    AnalyticsLib.trackCount(Analytics.ERROR_JSON + ".purchase");
                    return;
                }
                if (verifyPurchaseSignature(pProductID, purchaseData, signature)) {
                    if (listener != null)
                        listener.onPurchase(pProductID, orderId, false);
                } else {
                    LogX.d(TAG, "purchase: signature mismatch");
                    AnalyticsLib.trackCount(Analytics.ERROR_SIGNATURE + ".purchase");
                }
            } else {
                LogX.e(TAG, "purchase: null purchase data, aborting");
                AnalyticsLib.trackCount(Analytics.ERROR_NULL + ".purchase");
            }
            return;
        }

        // any other response; must be ok
        if (response != 0) {
            // Any code other than 0 or the already-owned code ends the call here after counting.
            LogX.w(TAG, "purchase: bad response code " + response);
            AnalyticsLib.trackCount(Analytics.ERROR_RESPONSE + ".purchase");
            return;
        }

        // start activity
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null) {
            LogX.e(TAG, "purchase: null pendingIntent");
            AnalyticsLib.trackCount(Analytics.ERROR_INTENT + ".purchase");
            return;
        }
        try {
            // The request code routes the result back to onActivityResult. The empty fill-in
            // intent and zero flag values add nothing to the pending intent.
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), mBillingActivityRequestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (IntentSender.SendIntentException e) {
            LogX.e(TAG, "purchase: " + e.toString(), e);
            AnalyticsLib.trackCount(Analytics.ERROR_SEND + ".purchase");
            return;
        }
        // Reaching here only means the activity started; the purchase itself is reported later
        // through onActivityResult.
        LogX.d(TAG, "purchase: started billing activity");
    }

    /**
     * Consume the given product id. Subsequent isPurchased calls will be false
     */
    public final void consumeAsync(@NonNull String pProductID) {
        LogX.d(TAG, "consumeAsync: '" + pProductID + "'");

        {
            // Clearing first forces a fresh read, so the token used comes from the service and not
            // from an older cached map.
            invalidatePurchaseTokenCache();
        }

        // get purchase token
        String purchaseToken;
        {
            Map<String, String> purchaseTokens = getPurchaseTokens();
            // A product that is not owned, or tokens that cannot be read, end the call before any
            // background work starts.
            purchaseToken = (purchaseTokens != null) ? purchaseTokens.get(pProductID) : null;
            if (purchaseToken == null) {
                LogX.w(TAG, "consumeAsync: no purchase token, aborting");
                return;
            }
        }

        // ...okay...run in bg
        class AsyncTask_Consume extends AsyncTask<Void, Void, Void> {
            /**
             * Runs off the main thread. mService is checked again because it may have been cleared
             * after consumeAsync returned. The consume result code is only logged, so a failed
             * consume still reaches onPostExecute.
             */
            @Override
            protected Void doInBackground(Void... params) {
                if (mService == null) {
                    LogX.w(TAG, "consume: service not available");
                    AnalyticsLib.trackCount(Analytics.ERROR_SERVICE + ".consumeAsync");
                    return null;
                }
                int result;
                try {
                    result = mService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
                } catch (RemoteException e) {
                    LogX.e(TAG, "consume: " + e.toString(), e);
                    AnalyticsLib.trackCount(Analytics.ERROR_REMOTE + ".consumeAsync");
                    return null;
                }
                LogX.d(TAG, "consume: result = " + result);
                return null;
            }

            @Override
            protected void onPostExecute(Void pVoid) {
                super.onPostExecute(pVoid);
                // Runs on the main thread after every consume attempt, whether or not it
                // succeeded. It clears the cache and asks the activity to rebuild its menu, so a
                // consumed product's menu item can show again.
                invalidatePurchaseTokenCache();
                mActivity.invalidateOptionsMenu();
            }
        }
        // The thread pool executor lets this task run alongside a restore task instead of queueing
        // behind it on the default serial executor.
        new AsyncTask_Consume().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hook for when purchasing activity is done
     */
    public final void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        // The super call runs for every result; only results carrying this instance's request code
        // go further.
        super.onActivityResult(pRequestCode, pResultCode, pData);
        
        // requestCode
        if (pRequestCode != mBillingActivityRequestCode)
            return;
        LogX.d(TAG, "onActivityResult");

        // Every billing result adds to the purchase percentage average; for example, one OK and
        // one cancel average to 50. Cancels are also counted on their own.
        AnalyticsLib.trackAverage(Analytics.PURCHASE_PERCENT, (pResultCode == Activity.RESULT_OK) ? 100 :0);

        // user canceled
        if (pResultCode == Activity.RESULT_CANCELED) {
            AnalyticsLib.trackCount(Analytics.CANCEL);
            return;
        }

        // invalidate cache
        invalidatePurchaseTokenCache();

        // RESULT_OK
        if (pResultCode == Activity.RESULT_OK) {
            // Any result other than a cancel has already cleared the cache here. Only RESULT_OK
            // goes on to parse the returned purchase.
            String purchaseData = pData.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = pData.getStringExtra("INAPP_DATA_SIGNATURE");

            if (purchaseData == null) {
                LogX.e(TAG, "onActivityResult: null purchase data, aborting");
                AnalyticsLib.trackCount(Analytics.ERROR_NULL + ".onActivityResult");
                return;
            }

            // parse json
            String productId, orderId, developerPayload;
            try {
                JSONObject o = new JSONObject(purchaseData);
                // All three fields are required; a missing one throws and aborts without firing
                // the listener or refreshing the menu.
                productId = o.getString("productId");
                orderId = o.getString("orderId");
                developerPayload = o.getString("developerPayload");
            } catch (JSONException e) {
                LogX.e(TAG, "onActivityResult: " + e.toString() + ", aborting", e);
                AnalyticsLib.trackCount(Analytics.ERROR_JSON + ".onActivityResult");
                return;
            }
            // The payload must equal what purchase() sent for this productId; for example,
            // productId premium needs BillingLib.premium.
            if (!developerPayload.equals(getDeveloperPayload(productId))) {
                LogX.w(TAG, "onActivityResult: developer payload mismatch, aborting");
                AnalyticsLib.trackCount(Analytics.ERROR_PAYLOAD + ".onActivityResult");
                return;
            }
            // A bad key or a failed signature setup throws a RuntimeException out of this method
            // instead of returning false, and that exception is not caught here.
            if (!verifyPurchaseSignature(productId, purchaseData, dataSignature)) {
                LogX.w(TAG, "onActivityResult: signature mismatch, aborting");
                AnalyticsLib.trackCount(Analytics.ERROR_SIGNATURE + ".onActivityResult");
                return;
            }

            // A purchase of a product with no registered listener is still counted and tracked as
            // a success.
            OnPurchaseListener listener = mPurchaseListeners.get(productId);

            // success
            LogX.w(TAG, "onActivityResult: '" + productId + "'");
            AnalyticsLib.trackCount(Analytics.SUCCESS);
            AnalyticsLib.trackPurchase(productId, orderId);

            // fire listener
            if (listener != null)
                listener.onPurchase(productId, orderId, true);

            // update menu items
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * @param pProductId only needed for test items
     */
    private boolean verifyPurchaseSignature(@NonNull String pProductId, @Nullable String pSignedData, @Nullable String pSignature) {
        // test purchase comes without a signature
        if (pProductId.equals("android.test.purchased") && (pSignature == null || pSignature.isEmpty())) {
            // The test product passes here only when its signature is null or empty; with a
            // signature, it is verified like any other product.
            LogX.d(TAG, "verifyPurchaseSignature: test product, passing");
            return true;
        }

        // no public key is given? pass anyway
        if (mBase64PublicKey == null) {
            LogX.d(TAG, "verifyPurchaseSignature: no public key given, passing");
            return true;
        }

        // decode public key
        PublicKey key;
        {
            try {
                // The key must be Base64 of an X.509-encoded RSA public key. Decoding failures
                // become a RuntimeException, which propagates through callers such as
                // getPurchaseTokens rather than producing false.
                byte[] decodedKey = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | IllegalArgumentException e) {
                LogX.e(TAG, e.toString());
                throw new RuntimeException(e);
            }
        }

        // init signature with public key and signed data
        Signature signature;
        {
            try {
                // Verification uses SHA-1 with RSA over the signed data's bytes in the platform
                // default charset, which must match the bytes the service signed.
                signature = Signature.getInstance("SHA1withRSA");
                signature.initVerify(key);
                signature.update(pSignedData.getBytes());
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException e) {
                LogX.e(TAG, e.toString());
                throw new RuntimeException(e);
            }
        }

        // verify
        boolean goodSignature;
        {
            try {
                // A well-formed but wrong signature gives false. Only this result, and not the
                // exceptions above, lets callers reject a purchase quietly.
                goodSignature = signature.verify(Base64.decode(pSignature, Base64.DEFAULT));
            } catch (SignatureException e) {
                LogX.e(TAG, e.toString());
                throw new RuntimeException(e);
            }
        }
        LogX.d(TAG, "verifyPurchaseSignature: " + goodSignature);
        return goodSignature;
    }

    /**
     * Hook for lifecycle
     */
    public void onPause() {
        try {
            // Pairs with the registration in onResume, so the receiver listens only while the
            // activity is resumed.
            mContext.unregisterReceiver(mPurchasesUpdatedReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
        super.onPause();
    }

    /**
     * Hook for lifecycle. Attempts to restore existing purchases
     */
    public void onResume() {
        super.onResume();

        // unconditionally invalidate
        invalidatePurchaseTokenCache();

        // While registered, each purchases-updated broadcast clears the cache and restores
        // purchases again.
        mContext.registerReceiver(mPurchasesUpdatedReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));

        // This restore passes false, so ready listeners fire only from the restore started in
        // onServiceConnected, not on every resume.
        if (isReady())
            asyncRestorePurchases(false);
    }

    private final BroadcastReceiver mPurchasesUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache must be cleared before restoring; otherwise getPurchaseTokens would return
            // the cached map and miss the update.
            invalidatePurchaseTokenCache();
            asyncRestorePurchases(false);
        }
    };

    /**
     * Hook for lifecycle
     */
    public final void onDestroy() {
        super.onDestroy();
        // Clearing mService makes isReady false, and it makes any restore task still running skip
        // its callbacks in onPostExecute.
        if (mService != null) {
            mContext.unbindService(this);
            mService = null;
        }
    }

    /**
     * Hook for lifecycle
     */
    public final boolean onPrepareOptionsMenu(@NonNull Menu pMenu) {
        boolean ret = super.onCreateOptionsMenu(pMenu);

        // so far...is billing ready?
        boolean isMaybeReady = isReady();

        // loop through menu items
        for (int menuItemId : mPurchaseMenuItems.keySet()) {
            // Each registered item is shown only when the service is connected and its product is
            // not owned. isPurchased may call the service here when the cache is empty, and a
            // missing item is only logged.
            MenuItem item = pMenu.findItem(menuItemId);
            String productId = mPurchaseMenuItems.get(menuItemId);
            boolean isPurchased = isPurchased(productId);
            if (item != null) {
                item.setVisible(isMaybeReady && !isPurchased);
            } else {
                LogX.w(TAG, "onPrepareOptionsMenu: missing item for '" + productId);
            }
        }

        return ret;
    }

    /**
     * Hook for lifecycle
     */
    public final boolean onOptionsItemSelected(@NonNull MenuItem pMenuItem) {
        boolean ret = super.onOptionsItemSelected(pMenuItem);
        // Selecting a registered item starts its purchase and reports the selection as handled;
        // other items keep the super result.
        if (mPurchaseMenuItems.containsKey(pMenuItem.getItemId())) {
            String productID = mPurchaseMenuItems.get(pMenuItem.getItemId());
            purchase(productID);
            ret = true;
        }
        return ret;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // assign service
        mService = IInAppBillingService.Stub.asInterface(service);
        LogX.d(TAG, "onServiceConnected: " + (mService != null));
        // asInterface gives null for a null binder; in that case no restore runs and ready
        // listeners never fire for this connection.
        if (mService == null)
            return;

        // restore purchases and notify ready listeners
        asyncRestorePurchases(true);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        LogX.d(TAG, "onServiceDisconnected");
        // Restore tasks still running check mService in onPostExecute and skip all callbacks once
        // it is cleared.
        mService = null;
    }

    /**
     * Reads owned products off the main thread, then fires each matching purchase listener on the
     * main thread with a null orderId and newPurchase false. Ready listeners fire only when the
     * flag is set.
     */
    private void asyncRestorePurchases(final boolean pAlsoInvokeOnBillingReadyCallbacks) {
        class AsyncTask_PurchaseRestore extends AsyncTask<Void, Void, Set<String>> {
            @Override
            protected Set<String> doInBackground(Void... params) {
                Map<String, String> purchaseTokens = getPurchaseTokens();
                // A null set means the read failed; purchase listeners are then skipped, but ready
                // listeners may still fire.
                return (purchaseTokens != null) ? purchaseTokens.keySet() : null;
            }

            @Override
            protected void onPostExecute(Set<String> pPurchasedProductIds) {
                super.onPostExecute(pPurchasedProductIds);

                // If the service went away while the read ran, nothing fires, not even ready
                // listeners.
                if (mService == null)
                    return;

                // loop through product id set (doInBackground should already have verified signature)
                if (pPurchasedProductIds != null) {
                    for (String productId : pPurchasedProductIds) {
                        OnPurchaseListener listener = mPurchaseListeners.get(productId);
                        if (listener != null) {
                            LogX.d(TAG, "onServiceConnected: restoring purchase '" + productId + "'");
                            listener.onPurchase(productId, null, false);
                        }
                    }

                    // analytics
                    String purchasedItemId = getPurchasedItemId(mContext);
                    // The owned share of the package's .purchased product is tracked only when a
                    // listener exists for it, after AnalyticsLib.throttle is called with the same
                    // key. For example, owned gives 100 and not owned gives 0.
                    if (mPurchaseListeners.containsKey(purchasedItemId)) {
                        boolean isPurchased = pPurchasedProductIds.contains(purchasedItemId);
                        AnalyticsLib.throttle(Analytics.PURCHASED_PERCENT);
                        AnalyticsLib.trackAverage(Analytics.PURCHASED_PERCENT, isPurchased ? 100 : 0);
                    }
                }

                // callbacks
                if (pAlsoInvokeOnBillingReadyCallbacks) {
                    // Ready listeners run in registration order after the purchase listeners, so
                    // owned products have already been restored when they are called.
                    for (OnBillingReadyListener listener : mBillingReadyListeners) {
                        listener.onBillingReady();
                    }
                }
            }
        }
        new AsyncTask_PurchaseRestore().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
