package org.ellenix.worker.ta;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentLockedException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.TAAbort;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles TAAbort messages by unlocking the addressed subtree in the KOR.
 * 
 */
public class TAAbortWorker implements Worker {

	/** The local logger instance of this worker. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TAAbortWorker.class);

	/** The local TAAbort message of this worker. */
	private TAAbort msg;

	/** Reference to the WorkerDispatcher handling this worker. */
	private final IWorkerDispatcher parent;

	/** Reference to the KOR responsible for the abort operation. */
	private final IKnowledgeObjectRegister kor;

	/**
	 * Instantiates a new worker.
	 * 
	 * @param dispatcher
	 *            The WorkerDispatcher handling this Worker.
	 * @param myKor
	 *            The local KOR responsible for the operation.
	 */
	public TAAbortWorker(final IWorkerDispatcher dispatcher,
			final IKnowledgeObjectRegister myKor) {
		this.parent = dispatcher;
		this.kor = myKor;
	}

	/**
	 * Creates a TAAbort response message and sends it to the WorkerDispatcher.
	 */
	@Override
	public final void run() {
		TAAbort response;
		try {
			// setTask must have run first. Otherwise the NullPointerException is caught here and
			// nothing is sent.
			response = (TAAbort) this.msg.createResponseMessage();
		} catch (Exception e) {
			LOGGER.debug("Cannot create response message {}", e.getMessage());
			return;
		}

		final String address = this.msg.getLockAddress();
		// The holder string is the source id, followed by "/" and the user id when one is set.
		// Source id "s1" and user id "u7" give "s1/u7"; with no user id it is "s1". TAStartWorker
		// and TACommitWorker build it the same way, so keep the three in step.
		String user = this.msg.getSourceId();

		if (this.msg.getUserId() != null)
			user += "/" + this.msg.getUserId();

		try {
			// Abort performs the same single unlock as commit.
			this.kor.unlockSubtree(address, user);
		} catch (ParentLockedException e) {
			// Failures set only the error flag and the exception text, with no major or minor
			// codes.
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
		if (task instanceof TAAbort) {
			this.msg = (TAAbort) task;
		} else {
			throw new IllegalArgumentException(
					"Worker got unsupported task class: " + task.getClass());
		}
	}
}
