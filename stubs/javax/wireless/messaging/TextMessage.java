package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) text message, which no registry serves. Only
 * what SmsBilling.sendSms uses is declared.
 */
public interface TextMessage extends Message {
	/**
	 * JSR 120 also declares getPayloadText.
	 */
	void setPayloadText(String text);
}
