package org.ellenix.kor.clientregister;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

import junit.framework.TestCase;

import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.KnowledgeObjectRegister;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.transport.TransportAddress;

public class TestClientRegister extends TestCase {
	private IKnowledgeObjectRegister kor;
	private Inet4Address lo;

	@Override
	protected void setUp() throws Exception {
		kor = new KnowledgeObjectRegister("registers");
		lo = (Inet4Address) InetAddress.getByName("127.0.0.1");
	}

	@Override
	protected void tearDown() {
		kor.shutdown();
	}

	/** A client is found by its id and by its fully qualified id "/agent/client:id", over IP or OSGi. */
	public void testClientAddresses() {
		final ClientRegister cr = new ClientRegister("/clientRegister", kor);
		cr.setTransportIPv4Address("c1", lo);
		cr.setTransportTCPPort("c1", 4000);
		cr.setOsgiId("c2", "bundle_1.0");
		assertTrue(cr.containsClient("/agent/client:c1"));
		assertEquals(new TransportAddress(lo, 4000), cr.getTransportAddress("/agent/client:c1"));
		assertEquals(new TransportAddress("bundle_1.0"), cr.getTransportAddress("c2"));
		cr.removeClient("c1");
		assertEquals(Arrays.asList("c2"), cr.getAllClientIDs());
	}

	/** Entries go to the KOR as "clientRegister", also while the workers hold the register's lock under that id. */
	public void testEntriesInKorUnderLock() throws Exception {
		final AgentRegister ar = new AgentRegister("a", kor);
		kor.lockSubtree("/agentRegister", "clientRegister");
		ar.setTransportUDPPort("b", 7000);
		kor.unlockSubtree("/agentRegister", "clientRegister");
		assertEquals("udpPort:7000", kor.get("/agentRegister/b/value", "clientRegister"));
	}

	/** The export register lists every entry with the keys the HandshakeWorker imports, unset values left out. */
	public void testExportRegister() {
		final AgentRegister ar = new AgentRegister("a", kor);
		ar.setTransportIPv4Address("a", lo);
		ar.setTransportUDPPort("a", 6666);
		ar.setOsgiId("b", "x");
		ar.setTransportTCPPort("b", 0);
		assertEquals("{a=>ip4addr:" + MessageHandler.serializeInetAddress(lo) + ";udpPort:6666}{b=>osgiId:x}",
				ar.getExportRegister());
	}
}
