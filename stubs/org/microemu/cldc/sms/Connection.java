// Stand-in for the phone's sms: connection, which the emulator looks up by protocol name behind
// Connector.open("sms://..."). Sending a message is a purchase: it answers unpaid, so send fails,
// unless a test's own code sets paid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	public static boolean paid;

	public javax.microedition.io.Connection open(String name) throws IOException {
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setAddress(String address) {
			}

			public void setPayloadText(String text) {
			}
		};
	}

	public void send(Message message) throws IOException {
		if(!Connection.paid) {
			throw new IOException("not paid");
		}
	}

	public void close() {
	}
}
