/**
 * Hears the outcome of one SMS payment: true once the message was sent, false on any failure.
 */
public interface PurchaseListener {
    void onPurchaseResult(boolean success);
}
