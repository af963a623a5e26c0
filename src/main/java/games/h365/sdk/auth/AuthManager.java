/*
 * Package-private, so only classes in the auth package can implement it.
 */
package games.h365.sdk.auth;

import android.content.Intent;

/**
 * A sign-in or sign-out in progress in the browser; it gets the deep link that brings the user
 * back.
 */
interface AuthManager {
    void receiveAuthentication(Intent intent);
}
