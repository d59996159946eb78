package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) text message, which the host does not serve: only the member the
 * game calls.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
