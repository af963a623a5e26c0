/*
 * Hands a URL to whichever app handles ACTION_VIEW for it and reports back through
 * DeepLinkCallback.
 */
package games.coresdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class DeepLink {
    private static final String TAG = "DeepLink";

    /**
     * Opens url in the app that takes it; the callback gets the url once one did.
     */
    public static void openURL(final Activity activity, final String url, final DeepLinkCallback callback) {
        // Posted to the UI thread so openURL can be called from any thread; the callback therefore
        // also runs on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // Reached only when startActivity did not throw; with no matching app the
                    // callback is never called.
                    callback.onSuccess(url);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "no app opens " + url);
                }
            }
        });
    }
}
