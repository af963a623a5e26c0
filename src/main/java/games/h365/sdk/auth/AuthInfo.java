/*
 * Holds the user's id and serial number. The setters are package-private, so only the auth package
 * can change them, while any code can read the id.
 */
package games.h365.sdk.auth;

/**
 * The signed-in user as the last validation gave it; "" until then and after logout.
 */
public class AuthInfo {
    private String userId = "";
    private String userSn = "";

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setUserSn(String userSn) {
        this.userSn = userSn;
    }

    void resetAuthInfo() {
        userId = "";
        userSn = "";
    }
}
