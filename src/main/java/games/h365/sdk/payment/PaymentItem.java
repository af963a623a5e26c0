/*
 * Constructor-only holder. PaymentProvider.recordCheckout reads its field names back as keys
 * (itemId, itemName, price, currency, quantity), so renaming a field sends "" or 0 to the checkout
 * event.
 */
package games.h365.sdk.payment;

/**
 * One item of an order; Gson writes it into the order's "item".
 */
public class PaymentItem {
    private String itemId;
    private String itemName;
    private double price;
    private int quantity;
    private String currency;
    private String description;

    public PaymentItem(String itemId, String itemName, double price, int quantity, String currency, String description) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.price = price;
        this.quantity = quantity;
        this.currency = currency;
        this.description = description;
    }
}
