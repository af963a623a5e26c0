/*
 * Single-method callback that hands one domain string back to its caller.
 */
package games.h365.sdk;

public interface CheckDomainCallback {
    void onCallback(String domain);
}
