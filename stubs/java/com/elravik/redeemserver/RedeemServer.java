// Replacement for the redeem server that RedeemLib calls (the maker's server cannot be had here):
// a small HTTPS server for GET /redeem, written from RedeemLib's and HttpClientLib's calls. It
// checks the request's salted digest, looks the code up in the table it was started with, counts
// a use on success and answers {"c": <salted digest of the challenge>, "s": <status>}.
//
// Its certificate comes from the JDK's default key store settings (javax.net.ssl.keyStore and
// javax.net.ssl.keyStorePassword). By hand, as root (port 443), with a key store for
// redeem-server.example and that name pointing at this machine:
//   java -Djavax.net.ssl.keyStore=KS -Djavax.net.ssl.keyStorePassword=PW \
//       -cp target/classes com.elravik.redeemserver.RedeemServer SALT CODE:USES:DAYS...
package com.elravik.redeemserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class RedeemServer implements HttpHandler {
    /** RedeemLib.REDEEM_STATUS values. */
    public static final int INVALID = -1;
    public static final int OK = 1;
    public static final int EXHAUSTED = 2;
    public static final int EXPIRED = 3;

    /** A redeemable code: how many uses it has left, and when it stops being valid. */
    public static final class Code {
        private int mUsesLeft;
        private final long mExpiresAtMillis;

        public Code(int usesLeft, long expiresAtMillis) {
            mUsesLeft = usesLeft;
            mExpiresAtMillis = expiresAtMillis;
        }
    }

    private final String mSalt;
    private final Map<Integer, Code> mCodes = new ConcurrentHashMap<>();
    private final HttpsServer mServer;

    public RedeemServer(int port, String salt, Map<Integer, Code> codes) throws IOException, GeneralSecurityException {
        mSalt = salt;
        mCodes.putAll(codes);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        mServer.createContext("/redeem", this);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** First 16 hex digits of SHA-1 over the text followed by the salt, as the client makes it. */
    private String saltedDigest(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(text.getBytes(StandardCharsets.UTF_8));
            md.update(mSalt.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // The digest argument comes last and covers the URL before it.
            String query = exchange.getRequestURI().getRawQuery();
            int d = query == null ? -1 : query.lastIndexOf("&d=");
            String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/redeem?"
                    + (d < 0 ? "" : query.substring(0, d));
            if (d < 0 || !saltedDigest(url).equals(query.substring(d + 3))) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            Map<String, String> args = new HashMap<>();
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            int status = redeem(Integer.parseInt(args.get("r")));
            byte[] body = ("{\"c\": \"" + saltedDigest(args.get("c")) + "\", \"s\": " + status + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private int redeem(int number) {
        Code code = mCodes.get(number);
        if (code == null) {
            return INVALID;
        }
        synchronized (code) {
            if (System.currentTimeMillis() > code.mExpiresAtMillis) {
                return EXPIRED;
            }
            if (code.mUsesLeft <= 0) {
                return EXHAUSTED;
            }
            code.mUsesLeft--;
            return OK;
        }
    }

    public static void main(String[] args) throws Exception {
        Map<Integer, Code> codes = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":");
            codes.put(Integer.parseInt(parts[0]), new Code(Integer.parseInt(parts[1]),
                    System.currentTimeMillis() + Long.parseLong(parts[2]) * 86400000L));
        }
        new RedeemServer(443, args[0], codes);
        System.out.println("redeem server on https://127.0.0.1:443/redeem");
    }
}
