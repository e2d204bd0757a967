package org.ellenix.connector;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.SetKnowledge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for handling a get or set request of a virtual node as a separate
 * Runnable, apart from the Core message handling.
 * 
 */
public class VirtualNodeRequestHandler implements Runnable {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(VirtualNodeRequestHandler.class);

	private final IVirtualNodeHandler pipe;
	private final String data;
	private final String address;
	private boolean isGet = false;
	private Message response;

	private final Connector connector;

	/**
	 * Create a new handler instance.
	 * 
	 * @param endpoint
	 *            The endpoint that processes this data
	 * @param msg
	 *            The message that was called
	 * @param connector
	 *            The Connector that receives the response
	 */
	public VirtualNodeRequestHandler(final IVirtualNodeHandler endpoint,
			final Message msg, final Connector connector) {
		pipe = endpoint;
		this.connector = connector;
		// Any message that is not a GetKnowledge is handled as a set; for types other than
		// SetKnowledge the address and data are empty strings.
		if (isGetRequest(msg)) {
			isGet = true;
			address = getAddress(msg);
			data = null;
		} else {
			isGet = false;
			address = getAddress(msg);
			data = getPayload(msg);
		}

		// If no response can be created, the request is cloned instead so response still gets a
		// value.
		try {
			response = msg.createResponseMessage();
		} catch (Exception e) {
			response = (Message) msg.clone();
			e.printStackTrace();
		}
		// Source and destination are swapped so the response goes back to the sender of the
		// request.
		response.setResponse(true);
		response.setDestinationId(msg.getSourceId());
		response.setSourceId(msg.getDestinationId());
	}

	@Override
	public final void run() {
		// Without a handler nothing is processed and no response is passed to the Connector.
		if (pipe != null) {
			if (isGet) {
				LOGGER.trace("Processing virtual node's get request...");

				String result = pipe.get(address, response.getAccessId());
				// A null result leaves the response's knowledge as it was.
				if (response instanceof GetKnowledge && result != null) {
					((GetKnowledge) response).setKnowledge(result);
				}
				connector.virtualNodeHandlerCallback(response);
			} else {
				LOGGER.trace("Processing virtual node's set request...");

				pipe.set(address, data, response.getAccessId());
				// The value is cleared so the set response does not echo back the written data.
				if (response instanceof SetKnowledge) {
					((SetKnowledge) response).setValue("");
				}
				connector.virtualNodeHandlerCallback(response);
			}
		}
	}

	/**
	 * Get the payload of the message.
	 * 
	 * @param msg
	 *            The message to examine
	 * @return The payload, an empty string if this is not a set request.
	 */
	private String getPayload(final Message msg) {
		if (msg instanceof SetKnowledge) {
			return ((SetKnowledge) msg).getValue();
		} else {
			return "";
		}
	}

	/**
	 * Get the address of the message.
	 * 
	 * @param msg
	 *            The message to examine
	 * @return The address, an empty string for other message types
	 */
	private String getAddress(final Message msg) {
		if (msg instanceof SetKnowledge) {
			return ((SetKnowledge) msg).getAddress();
		}
		if (msg instanceof GetKnowledge) {
			return ((GetKnowledge) msg).getAddress();
		} else {
			return "";
		}
	}

	/**
	 * Check if a message is a get request.
	 * 
	 * @param msg
	 *            The message to be examined
	 * @return True if this is a get request, false otherwise.
	 */
	private boolean isGetRequest(final Message msg) {
		if (msg instanceof GetKnowledge) {
			return true;
		} else {
			return false;
		}
	}

}
