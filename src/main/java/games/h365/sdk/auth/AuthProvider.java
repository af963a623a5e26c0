/*
 * Fronts the SDK's sign-in flow: login hands off to a LoginManager, logout to a LogoutManager that
 * calls the logout API, and validate fetches user info with a token and records the user's serial
 * number and id in preferences, in AuthInfo and with the analytics manager. The static
 * authManagerInstance holds whichever manager was started last, so that deliverAuthentication,
 * called when a deep link comes back, can route the intent to it once. Token and profile live in
 * preference storage through UserProfileManager, so each getter reads them afresh from the given
 * Activity rather than from fields.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;

import games.h365.sdk.H365Config;
import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.R;
import games.h365.sdk.api.H365API;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthProvider {

    /**
     * Static so the deep-link entry point, which has no AuthProvider instance, can reach the
     * pending manager; it is cleared after one delivery.
     */
    private static AuthManager authManagerInstance;
    private DataAnalystManager dataAnalystManager;
    /**
     * Holds the first validate response whose userSn was non-empty; while set, validate answers
     * from it without a network call, and only logout clears it.
     */
    private HttpResult validateCallbackResult = null;
    private boolean hideLogo = false;
    private AuthInfo authInfo = new AuthInfo();

    public AuthProvider(DataAnalystManager dataAnalystManager, boolean hideLogo) {
        this.dataAnalystManager = dataAnalystManager;
        this.hideLogo = hideLogo;
    }

    /**
     * Any pending manager is replaced by a fresh LoginManager before it starts, so a link from an
     * earlier attempt reaches the new manager and fails its state check.
     */
    public void login(H365SDK sdk, H365Config config, String domain, String language, Activity activity, LoginCallback callback) {
        LoginManager manager = new LoginManager(sdk, config, domain, language, hideLogo);
        authManagerInstance = manager;
        manager.start(activity, callback);
    }

    public void logout(H365Config config, String domain, Activity activity, LogoutCallback callback) {

        // The stored token is needed for the logout API call; without one nothing is cleared and
        // the callback fails at once.
        String token = getToken(activity);
        if (token != null && !token.isEmpty()) {
            // Registered as the pending manager, so a returning deep link still reaches it,
            // although startAPI logs out through the API rather than a browser page.
            authManagerInstance = new LogoutManager(config, domain, hideLogo);
            // Dropping the cached validation and AuthInfo makes the next validate call ask the
            // server again.
            validateCallbackResult = null;
            authInfo.resetAuthInfo();
            ((LogoutManager) authManagerInstance).startAPI(activity, token, callback);
        } else {
            callback.onFailure("token is null or empty");
        }
    }

    public void validate(H365Config config, String domain, String token, final Activity activity, final HttpCallback callback) {
        // Wraps the caller's callback: parses data.uuid and data.userSn, stores them in AuthInfo
        // and preferences, reports the validate step to analytics, then always passes the
        // unchanged result on, including a null one or one that failed to parse.
        HttpCallback apiCallback = new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.data);
                        JSONObject data = jsonObject.getJSONObject("data");
                        String uId = data.getString("uuid");
                        String uSn = data.getString("userSn");

                        authInfo.setUserId(uId);
                        authInfo.setUserSn(uSn);
                        UserProfileManager mgr = new UserProfileManager(new PreferenceStorage(activity));
                        mgr.saveUserProfile(uSn, uId);
                        // Only a non-empty serial number sets the analytics user, sends the
                        // game-start event and caches the result for later validate calls.
                        if (uSn != null && !uSn.isEmpty()) {
                            dataAnalystManager.stepCompletionEvent("h365_sdk_validate",
                                    "h365_sdk_validate", true);
                            dataAnalystManager.setCustomerUserId(uSn);
                            dataAnalystManager.gameStartEvent();
                            validateCallbackResult = result;
                        } else {
                            dataAnalystManager.stepCompletionEvent("h365_sdk_validate",
                                    "h365_sdk_validate", false);
                        }
                    } catch (JSONException e) {
                        dataAnalystManager.stepCompletionEvent("h365_sdk_validate",
                                "h365_sdk_validate", false);
                    }
                }

                callback.onCallback(result);
            }
        };

        // A successful validation is cached until logout
        if (validateCallbackResult == null) {
            try {
                JSONObject params = new JSONObject();
                params.put("merchantId", config.getMerchantId());
                params.put("serviceId", config.getServiceId());
                params.put("utm_source", config.getChannel());
                params.put("utm_medium", "sdk");
                params.put("deviceBrand", SystemInfo.getBrand());
                params.put("deviceModel", SystemInfo.getModel());
                params.put("os", "Android");
                params.put("sdkVersion", activity.getString(R.string.version));

                // Merchant, service, channel and device details go with the token; the answer
                // arrives asynchronously in apiCallback.
                H365API.getUserInfo(domain, token, params, apiCallback);

            } catch (JSONException e) {
                // If the parameters cannot be built, no request is made and the caller gets a
                // result carrying only the exception message.
                HttpResult result = new HttpResult();
                result.exception = e.getMessage();
                callback.onCallback(result);
            }
        } else {
            // Answering from the cache sends no analytics events again.
            callback.onCallback(validateCallbackResult);
        }
    }

    /**
     * Fetches the user with the stored token; config is not read. A missing or empty token yields
     * a result with null data and exception "Invalid Token" instead of a request.
     */
    public void GetUser(H365Config config, String domain, Activity activity, final HttpCallback callback) {
        String token = getToken(activity);
        if (token != null && !token.isEmpty()) {
            H365API.getUser(domain, token, new HttpCallback() {
                @Override
                public void onCallback(HttpResult result) {
                    callback.onCallback(result);
                }
            });
        } else {
            HttpResult result = new HttpResult();
            result.data = null;
            result.exception = "Invalid Token";
            callback.onCallback(result);
        }
    }

    /**
     * Same token check and error result as GetUser, for the notification endpoint.
     */
    public void GetUserNotification(String domain, Activity activity, final HttpCallback callback) {
        String token = getToken(activity);
        if (token != null && !token.isEmpty()) {
            H365API.getUserNotification(domain, token, new HttpCallback() {
                @Override
                public void onCallback(HttpResult result) {
                    callback.onCallback(result);
                }
            });
        } else {
            HttpResult result = new HttpResult();
            result.data = null;
            result.exception = "Invalid Token";
            callback.onCallback(result);
        }
    }

    public static void deliverAuthentication(Intent intent) {
        // A link that arrives with no sign-in pending, e.g. a second time, is dropped.
        if (authManagerInstance != null) {
            // Cleared right after delivery, so each started flow receives at most one link.
            authManagerInstance.receiveAuthentication(intent);
            authManagerInstance = null;
        }
    }

    public AuthInfo getAuthInfo() {
        return this.authInfo;
    }

    /**
     * Reads preferences on every call, so it reflects tokens saved or cleared by the managers.
     */
    public String getToken(Activity activity) {
        UserProfileManager mgr = new UserProfileManager(new PreferenceStorage(activity));
        return mgr.getToken();
    }

    public String getUserSn(Activity activity) {
        UserProfileManager mgr = new UserProfileManager(new PreferenceStorage(activity));
        return mgr.getUserSn();
    }

    public String getUserId(Activity activity) {
        UserProfileManager mgr = new UserProfileManager(new PreferenceStorage(activity));
        return mgr.getUserId();
    }
}
