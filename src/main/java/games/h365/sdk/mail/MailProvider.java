/*
 * Builds a mailto intent addressed to the given customer service address, fills its subject and
 * body from string resources, and starts it from the activity.
 */
package games.h365.sdk.mail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import games.h365.sdk.R;

/**
 * Opens the user's mail app with a message to customer service.
 */
public class MailProvider {
    private static final String TAG = "MailProvider";

    public MailProvider() {
    }

    /**
     * The body names the user id and language code so support can identify the account. When no
     * mail app is installed the error is only logged.
     */
    public void mailToCS(Activity activity, String email, String userId, String languageCode) {
        // ACTION_SENDTO with a mailto URI is answered only by apps that handle that scheme; email
        // is concatenated without encoding, so it is used exactly as written.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.cs_mail_subject));
        // cs_mail_body is a format string that takes userId and then languageCode, in that order.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.cs_mail_body, userId, languageCode));
        // NEW_TASK starts the mail app in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no mail app found : " + e.getMessage());
        }
    }
}
