/*
 * Wires a WorkerDispatcher, a MessageHandler and a TransportDispatcher as observers of each other
 * over two mock transports, then drives messages through them. One test checks that a response
 * looped back through the first transport completes the future of a synchronized send. The other
 * gives the handler an agent register and a client register and checks where received messages go
 * by destination id. tearDown shuts down the worker dispatcher and, when one was made, the KOR.
 */
package org.ellenix.dispatcher;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.ellenix.kor.KnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.MockMessage;
import org.ellenix.messaging.MockTransport;
import org.ellenix.messaging.WorkerDispatcher;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.dispatcher.TransportDispatcher;

/**
 * Worker dispatcher, message handler and transport dispatcher wired as in an agent, over mock
 * transports.
 */
public class TestDispatchers extends TestCase {

	/**
	 * In the first test this mock tunnels what it sends back to the receiver, so the response
	 * returns through the transport dispatcher.
	 */
	private final MockTransport datagram = new MockTransport();
	/**
	 * The tests read the last message this mock sent to see what was forwarded.
	 */
	private final MockTransport stream = new MockTransport();
	/**
	 * Its loop runs on the thread started in wire until tearDown calls shutdown.
	 */
	private final WorkerDispatcher wd = new WorkerDispatcher();
	/**
	 * Created only by the register test, so tearDown checks it for null.
	 */
	private KnowledgeObjectRegister kor;

	/**
	 * The handler observes both dispatchers and both dispatchers observe the handler, so messages
	 * pass from the worker dispatcher through the handler to the transports, and back.
	 */
	private TransportDispatcher wire(final MessageHandler mh) {
		final TransportDispatcher td = new TransportDispatcher(datagram, stream);
		wd.addNewObserver(mh);
		td.addNewObserver(mh);
		mh.addNewObserver(wd);
		mh.addNewObserver(td);
		new Thread(wd).start();
		return td;
	}

	/** A synchronized send completes when its response comes back through the transport. */
	public void testResponseReachesWaitingSender() throws Exception {
		// Null registers: the handler has no client or agent entries to forward by.
		wire(new MessageHandler(null, null));
		datagram.setTunnelToReceiver(true);
		final Message request = new MockMessage();
		request.setDestinationId("BROADCAST");
		final Future<Message> future = wd.sendSynchronized(request);

		// A clone carries the request's id, which the assertion below compares with the future's
		// result.
		final Message response = (Message) request.clone();
		response.setResponse(true);
		// A plain send of the response; it leaves through the tunnelling mock and comes back as
		// received.
		wd.send(response);

		// Waits at most 2 s; a TimeoutException fails the test if the response never completes the
		// future.
		assertEquals(request.getId(), future.get(2, TimeUnit.SECONDS).getId());
		// The stream mock took no part in this exchange.
		assertNull(stream.getLastMessageSent());
	}

	/** With registers, received messages for clients and other agents are forwarded, others kept. */
	public void testAgentForwardsByDestinationId() throws Exception {
		kor = new KnowledgeObjectRegister("dispatchers");
		final AgentRegister ar = new AgentRegister("agentA", kor);
		final ClientRegister cr = new ClientRegister("/clientRegister", kor);
		// c1 gets an IPv4 address and a TCP port, agentB an IPv4 address and a UDP port; the
		// expected addresses below pair them the same way.
		cr.setTransportIPv4Address("c1", (Inet4Address) InetAddress.getByName("127.0.0.1"));
		cr.setTransportTCPPort("c1", 5000);
		ar.setTransportIPv4Address("agentB", (Inet4Address) InetAddress.getByName("127.0.0.2"));
		ar.setTransportUDPPort("agentB", 6000);
		final TransportDispatcher td = wire(new MessageHandler(ar, cr));

		assertEquals(new TransportAddress(InetAddress.getByName("127.0.0.1"), 5000),
				receive(td, "/agentA/client:c1").getDestinationAddress());
		assertEquals(new TransportAddress(InetAddress.getByName("127.0.0.2"), 6000),
				receive(td, "agentB/some/node").getDestinationAddress());

		final MockMessage local = new MockMessage();
		local.setDestinationId("/agentA/some/node");
		// A node in this agent's own subtree isn't forwarded but handed to the worker dispatcher.
		td.receiveData(null, local.getSerialized());
		assertEquals(local, wd.getLastReceivedMessage());
	}

	/** @return what left through the stream transport after receiving a message for destId */
	private Message receive(final TransportDispatcher td, final String destId) {
		final MockMessage msg = new MockMessage();
		msg.setDestinationId(destId);
		// The serialized bytes are fed in as received data with a null sender address.
		td.receiveData(null, msg.getSerialized());
		// Reads what the stream mock last sent; the id check confirms it is this message and not
		// an earlier one.
		final Message sent = MessageHandler.deserializeFromByteArray(stream.getLastMessageSent());
		assertEquals(msg.getId(), sent.getId());
		return sent;
	}

	@Override
	protected void tearDown() {
		wd.shutdown();
		if (kor != null) {
			kor.shutdown();
		}
	}
}
