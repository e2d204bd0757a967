/*
 * Simulates KOR structure sync between two agents without a network. Agent A has its own
 * KnowledgeObjectRegister and AgentRegister. Agent B is played by the singleton KnowledgeHandler's
 * KOR and the AgentHandler built on it. A stub worker dispatcher only collects sent messages, and
 * the tests run KORUpdateRequestWorker and RemoteKORUpdateWorker by hand to play each side. setUp
 * makes A known to B in the same group; tearDown shuts down the handler, the knowledge handler and
 * A's KOR.
 */
package org.ellenix.kor;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import junit.framework.TestCase;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.ellenix.messaging.types.Ping;
import org.ellenix.worker.kor.KORUpdateRequestWorker;
import org.ellenix.worker.kor.RemoteKORUpdateWorker;

/**
 * KOR structure sync between agent A (own KOR) and agent B (the AgentHandler's), without a network.
 */
public class TestRemoteKORupdating extends TestCase {
	/**
	 * A copy-on-write list, because B's update request is added from a timer thread while the test
	 * thread polls it.
	 */
	private final List<Message> sent = new CopyOnWriteArrayList<Message>();
	private final IWorkerDispatcher wd = new IWorkerDispatcher() {
		public void send(final Message msg) {
			sent.add(msg);
		}

		public Future<Message> sendSynchronized(final Message msg) {
			// Returns null; the code under test here only uses plain send.
			return null;
		}

		public void shutdown() {
		}

		public void addNewObserver(final Observer o) {
		}

		public void setLocalId(final String localAgentId) {
		}

		public void run() {
		}

		public void update(final Observable o, final Object arg) {
		}
	};
	private IKnowledgeObjectRegister korA;
	private IKnowledgeObjectRegister korB;
	private AgentRegister arA;
	private AgentRegister arB;
	private AgentHandler ah;

	@Override
	protected void setUp() {
		korA = new KnowledgeObjectRegister("A");
		arA = new AgentRegister("agentA", korA);
		// B uses the process-wide KnowledgeHandler KOR, the one RemoteKORUpdateWorker writes into.
		korB = KnowledgeHandler.getInstance().getKor();
		ah = AgentHandler.getInstance(korB);
		// Messages B sends, such as its update request, land in the sent list.
		ah.setWorkerDispatcherRef(wd);
		arB = ah.getAgentRegister();
		// A is a known agent of B's group
		arB.setTransportUDPPort("agentA", 6666);
		arB.setMyGroupId(arA.getMyGroupId());
	}

	@Override
	protected void tearDown() {
		ah.shutdown();
		KnowledgeHandler.shutdown();
		korA.shutdown();
	}

	/** A's ping with a changed structure makes B request the update; A's answer fills B's copy. */
	public void testPingTriggersUpdate() throws Exception {
		// A node below /agentA changes A's structure, so the next ping carries a changed version.
		korA.addNode("/agentA/n1", "1", "system");
		final Ping ping = (Ping) arA.getAlivePing();
		// handleAlivePingMessage accepts the ping; the update request it causes arrives later
		// through the timer.
		assertTrue(arB.handleAlivePingMessage(ping));
		final KORUpdateRequest request = (KORUpdateRequest) next();
		assertEquals("agentA", request.getDestinationId());
		// A's side answers with A's register and sends the response into the same list.
		final KORUpdateRequestWorker answer = new KORUpdateRequestWorker(wd, arA);
		answer.setTask(request);
		answer.run();
		// Applies A's response on B the way a received update would be handled.
		apply(next());
		assertEquals("1", korB.get("/agentA/n1/value", "system"));
		// B notes the version the ping announced.
		assertEquals(ping.getKorVersionId(), arB.getKorVersionId("agentA"));
	}

	/** An update replaces the whole copy; a changed structure has a new version. */
	public void testUpdateReplacesCopy() throws Exception {
		korA.addNode("/agentA/n1", "1", "system");
		// The first copy is filled directly, without a ping.
		apply(arA.getStructureUpdateMessageSinceID(-1));
		final long version = arB.getKorVersionId("agentA");
		// Removing n1 and adding n2 change A's structure again.
		korA.removeSubtree("/agentA/n1", "system");
		korA.addNode("/agentA/n2", "2", "system");
		apply(arA.getStructureUpdateMessageSinceID(version));
		// The version id grows with structure changes.
		assertTrue(arB.getKorVersionId("agentA") > version);
		assertEquals("2", korB.get("/agentA/n2/value", "system"));
		try {
			// B's copy must lose n1 even though the update was asked for since the earlier
			// version: the subtree is replaced, not merged.
			korB.get("/agentA/n1", "system");
			fail("the copy kept a removed node");
		} catch (final NodeNotExistingException e) {
			// replaced
		}
	}

	/** The next message sent, waiting up to 5 s (update requests are sent by a timer). */
	private Message next() throws InterruptedException {
		// Polls every 100 ms, at most 50 times; if nothing came, remove(0) on the empty list
		// throws IndexOutOfBoundsException.
		for (int i = 0; i < 50 && sent.isEmpty(); i++) {
			Thread.sleep(100);
		}
		return sent.remove(0);
	}

	private void apply(final Message update) {
		// Built with the stub dispatcher and the AgentHandler, whose register and update callback
		// the worker uses.
		final RemoteKORUpdateWorker worker = new RemoteKORUpdateWorker(wd, ah);
		worker.setTask(update);
		worker.run();
	}
}
