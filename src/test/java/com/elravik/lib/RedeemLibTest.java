/*
 * Tests RedeemLib against a RedeemServer started on port 443 with three codes set up: one valid,
 * one with nothing left and one past its expiry. AsyncTask work is held in a paused executor, so
 * the redeem helper releases the network call and then idles the main looper to deliver the
 * listener callback. Each result is recorded as the code plus RedeemLib.statusString. The tests
 * cover a cached success, failures that are not cached, and a reply the library rejects.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.elravik.redeemserver.RedeemServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * RedeemLib calls https://redeem-server.example on port 443; the test JVM's settings point that
 * name at this machine and trust the certificate the build made for it.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemLibTest {
    /**
     * One day in milliseconds, used to put expiry times a day ahead of or behind now.
     */
    private static final long DAY = 86400000L;

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask background work until runAll, so a test decides when the request actually
     * goes out.
     */
    private final PausedExecutorService mBackground = new PausedExecutorService();
    private final List<String> mHeard = new ArrayList<>();
    private RedeemServer mServer;
    private RedeemLib mRedeemLib;

    @Before
    public void setUp() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
        ShadowPausedAsyncTask.overrideExecutor(mBackground);
        // A first value of 0 reports EXHAUSTED and a past expiry reports EXPIRED, while 1111 has a
        // positive value and a future expiry; 9999 is not in the map and reports INVALID.
        Map<Integer, RedeemServer.Code> codes = new HashMap<>();
        long now = System.currentTimeMillis();
        codes.put(1111, new RedeemServer.Code(5, now + DAY));
        codes.put(2222, new RedeemServer.Code(0, now + DAY));
        codes.put(3333, new RedeemServer.Code(5, now - DAY));
        mServer = new RedeemServer(443, "DIGEST_SALT_PLACEHOLDER", codes);
        mRedeemLib = new RedeemLib.Builder(mApp).setRedeemListener(new RedeemLib.RedeemListener() {
            @Override
            public void onRedeem(int code, int status) {
                mHeard.add(code + " " + RedeemLib.statusString(status));
            }
        }).build();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mBackground.shutdown();
    }

    /**
     * Queues the request, runs the background work, then idles the main looper so the result
     * reaches the listener.
     */
    private void redeem(int code) {
        mRedeemLib.redeem(code);
        mBackground.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeRedeemsOkAndAgainFromTheCache() {
        redeem(1111);
        assertEquals("[1111 OK]", mHeard.toString());

        // With the server stopped and no background run, the second OK can only come from a cached
        // result, delivered during the redeem call itself.
        mServer.stop();
        mRedeemLib.redeem(1111);
        assertEquals("[1111 OK, 1111 OK]", mHeard.toString());
    }

    @Test
    public void exhaustedExpiredAndInvalidCodesAreReportedAndNotCached() {
        redeem(2222);
        redeem(3333);
        redeem(9999);
        assertEquals("[2222 EXHAUSTED, 3333 EXPIRED, 9999 INVALID]", mHeard.toString());
        // Redeeming 2222 again without running the background work adds no callback, so failures
        // are not served from the cache.
        mRedeemLib.redeem(2222);
        assertEquals(3, mHeard.size());
    }

    @Test
    public void answerWithAnotherChallengeIsAnUnknownError() throws Exception {
        mServer.stop();
        // A different server takes the same port and answers every /redeem request with a fixed
        // "c" value instead of the client's challenge, so the library reports UNKNOWN_ERROR.
        HttpsServer impostor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        impostor.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        impostor.createContext("/redeem", exchange -> {
            byte[] body = "{\"c\": \"0123456789abcdef\", \"s\": 1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        impostor.start();
        try {
            redeem(1111);
        } finally {
            // Stopping in finally frees the port even when the redeem call throws.
            impostor.stop(0);
        }
        assertEquals("[1111 UNKNOWN_ERROR]", mHeard.toString());
    }
}
