/*
 * Covers both legs of a browser round trip. authenticate sends the user out with an ACTION_VIEW
 * intent, and the return leg arrives in onCreate as a fresh start of this activity.
 */
package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import games.h365.sdk.auth.AuthProvider;

/**
 * Opens the portal's sign-in page in the browser; the page's deep link back starts this activity,
 * which hands its intent to the sign-in in progress and closes.
 */
public class AuthenticationActivity extends Activity {

    public static void authenticate(final Activity activity, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Posted to the UI thread so callers on worker threads can use it too.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthProvider.deliverAuthentication(getIntent());
        // Finishes at once; the activity shows nothing and exists only to receive the intent.
        finish();
    }
}
