/*
 * Wires a MessageHandler and a TransportDispatcher as observers of each other over two mock
 * transports. It then sends a MockMessage and expects its serialized bytes on the stream
 * transport, where they must deserialize to an equal message.
 */
package org.ellenix.messaging;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestMessageHandlerSsl {
	MockTransport datagramTransport;
	MockTransport streamTransport;
	MessageHandler mh;
	TransportDispatcher td;

	@Before
	public final void setUp() {
		datagramTransport = new MockTransport();
		streamTransport = new MockTransport();

		td = new TransportDispatcher(datagramTransport, streamTransport);
		mh = new MessageHandler(null, null);
		td.addNewObserver(mh);
		mh.addNewObserver(td);

	}

	@Test
	public final void testDispatchSSLMessage() {
		Message msg = new MockMessage();
		mh.send(msg);
		Message sent = MessageHandler.deserializeFromByteArray(streamTransport
				.getLastMessageSent());

		Assert.assertEquals(msg, sent);
	}
}
