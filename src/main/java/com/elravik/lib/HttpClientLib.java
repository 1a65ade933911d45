/*
 * Builds and runs blocking HTTP requests against one configured host, with optional basic
 * authorization and a truncated, salted SHA-1 digest added to each URL's query. The Builder fixes
 * timeouts, retry policy, host, scheme and digest settings, and the constructor refuses to proceed
 * without INTERNET permission. Request objects from get, post or getContentLength collect headers,
 * sorted query arguments, and either a raw body or multipart parts. await loops over attempts
 * calling awaitInternal, which builds the URL through assembleUrl, sends any payload and wraps the
 * open connection in a Response. The authorization string set on the client is shared by every
 * Request it creates.
 */
package com.elravik.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple HTTP client library with a fluent interface.
 *
 * Supports HTTP basic authorization (HTTPS only).
 *
 * A request is attempted up to the retry limit (three by default), waiting between attempts
 * with an exponential back-off from a 500ms base delay.
 */
public final class HttpClientLib {
    private static final String TAG = "HttpClientLib";
    /**
     * Counts attempts rather than retries after the first: await runs attempt 0 through limit-1,
     * so the default makes at most three calls to awaitInternal.
     */
    private static final int DEFAULT_RETRY_MAX_RETRIES = 3;
    /**
     * Base delay that is doubled per failed attempt: with defaults, failures at attempts 0, 1 and
     * 2 sleep 500, 1000 and 2000 ms, including after the last failure.
     */
    private static final int DEFAULT_RETRY_DELAY_MSECS = 500;
    private static final int DEFAULT_CONNECT_TIMEOUT_MSECS = 5000;
    private static final int DEFAULT_READ_TIMEOUT_MSECS = 5000;

    private static final String CRLF = "\r\n";
    /**
     * Multipart delimiter: each part opens with "--" plus this value and the body ends with "--",
     * this value and "--", so it must not appear inside any part's data.
     */
    private static final String BOUNDARY = "___056a3ce53d6b1b3e9f81543ea2a05c218963476c___";

    private final Context mContext; // for connectivity manager
    private final int mConnectTimeoutMsecs;
    private final int mReadTimeoutMsecs;
    private final int mRetryDelayMsecs;
    private final int mRetryMaxRetries;
    private final String mHost;
    private final boolean mUseHttps;
    /**
     * Query parameter name under which the digest is appended; null disables the digest entirely.
     */
    private final String mDigestRequestKey;
    /**
     * Hashed after the URL bytes; null hashes the URL alone.
     */
    private final String mDigestSalt;
    /**
     * Base64 of username:password, sent on every Request made by this client; null sends no
     * Authorization header.
     */
    private String mAuthorization = null; // session authorization

