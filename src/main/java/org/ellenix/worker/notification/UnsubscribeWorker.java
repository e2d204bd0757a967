/*
 * Removes the sender's subscription to an address in the KOR and answers with an Unsubscribe
 * response. setTask must be called before run, because run reads the stored message held in msg.
 * run builds a response from that message, rejects a missing address, then calls removeSubscriber.
 * Each of the four checked KOR exceptions becomes an error flag, a major and minor code, and a
 * message on the response. If the response itself cannot be created, run returns without sending
 * anything; otherwise the response goes to the dispatcher whether it carries an error or not.
 */
package org.ellenix.worker.notification;

import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeLockedException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.ParentSubscribedException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.Unsubscribe;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Unsubscribe messages and removes notification subscriptions in the
 * KOR.
 * 
 */
public class UnsubscribeWorker implements Worker {

	/** The local logger instance of this worker. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(UnsubscribeWorker.class);

	/** The local Unsubscribe message to handle by this worker. */
	private Unsubscribe msg;

	/** Reference to the WorkerDispatcher handling this worker. */
	private final IWorkerDispatcher parent;

	/**
	 * Reference to the local KOR responsible for changing the notification
	 * subscriptions.
	 */
	private final IKnowledgeObjectRegister kor;

	/**
	 * Instantiates a new unsubscribe worker.
	 * 
	 * @param dispatcher
	 *            The WorkerDispatcher this worker is handled by.
	 * @param myKor
	 *            The local KOR.
	 */
	public UnsubscribeWorker(final IWorkerDispatcher dispatcher,
			final IKnowledgeObjectRegister myKor) {
		this.parent = dispatcher;
		this.kor = myKor;
	}

	/**
	 * Creates an Unsubscribe response message and sends it to the
	 * WorkerDispatcher.
	 */
	@Override
	public final void run() {
		Unsubscribe response;
		// Any exception while building the response is caught and only logged at debug level, so
		// this worker sends no reply for that request.
		try {
			response = (Unsubscribe) this.msg.createResponseMessage();
		} catch (Exception e) {
			LOGGER.debug("Cannot create response message {}", e.getMessage());
			return;
		}

		// A null or empty address is rejected before the KOR is called; a string of only spaces is
		// not empty and passes this check.
		if (this.msg.getSubscriptionAddress() == null
				|| this.msg.getSubscriptionAddress().equals("")) {
			response.setError(true);
			response.setErrorCodeMajor(VslExceptionFactory
					.getMajorCode(RequiredDataMissingException.class));
			response.setErrorCodeMinor(VslExceptionFactory
					.getMinorCode(RequiredDataMissingException.class));
			response.setErrorMessage("Address to unsubscribe was null or empty.");
		}

		// The response's error flag carries the result of the address check, so no separate
		// variable is needed to skip the KOR call.
		if (!response.isError()) {
			LOGGER.debug("Removing subscriber id:{} from address {}",
					this.msg.getSourceId(), this.msg.getSubscriptionAddress());
			try {
				// The same source id is passed as both id arguments of removeSubscriber.
				final String id = this.msg.getSourceId();
				this.kor.removeSubscriber(this.msg.getSubscriptionAddress(),
						id, id);
			} catch (NodeNotExistingException e) {
				LOGGER.debug(
						"Cannot remove id {} from subscription to address {}: {}",
						this.msg.getUserId(), this.msg.getSubscriptionAddress(),
						e.getMessage());
				response.setError(true);
				// The major and minor codes are looked up by exception class, so each kind of
				// failure always maps to the same code pair.
				response.setErrorCodeMajor(VslExceptionFactory
						.getMajorCode(NodeNotExistingException.class));
				response.setErrorCodeMinor(VslExceptionFactory
						.getMinorCode(NodeNotExistingException.class));
				response.setErrorMessage("Cannot remove subscription to address "
						+ this.msg.getSubscriptionAddress()
						+ ", node doesn't exist");
			} catch (NoPermissionException e) {
				LOGGER.debug(
						"Cannot remove id {} from subscribers to address {}: {}",
						this.msg.getUserId(), this.msg.getSubscriptionAddress(),
						e.getMessage());
				response.setError(true);
				response.setErrorCodeMajor(VslExceptionFactory
						.getMajorCode(NoPermissionException.class));
				response.setErrorCodeMinor(VslExceptionFactory
						.getMinorCode(NoPermissionException.class));
				response.setErrorMessage("Cannot unsubscribe from address "
						+ this.msg.getSubscriptionAddress()
						+ ", ID "
						+ this.msg.getUserId()
						+ " has no permission.");
			} catch (NodeLockedException e) {
				LOGGER.debug(
						"Cannot remove id {} from subscribers to address {}: {}",
						this.msg.getUserId(), this.msg.getSubscriptionAddress(),
						e.getMessage());
				response.setError(true);
				response.setErrorCodeMajor(VslExceptionFactory
						.getMajorCode(NodeLockedException.class));
				response.setErrorCodeMinor(VslExceptionFactory
						.getMinorCode(NodeLockedException.class));
				response.setErrorMessage("Cannot unsubscribe address "
						+ this.msg.getSubscriptionAddress()
						+ ", node is locked.");
			} catch (ParentSubscribedException e) {
				// This case is specific to unsubscribing: the KOR refuses the removal while a
				// subscription exists on a parent node, as the error message below reports.
				LOGGER.debug(
						"Cannot remove subscription of address {}, a parent is subscribed: {}",
						this.msg.getSubscriptionAddress(), e.getMessage());
				response.setError(true);
				response.setErrorCodeMajor(VslExceptionFactory
						.getMajorCode(ParentSubscribedException.class));
				response.setErrorCodeMinor(VslExceptionFactory
						.getMinorCode(ParentSubscribedException.class));
				response.setErrorMessage("Cannot unsubscribe address "
						+ this.msg.getSubscriptionAddress()
						+ ", a subscription on a parent node exists.");
			}
		}

		// This line is reached on success and on every caught KOR failure, so the caller receives
		// exactly one response in either case.
		this.parent.send(response);
	}

	/**
	 * Sets the task message for this worker.
	 * 
	 * @param task
	 *            The message to handle.
	 */
	@Override
	public final void setTask(final Message task) {
		// Any other message type throws IllegalArgumentException and leaves msg unchanged. A null
		// task fails the instanceof test and then throws NullPointerException at task.getClass().
		if (task instanceof Unsubscribe) {
			this.msg = (Unsubscribe) task;
		} else {
			throw new IllegalArgumentException(
					"Worker got unsupported task class: " + task.getClass());
		}
	}
}
