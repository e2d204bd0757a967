/*
 * Prepares a loopback setting for a broadcast-hello handshake test. setUp sets the network
 * interface property to lo and waits 100 ms. It then takes the Core singleton and its agent
 * register, and builds source and destination addresses on port 6666 plus ten mock client ids.
 * tearDown puts the saved interface value back after each test.
 */
package org.ellenix.agenthandler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import org.ellenix.config.DssosGlobals;
import org.ellenix.core.Core;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.transport.TransportAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestHandshakeBcHello extends TestCase {
	private static Core core;
	private static String originalConfigInterface;
	private static AgentRegister ar;
	private static TransportAddress sourceAddress;
	private static TransportAddress destinationAddress;
	private static List<String> mockClientIds;

	@After
	public void tearDown() {
		// an unset property is set back to null, which reads as unset
		DssosGlobals.setProperty("network.interface",
				originalConfigInterface);
	}

	@Before
	public void setUp() throws InterruptedException, IOException {
		// Saved so tearDown can restore it, also when it was unset.
		originalConfigInterface = DssosGlobals.getProperty("network.interface");
		DssosGlobals.setProperty("network.interface", "lo");
		Thread.sleep(100);

		core = Core.getInstance();
		ar = core.getAgentRegister();

		sourceAddress = new TransportAddress(
				InetAddress.getByName("127.0.0.1"), 6666);
		// The destination is the IPv4 address the agent register holds for the core's own agent
		// id.
		destinationAddress = new TransportAddress(ar.getTransportIPv4Address(core.getMyAgentID()),
				6666);

		mockClientIds = new LinkedList<String>();
		// Ten ids, client_0 to client_9.
		for (int i = 0; i < 10; i++) {
			mockClientIds.add("client_" + i);
		}
	}

	@Test
	public void testBcHello() throws InterruptedException {
	}

}
