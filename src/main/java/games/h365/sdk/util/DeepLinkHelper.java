/*
 * Joins the activity's package name and a host into a deep link string by plain concatenation,
 * with no escaping or check of host.
 */
package games.h365.sdk.util;

import android.app.Activity;

public class DeepLinkHelper {

    /**
     * The app's own deep link, with its package name as the scheme, e.g. "com.game.sdk://auth".
     * The manifest's filter on AuthenticationActivity matches it.
     */
    public static String getDeepLinkURL(Activity activity, String host) {
        return activity.getPackageName() + "://" + host;
    }
}
