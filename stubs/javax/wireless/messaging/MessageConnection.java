package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120) connection, which no registry serves. No SMS
 * gateway exists here: MicroEmulator has no "sms" protocol, so Connector.open("sms://...") fails
 * and nothing implements this outside a test's own protocol handler.
 */
public interface MessageConnection extends Connection {
	/**
	 * JSR 120 also declares BINARY_MESSAGE, absent here.
	 */
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
