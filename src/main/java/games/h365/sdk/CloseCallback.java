/*
 * Takes no arguments; the call itself is the only signal that the page closed.
 */
package games.h365.sdk;

/**
 * Called when an overlay page is closed.
 */
public interface CloseCallback {
    void onCallback();
}
