package org.ellenix.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.transport.ITransport;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

/**
 * In this test, the message handling is tested: a message is created and sent
 * through the core's worker dispatcher to the local agent.
 * 
 */
public class TestIntegratedMessageHandling extends TestCase {
	ITransport udpTransport;
	ITransport tcpTransport;
	IWorkerDispatcher wd;
	Core core;

	/**
	 * Send a message with a payload of 1024 Bytes to the local agent, then wait
	 * 500ms for the network thread to send this message.
	 */
	@Test
	public void testSendMessage() throws InterruptedException, IOException {
		// Uses the process-wide Core singleton, so the local agent must be resolvable in the agent
		// register.
		core = Core.getInstance();
		wd = core.getWorkerDispatcher();
		MockMessage msg = new MockMessage();

		msg.setSourceId(core.getMyAgentID());

		InetAddress address = core.getAgentRegister().getTransportIPv4Address(
				core.getMyAgentID());
		int port = core.getAgentRegister().getTransportUDPPort(
				core.getMyAgentID());
		// The UDP port and IPv4 address are taken from the agent register, so the message goes to
		// the local agent itself.
		TransportAddress ta = new TransportAddress(new InetSocketAddress(
				address, port));

		// set request payload to random data
		byte[] payload = new byte[1024];
		Random r = new Random();
		r.nextBytes(payload);

		msg.setSourceAddress(ta);
		msg.setDestinationAddress(ta);
		msg.setSourceId(core.getMyAgentID());
		msg.setDestinationId(core.getMyAgentID());
		msg.setTestPayload(payload);

		wd.send(msg);

		// There is no assertion, so the test fails only if sending or waiting throws.
		Thread.sleep(500);
	}
}
