/*
 * Sends JSON HTTP calls for the SDK. On the caller's thread, send joins the URL and picks the
 * body, then starts a new thread that runs request and passes its HttpResult to the callback.
 * request never throws: every outcome, network errors included, ends up in the returned
 * HttpResult, and readAll fills its data from the response stream or the error stream.
 */
package games.h365.sdk.api;

import android.util.Log;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends one HTTP request on a worker thread; the callback runs on that thread.
 */
public class ApiUtility {
    private static final String TAG = "ApiUtility";
    /**
     * Both timeouts are in milliseconds. A connect over 10 s, or a read that waits over 15 s,
     * throws SocketTimeoutException, which ends up in result.exception.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * @param domain   base URL, e.g. "https://api.example/api/v1/"
     * @param endpoint path under the domain, joined to it with one "/"; "" requests the domain
     * @param token    sent as a bearer token when not empty
     * @param params   JSON body of a POST, used when body is null
     * @param body     raw JSON body of a POST
     */
    public static void send(final String domain, final String endpoint, final String token, final JSONObject params,
                            final String body, final ApiMethod method, final HttpCallback callback) {
        final String url = joinUrl(domain, endpoint);
        // A raw body takes precedence over params, and with neither the request has no body. For
        // example, a null body with params {"a":1} sends {"a":1}.
        final String content = body != null ? body : params != null ? params.toString() : null;
        // Starts one new thread per call, with no pool or limit. The callback runs off the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(request(url, token, content, method));
            }
        }).start();
    }

    static String joinUrl(String domain, String endpoint) {
        // A null or empty endpoint returns the domain unchanged, trailing slash included.
        if (endpoint == null || endpoint.isEmpty()) {
            return domain;
        }
        String base = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
        String path = endpoint.startsWith("/") ? endpoint.substring(1) : endpoint;
        return base + "/" + path;
    }

    private static HttpResult request(String url, String token, String content, ApiMethod method) {
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Only POST writes a body; a GET given params or a body sends neither.
            if (method == ApiMethod.POST && content != null) {
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream finishes the upload before the response is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // getResponseCode sends the request if it has not gone out yet, then blocks until the
            // status line arrives.
            result.statusCode = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for 4xx and 5xx, so those statuses read
            // the error stream instead, which may be null.
            InputStream in = result.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            result.data = readAll(in);
            // Only 2xx counts as success. A 304, for example, sets exception to "HTTP 304 "
            // followed by any body.
            if (result.statusCode < 200 || result.statusCode >= 300) {
                result.exception = "HTTP " + result.statusCode + " " + result.data;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, method + " " + url + " failed: " + e);
            result.exception = e.toString();
        } finally {
            if (connection != null) {
                // Runs on every path, success or failure.
                connection.disconnect();
            }
        }
        return result;
    }

    private static String readAll(InputStream in) throws IOException {
        // A null stream, such as a missing error body, reads as "".
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads 4 KB chunks until end of stream and holds the whole body in memory.
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decodes as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
