/*
 * Offers two ways to pay. pay with PaymentData serialises it with Gson and adds the service ids
 * and device facts; pay with a string posts the game's own JSON unchanged. Both first report an
 * initiated-checkout event from the order's item, then post through H365API.createPayment, and
 * openPaymentURL then opens the portal's page for the created order.
 */
package games.h365.sdk.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import games.h365.sdk.H365Config;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.R;
import games.h365.sdk.api.H365API;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.util.SystemInfo;

/**
 * Posts payment orders to the portal and opens its payment page.
 */
public class PaymentProvider {
    private static final String TAG = "PaymentProvider";

    private DataAnalystManager dataAnalystManager;
    private boolean hideLogo = false;
    private Gson gson = new Gson();

    public PaymentProvider(DataAnalystManager dataAnalystManager, boolean hideLogo) {
        this.dataAnalystManager = dataAnalystManager;
        this.hideLogo = hideLogo;
    }

    /**
     * Posts the order with the service's ids and the device facts added.
     */
    public void pay(H365Config config, String domain, Activity activity, String token, PaymentData paymentData, HttpCallback callback) {
        // paymentData must not be null. Gson leaves out null fields by default, so a null
        // customData or callbackUrl is absent from the order rather than sent as null.
        JsonObject order = gson.toJsonTree(paymentData).getAsJsonObject();
        // A null value from any config getter is added as JSON null.
        order.addProperty("merchantId", config.getMerchantId());
        order.addProperty("serviceId", config.getServiceId());
        order.addProperty("utm_source", config.getChannel());
        order.addProperty("utm_medium", "sdk");
        order.addProperty("deviceBrand", SystemInfo.getBrand());
        order.addProperty("deviceModel", SystemInfo.getModel());
        order.addProperty("os", "Android");
        order.addProperty("sdkVersion", activity.getString(R.string.version));
        // The event is recorded before the request is sent, so it is reported even when the
        // payment post fails.
        recordCheckout(order);
        H365API.createPayment(domain, token, order.toString(), callback);
    }

    /**
     * Posts an order that the game built itself, as it is.
     */
    public void pay(H365Config config, String domain, Activity activity, String token, String payParams, HttpCallback callback) {
        try {
            // Parsing only feeds the event. If payParams is not a JSON object, the event is
            // skipped and logged, and the string is still posted unchanged.
            recordCheckout(JsonParser.parseString(payParams).getAsJsonObject());
        } catch (RuntimeException e) {
            Log.e(TAG, "pay params are not an order: " + e.getMessage());
        }
        H365API.createPayment(domain, token, payParams, callback);
    }

    /**
     * Opens the payment page in the browser for the order the portal created.
     */
    public void openPaymentURL(final Activity activity, String url, String paymentId, String userId, String token, String languageCode, H365Config config) {
        // Each value is percent-encoded and appended after any query the url already has, so
        // "?a=1" becomes "?a=1&paymentId=…". hideLogo is sent as "true" or "false".
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("paymentId", paymentId)
                .appendQueryParameter("token", token)
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("merchantId", config.getMerchantId())
                .appendQueryParameter("serviceId", config.getServiceId())
                .appendQueryParameter("utm_source", config.getChannel())
                .appendQueryParameter("language", languageCode)
                .appendQueryParameter("hideLogo", String.valueOf(hideLogo))
                .build();
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Started on the UI thread, so this can be called from an HttpCallback's worker thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }

    private void recordCheckout(JsonObject order) {
        // A missing item gives an empty object, so each missing field reports "" or 0. For
        // example, {"item":{"price":9.99}} reports price 9.99, quantity 0 and empty strings.
        JsonObject item = order.has("item") ? order.getAsJsonObject("item") : new JsonObject();
        dataAnalystManager.initiatedCheckoutEvent(text(item.get("itemId")), text(item.get("itemName")),
                item.has("price") ? item.get("price").getAsDouble() : 0,
                text(item.get("currency")),
                item.has("quantity") ? item.get("quantity").getAsInt() : 0);
    }

    private static String text(JsonElement element) {
        // Missing and JSON null both read as ""; a number comes back as its text, so 42 gives
        // "42".
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
