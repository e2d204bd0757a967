package org.ellenix.agenthandler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import org.ellenix.config.DssosGlobals;
import org.ellenix.core.Core;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.transport.TransportAddress;
import org.junit.Before;
import org.junit.Test;

public class TestHandshakeInitAgent extends TestCase {
	Core core;
	ClientRegister cr;
	AgentRegister ar;
	String sourceId;
	String destinationId;
	TransportAddress sourceAddress;
	TransportAddress destinationAddress;

	List<String> mockClientIds;

	@Before
	public void setUp() throws InterruptedException, IOException{
		DssosGlobals.setProperty("network.interface", "lo");
		
		// A 100 ms pause after switching the interface and before the core is requested.
		Thread.sleep(100);

		core = Core.getInstance();
		cr = core.getClientRegister();
		ar = core.getAgentRegister();
		sourceId = "foobar";
		destinationId = "BROADCAST";

		sourceAddress = new TransportAddress(
				InetAddress.getByName("127.0.0.1"), 6666);
		destinationAddress = new TransportAddress(ar.getTransportIPv4Address(core.getMyAgentID()),
				6666);

		mockClientIds = new LinkedList<String>();
		for (int i = 0; i < 10; i++) {
			mockClientIds.add("client_" + i);
		}
	}

	@Test
	public void testInitAgent() throws InterruptedException {
		// i am aware of 10 clients from start
		for (final String id : mockClientIds) {
			// Ten clients are present before the handshake message is built.
			cr.setOsgiId(id, "foobar");
		}

		// create a handshake message
		Handshake msg = new Handshake(core.getAgentRegister());

		// but the agent waits 500ms before ..
		Thread.sleep(500);

		// .. removing all clients as "dead"
		for (final String id : mockClientIds) {
			cr.removeClient(id);
			// Precondition for the final check: all ten clients are gone, so finding them again
			// can only come from the handshake.
			assertFalse(cr.containsClient(id));
		}
		
		// now send the message, which should result
		// in the new agent handshaking with all of us again
		// and adding the stored clients to our register again
		
		msg.setSourceId(sourceId);
		msg.setSourceAddress(sourceAddress);
		// Source and destination point back at this agent, so the message loops through its own
		// dispatcher.
		msg.setDestinationId(ar.getMyId());
		msg.setDestinationAddress(destinationAddress);		
		((Core) core).getWorkerDispatcher().send(msg);

		// give the handshake time to be sent, received and stored: the worker first broadcasts
		// the re-keying three times, one second apart, before it imports the register
		Thread.sleep(5000);

		// all clients must be in the register, if not..
		for (final String id : mockClientIds) {
			// The 5000 ms sleep is the only synchronisation; a slower handshake makes this
			// assertion fail.
			final List<String> clients = cr.getAllClientIDs();
			assertTrue(clients.contains(id));

		}
	}
}
