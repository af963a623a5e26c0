/*
 * Reads and writes the sign-in token and the user's serial number and id in PreferenceStorage
 * under fixed keys, so every instance over the same storage sees the same values. Saving rejects
 * null or empty values with IllegalArgumentException, and the token and the profile are cleared
 * separately.
 */
package games.h365.sdk.auth;

import games.h365.sdk.util.PreferenceStorage;

class UserProfileManager {

    private static final String KEY_TOKEN = "games.h365.sdk.auth.TOKEN";
    private static final String KEY_USERSN = "games.h365.sdk.auth.USERSN";
    private static final String KEY_USERID = "games.h365.sdk.auth.USERID";
    private final PreferenceStorage storage;

    UserProfileManager(PreferenceStorage storage) {
        this.storage = storage;
    }

    void saveToken(String token) {
        if (token == null || token.length() == 0) {
            throw new IllegalArgumentException();
        }
        this.storage.store(KEY_TOKEN, token);
    }

    void saveUserProfile(String uSn, String uId) {
        // Both values are checked before either is stored, so a rejected pair leaves the previous
        // profile intact.
        if (uSn == null || uSn.length() == 0 || uId == null || uId.length() == 0) {
            throw new IllegalArgumentException();
        }
        this.storage.store(KEY_USERSN, uSn);
        this.storage.store(KEY_USERID, uId);
    }

    String getToken() {
        return this.storage.retrieveString(KEY_TOKEN);
    }

    String getUserSn() {
        return this.storage.retrieveString(KEY_USERSN);
    }

    String getUserId() {
        return this.storage.retrieveString(KEY_USERID);
    }

    void clearUserProfile() {
        this.storage.remove(KEY_USERSN);
        this.storage.remove(KEY_USERID);
    }

    void clearToken() {
        this.storage.remove(KEY_TOKEN);
    }
}
