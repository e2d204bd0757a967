package org.ellenix.agenthandler;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.ellenix.config.DssosGlobals;
import org.ellenix.core.Core;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.KnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.BcNewAgent;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.messaging.types.HandshakeOffer;
import org.ellenix.transport.TransportAddress;
import org.ellenix.worker.Worker;
import org.ellenix.worker.agent.BcNewAgentWorker;
import org.ellenix.worker.agent.HandshakeOfferWorker;
import org.ellenix.worker.agent.HandshakeWorker;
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
		core.getWorkerDispatcher().send(msg);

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

	/** A worker dispatcher that only records what is sent. */
	private static IWorkerDispatcher recorder(final List<Message> sent) {
		return (IWorkerDispatcher) Proxy.newProxyInstance(IWorkerDispatcher.class.getClassLoader(),
				new Class<?>[] { IWorkerDispatcher.class }, (proxy, method, args) -> {
					if (method.getName().equals("send")) {
						sent.add((Message) args[0]);
					}
					return null;
				});
	}

	private static Handshake handshake(final String sourceId, final int networkSize, final String export) {
		final Handshake msg = new Handshake();
		msg.setSourceId(sourceId);
		msg.setNetworkSize(networkSize);
		msg.setNewGroupId("theirGroup");
		if (export != null) {
			// as it arrives on the wire
			final Map<String, String> data = new HashMap<String, String>();
			data.put("exportRegister", Base64.getEncoder().encodeToString(export.getBytes(StandardCharsets.UTF_8)));
			msg.finishDeserializationFromHashMap(data);
		}
		return msg;
	}

	private static Thread start(final Worker worker, final Message task) {
		worker.setTask(task);
		final Thread t = new Thread(worker);
		t.setDaemon(true);
		t.start();
		return t;
	}

	// Of two agents of one size, only the one with the smaller id re-keys.
	@Test
	public void testEqualSizeTieBreak() {
		final AgentRegister b = new AgentRegister("agent_b", new KnowledgeObjectRegister("tieBreak"));
		b.setMyGroupId("myGroup");
		final List<Message> sent = new ArrayList<Message>();
		final HandshakeWorker worker = new HandshakeWorker(b, null, recorder(sent));
		worker.setTask(handshake("agent_a", b.getAllClientIDs().size(), null));
		worker.run();
		assertTrue(sent.get(0) instanceof Handshake);
		assertEquals("myGroup", b.getMyGroupId());
	}

	// A register that cannot be locked ends the workers; a failed import still unlocks it.
	@Test
	public void testRegisterLockFailures() throws Exception {
		final IKnowledgeObjectRegister kor = new KnowledgeObjectRegister("lockFailures");
		final AgentRegister reg = new AgentRegister("agent_r", kor);
		reg.setMyGroupId("g");
		// a KOR without the register's subtree
		final IKnowledgeObjectRegister empty = new KnowledgeObjectRegister("noRegister");
		final List<Message> sent = new ArrayList<Message>();
		final HandshakeOffer offer = new HandshakeOffer();
		offer.setSourceId("agent_new");
		offer.setResponse(true);

		final List<Thread> workers = new ArrayList<Thread>();
		workers.add(start(new BcNewAgentWorker(reg, empty), new BcNewAgent(offer, reg)));
		workers.add(start(new HandshakeOfferWorker(recorder(sent), reg, empty), offer));
		workers.add(start(new HandshakeWorker(reg, empty, recorder(sent)),
				handshake("agent_s", 100, "{agent_x=>udpPort:1}")));
		// an entry without a value cannot be parsed
		workers.add(start(new HandshakeWorker(reg, kor, recorder(sent)),
				handshake("agent_t", 100, "{agent_y=>ip4addr}")));
		for (final Thread t : workers) {
			t.join(6000);
			assertFalse(t.isAlive());
		}
		assertFalse(kor.isLocked("/agentRegister", "someoneElse"));
	}
}
