/*
 * Receives the URL that DeepLink.openURL handed to another app.
 */
package games.coresdk;

public interface DeepLinkCallback {
    void onSuccess(String result);
}
