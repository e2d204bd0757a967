/*
 * Maps a message class to a freshly built worker that will process messages of that type, wiring
 * in only the collaborators that worker needs. Those collaborators come from the dispatcher, the
 * message handler, the agent handler or one of its agent and client registers, and the knowledge
 * object register. The mapping is a fixed chain of checks tried in order, with the first match
 * winning; if nothing matches the caller receives null. Each call creates a new worker, and
 * nothing is cached between calls.
 */
package org.ellenix.worker;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.types.AddFromModel;
import org.ellenix.messaging.types.AddReader;
import org.ellenix.messaging.types.AddWriter;
import org.ellenix.messaging.types.BcNewAgent;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.GetModel;
import org.ellenix.messaging.types.Handshake;
import org.ellenix.messaging.types.HandshakeOffer;
import org.ellenix.messaging.types.KORUpdateRequest;
import org.ellenix.messaging.types.LockSubtree;
import org.ellenix.messaging.types.Ping;
import org.ellenix.messaging.types.ReKeyingNotification;
import org.ellenix.messaging.types.RegisterClient;
import org.ellenix.messaging.types.RemoteKORUpdate;
import org.ellenix.messaging.types.RemoveKnowledge;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.messaging.types.SearchNodeType;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.messaging.types.StoreNewModel;
import org.ellenix.messaging.types.Subscribe;
import org.ellenix.messaging.types.TAAbort;
import org.ellenix.messaging.types.TACommit;
import org.ellenix.messaging.types.TAStart;
import org.ellenix.messaging.types.UnlockSubtree;
import org.ellenix.messaging.types.UnregisterClient;
import org.ellenix.messaging.types.Unsubscribe;
import org.ellenix.worker.agent.AlivePingWorker;
import org.ellenix.worker.agent.BcNewAgentWorker;
import org.ellenix.worker.agent.HandshakeOfferWorker;
import org.ellenix.worker.agent.HandshakeWorker;
import org.ellenix.worker.agent.ReKeyingNotificationWorker;
import org.ellenix.worker.agent.RegisterClientWorker;
import org.ellenix.worker.agent.RequestAgentDataWorker;
import org.ellenix.worker.agent.UnregisterClientWorker;
import org.ellenix.worker.getset.AddFromModelWorker;
import org.ellenix.worker.getset.AddReaderWorker;
import org.ellenix.worker.getset.AddWriterWorker;
import org.ellenix.worker.getset.GetKnowledgeWorker;
import org.ellenix.worker.getset.GetModelWorker;
import org.ellenix.worker.getset.LockSubtreeWorker;
import org.ellenix.worker.getset.RemoveKnowledgeWorker;
import org.ellenix.worker.getset.SearchNodeTypeWorker;
import org.ellenix.worker.getset.SetKnowledgeWorker;
import org.ellenix.worker.getset.StoreNewModelWorker;
import org.ellenix.worker.getset.UnlockSubtreeWorker;
import org.ellenix.worker.kor.KORUpdateRequestWorker;
import org.ellenix.worker.kor.RemoteKORUpdateWorker;
import org.ellenix.worker.notification.SubscribeWorker;
import org.ellenix.worker.notification.UnsubscribeWorker;
import org.ellenix.worker.ta.TAAbortWorker;
import org.ellenix.worker.ta.TACommitWorker;
import org.ellenix.worker.ta.TAStartWorker;

/**
 * The Class WorkerFactory. Constructs Worker objects that match to the type of
 * Message passed as parameter
 */
public final class WorkerFactory {

	/**
	 * Private so the class serves only as a holder for the static newWorker method.
	 */
	private WorkerFactory() {}

