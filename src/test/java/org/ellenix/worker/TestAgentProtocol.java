/*
 * Sends protocol messages addressed to the agent's own id through the worker dispatcher's
 * synchronous path. It checks the replies and the resulting state of the knowledge register. Both
 * tests use the Core singleton, so they share one agent and one register.
 */
package org.ellenix.worker;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.NotFoundException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.RemoveKnowledge;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.messaging.types.TACommit;
import org.ellenix.messaging.types.TAStart;

/**
 * The agent protocol for other callers: messages sent to the agent's own id reach its workers.
 */
public class TestAgentProtocol extends TestCase {

	/**
	 * Each test assigns this before its first ask, since ask reads it.
	 */
	private Core core;

	private Message ask(final Message msg) throws Exception {
		msg.setDestinationId(core.getMyAgentID());
		// get waits for the worker's reply, which is returned to the caller for checking.
		return core.getWorkerDispatcher().sendSynchronized(msg).get();
	}

	public final void testTransactionAndRemoveKnowledge() throws Exception {
		core = Core.getInstance();
		final IKnowledgeObjectRegister kor = core.getKor();
		final String address = "/" + core.getMyAgentID() + "/protocol";
		kor.addSubtreeFromModelID(address, "/basic/number", "system");
		kor.addWriter(address, "system", "*");

		final TAStart start = new TAStart();
		start.setLockAddress(address);
		start.setUserId("u1");
		assertFalse(ask(start).isError());
		// While u1 holds the transaction, the address counts as locked for any other user, such as
		// someoneElse.
		assertTrue(kor.isLocked(address, "someoneElse"));

		final TACommit commit = new TACommit();
		commit.setLockAddress(address);
		commit.setUserId("u1");
		assertFalse(ask(commit).isError());
		// The commit by the same user releases the lock.
		assertFalse(kor.isLocked(address, "someoneElse"));

		final RemoveKnowledge remove = new RemoveKnowledge();
		remove.setAddress(address);
		assertFalse(ask(remove).isError());
		// After removal, the nearest existing address is the parent. For /agent/protocol, cutting
		// at the last slash gives /agent.
		assertEquals(address.substring(0, address.lastIndexOf('/')), kor.getAvailableSubAddress(address));
	}

	public final void testRequestAgentData() throws Exception {
		core = Core.getInstance();
		final RequestAgentData known = new RequestAgentData();
		known.setAgentId(core.getMyAgentID());
		final RequestAgentData answer = (RequestAgentData) ask(known);
		// For a known agent, the answer carries the UDP port that the agent register holds for it.
		assertEquals(core.getAgentRegister().getTransportUDPPort(core.getMyAgentID()), answer.getUdpPort());

		final RequestAgentData unknown = new RequestAgentData();
		unknown.setAgentId("agent_unknown");
		final Message refusal = ask(unknown);
		assertTrue(refusal.isError());
		// An unknown agent id gives an error reply whose minor code is the one mapped to
		// NotFoundException.
		assertEquals(VslExceptionFactory.getMinorCode(NotFoundException.class), refusal.getErrorCodeMinor());
	}
}
