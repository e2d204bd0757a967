/*
 * Prepares a loopback setting for a new-agent broadcast test. setUp sets the interface to lo,
 * creates its own Core rather than the singleton, and addresses messages from "foobar" to
 * "BROADCAST". The class has no test annotations and does not extend TestCase, so its methods must
 * be called directly.
 */
package org.ellenix.agenthandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import org.ellenix.config.DssosGlobals;
import org.ellenix.core.Core;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.transport.TransportAddress;

public class TestHandshakeBcNewAgent {
	Core core;

	AgentRegister ar;
	String sourceId;
	String destinationId;
	TransportAddress sourceAddress;
	TransportAddress destinationAddress;

	List<String> mockClientIds;

	public void setUp() throws UnknownHostException, InterruptedException {
		try {
			DssosGlobals.setProperty("network.interface", "lo");
			Thread.sleep(100); //TODO Why sleep?

			core = new Core();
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
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public void testBcNewAgent() throws InterruptedException {
	}

	// passes on checked exceptions that are not declared by setUp
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
		// The cast to T is unchecked and erased at runtime, so the throwable leaves unchanged and
		// no value is ever returned.
		throw (T) t;
	}
}
