/*
 * Reports how a sign-in ended: success with a token, or failure with an error message.
 */
package games.h365.sdk;

public interface LoginCallback {
    /**
     * token is the user's service token; isNewUser is true when the user first joined the service
     * with this login.
     */
    void onSuccess(String token, boolean isNewUser);

    void onFailure(String error);
}
