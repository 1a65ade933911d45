/*
 * Redeems an integer code against a remote server and reports the result to an optional listener.
 * A code already confirmed OK on this device is answered from local preferences without a request;
 * otherwise redeem sends the code, a random challenge, the protocol version and a persistent
 * install ID, and accepts the server's status only if the response echoes the salted digest of the
 * challenge. Both paths end in handleRedeemResponse, which counts the status for analytics, marks
 * OK codes consumed and calls the listener.
 */
package com.elravik.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class RedeemLib {
    private static final String TAG = RedeemLib.class.getSimpleName();
    private static final int REDEEM_PROTOCOL_VERSION = 1;

    /**
     * Status codes matched against the server's "s" field; statusString maps each to its name.
     */
    public static final class REDEEM_STATUS {
        public static final int INVALID = -1;
        public static final int OK = 1;
        public static final int EXHAUSTED = 2;
        public static final int EXPIRED = 3;
        public static final int UNKNOWN_ERROR = -2;
    }

    /**
     * Throws for any value outside these five, so analytics naming works only for known statuses.
     */
    public static String statusString(int status) {
        switch (status) {
            case REDEEM_STATUS.INVALID:
                return "INVALID";
            case REDEEM_STATUS.OK:
                return "OK";
            case REDEEM_STATUS.EXHAUSTED:
                return "EXHAUSTED";
            case REDEEM_STATUS.EXPIRED:
                return "EXPIRED";
            case REDEEM_STATUS.UNKNOWN_ERROR:
                return "UNKNOWN_ERROR";
            default:
                throw new IllegalArgumentException("bad status " + status);
        }
    }

    private static final class ANALYTICS {
        private static final String REDEEM_ATTEMPT = "Redeem.Attempt";

        /**
         * Builds per-status event names such as "Redeem.OK" or "Redeem.EXPIRED".
         */
        private static String REDEEM_RESPONSE(int status) {
            return "Redeem." + statusString(status);
        }
    }

    public static final class Builder {
        private final Context mContext;
        private RedeemListener mListener;

        public Builder(Context applicationContext) {
            mContext = applicationContext;
        }

        /**
         * @param listener value may be {@code null}
         */
        @NonNull
        public final Builder setRedeemListener(RedeemListener listener) {
            mListener = listener;
            return this;
        }

        @NonNull
        public final RedeemLib build() {
            return new RedeemLib(this);
        }
    }

    private final Context mContext;
    private final RedeemListener mListener;
    private final HttpClientLib mHttpClientLib;

    private RedeemLib(Builder b) {
        mContext = b.mContext;
        mListener = b.mListener;
        // Each instance builds its own HTTP client for the redeem host, with HTTPS, retries and
        // the digest settings used by getSaltedDigest below.
        mHttpClientLib = new HttpClientLib.Builder(b.mContext)
                .setHost("redeem-server.example")
                .setDigestRequestKey("d")
                .setDigestSalt("DIGEST_SALT_PLACEHOLDER")
                .setUseHttps(true)
                .setRetryDelay(10000)
                .setRetryLimit(2)
                .build();
    }

    public final void redeem(final int code) {
        AnalyticsLib.trackCount(ANALYTICS.REDEEM_ATTEMPT);

        SharedPreferences prefs = mContext.getSharedPreferences(TAG, 0);
        // The key joins a prefix and the decimal code, so code 1234 is stored as "consumed:1234".
        boolean consumed = prefs.getBoolean("consumed:" + code, false);
        if (consumed) {
            handleRedeemResponse(code, REDEEM_STATUS.OK);
            return;
        }

        // The server must echo back the salted digest of this challenge.
        final String challenge = Integer.toHexString(new SecureRandom().nextInt(Integer.MAX_VALUE));
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, written as hex without leading zeros,
        // so 255 becomes "ff"; the expected digest is computed locally before the request and
        // captured by the callback.
        final String saltedChallenge = mHttpClientLib.getSaltedDigest(challenge);
        final String id = getId();
        mHttpClientLib.get("/redeem")
                .addRequestArgument("r", code)
                .addRequestArgument("c", challenge)
                .addRequestArgument("v", REDEEM_PROTOCOL_VERSION)
                .addRequestArgument("i", id)
                .awaitAsync(new HttpClientLib.ResponseListener() {
                    @Override
                    public void onResponse(HttpClientLib.Response response) {
                        // Null and non-OK responses become UNKNOWN_ERROR, so the listener is still
                        // called for the attempt.
                        if ((response == null) || (!response.isOk())) {
                            LogX.e(TAG, "redeem: response error " + (response == null ? "null" : response.getResponseCode()));
                            handleRedeemResponse(code, REDEEM_STATUS.UNKNOWN_ERROR);
                        } else {
                            String resSaltedChallenge;
                            int status;
                            try {
                                JSONObject json = response.asJson();
                                resSaltedChallenge = json.getString("c");
                                status = json.getInt("s");
                            } catch (JSONException je) {
                                LogX.e(TAG, "redeem: " + je.toString(), je);
                                handleRedeemResponse(code, REDEEM_STATUS.UNKNOWN_ERROR);
                                return;
                            }
                            if (resSaltedChallenge == null) {
                                LogX.e(TAG, "redeem: null salted challenge from server");
                                handleRedeemResponse(code, REDEEM_STATUS.UNKNOWN_ERROR);
                            } else if (!resSaltedChallenge.equalsIgnoreCase(saltedChallenge)) {
                                LogX.e(TAG, "redeem: salted challenge mismatch");
                                handleRedeemResponse(code, REDEEM_STATUS.UNKNOWN_ERROR);
                            } else {
                                // The server's status is passed through unchanged only once the
                                // challenge check passes.
                                handleRedeemResponse(code, status);
                            }
                        }
                    }
                });
    }

    private void handleRedeemResponse(int code, int status) {
        LogX.d(TAG, "handleResponse: status=" + status);
        AnalyticsLib.trackCount(ANALYTICS.REDEEM_RESPONSE(status));

        // Only OK is remembered, so later attempts with the same code short-circuit to OK while
        // other statuses go back to the server.
        if (status == REDEEM_STATUS.OK) {
            SharedPreferences prefs = mContext.getSharedPreferences(TAG, 0);
            prefs.edit().putBoolean("consumed:" + code, true).apply();
        }

        if (mListener != null) {
            try {
                mListener.onRedeem(code, status);
            } catch (WindowManager.BadTokenException wtbe) {
                LogX.e(TAG, "handleRedeemResponse.listener.onRedeem: " + wtbe.toString(), wtbe);
            }
        }
    }

    /**
     * Synchronized on this instance so concurrent first calls cannot generate and store two
     * different IDs.
     */
    private synchronized String getId() {
        SharedPreferences prefs = mContext.getSharedPreferences(TAG, 0);
        String id = prefs.getString("i", null);
        if (id == null) {
            UUID uuid = UUID.randomUUID();
            // XOR folds both halves of the random UUID into one long; 0 and -1 are replaced by 1,
            // so the stored hex is never "0" or "ffffffffffffffff" but "1" instead.
            long l = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
            if ((l == 0) || (l == -1)) { l = 1; }
            id = Long.toHexString(l);
            prefs.edit().putString("i", id).apply();
        }
        LogX.d(TAG, "getId: '" + id + "'");
        return id;
    }

    public interface RedeemListener {
        void onRedeem(int code, int status);
    }
}
