package org.ellenix.knowledgehandler;

import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.KnowledgeObjectRegister;

/**
 * Holds the agent's one KOR for everybody in the JVM.
 */
public final class KnowledgeHandler {

	/** The id the KnowledgeHandler uses in the KOR. */
	public static final String HANDLER_ID = "_KnowledgeHandler";

	private static KnowledgeHandler instance;

	private final IKnowledgeObjectRegister kor = new KnowledgeObjectRegister(HANDLER_ID);

	private KnowledgeHandler() {
	}

	public static synchronized KnowledgeHandler getInstance() {
		if (instance == null) {
			instance = new KnowledgeHandler();
		}
		return instance;
	}

	public IKnowledgeObjectRegister getKor() {
		return kor;
	}

	/** Shuts the KOR down; the next getInstance() makes a new, empty one. */
	public static synchronized void shutdown() {
		if (instance != null) {
			instance.kor.shutdown();
			instance = null;
		}
	}
}
