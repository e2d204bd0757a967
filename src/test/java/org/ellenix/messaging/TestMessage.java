/*
 * Tests base Message behaviour through MockMessage. Cloning must carry over the destination
 * address, its port and the source id, and setting an expiration time in the past must make the
 * message report itself as expired.
 */
package org.ellenix.messaging;

import java.net.InetAddress;
import java.net.UnknownHostException;

import junit.framework.TestCase;

import org.ellenix.exceptions.InvalidPortNumberException;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

public class TestMessage extends TestCase {

	@Test
	public final void testClone() throws UnknownHostException,
			NullPointerException, InvalidPortNumberException {
		InetAddress host = InetAddress.getByName("127.0.0.1");
		Integer port = 1025;
		TransportAddress destination = new TransportAddress(host, port);

		String agentId = "some_id";
		Message original = new MockMessage();
		original.setDestinationAddress(destination);
		original.setSourceId(agentId);

		// The clone is compared with the original field by field using assertEquals, not by
		// identity.
		Message clone = (MockMessage) original.clone();

		assertEquals(original.getDestinationAddress(), clone.getDestinationAddress());
		assertEquals(original.getDestinationAddress().getPort(), clone.getDestinationAddress().getPort());
		assertEquals(original.getSourceId(), clone.getSourceId());
	}

	// A message without an expiration time never expires.
	@Test
	public final void testExpiration() {
		final Message msg = new MockMessage();
		assertFalse(msg.isExpired());
		// One second before now is already past, so isExpired must flip to true.
		msg.setExpirationTime(System.currentTimeMillis() - 1000);
		assertTrue(msg.isExpired());
	}
}
