/*
 * Runs one browser sign-in: start returns a stored token straight away, otherwise builds a login
 * URL carrying merchant, device and language details plus a deep-link callback tagged with a
 * random state, and opens it through AuthenticationActivity. When the link comes back,
 * AuthProvider passes the intent to receiveAuthentication, which accepts the token only if the
 * state matches, saves it and reports success; every other outcome clears the stored token and
 * reports failure. start must run before receiveAuthentication, since it sets the callback and
 * storage that method uses.
 */
package games.h365.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.h365.sdk.H365Config;
import games.h365.sdk.H365SDK;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.R;
import games.h365.sdk.activity.AuthenticationActivity;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.PreferenceStorage;
import games.h365.sdk.util.SystemInfo;

import java.util.UUID;

class LoginManager implements AuthManager {

    private static final String TAG = "LoginManager";

    private static final String PATH = "login";

    private Activity activity;
    private H365SDK sdk;
    private H365Config config;
    private String domain;
    private String languageCode;
    private LoginCallback callback;
    private boolean hideLogo = false;
    private UserProfileManager userProfileManager;
    // Sent in the callback link of this login; only a link that brings it back is answered.
    private String state;

    LoginManager(H365SDK sdk, H365Config config, String domain, String language, boolean hideLogo) {
        this.sdk = sdk;
        this.config = config;
        this.domain = domain;
        this.languageCode = language;
        this.hideLogo = hideLogo;
    }

    /**
     * A stored non-empty token counts as signed in: onSuccess gets it with newUser false, no
     * browser opens, and state stays unset.
     */
    void start(Activity activity, LoginCallback callback) {

        this.activity = activity;
        this.callback = callback;

        this.userProfileManager = new UserProfileManager(new PreferenceStorage(this.activity));
        String token = userProfileManager.getToken();
        if (token == null || token.length() == 0) {
            prepareLogin(this.activity);
        } else {
            this.callback.onSuccess(token, false);
        }
    }

    private void prepareLogin(Activity activity) {
        AuthenticationActivity.authenticate(activity, generateURI(activity));
    }

    private Uri generateURI(Activity activity) {
        // A fresh random state per URL; it is appended to the callback link before that link is
        // encoded as a query value, so the returning link can carry it back.
        state = UUID.randomUUID().toString();
        return Uri.parse(this.domain)
                .buildUpon()
                .appendQueryParameter("login", "true")
                .appendQueryParameter("merchantId", config.getMerchantId())
                .appendQueryParameter("serviceId", config.getServiceId())
                .appendQueryParameter("utm_source", config.getChannel())
                .appendQueryParameter("utm_medium", "sdk")
                .appendQueryParameter("callback", DeepLinkHelper.getDeepLinkURL(activity, "auth") + "?state=" + state)
                .appendQueryParameter("brand", SystemInfo.getBrand())
                .appendQueryParameter("model", SystemInfo.getModel())
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("language", languageCode)
                .appendQueryParameter("hideLogo", String.valueOf(hideLogo))
                .appendQueryParameter("sdkVersion", activity.getString(R.string.version))
                .build();
    }

    @Override
    public void receiveAuthentication(Intent intent) {

        Uri uri = intent.getData();
        // A link without data counts as failure and any stored token is removed.
        if (uri == null) {
            userProfileManager.clearToken();
            this.callback.onFailure("The authentication is empty.");
        } else {
            try {
                String authToken = uri.getQueryParameter("token");
                // Defaults to true when the parameter is absent; Android's
                // getBooleanQueryParameter reads "false" and "0" as false.
                boolean newUserInService = uri.getBooleanQueryParameter("newUserInService", true);
                // Rejects a link with no token, a manager that never built a URL and so has no
                // state, or a state that differs from this attempt's, e.g. one from an earlier
                // login.
                if (authToken == null || state == null || !state.equals(uri.getQueryParameter("state"))) {
                    userProfileManager.clearToken();
                    this.callback.onFailure("The authentication is invalid.");
                } else {
                    userProfileManager.saveToken(authToken);
                    // Success reports the token as re-read from storage after saving.
                    this.callback.onSuccess(userProfileManager.getToken(), newUserInService);
                }
            } catch (Exception e) {
                // Any exception, including the IllegalArgumentException saveToken throws for an
                // empty token, clears the token and passes its message on.
                userProfileManager.clearToken();
                this.callback.onFailure(e.getMessage());
            }
        }
    }

}
