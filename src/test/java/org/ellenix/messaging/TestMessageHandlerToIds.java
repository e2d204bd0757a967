/*
 * Sends a MockMessage addressed by this agent's own id and checks that it leaves through the
 * datagram transport rather than the stream one. It then checks that the bytes deserialize back to
 * an equal message.
 */
package org.ellenix.messaging;

import java.io.IOException;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.junit.Test;

public class TestMessageHandlerToIds extends TestCase {

	@Test
	public final void testDispatchingToIds() throws IOException {
		Core core = Core.getInstance();
		String id = core.getMyAgentID();

		MockTransport datagramTransport = new MockTransport();
		MockTransport streamTransport = new MockTransport();

		MessageHandler mh = new MessageHandler(null, null);
		TransportDispatcher td = new TransportDispatcher(datagramTransport,
				streamTransport);
		td.addNewObserver(mh);
		mh.addNewObserver(td);

		MockMessage msg = new MockMessage();
		msg.setDestinationId(id);
		mh.send(msg);

		// Nothing may have reached the stream transport, so its last sent bytes must still be
		// null.
		assertEquals(null, streamTransport.getLastMessageSent());
		Message restored = MessageHandler
				.deserializeFromByteArray(datagramTransport
						.getLastMessageSent());

		assertEquals(msg, restored);
	}
}