	/**
	 * New worker.
	 * 
	 * @param clazz
	 *            the message type class
	 * @param dispatcher
	 *            the dispatcher
	 * @param mh
	 *            the message handler
	 * @param ah
	 *            the AgentHandler ah
	 * @param kor
	 *            the kor
	 * @return the worker for the message type, or null if none matches
	 */
	public static Worker newWorker(final Class<?> clazz,
			final IWorkerDispatcher dispatcher, final IMessageHandler mh,
			final AgentHandler ah, final IKnowledgeObjectRegister kor) {
		// isAssignableFrom is true when clazz equals the listed message class or is one of its
		// supertypes or interfaces, so an exact message class selects its own branch, while a
		// broad type such as Object would match this first branch; the order of checks decides
		// which worker a shared supertype gets. clazz must be non-null, or this call throws
		// NullPointerException.
		if (clazz.isAssignableFrom(HandshakeOffer.class)) {
			// The agent register is fetched from ah on each call, so ah must be non-null for this
			// and every branch that uses it.
			return new HandshakeOfferWorker(dispatcher, ah.getAgentRegister(),
					kor);
		} else if (clazz.isAssignableFrom(BcNewAgent.class)) {
			return new BcNewAgentWorker(ah.getAgentRegister(), kor);
		} else if (clazz.isAssignableFrom(Handshake.class)) {
			return new HandshakeWorker(ah.getAgentRegister(), kor, dispatcher);
		} else if (clazz.isAssignableFrom(Ping.class)) {
			// mh is passed only here; every other branch ignores it.
			return new AlivePingWorker(dispatcher, mh, ah.getAgentRegister());
		} else if (clazz.isAssignableFrom(RegisterClient.class)) {
			// Receives the whole AgentHandler rather than a single register, as does
			// RemoteKORUpdateWorker below.
			return new RegisterClientWorker(dispatcher, ah, kor);
		} else if (clazz.isAssignableFrom(UnregisterClient.class)) {
			// Gets only the client register and no dispatcher.
			return new UnregisterClientWorker(ah.getClientRegister());
		} else if (clazz.isAssignableFrom(AddFromModel.class)) {
			// The AddFromModel, AddReader, AddWriter, GetModel, SearchNodeType and StoreNewModel
			// workers are built from the dispatcher alone.
			return new AddFromModelWorker(dispatcher);
		} else if (clazz.isAssignableFrom(AddReader.class)) {
			return new AddReaderWorker(dispatcher);
		} else if (clazz.isAssignableFrom(AddWriter.class)) {
			return new AddWriterWorker(dispatcher);
		} else if (clazz.isAssignableFrom(GetKnowledge.class)) {
			// Knowledge reads and writes both take the dispatcher, both registers and kor, but the
			// argument order differs: here kor precedes the client register, while
			// SetKnowledgeWorker takes the client register first.
			return new GetKnowledgeWorker(dispatcher, ah.getAgentRegister(),
					kor, ah.getClientRegister());
		} else if (clazz.isAssignableFrom(GetModel.class)) {
			return new GetModelWorker(dispatcher);
		} else if (clazz.isAssignableFrom(RemoveKnowledge.class)) {
			return new RemoveKnowledgeWorker(dispatcher, kor);
		} else if (clazz.isAssignableFrom(SearchNodeType.class)) {
			return new SearchNodeTypeWorker(dispatcher);
		} else if (clazz.isAssignableFrom(SetKnowledge.class)) {
			return new SetKnowledgeWorker(dispatcher, ah.getAgentRegister(),
					ah.getClientRegister(), kor);
		} else if (clazz.isAssignableFrom(StoreNewModel.class)) {
			return new StoreNewModelWorker(dispatcher);
		} else if (clazz.isAssignableFrom(KORUpdateRequest.class)) {
			return new KORUpdateRequestWorker(dispatcher, ah.getAgentRegister());
		} else if (clazz.isAssignableFrom(RemoteKORUpdate.class)) {
			return new RemoteKORUpdateWorker(dispatcher, ah);
		} else if (clazz.isAssignableFrom(Subscribe.class)) {
			// Subscription, transaction and subtree-lock workers all take just the dispatcher and
			// kor.
			return new SubscribeWorker(dispatcher, kor);
		} else if (clazz.isAssignableFrom(Unsubscribe.class)) {
			return new UnsubscribeWorker(dispatcher, kor);
		} else if (clazz.isAssignableFrom(TAAbort.class)) {
			return new TAAbortWorker(dispatcher, kor);
		} else if (clazz.isAssignableFrom(TACommit.class)) {
			return new TACommitWorker(dispatcher, kor);
		} else if (clazz.isAssignableFrom(TAStart.class)) {
			return new TAStartWorker(dispatcher, kor);
		} else if (clazz.isAssignableFrom(LockSubtree.class)) {
			return new LockSubtreeWorker(dispatcher, kor);
		} else if (clazz.isAssignableFrom(UnlockSubtree.class)) {
			return new UnlockSubtreeWorker(dispatcher, kor);
		} else if (clazz.isAssignableFrom(RequestAgentData.class)) {
			return new RequestAgentDataWorker(dispatcher, ah.getAgentRegister());
		} else if (clazz.isAssignableFrom(ReKeyingNotification.class)) {
			// Like BcNewAgentWorker and UnregisterClientWorker, this worker receives no dispatcher.
			return new ReKeyingNotificationWorker(ah.getAgentRegister());
		} else {
			// Reached when clazz is neither any listed message class nor a supertype of one;
			// callers must check for null before running the result.
			return null;
		}
	}
}
