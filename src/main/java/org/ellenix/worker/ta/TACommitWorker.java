package org.ellenix.worker.ta;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.TACommit;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles TACommit messages. This Worker unlocks the addressed subtree, creates
 * a response message for the message and sends it back.
 * 
 */
public class TACommitWorker implements Worker {

	/** The local logger instance of this worker. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TACommitWorker.class);

	/** The local TACommit message of this worker. */
	private TACommit msg;

	/** Reference to the WorkerDispatcher handling this worker. */
	private final IWorkerDispatcher parent;

	/** Reference to the KOR responsible for the commit operation. */
	private final IKnowledgeObjectRegister kor;

	/**
	 * Instantiates a new worker.
	 * 
	 * @param dispatcher
	 *            The WorkerDispatcher handling this Worker.
	 * @param myKor
	 *            The local KOR responsible for the operation.
	 */
	public TACommitWorker(final IWorkerDispatcher dispatcher,
			final IKnowledgeObjectRegister myKor) {
		this.parent = dispatcher;
		this.kor = myKor;
	}

	/**
	 * Creates, updates and sends back a transaction response message.
	 */
	@Override
	public final void run() {
		TACommit response;
		try {
			// setTask must have run first. Otherwise the NullPointerException is caught here and
			// nothing is sent.
			response = (TACommit) this.msg.createResponseMessage();
		} catch (Exception e) {
			LOGGER.debug("Cannot create response message {}", e.getMessage());
			return;
		}

		final String address = this.msg.getLockAddress();
		// The holder string is the source id, followed by "/" and the user id when one is set. For
		// example, "s1" and "u7" give "s1/u7". It is composed exactly as in TAStartWorker and
		// TAAbortWorker, so keep them in step.
		String user = this.msg.getSourceId();

		if (this.msg.getUserId() != null)
			user += "/" + this.msg.getUserId();

		try {
			// Committing here means releasing the subtree lock. This worker writes no data itself.
			this.kor.unlockSubtree(address, user);
		} catch (ParentLockedException e) {
			response.setError(true);
			response.setErrorMessage(e.getMessage());
			LOGGER.debug(e.getMessage());
		} catch (NoPermissionException e) {
			response.setError(true);
			response.setErrorMessage(e.getMessage());
			LOGGER.debug(e.getMessage());
		} catch (NodeNotExistingException e) {
			response.setError(true);
			response.setErrorMessage(e.getMessage());
			LOGGER.debug(e.getMessage());
		}

		// Sent whether or not unlocking failed. The error flag carries the outcome.
		this.parent.send(response);
	}

	/**
	 * Sets the task of this worker.
	 * 
	 * @param task
	 *            The message to handle.
	 */
	@Override
	public final void setTask(final Message task) {
		// Non-TACommit tasks are rejected before they are stored.
		if (task instanceof TACommit)
			this.msg = (TACommit) task;
		else
			throw new IllegalArgumentException(
					"Worker got unsupported task class: " + task.getClass());
	}
}
