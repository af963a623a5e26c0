/*
 * Single-method callback that reports a saved domain's status as one boolean.
 */
package games.h365.sdk;

public interface CheckSavedDomainAvailableCallback {
    void onCallback(boolean domainStatus);
}
