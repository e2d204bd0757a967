package org.ellenix.worker.ta;

import org.ellenix.exceptions.ChildLockedException;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.TAStart;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles TAStart messages by locking the addressed subtree in the KOR.
 * 
 */
public class TAStartWorker implements Worker {

	/** The local logger instance of this worker. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TAStartWorker.class);

	/** The local TAStart message of this worker. */
	private TAStart msg;

	/** Reference to the WorkerDispatcher handling this worker. */
	private final IWorkerDispatcher parent;

	/** Reference to the KOR responsible for the lock operation. */
	private final IKnowledgeObjectRegister kor;

	/**
	 * Instantiates a new worker.
	 * 
	 * @param dispatcher
	 *            The WorkerDispatcher handling this Worker.
	 * @param myKor
	 *            The local KOR responsible for the operation.
	 */
	public TAStartWorker(final IWorkerDispatcher dispatcher,
			final IKnowledgeObjectRegister myKor) {
		this.parent = dispatcher;
		this.kor = myKor;
	}

	/**
	 * Creates, locks on KOR level and sends back a transaction response message.
	 */
	@Override
	public final void run() {
		TAStart response;
		try {
			// setTask must have run first. Otherwise the NullPointerException is caught here and
			// nothing is sent.
			response = (TAStart) this.msg.createResponseMessage();
		} catch (Exception e) {
			LOGGER.debug("Cannot create response message {}", e.getMessage());
			return;
		}

		final String address = this.msg.getLockAddress();
		// The holder string is the source id, followed by "/" and the user id when one is set. For
		// example, "s1" and "u7" give "s1/u7". Commit and abort compose it the same way, so keep
		// the three in step.
		String user = this.msg.getSourceId();

		if (this.msg.getUserId() != null) {
			user += "/" + this.msg.getUserId();
		}

		try {
			// Locking can conflict at the node itself, below it or above it. Each lock exception,
			// like the permission and existence ones, yields an error response carrying only the
			// exception text.
			this.kor.lockSubtree(address, user);
		} catch (NodeLockedException e) {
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
		} catch (ChildLockedException e) {
			response.setError(true);
			response.setErrorMessage(e.getMessage());
			LOGGER.debug(e.getMessage());
		} catch (ParentLockedException e) {
			response.setError(true);
			response.setErrorMessage(e.getMessage());
			LOGGER.debug(e.getMessage());
		}

		// Sent on success and on every handled failure, so the requester learns whether the lock
		// was taken.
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
		if (task instanceof TAStart) {
			this.msg = (TAStart) task;
		} else {
			throw new IllegalArgumentException(
					"Worker got unsupported task class: " + task.getClass());
		}
	}
}
