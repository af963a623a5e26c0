/*
 * Constructor-only holder that Gson serialises in PaymentProvider.pay. The field names become the
 * order's JSON keys, and item becomes a nested "item" object.
 */
package games.h365.sdk.payment;

/**
 * A game's order: its own order id, the URL the portal notifies when it is paid, free data for the
 * game, and the item.
 */
public class PaymentData {
    private String orderId;
    private String callbackUrl;
    private String customData;
    private PaymentItem item;

    public PaymentData(String orderId, String callbackUrl, String customData, PaymentItem item) {
        this.orderId = orderId;
        this.callbackUrl = callbackUrl;
        this.customData = customData;
        this.item = item;
    }
}
