/*
 * Checks that a message sent through a MessageHandler reaches the datagram mock transport
 * unchanged. setUp wires the handler and a TransportDispatcher as observers of each other over two
 * mock transports; the test sends a broadcast message, then deserializes the mock's last sent
 * bytes and compares them with the original.
 */
package org.ellenix.messaging;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestMessageHandlerUdp {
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
	public final void testDispatchUDPMessage() throws InterruptedException {
		MockMessage msg = new MockMessage();
		// The destination ID "BROADCAST" is expected to be routed to the datagram transport.
		msg.setDestinationId("BROADCAST");

		mh.send(msg);

		// The assertion passes only if the deserialized copy equals the original under
		// MockMessage's equality.
		Message sent = MessageHandler.deserializeFromByteArray(datagramTransport.getLastMessageSent());
		Assert.assertEquals(msg, sent);
	}

}
