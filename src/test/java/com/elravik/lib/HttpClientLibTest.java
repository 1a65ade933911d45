/*
 * Tests HttpClientLib against a local com.sun HttpServer on a free port of 127.0.0.1. send() runs
 * each request's blocking await on a single worker thread and waits for the Response. The handler
 * keeps the last exchange, its body and a request count for the assertions. The tests cover sorted
 * GET arguments with a salted digest, HEAD content length, raw and multipart POST bodies, failures
 * after a 404, retries or no network, and Basic authorization that is refused except over HTTPS.
 */
package com.elravik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientLibTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * One worker and a blocking get() mean only one request is in flight at a time.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private HttpServer mServer;
    /**
     * Volatile because the handler writes these on server pool threads while assertions read them
     * on the test thread.
     */
    private volatile HttpExchange mLast;
    private volatile String mLastBody;
    private volatile int mRequests = 0;

    @Before
    public void setUp() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
        // Port 0 lets the system choose a free port; a backlog of 0 uses the default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        // Handlers run on pool threads rather than the server's dispatcher thread.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        mWorker.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        mRequests++;
        mLast = exchange;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        // ISO-8859-1 maps each byte to one character, so the body compares byte for byte.
        mLastBody = body.toString("ISO-8859-1");
        String path = exchange.getRequestURI().getPath();
        byte[] reply = "{\"ok\": true}".getBytes(StandardCharsets.UTF_8);
        if (exchange.getRequestMethod().equals("HEAD")) {
            // The advertised length is the 12-byte JSON reply, and -1 sends no body.
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        if (path.equals("/slow")) {
            try {
                // 300 ms is longer than the 100 ms read timeout used in the retry test; if the
                // sleep is interrupted the handler returns without replying.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
        // "/missing" answers 404, and every other path answers 200 with the same JSON.
        exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private HttpClientLib.Builder client() {
        // The host is given as "host:port" with no scheme.
        return new HttpClientLib.Builder(mApp).setHost("127.0.0.1:" + mServer.getAddress().getPort());
    }

    private HttpClientLib.Response send(HttpClientLib.Request request) throws Exception {
        // Failures inside await come back wrapped in ExecutionException.
        return mWorker.submit((Callable<HttpClientLib.Response>) request::await).get();
    }

    @Test
    public void getSendsSortedArgumentsWithTheirDigestAndReadsJson() throws Exception {
        HttpClientLib client = client().setDigestRequestKey("d").setDigestSalt("pepper").build();
        HttpClientLib.Response response = send(client.get("/api//scores").addRequestArgument("z", 1)
                .addRequestArgument("a", "b c"));

        assertTrue(response.isOk());
        assertTrue(response.asJson().getBoolean("ok"));
        String query = mLast.getRequestURI().getRawQuery();
        assertEquals("/api/scores", mLast.getRequestURI().getPath());
        // Arguments are sorted, so "a" precedes "z", and the space is encoded as %20; the doubled
        // slash in the path is collapsed.
        assertTrue(query.startsWith("a=b%20c&z=1&d="));
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/scores?a=b%20c&z=1";
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update((url + "pepper").getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1.digest()) {
            hex.append(String.format("%02x", b));
        }
        assertEquals(hex.substring(0, 16), query.substring(query.indexOf("&d=") + 3));
    }

    @Test
    public void headReportsTheContentLength() throws Exception {
        HttpClientLib.Response response = send(client().build().getContentLength("/file"));
        assertEquals("HEAD", mLast.getRequestMethod());
        assertTrue(response.isOk());
        // The length comes from the HEAD header, while the data is an empty array, not null.
        assertEquals(12, response.getContentLength());
        assertEquals(0, response.getData().length);
    }

    @Test
    public void postSendsABodyOrMultipartParts() throws Exception {
        HttpClientLib client = client().build();
        send(client.post("/upload").setPostBody("raw body".getBytes(StandardCharsets.UTF_8)));
        assertEquals("POST", mLast.getRequestMethod());
        assertEquals("raw body", mLastBody);

        send(client.post("/upload")
                .addPostPart(new HttpClientLib.PostPart("file").setFilename("a.txt").setContentType("text/plain")
                        .setData("hello".getBytes(StandardCharsets.UTF_8), 5))
                .addPostPart(new HttpClientLib.PostPart("note").setData("hi".getBytes(StandardCharsets.UTF_8), 0)));
        String boundary = "___056a3ce53d6b1b3e9f81543ea2a05c218963476c___";
        assertEquals("multipart/form-data;boundary=" + boundary, mLast.getRequestHeaders().getFirst("Content-Type"));
        // Each part is framed by "--boundary" and ends with CRLF, and the body closes with
        // "--boundary--"; the part given length 0 gets neither a Content-Length nor a Content-Type
        // line.
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhi\r\n"
                + "--" + boundary + "--", mLastBody);
        try {
            // A body on a GET request is refused with IllegalStateException.
            client.get("/x").setPostBody(new byte[0]);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void failuresGiveNoDataAfterRetriesOrWithoutANetwork() throws Exception {
        HttpClientLib.Response missing = send(client().build().get("/missing"));
        assertFalse(missing.isOk());
        assertEquals(404, missing.getResponseCode());
        // A non-OK reply keeps its code but gives null data and null JSON.
        assertNull(missing.getData());
        assertNull(missing.asJson());

        mRequests = 0;
        // Each 300 ms reply exceeds the 100 ms read timeout, so await returns null after exactly
        // two attempts, the second one resending the multipart body.
        assertNull(send(client().setRetryLimit(2).setRetryDelay(1).setReadTimeoutMsecs(100).build().post("/slow")
                .addPostPart(new HttpClientLib.PostPart("note").setData("hi".getBytes(StandardCharsets.UTF_8), 0))));
        assertEquals(2, mRequests);
        assertTrue(mLastBody.contains("\r\n\r\nhi\r\n"));

        mRequests = 0;
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, await returns null before any request reaches the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(send(client().build().get("/json")));
        assertEquals(0, mRequests);
    }

    @Test
    public void basicAuthorizationGoesOnlyOverHttps() throws Exception {
        try {
            // Basic authorization on a plain-HTTP client throws IllegalStateException.
            client().build().setBasicAuthorization("a", "b");
            fail();
        } catch (IllegalStateException expected) {
        }

        // The host name is pointed at this machine, and its certificate trusted, by the test JVM's settings.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server uses the JVM's default SSLContext.
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", this::handle);
        https.start();
        try {
            HttpClientLib client = new HttpClientLib.Builder(mApp).setUseHttps(true)
                    .setHost("redeem-server.example:" + https.getAddress().getPort()).build();
            client.setBasicAuthorization("a", "b");
            assertTrue(send(client.get("/private")).isOk());
            // The header carries the two credentials in the Basic scheme.
            assertEquals("Basic YTpi", mLast.getRequestHeaders().getFirst("Authorization"));
        } finally {
            https.stop(0);
        }
    }
}
