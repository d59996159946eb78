package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) message type, which the host does not serve: only the member the
 * game calls.
 */
public interface Message {
    void setAddress(String address);
}
