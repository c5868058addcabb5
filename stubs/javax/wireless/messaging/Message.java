package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) message type, which no registry serves. Only
 * what SmsBilling.sendSms uses is declared.
 */
public interface Message {
}
