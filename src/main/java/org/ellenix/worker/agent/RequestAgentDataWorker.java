/*
 * Serves and consumes agent-data exchanges, with run branching on whether the stored
 * RequestAgentData is a request or a response. A request is answered with a clone of itself,
 * filled with the named agent's addresses, OSGi id, protocols, ports and KOR version from the
 * agent register, plus this agent's own symmetric key. If the agent is unknown or a lookup fails,
 * the reply carries an error instead. A response writes those same fields into the agent register
 * under the named agent id. setTask must store the message before run.
 */
package org.ellenix.worker.agent;

import org.ellenix.exceptions.AgentErrorException;
import org.ellenix.exceptions.NotFoundException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.RequestAgentData;
import org.ellenix.worker.Worker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestAgentDataWorker implements Worker {

	private RequestAgentData msg;
	private IWorkerDispatcher wd;
	private AgentRegister ar;
	private final static Logger LOGGER = LoggerFactory
			.getLogger(RequestAgentDataWorker.class);

	public RequestAgentDataWorker(final IWorkerDispatcher dispatcher,
			final AgentRegister aReg) {

		wd = dispatcher;
		ar = aReg;
	}

	@Override
	public void run() {
		if (msg.isResponse()) {
			handleResponse();
		} else {
			handleRequest();
		}
	}

	/**
	 * Error responses are only logged. Otherwise the fields are written one at a time, so an
	 * exception midway leaves the fields before it updated for that agent and the rest unchanged.
	 */
	private void handleResponse() {
		String agentId = msg.getAgentId();

		if (msg.isError()) {
			LOGGER.debug("Received agent information response with error: {}",
					msg.getErrorMessage());
			return;
		}

		try {
			LOGGER.debug("Received information about {} from {}", agentId,
					msg.getSourceId());
			ar.setTransportIPv4Address(agentId, msg.getIpv4Address());
			ar.setTransportIPv4BroadcastAddress(agentId, msg.getIpv4Broadcast());
			ar.setTransportIPv6Address(agentId, msg.getIpv6Address());
			ar.setTransportIPv6MulticastAddress(agentId, msg.getIpv6Multicast());
			ar.setOsgiId(agentId, msg.getOsgiId());

			ar.setTransportProtocolsSupported(agentId,
					msg.getSupportedProtocols());

			ar.setTransportUDPPort(agentId, msg.getUdpPort());
			ar.setTransportTCPPort(agentId, msg.getTcpPort());
			ar.setKorVersionId(agentId, msg.getKorVersionId());
		} catch (Exception e) {
			LOGGER.error(
					"Error while trying to add requested information to local register: {}",
					e.getMessage());
		}
	}

	private void handleRequest() {
		String agentId = msg.getAgentId();
		LOGGER.debug("Received request from {} for agent data of {}",
				msg.getSourceId(), agentId);
		// Cloning carries over the agent id and other request fields. The response is then turned
		// around: it goes to the requester's id, uses the address the request arrived at as its
		// source address, and names this agent as source.
		RequestAgentData response = (RequestAgentData) msg.clone();
		response.setResponse(true);
		response.setDestinationId(msg.getSourceId());
		response.setSourceAddress(msg.getDestinationAddress());
		response.setSourceId(ar.getMyId());

		// An agent missing from the register gets a not-found error reply rather than no reply.
		if (!ar.containsClient(agentId)) {
			response.setError(true);
			response.setErrorCodeMajor(VslExceptionFactory
					.getMajorCode(NotFoundException.class));
			response.setErrorCodeMinor(VslExceptionFactory
					.getMinorCode(NotFoundException.class));
			response.setErrorMessage("There is no information about the requested agent with ID "
					+ agentId + " available on this agent.");
			LOGGER.debug(
					"The requested agent-id {} is unknown, cannot serve the request for agent information.",
					agentId);
			wd.send(response);
			return;
		}

		try {
			LOGGER.debug("Sending information about {} to requester {}",
					agentId, msg.getSourceId());
			response.setIpv4Address(ar.getTransportIPv4Address(agentId));
			response.setIpv4Broadcast(ar.getTransportIPv4BroadcastAddress(agentId));
			response.setIpv6Address(ar.getTransportIPv6Address(agentId));
			response.setIpv6Multicast(ar.getTransportIPv6MulticastAddress(agentId));
			
			response.setOsgiId(ar.getOsgiId(agentId));

			response.setSupportedProtocols(ar
					.getTransportProtocolsSupported(agentId));

			response.setUdpPort(ar.getTransportUDPPort(agentId));
			response.setTcpPort(ar.getTransportTCPPort(agentId));

			// This is the local agent's own key from getMySymKey, not a value stored for agentId.
			response.setSymKey(ar.getMySymKey());

			response.setKorVersionId(ar.getKorVersionId(agentId));

		} catch (Exception e) {
			// A failed lookup still sends the response, flagged as an agent error, and any fields
			// set before the failure remain in it.
			response.setError(true);
			response.setErrorCodeMajor(VslExceptionFactory
					.getMajorCode(AgentErrorException.class));
			response.setErrorCodeMinor(VslExceptionFactory
					.getMinorCode(AgentErrorException.class));
			response.setErrorMessage(e.getMessage());

			e.printStackTrace();
		}

		wd.send(response);
	}

	@Override
	public void setTask(Message task) {
		// Any other type throws IllegalArgumentException. A null task fails with a
		// NullPointerException on task.getClass().
		if (task instanceof RequestAgentData) {
			msg = (RequestAgentData) task;
		} else {
			throw new IllegalArgumentException(
					"Worker got unsupported task class: " + task.getClass());
		}
	}
}