    /**
     * Starts from the default constants; host, digest key and salt start null, and their setters
     * reject null or empty values.
     */
    public static final class Builder {
        private Context mContext;
        private int mConnectTimeoutMsecs = DEFAULT_CONNECT_TIMEOUT_MSECS;
        private int mReadTimeoutMsecs = DEFAULT_READ_TIMEOUT_MSECS;
        private int mRetryDelayMsecs = DEFAULT_RETRY_DELAY_MSECS;
        private int mRetryMaxRetries = DEFAULT_RETRY_MAX_RETRIES;
        private String mHost = null;
        private boolean mUseHttps = false;
        private String mDigestRequestKey = null;
        private String mDigestSalt = null;
        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException();
            mContext = context;
        }
        public Builder setConnectTimeoutMsecs(int connectTimeoutMsecs) {
            mConnectTimeoutMsecs = connectTimeoutMsecs;
            return this;
        }
        public Builder setReadTimeoutMsecs(int readTimeoutMsecs) {
            mReadTimeoutMsecs = readTimeoutMsecs;
            return this;
        }
        public Builder setRetryDelay(int retryDelayMsecs) {
            mRetryDelayMsecs = retryDelayMsecs;
            return this;
        }
        public Builder setRetryLimit(int retryMaxRetries) {
            mRetryMaxRetries = retryMaxRetries;
            return this;
        }
        public Builder setHost(String host) {
            if ((host == null) || host.isEmpty()) throw new IllegalArgumentException();
            mHost = host;
            return this;
        }
        public Builder setUseHttps(boolean useHttps) {
            mUseHttps = useHttps;
            return this;
        }
        public Builder setDigestRequestKey(String digestRequestKey) {
            if ((digestRequestKey == null) || digestRequestKey.isEmpty()) throw new IllegalArgumentException();
            mDigestRequestKey = digestRequestKey;
            return this;
        }
        public Builder setDigestSalt(String digestSalt) {
            if ((digestSalt == null) || digestSalt.isEmpty()) throw new IllegalArgumentException();
            mDigestSalt = digestSalt;
            return this;
        }
        /**
         * Each call makes a new client; it throws IllegalStateException from the constructor when
         * INTERNET permission is not granted.
         */
        public HttpClientLib build() {
            return new HttpClientLib(this);
        }
    }

    private HttpClientLib(Builder builder) {
        mContext = builder.mContext;

        // Enforce that we at least have permission
        int status = mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        if (status != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("missing permission");
        }

        mConnectTimeoutMsecs = builder.mConnectTimeoutMsecs;
        mReadTimeoutMsecs = builder.mReadTimeoutMsecs;
        mRetryDelayMsecs = builder.mRetryDelayMsecs;
        mRetryMaxRetries = builder.mRetryMaxRetries;
        mHost = builder.mHost;
        mUseHttps = builder.mUseHttps;
        mDigestRequestKey = builder.mDigestRequestKey;
        mDigestSalt = builder.mDigestSalt;
    }

    /**
     * Throws unless the client was built for HTTPS, so credentials go only over TLS connections.
     * The pair is joined with ':' and Base64-encoded without line breaks; for example, user "a"
     * and password "b" become "YTpi".
     */
    public void setBasicAuthorization(String username, String password) {
        if (!mUseHttps) {
            throw new IllegalStateException("Require HTTPS for AUTH");
        }
        mAuthorization = Base64.encodeToString((username + ':' + password).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Returns true while the active network is connected or connecting. A missing
     * ConnectivityManager, or a SecurityException from getActiveNetworkInfo, leaves no network
     * info and yields false.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        NetworkInfo networkInfo = null;
        try {
            networkInfo = cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            LogX.e(TAG, "isConnected: " + e.toString(), e);
        }
        return (networkInfo != null) && networkInfo.isConnectedOrConnecting();
    }

    /**
     * The empty Accept-Encoding replaces the connection's default, so the reported length is not
     * that of a compressed body; a later addHeader for Accept-Encoding on this request throws as a
     * duplicate.
     */
    public Request getContentLength(String path) {
        return new Request("HEAD", path).addHeader("Accept-Encoding", "");
    }

    public Request get(String path) {
        return new Request("GET", path);
    }

    public Request post(String path) {
        return new Request("POST", path);
    }

    public URL assembleUrl(String path, Map<String, Object> requestArgs) throws IOException {
        Uri.Builder builder = new Uri.Builder()
                .scheme(mUseHttps ? "https" : "http")
                .encodedAuthority(mHost);

        // Build the path, stripping empty segments, and ensuring no arguments or parameters
        if (path.contains("?")) {
            throw new IllegalArgumentException("Path must not have arguments");
        }
        // Splitting "/a//b" gives "", "a", "" and "b"; only the non-empty segments are kept.
        for (String p : path.split("/")) {
            if ((p != null) && !p.isEmpty()) {
                builder.appendPath(p);
            }
        }

        // Append the arguments sorted by key, so the digest is computed over a stable order
        if (requestArgs != null) {
            ArrayList<String> keys = new ArrayList<>(requestArgs.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                builder.appendQueryParameter(key, String.valueOf(requestArgs.get(key)));
            }
        }

        // If we have a digest key, calculate the digest from what we have and add it
        String url = builder.build().toString();
        if (mDigestRequestKey != null) {
            String digest = getSaltedDigest(url);
            if (digest != null) {
                builder.appendQueryParameter(mDigestRequestKey, digest);
                url = builder.build().toString();
            }
        }

        // At last, here is the URL ready for makin' the request
        return new URL(url);
    }

    /**
     * Returns SHA-1 over the URL bytes followed by the salt bytes, both in the default charset,
     * hex-encoded and cut to 16 characters, i.e. the first 8 of 20 digest bytes. Returns null only
     * when SHA-1 is unavailable.
     */
    public String getSaltedDigest(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(url.getBytes());
            if (mDigestSalt != null) {
                md.update(mDigestSalt.getBytes());
            }

            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // For a byte argument, %x prints the unsigned value, so the byte 0xAB gives "ab"
                // rather than a negative number.
                sb.append(String.format("%02x", b));
            }
            return sb.toString().substring(0, 16);

        } catch (NoSuchAlgorithmException e) {
            LogX.w(TAG, "getSaltedDigest: NoSuchAlgorithmException, skipping digest");
            return null;
        }
    }

    /**
     * Bound to its enclosing client, whose timeouts, authorization and retry settings are read
     * when the request is sent. Headers and arguments are TreeMaps, so they iterate in key order,
     * and adding a repeated key throws.
     */
    public final class Request {
        private final String mMethod;
        private final String mPath;
        private final Map<String, String> mHeaders = new TreeMap<>();
        private final Map<String, Object> mRequestArgs = new TreeMap<>(); // URL query arguments
        /**
         * Milliseconds since the epoch, as setIfModifiedSince takes; 0 means the header is left
         * off.
         */
        private long mLastModifiedTime = 0L;
        private byte[] mPostBody = null; // direct post body - mutually exclusive with mPostParts
        private final List<PostPart> mPostParts = new ArrayList<>(); // for multipart POST

        // mMethod and mPath are required, everything else is optional
        private Request(String method, String path) {
            mMethod = method;
            mPath = path;
        }

        /**
         * Keys are compared case-sensitively, so "Accept" and "accept" are both accepted as
         * distinct headers.
         */
        public Request addHeader(String header, String value) {
            if (mHeaders.containsKey(header)) throw new IllegalStateException("duplicate");
            mHeaders.put(header, value);
            return this;
        }

        // Arguments are appended to the URL query, sorted by key.
        public Request addRequestArgument(String argument, Object value) {
            if (mRequestArgs.containsKey(argument)) throw new IllegalStateException("duplicate");
            mRequestArgs.put(argument, value);
            return this;
        }

        public Request setIfModifiedSince(long lastModifiedTime) {
            mLastModifiedTime = lastModifiedTime;
            return this;
        }

        /**
         * Allowed only on a POST that has no parts yet; passing null leaves the request without a
         * payload.
         */
        public Request setPostBody(byte[] postBody) {
            if (!"POST".equals(mMethod)) throw new IllegalStateException("not a post");
            if (!mPostParts.isEmpty()) throw new IllegalStateException("already has post parts");
            mPostBody = postBody;
            return this;
        }

        // Parts are the multipart form data method of sending data via post. This method adds
        // a part to the multipart list, to be sent out in the order added.
        public Request addPostPart(PostPart postPart) {
            if (!"POST".equals(mMethod)) throw new IllegalStateException("not a post");
            if (mPostBody != null) throw new IllegalStateException("already has post body");
            mPostParts.add(postPart);
            return this;
        }

        // This method blocks the calling thread and must not run on the main thread.
        private Response awaitInternal() throws IOException {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                throw new RuntimeException("awaitInternal on main thread");
            }

            // All we must do here is form the connection and execute it, capturing the results
            URL url = assembleUrl(mPath, mRequestArgs);
            // An IOException thrown here or later in this method propagates to await, which treats
            // it as a failed attempt.
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try {
                connection.setConnectTimeout(mConnectTimeoutMsecs);
                connection.setReadTimeout(mReadTimeoutMsecs);
                connection.setRequestMethod(mMethod);

                // If we have basic auth info, make sure that's in the request
                if (mAuthorization != null) {
                    connection.setRequestProperty("Authorization", "Basic " + mAuthorization);
                }

                // Add the requested headers. Note there is no validation of these.
                for (String header : mHeaders.keySet()) {
                    connection.setRequestProperty(header, mHeaders.get(header));
                }

                // If doing a multi-part post, add the header for the boundary
                if (!mPostParts.isEmpty()) {
                    connection.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + BOUNDARY);
                }

                // If we have a timestamp, ask for modifications since then
                if (mLastModifiedTime != 0L) {
                    connection.setIfModifiedSince(mLastModifiedTime);
                }

                // Anything that may have data payload requires we use output and post
                if ((mPostBody != null) || !mPostParts.isEmpty()) {
                    connection.setDoOutput(true);
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                    if (mPostBody != null) {
                        os.write(mPostBody);
                    } else {
                        doPostMultipart(os);
                    }
                    // Closing completes the body before Response asks for the status code.
                    os.close();
                } else {
                    connection.connect();
                }
                // Response reads the status, headers and body here, while the connection is still
                // open.
                return new Response(url, connection);

             } finally {
                connection.disconnect();
            }
        }

        // Manually assembles a multipart POST body by inserting the boundary and MIME-like
        // headers. Part data is streamed in 1K chunks.
        private void doPostMultipart(OutputStream os) throws IOException {
            // One part named "f" with filename "a.txt", type text/plain and 3 bytes is written as
            // "--B", then the Content-Disposition, Content-Type and Content-Length lines, a blank
            // line, "abc" and CRLF, where B is the boundary. writeBytes keeps only the low eight
            // bits of each char.
            DataOutputStream data = new DataOutputStream(os);
            int n, written;
            byte[] buffer = new byte[1024];

            for (PostPart postPart : mPostParts) {

                // Part's headers
                data.writeBytes("--" + BOUNDARY + CRLF);
                if (postPart.mFilename != null) {
                    data.writeBytes("Content-Disposition: form-data; name=\"" + postPart.mName +
                            "\"; filename=\"" + postPart.mFilename + "\"" + CRLF);
                } else {
                    data.writeBytes("Content-Disposition: form-data; name=\"" + postPart.mName + "\"" + CRLF);
                }
                if (postPart.mContentType != null) {
                    data.writeBytes("Content-Type: " + postPart.mContentType + CRLF);
                }
                if (postPart.mContentLength > 0) {
                    data.writeBytes("Content-Length: " + postPart.mContentLength + CRLF);
                }
                data.writeBytes(CRLF);

                // Part's body. Byte array data is rewound, so that a retry sends it whole again;
                // a caller's stream is read only once.
                written = 0;
                // Closing a ByteArrayInputStream has no effect, so reset still rewinds it to the
                // start on a later attempt.
                if (postPart.mData instanceof ByteArrayInputStream) {
                    postPart.mData.reset();
                }
                while ((n = postPart.mData.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                    written += n;
                }
                postPart.mData.close();

                // Size validation. A reported content length of 0 skips the check.
                if ((written != postPart.mContentLength) && (postPart.mContentLength != 0)) {
                    LogX.w(TAG, "postMultipart: size mismatch! reported=" + postPart.mContentLength +
                            ", actual=" + written);
                }

                // Trailer for the part
                data.writeBytes(CRLF);
            }

            // Final boundary marker signals the end of the part list
            data.writeBytes("--" + BOUNDARY + "--");

            data.flush();
            // Closing the DataOutputStream also closes the stream it wraps.
            data.close();
        }

        // This method blocks the calling thread. Returns null if not connected or all attempts fail.
        public Response await() {
            // A limit of 0 or less makes no attempt and returns null. Connectivity is checked
            // before each attempt, and the method gives up at once when offline. Only IOException
            // is retried: HTTP error statuses do not throw here and come back as a Response whose
            // isOk is false, and the main-thread RuntimeException propagates.
            for (int attempt = 0; attempt < mRetryMaxRetries; attempt++) {
                if (!isConnected()) {
                    LogX.d(TAG, "await: not connected, aborting request");
                    return null;
                }
                try {
                    return awaitInternal();
                } catch (IOException e) {
                    LogX.d(TAG, "await: " + e.toString() + " attempt " + (attempt + 1) + " of " + mRetryMaxRetries, e);
                    try {
                        // Thread.sleep clears the thread's interrupt status when it throws, and
                        // the break then returns null without further attempts.
                        Thread.sleep(mRetryDelayMsecs * (1 << attempt)); // delay with exponential back-off
                    } catch (InterruptedException e2) {
                        LogX.d(TAG, "await: " + e2.toString() + ", aborting");
                        break;
                    }
                }
            }
            return null;
        }

        // Runs await() in the background and reports on the main thread. Listener is optional.
        public void awaitAsync(final ResponseListener listener) {
            // The thread pool executor lets several requests run in parallel instead of queuing on
            // AsyncTask's serial default. onPostExecute runs on the main thread, and the listener
            // gets null when await fails.
            new AsyncTask<Void, Void, Response>() {
                @Override
                protected Response doInBackground(Void... voids) {
                    return await();
                }

                @Override
                protected void onPostExecute(Response response) {
                    super.onPostExecute(response);
                    if (listener != null) {
                        listener.onResponse(response);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * An immutable snapshot except for the JSON cache, filled in the constructor while the
     * connection is open.
     */
    public final class Response {
        private final URL mUrl;
        private final int mResponseCode;
        /**
         * -1 when neither getContentLength nor the raw header gives a value.
         */
        private final int mContentLength;
        /**
         * HttpURLConnection returns 0 when the server sends no Last-Modified header.
         */
        private final long mModifyTime;
        private final byte[] mData;
        private JSONObject mCachedJsonObject = null;

        private Response(URL url, HttpURLConnection connection) throws IOException {
            mUrl = url;
            mResponseCode = connection.getResponseCode();

            // Fall back to the raw header when getContentLength has no value
            mContentLength = (connection.getContentLength() != -1) ?
                    connection.getContentLength() : connection.getHeaderFieldInt("Content-Length", -1);

            // There may be no modify time
            mModifyTime = connection.getLastModified();

            // Download the body of success responses, if any.
            if (mResponseCode == HttpURLConnection.HTTP_OK) {
                // Reads to end of stream regardless of the reported length and buffers the whole
                // body in memory. A 200 reply to HEAD has no body, so mData becomes an empty
                // array, while every non-200 status, such as 304, gives null.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream is = new BufferedInputStream(connection.getInputStream());
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, byteCount);
                }
                mData = baos.toByteArray();
            } else {
                mData = null;
            }

            // For failures, the log line includes the whole body text through toString.
            if (!isOk()) {
                LogX.w(TAG, "Response error: " + toString());
            }
        }

        public URL getUrl() {
            return mUrl;
        }

        public boolean isOk() {
            return (mResponseCode == HttpURLConnection.HTTP_OK);
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public int getContentLength() {
            return mContentLength;
        }

        public long getModifyTime() {
            return mModifyTime;
        }

        public byte[] getData() {
            return mData;
        }

        /**
         * Parses once using the platform default charset and caches the object. It returns null
         * when there is no body, and a JSONException leaves the cache empty, so a later call
         * parses again.
         */
        public JSONObject asJson() throws JSONException {
            if ((mCachedJsonObject == null) && (mData != null)) {
                mCachedJsonObject = new JSONObject(new String(mData));
            }
            return mCachedJsonObject;
        }

        @Override
        public String toString() {
            return "url='" + mUrl.toString() + " responseCode=" + mResponseCode + " contentLength=" + mContentLength + " data='" +
                    ((mData != null) ? new String(mData) : "<null>") + "'";
        }
    }

    public static interface ResponseListener {
        public void onResponse(Response response); // response may be null on error
    }

    /**
     * Only the name is required. A content length of 0 omits the part's Content-Length header and
     * skips the size check.
     */
    public static final class PostPart {
        private final String mName;
        private String mFilename;
        private String mContentType;
        private InputStream mData;
        private int mContentLength;

        public PostPart(String name) {
            mName = name;
        }

        public PostPart setFilename(String filename) {
            mFilename = filename;
            return this;
        }

        public PostPart setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        /**
         * Only the file name is used. "photo.jpg" looks up "jpg" in MimeTypeMap, while names with
         * no dot or only a leading dot, such as ".hidden", keep application/octet-stream, as do
         * unknown extensions.
         */
        public PostPart setContentType(File file) {
            mContentType = "application/octet-stream";
            String filename = file.getName();
            int i = filename.lastIndexOf('.');
            if (i > 0) {
                String ext = filename.substring(i + 1);
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                if (mimeTypeMap.hasExtension(ext)) {
                    mContentType = mimeTypeMap.getMimeTypeFromExtension(ext);
                }
            }
            return this;
        }

        /**
         * The array is wrapped so doPostMultipart can rewind it on retry; a 10-byte array given a
         * content length of 12 logs a size mismatch when sent.
         */
        public PostPart setData(byte[] data, int contentLength) {
            mData = new ByteArrayInputStream(data);
            mContentLength = contentLength;
            return this;
        }

        public PostPart setData(InputStream data, int contentLength) {
            mData = data;
            mContentLength = contentLength;
            return this;
        }
    }
}
