/*
 * Robolectric tests for BillingLib, bound to a store binder that the test registers on the
 * application for the "com.android.vending" billing component. Two stores are used:
 * UnpaidBillingService, and PaidStore, which signs purchase JSON with a test RSA key.
 * KeyedActivity serves that key's public half through its application context's resources.
 * AsyncTask work is routed to a paused executor, so settle() alternates main-looper and background
 * work until results are delivered. The tests cover readiness and buy-item visibility, the
 * purchase screen, signature and payload checks on purchase results, restoring owned items, and
 * consuming them.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BillingLibTest {
    /**
     * One menu item id serves both addPurchaseMenuItem and the test menus built in buyItemVisible.
     */
    private static final int BUY_ITEM = 41;
    /**
     * These two resource ids are answered only by KeyedActivity's Resources: KEY_ID with the
     * Base64 public key, DIGEST_ID with a fixed string.
     */
    private static final int KEY_ID = 0x7f990001;
    private static final int DIGEST_ID = 0x7f990002;
    /**
     * The 1024-bit RSA pair is made once in setUp and kept static so that PaidStore, sign and
     * KeyedActivity can all reach it.
     */
    private static KeyPair sKeys;
    private static String sPublicKey;

    /** A caller whose application context answers the key's two string ids. */
    public static class KeyedActivity extends CallerActivity {
        @Override
        public Context getApplicationContext() {
            final Context app = super.getApplicationContext();
            // Built on the application's own assets, metrics and configuration, so ids other than
            // the two test ids fall through to the real strings via super.
            final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                    app.getResources().getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == KEY_ID ? sPublicKey : id == DIGEST_ID ? "0000000000000000" : super.getString(id);
                }
            };
            // Only getResources is replaced; every other call goes to the wrapped application
            // context.
            return new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            };
        }
    }

    /** A store where things are paid for, with purchases signed by the test's key. */
    private static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Maps product id to purchase JSON; insertion order keeps the item, data and signature
         * lists aligned index by index.
         */
        final Map<String, String> mOwned = new LinkedHashMap<>();

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            ArrayList<String> data = new ArrayList<>(mOwned.values());
            ArrayList<String> signatures = new ArrayList<>();
            for (String purchase : data) {
                // Each signature is computed from the same list entry, so signature i always
                // belongs to data i.
                signatures.add(sign(purchase));
            }
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned.keySet()));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            // The reply carries code 7 and the already owned purchase's data and signature, so
            // only products in mOwned can be bought here; for any other sku the data is null and
            // sign fails with AssertionError.
            bundle.putInt("RESPONSE_CODE", 7);
            bundle.putString("INAPP_PURCHASE_DATA", mOwned.get(sku));
            bundle.putString("INAPP_DATA_SIGNATURE", sign(mOwned.get(sku)));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Drops each owned purchase whose JSON contains the token as a quoted value; for
            // example, "token-coins" removes the coins purchase.
            mOwned.values().removeIf(purchase -> purchase.contains("\"" + purchaseToken + "\""));
            return 0;
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask work until runAll, so a test decides when background work runs.
     */
    private final PausedExecutorService mBackground = new PausedExecutorService();
    private final List<String> mEvents = new ArrayList<>();
    private ActivityController<? extends CallerActivity> mController;

    @Before
    public void setUp() throws Exception {
        shadowOf(mApp).grantPermissions(android.Manifest.permission.INTERNET, "com.android.vending.BILLING");
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
        if (sKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            sKeys = generator.generateKeyPair();
            sPublicKey = Base64.getEncoder().encodeToString(sKeys.getPublic().getEncoded());
        }
    }

    /**
     * For example, purchase("coins", "BillingLib.coins") gives orderId "order-coins" and
     * purchaseToken "token-coins".
     */
    private static String purchase(String productId, String payload) {
        return "{\"productId\": \"" + productId + "\", \"orderId\": \"order-" + productId
                + "\", \"purchaseToken\": \"token-" + productId + "\", \"developerPayload\": \"" + payload + "\"}";
    }

    /**
     * SHA1withRSA over the UTF-8 bytes, Base64 encoded; any failure, including null data, becomes
     * an AssertionError.
     */
    private static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(sKeys.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private BillingLib build(Class<? extends CallerActivity> caller, IBinder store, String... products) {
        // The host's part: the store's service is handed over when the library binds to it.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
        // The binder is registered before the activity is built, so binding during build finds it.
        mController = Robolectric.buildActivity(caller).setup();
        // The buy item is tied to the first product only; the ready listener logs "ready".
        BillingLib.Builder builder = new BillingLib.Builder(mController.get()).addPurchaseMenuItem(BUY_ITEM, products[0])
                .addOnBillingReadyListener(() -> mEvents.add("ready"));
        // Only KeyedActivity can answer the key ids, so only it gets a public key set.
        if (caller == KeyedActivity.class) {
            builder.setBase64PublicKey(KEY_ID, DIGEST_ID);
        }
        for (String product : products) {
            // Each event reads "productId orderId newPurchase", which lets tests compare the whole
            // history as one string.
            builder.addPurchaseListener(product, (productId, orderId, newPurchase) ->
                    mEvents.add(productId + " " + orderId + " " + newPurchase));
        }
        BillingLib billingLib = builder.build(mController.get().getLifecycleManager());
        settle();
        return billingLib;
    }

    /**
     * The first idle runs posted main-thread work such as the service connection, runAll executes
     * the queued background tasks, and the second idle delivers their results.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        mBackground.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean buyItemVisible() {
        RoboMenu menu = new RoboMenu();
        menu.add(0, BUY_ITEM, 0, "Buy");
        // The library decides the item's visibility when the menu is prepared through the
        // lifecycle manager.
        mController.get().getLifecycleManager().onPrepareOptionsMenu(menu);
        return menu.findItem(BUY_ITEM).isVisible();
    }

    private void purchaseResult(String data, String signature) {
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        // The result goes through the lifecycle manager under request code 701 with RESULT_OK,
        // which the library takes as a purchase result in the test below.
        mController.get().getLifecycleManager().onActivityResult(701, Activity.RESULT_OK, result);
    }

    @Test
    public void purchaseFromTheMenuEndsUnpaid() {
        BillingLib billingLib = build(CallerActivity.class, new UnpaidBillingService(mApp), "coins");
        // With the unpaid store, billing becomes ready, "ready" fires once and the buy item is
        // shown.
        assertTrue(billingLib.isReady());
        assertEquals("[ready]", mEvents.toString());
        assertTrue(buyItemVisible());

        // Selecting the item is consumed and starts the store's purchase screen for a result.
        assertTrue(mController.get().getLifecycleManager().onOptionsItemSelected(new RoboMenuItem(BUY_ITEM)));
        Intent screen = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals(UnpaidBillingService.ACTION_PURCHASE, screen.getAction());
        // A cancelled result adds no event and leaves coins unpurchased.
        shadowOf(mController.get()).receiveResult(screen, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("[ready]", mEvents.toString());
        assertFalse(billingLib.isPurchased("coins"));
    }

    @Test
    public void withoutTheStoreBillingIsNotReady() {
        // No store binder is registered here, so binding finds nothing, billing stays not ready
        // and the buy item is hidden.
        mController = Robolectric.buildActivity(CallerActivity.class).setup();
        BillingLib billingLib = new BillingLib.Builder(mController.get()).addPurchaseMenuItem(BUY_ITEM, "coins")
                .build(mController.get().getLifecycleManager());
        settle();
        assertFalse(billingLib.isReady());
        assertFalse(buyItemVisible());
    }

    @Test
    public void signedPurchaseResultsAreCheckedBeforeTheListenerHears() {
        build(KeyedActivity.class, new PaidStore(), "coins", "android.test.purchased");
        String coins = purchase("coins", "BillingLib.coins");
        // Of four results, only two are heard: the properly signed coins purchase whose payload is
        // "BillingLib.coins", and the test product with no signature. A payload naming another
        // product and a signature made over other data are both dropped.
        purchaseResult(coins, sign(coins));
        String otherPayload = purchase("coins", "BillingLib.gems");
        purchaseResult(otherPayload, sign(otherPayload));
        purchaseResult(coins, sign(otherPayload));
        purchaseResult(purchase("android.test.purchased", "BillingLib.android.test.purchased"), null);
        assertEquals("[ready, coins order-coins true, android.test.purchased order-android.test.purchased true]",
                mEvents.toString());
    }

    @Test
    public void ownedItemsAreRestoredReportedAndConsumed() {
        PaidStore store = new PaidStore();
        store.mOwned.put("coins", purchase("coins", "BillingLib.coins"));
        BillingLib billingLib = build(KeyedActivity.class, store, "coins");
        // Restoring during build reports the owned coins with a null order id and newPurchase
        // false, before "ready".
        assertEquals("[coins null false, ready]", mEvents.toString());
        assertTrue(billingLib.isPurchased("coins"));
        assertFalse(buyItemVisible());

        // Buying an owned item gets its data back from the buy intent straight away, so the third
        // event arrives without settling.
        billingLib.purchase("coins");
        assertEquals("coins order-coins false", mEvents.get(2));

        billingLib.consumeAsync("coins");
        // Consumption runs in the background; after settling, the store and the library both drop
        // coins and the buy item shows again.
        settle();
        assertFalse(billingLib.isPurchased("coins"));
        assertTrue(buyItemVisible());
    }
}
