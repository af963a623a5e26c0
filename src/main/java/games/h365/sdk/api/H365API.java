/*
 * Thin wrappers that fix the endpoint and HTTP verb for each portal call and pass everything to
 * ApiUtility.send. Every callback therefore runs on a worker thread, and every failure arrives as
 * a non-empty HttpResult.exception rather than a thrown exception.
 */
package games.h365.sdk.api;

import android.util.Log;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;

import org.json.JSONObject;

/**
 * The portal's API calls; each is a path under the API domain, sent with the user's token.
 */
public class H365API {
    private static final String TAG = "H365API";

    /**
     * Paths are relative to the domain passed in; ApiUtility.joinUrl puts the single slash between
     * them.
     */
    private static final String USER_INFO = "user/info";
    private static final String USER_PROFILE = "user/profile";
    private static final String USER_NOTIFICATION = "notification/unread";
    private static final String LOGOUT = "user/logout";
    private static final String EVENT_RECORD = "event/record";
    private static final String PAYMENT_ORDER = "payment/order";

    /**
     * Validates the token; the answer's data holds the user's uuid and userSn.
     */
    public static void getUserInfo(String domain, String token, JSONObject params, HttpCallback callback) {
        // params becomes the POST body; null sends a POST with no body.
        ApiUtility.send(domain, USER_INFO, token, params, null, ApiMethod.POST, callback);
    }

    /**
     * The user's profile, with the H coins amounts.
     */
    public static void getUser(String domain, String token, HttpCallback callback) {
        // A GET carrying only the token; no body is sent.
        ApiUtility.send(domain, USER_PROFILE, token, null, null, ApiMethod.GET, callback);
    }

    /**
     * The user's unread notification count.
     */
    public static void getUserNotification(String domain, String token, HttpCallback callback) {
        ApiUtility.send(domain, USER_NOTIFICATION, token, null, null, ApiMethod.GET, callback);
    }

    /**
     * Unlike the other calls, params comes before token in this signature.
     */
    public static void logout(String domain, JSONObject params, String token, HttpCallback callback) {
        ApiUtility.send(domain, LOGOUT, token, params, null, ApiMethod.POST, callback);
    }

    /**
     * Fire and forget: a failure is only logged.
     */
    public static void eventRecord(String domain, String token, JSONObject event) {
        ApiUtility.send(domain, EVENT_RECORD, token, event, null, ApiMethod.POST, new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                // Checks exception rather than statusCode, so both network errors and non-2xx
                // answers get logged.
                if (!result.exception.isEmpty()) {
                    Log.e(TAG, "event record failed: " + result.exception);
                }
            }
        });
    }

    /**
     * Posts a payment order; the answer's data holds paymentId and transactionUrl.
     */
    public static void createPayment(String domain, String token, String order, HttpCallback callback) {
        // The order string goes out as the raw body, unchanged, so it must already be JSON.
        ApiUtility.send(domain, PAYMENT_ORDER, token, null, order, ApiMethod.POST, callback);
    }
}
