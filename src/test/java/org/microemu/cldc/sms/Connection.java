package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * The tests' own sms: protocol, which MicroEmulator's Connector finds by this name. It takes
 * messages only while a test lets it, and keeps their text; otherwise, as without it, there is no
 * SMS gateway.
 */
public class Connection implements ClosedConnection, MessageConnection {
	public static boolean accepting;

	public static final List<String> sent = new ArrayList<String>();

	public javax.microedition.io.Connection open(String name) throws IOException {
		// Unless a test sets accepting, open fails as an absent protocol does, so the game sees no
		// SMS gateway.
		if (!accepting) {
			throw new ConnectionNotFoundException(name);
		}
		// Every open returns this same object, so all sends land in the one static list.
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			String text;

			public void setPayloadText(String text) {
				this.text = text;
			}

			// The payload is kept in toString because send records message.toString().
			public String toString() {
				return text;
			}
		};
	}

	public void send(Message message) {
		sent.add(message.toString());
	}

	public void close() {
	}
}
