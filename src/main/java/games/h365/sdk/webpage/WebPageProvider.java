/*
 * Builds portal page URLs by appending name/value query parameters, then shows each page in a
 * full-screen overlay added to the activity's content view. Every public method funnels into open,
 * which encodes the parameters with Uri.Builder and posts showOverlay to the UI thread.
 * showOverlay creates a fresh WebView and close button each time, so repeated calls stack
 * overlays. Closing removes the overlay, destroys its WebView and then runs the optional callback.
 */
package games.h365.sdk.webpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import games.h365.sdk.CloseCallback;
import games.h365.sdk.R;

/**
 * Opens portal pages in an in-app overlay: a WebView over the activity's content with a close
 * button. May be called from any thread; the view work runs on the UI thread.
 */
public class WebPageProvider {
    private static final String TAG = "WebPageProvider";
    private static final String FORGOT_PASSWORD_PATH = "forgot-password";

    public WebPageProvider() {
    }

    public void openTopUpHCoinsPage(Activity activity, String url, String token, String channel, String languageCode) {
        // Parameters are passed as alternating names and values, so this order also fixes their
        // order in the query: token, then utm_source, then language.
        open(activity, url, null, "token", token, "utm_source", channel, "language", languageCode);
    }

    public void openTransactionRecordPage(Activity activity, String url, String token, String languageCode) {
        open(activity, url, null, "token", token, "language", languageCode);
    }

    /**
     * The page is domain + "/forgot-password", joined with exactly one "/".
     */
    public void openForgotPasswordPage(Activity activity, String domain, String channel, String languageCode) {
        String url = (domain.endsWith("/") ? domain : domain + "/") + FORGOT_PASSWORD_PATH;
        open(activity, url, null, "utm_source", channel, "language", languageCode);
    }

    public void openFAQPage(Activity activity, String url, String languageCode) {
        open(activity, url, null, "language", languageCode);
    }

    public void openNoticePage(Activity activity, String url, String languageCode) {
        open(activity, url, null, "language", languageCode);
    }

    /**
     * callback runs after the overlay is closed with its close button.
     */
    public void openNotificationPage(Activity activity, String url, String token, String channel, String languageCode,
                                     CloseCallback callback) {
        open(activity, url, callback, "token", token, "utm_source", channel, "language", languageCode);
    }

    public void openAds(Activity activity, String url, String serviceId, String channel, String languageCode) {
        open(activity, url, null, "serviceId", serviceId, "utm_source", channel, "language", languageCode);
    }

    /**
     * Appends the query parameters, given as name/value pairs, to url
     * and shows the page in an overlay.
     */
    private void open(final Activity activity, String url, final CloseCallback callback, String... params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // The test i + 1 < params.length stops before a trailing name with no value, so an
        // odd-length list drops its last entry.
        for (int i = 0; i + 1 < params.length; i += 2) {
            // appendQueryParameter percent-encodes each name and value, so a value containing
            // spaces or "&" stays one parameter.
            builder.appendQueryParameter(params[i], params[i + 1]);
        }
        final String pageUrl = builder.build().toString();
        Log.i(TAG, "open page : " + pageUrl);
        // View work must run on the UI thread; the URL is built on the caller's thread first and
        // captured as final for the Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showOverlay(activity, pageUrl, callback);
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showOverlay(Activity activity, String pageUrl, final CloseCallback callback) {
        ViewGroup content = activity.findViewById(android.R.id.content);

        final FrameLayout overlay = new FrameLayout(activity);
        // The tag lets the overlay be found later with findViewWithTag from the window's decor
        // view.
        overlay.setTag("web_page_overlay");
        overlay.setBackgroundColor(Color.WHITE);
        // Keeps touches from reaching the game below.
        overlay.setClickable(true);

        final WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        overlay.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(activity);
        closeButton.setText(R.string.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is detached before its WebView is destroyed, so the destroyed view
                // is no longer in the window.
                if (overlay.getParent() instanceof ViewGroup) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                }
                webView.destroy();
                if (callback != null) {
                    callback.onCallback();
                }
            }
        });
        // Added after the WebView, the button is drawn above it in the top end corner.
        overlay.addView(closeButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // Added last to the content view, the overlay is drawn above the game's existing views and
        // fills the same area.
        content.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Loading starts only once the WebView is attached inside the overlay.
        webView.loadUrl(pageUrl);
    }
}
