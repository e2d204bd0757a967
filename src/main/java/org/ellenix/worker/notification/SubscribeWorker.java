package org.ellenix.worker.notification;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.Subscribe;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Subscribe messages and adds notification subscriptions in the KOR.
 * 
 */
public class SubscribeWorker implements Worker {

	/** The local logger instance of this worker. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SubscribeWorker.class);

	/** The local Subscribe message handled by this worker. */
	private Subscribe msg;

	/** Reference to the WorkerDispatcher handling this worker. */
	private final IWorkerDispatcher parent;

	/** Reference to the local KOR responsible for changing the subscriptions. */
	private final IKnowledgeObjectRegister kor;

	/**
	 * Instantiates a new subscribe worker.
	 * 
	 * @param dispatcher
	 *            The WorkerDispatcher handling this Worker.
	 * @param myKor
	 *            The local KOR.
	 */
	public SubscribeWorker(final IWorkerDispatcher dispatcher,
			final IKnowledgeObjectRegister myKor) {
		this.parent = dispatcher;
		this.kor = myKor;
	}

	/**
	 * Creates a Subscribe response message indicating the success of the
	 * subscription and sends it to the WorkerDispatcher.
	 */
	@Override
	public final void run() {
		Subscribe response;
		try {
			// setTask must have run first. If msg is still null, the NullPointerException is
			// caught here like any other failure, and the worker returns without sending anything.
			response = (Subscribe) this.msg.createResponseMessage();
		} catch (Exception e) {
			LOGGER.debug("Cannot create response message {}", e.getMessage());
			return;
		}

		/* Check if the subscription address was set. */
		if (this.msg.getSubscriptionAddress() == null
				|| this.msg.getSubscriptionAddress().equals("")) {
			// A null or empty address never reaches the KOR, but the error response is still sent
			// below.
			response.setError(true);
			response.setErrorCodeMajor(VslExceptionFactory
					.getMajorCode(RequiredDataMissingException.class));
			response.setErrorCodeMinor(VslExceptionFactory
					.getMinorCode(RequiredDataMissingException.class));
			response.setErrorMessage("Subscription address was null or empty.");
		}

		if (!response.isError()) {
			final String id = this.msg.getSourceId();
			LOGGER.debug("Adding subscriber id: {} to address {}", id,
					this.msg.getSubscriptionAddress());
			try {
				// The sender's source id fills both trailing arguments.
				this.kor.addSubscriber(this.msg.getSubscriptionAddress(), id,
						id);
			} catch (NodeNotExistingException e) {
				LOGGER.debug(
						"Cannot add id {} as subscriber to address {}: {}", id,
						this.msg.getSubscriptionAddress(), e.getMessage());
				// Each handled KOR failure becomes an error response with major and minor codes
				// taken from the exception class, so the receiver can tell the causes apart.
				response.setError(true);
				response.setErrorCodeMajor(VslExceptionFactory
						.getMajorCode(NodeNotExistingException.class));
				response.setErrorCodeMinor(VslExceptionFactory
						.getMinorCode(NodeNotExistingException.class));
				response.setErrorMessage("Cannot subscribe to address "
						+ this.msg.getSubscriptionAddress()
						+ ", node doesn't exist");
			} catch (NoPermissionException e) {
				LOGGER.debug(
						"Cannot add id {} as subscriber to address {}: {}", id,
						this.msg.getSubscriptionAddress(), e.getMessage());
				response.setError(true);
				response.setErrorCodeMajor(VslExceptionFactory
						.getMajorCode(NoPermissionException.class));
				response.setErrorCodeMinor(VslExceptionFactory
						.getMinorCode(NoPermissionException.class));
				response.setErrorMessage("Cannot subscribe to address "
						+ this.msg.getSubscriptionAddress()
						+ ", no permission.");
			} catch (NodeLockedException e) {
				LOGGER.debug(
						"Cannot add id {} as subscriber to address {}: {}", id,
						this.msg.getSubscriptionAddress(), e.getMessage());
				response.setError(true);
				response.setErrorCodeMajor(VslExceptionFactory
						.getMajorCode(NodeLockedException.class));
				response.setErrorCodeMinor(VslExceptionFactory
						.getMinorCode(NodeLockedException.class));
				response.setErrorMessage("Cannot subscribe to address "
						+ this.msg.getSubscriptionAddress()
						+ ", node is locked.");
			}

		}

		// Reached on success and on every handled failure; the error flag tells them apart. An
		// exception not caught above leaves run before this line.
		this.parent.send(response);
	}

	/**
	 * Sets the task for this worker.
	 * 
	 * @param task
	 *            The Subscribe message of this worker.
	 */
	@Override
	public final void setTask(final Message task) {
		// Rejecting other message types here makes a misrouted task fail on assignment instead of
		// at the cast inside run.
		if (task instanceof Subscribe) {
			this.msg = (Subscribe) task;
		} else {
			throw new IllegalArgumentException(
					"Worker got unsupported task class: " + task.getClass());
		}
	}
}
