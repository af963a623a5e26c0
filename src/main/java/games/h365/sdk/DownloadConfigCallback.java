/*
 * Single-method callback that hands back a configuration as one string.
 */
package games.h365.sdk;

public interface DownloadConfigCallback {
    void onCallback(String config);
}
