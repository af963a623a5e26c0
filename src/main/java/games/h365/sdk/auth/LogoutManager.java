/*
 * Signs the user out either through a browser page (start) or directly through the logout API
 * (startAPI); both first remove the stored token and user profile, so the device is signed out
 * locally whatever the server answers. The API path sends device and channel details with the
 * token and maps the HTTP result to onSuccess or onFailure. receiveAuthentication handles a
 * returning deep link for the browser path. The callback and storage are set only by start or
 * startAPI, so one of them must run before any result arrives.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.h365.sdk.H365Config;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.R;
import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.api.H365API;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutManager implements AuthManager {

    private static final String TAG = "LogoutManager";

    private H365Config config;
    private String domain;
    private LogoutCallback callback;
    private boolean hideLogo = false;
    private UserProfileManager userProfileManager;

    LogoutManager(H365Config config, String domain, boolean hideLogo) {
        this.config = config;
        this.domain = domain;
        this.hideLogo = hideLogo;
    }

    /**
     * Browser path: local data is cleared before the page opens.
     */
    void start(Activity activity, String token, LogoutCallback callback) {

        this.callback = callback;
        this.userProfileManager = new UserProfileManager(new PreferenceStorage(activity));
        userProfileManager.clearToken();
        userProfileManager.clearUserProfile();
        AuthenticationActivity.authenticate(activity, generateURI(activity, token));
    }

    void startAPI(Activity activity, String token, LogoutCallback callback) {

        this.callback = callback;
        this.userProfileManager = new UserProfileManager(new PreferenceStorage(activity));
        userProfileManager.clearToken();
        userProfileManager.clearUserProfile();
        callLogout(token, getLogoutCallback());
    }

    /**
     * The callback link carries no state, so receiveAuthentication accepts any returning link that
     * has data.
     */
    private Uri generateURI(Activity activity, String token) {
        Uri.Builder builderUri = Uri.parse(this.domain)
                .buildUpon()
                .appendQueryParameter("logout", "true")
                .appendQueryParameter("callback", DeepLinkHelper.getDeepLinkURL(activity, "auth"))
                .appendQueryParameter("brand", SystemInfo.getBrand())
                .appendQueryParameter("model", SystemInfo.getModel())
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("hideLogo", String.valueOf(hideLogo))
                .appendQueryParameter("sdkVersion", activity.getString(R.string.version));
                // The token is sent under the uuid parameter, and only when non-empty.
                if (token != null && !token.isEmpty()) {
                    builderUri.appendQueryParameter("uuid", token);
                }
        return builderUri.build();
    }

    @Override
    public void receiveAuthentication(Intent intent) {

        Uri uri = intent.getData();
        // A link without data reports failure, though start or startAPI has already removed the
        // local token and profile.
        if (uri == null) {
            this.callback.onFailure("The authentication is empty.");
        } else {
            // Repeats the clearing done by start; success is reported for any link with data.
            userProfileManager.clearToken();
            userProfileManager.clearUserProfile();
            this.callback.onSuccess();
        }
    }

    private void callLogout(String token, HttpCallback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("deviceBrand", SystemInfo.getBrand());
            params.put("deviceModel", SystemInfo.getModel());
            params.put("utm_source", config.getChannel());
            params.put("utm_medium", "sdk");
            params.put("os", "Android");
            H365API.logout(this.domain, params, token, callback);
        } catch (JSONException e) {
            // If the parameters cannot be built the API is not called and the outer LogoutCallback
            // gets the message.
            this.callback.onFailure(e.getMessage());
        }
    }

    private HttpCallback getLogoutCallback() {
        return new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                // An empty exception string means the call succeeded; any server message is
                // replaced by a fixed failure text.
                if (result.exception.isEmpty()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure("Logout fails.");
                }
            }
        };
    }

}
