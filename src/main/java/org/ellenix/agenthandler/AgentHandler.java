package org.ellenix.agenthandler;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

import org.ellenix.config.DssosGlobals;
import org.ellenix.core.services.RemoteUpdateTimer;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.transport.datagram.DatagramTransport;
import org.ellenix.utils.CryptoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AgentHandler is the interface for the communication between OSGi
 * Container, KOR, security and other agents. It helps to organize the
 * communication between the agents.
 *
 */
public final class AgentHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(AgentHandler.class);
	private final int updateCountdown;
	public static final String HANDLER_ID = "_AgentHandler";
	private static AgentHandler instance = null;
	private final AgentRegister agentRegister;
	private final ClientRegister clientRegister;
	private IWorkerDispatcher wd;
	private boolean isInitialized = false;

	/**
	 * Stores TimerTask executors that are responsible for sending requests to
	 * neighbor agents for their current register content in order to synchronize
	 * the register copy.
	 */
	private final Map<String, RemoteUpdateTimer> updateTimerMap = Collections.synchronizedMap(new HashMap<String, RemoteUpdateTimer>());

	/** Runs the tasks of updateTimerMap; one thread for all of them, stopped by shutdown. */
	private final Timer updateTimer = new Timer("Remote update timer", true);

	/**
	 * Private constructor to avoid multiple instances, initializes classes for
	 * agent communication. Should only be used via getInstance.
	 *
	 */
	private AgentHandler(final IKnowledgeObjectRegister kor) {
		// The delay in ms before a scheduled update request fires; the default is 500.
		this.updateCountdown = DssosGlobals.getIntProperty("local.updateCountdown", 500);
		LOGGER.debug("Setting AgentRegister update request delay to {} ms.", this.updateCountdown);

		// use symmetric key
		final Key localSymKey = CryptoUtils.generateSymmetricKey();
		// get config data:
		final int datagramPort = DssosGlobals.getIntProperty("transport.udp.port",
				DatagramTransport.DEFAULT_PORT); // TODO config ports
		final int streamPort = DssosGlobals.getIntProperty("transport.tcp.port", 6666);

		String localAgentId = DssosGlobals.getProperty("local.agentid");

		// make sure we have a valid localAgentId:
		if (localAgentId.isEmpty()) {
			// we have no agent id, try to get id from local keystore:
			try {
				localAgentId = CryptoUtils.generateAgentIdFromPubKey();
			} catch (final KeyStoreException e) {
				LOGGER.debug("Failed to generate agent ID from pubkey hash, using random ID. {}", e.getMessage());
			} catch (final IOException e) {
				LOGGER.debug("Failed to generate agent ID from pubkey hash, using random ID. {}", e.getMessage());
			}
		}

		// This is also reached when the keystore lookup threw, because localAgentId is still empty
		// then.
		if (localAgentId.isEmpty()) {
			// Example: "agent_" plus the 32 hex digits of a UUID with its 4 hyphens removed,
			// giving 38 characters.
			localAgentId = "agent_" + UUID.randomUUID().toString().replaceAll("-", "");
		}

		this.clientRegister = new ClientRegister("/clientRegister", kor); // this is not agent-specific
		this.agentRegister = new AgentRegister(localAgentId, kor);

		// A fresh symmetric key is generated for every instance.
		this.agentRegister.setMySymKey(localSymKey);

		// TODO set IP to something meaningful!
		this.agentRegister.setTransportUDPPort(localAgentId, datagramPort);
		this.agentRegister.setTransportTCPPort(localAgentId, streamPort);

		LOGGER.debug("AgentHandler initialising with local agent id: {}", localAgentId);

		isInitialized = true;
	}

	/**
	 * Returns the instance of the AgentHandler.
	 *
	 * @param kor the knowledge object register used on first creation
	 * @return The instance of the AgentHandler.
	 */
	public static synchronized AgentHandler getInstance(final IKnowledgeObjectRegister kor) {
		// The first call (and the first after shutdown) creates the singleton; any kor passed on later calls is ignored.
		if (instance == null) {
			instance = new AgentHandler(kor);
			LOGGER.trace("AgentHandler instance created");
		}

		return instance;
	}

	public static synchronized AgentHandler getInstance() {
		if (instance == null) {
			LOGGER.warn("The AgentHandler was not initialized yet, call getInstance(KOR) first!");
			// Throws until getInstance(kor) has run, and again after shutdown.
			throw new RuntimeException("The AgentHandler was not initialized yet, call getInstance(KOR) first!");
		}

		return instance;
	}

	public void shutdown() {
		if (this.updateTimerMap != null) {
			// Cancelled tasks stay in the map, so later startUpdateRequestTimer calls for those
			// agents only log that a timer exists.
			for (final RemoteUpdateTimer timer : this.updateTimerMap.values()) {
				timer.cancel();
			}
		}
		this.updateTimer.cancel();

		this.isInitialized = false;
		instance = null;
	}

	public void setWorkerDispatcherRef(final IWorkerDispatcher dispatcher) {
		this.wd = dispatcher;
		this.agentRegister.setWorkerDispatcher(this.wd);
	}

	public AgentRegister getAgentRegister() {
		return this.agentRegister;
	}

	public ClientRegister getClientRegister() {
		return this.clientRegister;
	}

	public void startUpdateRequestTimer(final String agentId, final long sinceId) {
		// Locking on the synchronized map's own monitor makes the containsKey/put pair atomic.
		synchronized (updateTimerMap) {
			// At most one pending request per agent; a repeated call keeps the first sinceId.
			if (!this.updateTimerMap.containsKey(agentId)) {
				final RemoteUpdateTimer timer = new RemoteUpdateTimer(agentId, sinceId, this.agentRegister, this.wd);
				this.updateTimerMap.put(agentId, timer);
				// The task runs once after updateCountdown ms.
				this.updateTimer.schedule(timer, this.getUpdateCountdown());
				LOGGER.debug("Started new timer for remote kor update from agent {}", agentId);
			} else {
				LOGGER.trace("There is already a timer running for agent '{}'.", agentId);
			}
		}
	}

	private int getUpdateCountdown() {
		return this.updateCountdown;
	}

	public void receivedKORUpdate(final String agentId) {
		synchronized (updateTimerMap) {
			// an update from the agent was received, shut off the timer
			if (this.updateTimerMap.containsKey(agentId)) {
				// Cancel before removing, so a request that has not fired yet is no longer sent
				// once the update has arrived.
				this.updateTimerMap.get(agentId).cancel();
				this.updateTimerMap.remove(agentId);
			}
		}
	}

	public void removeKORUpdateTimer(final String agentId) {
		synchronized (updateTimerMap) {
			// Unlike receivedKORUpdate, this only drops the entry without cancelling, which lets a
			// new timer start for this agent.
			if (this.updateTimerMap.containsKey(agentId)) {
				this.updateTimerMap.remove(agentId);
			}
		}
	}

	public boolean isInitialized() {
		return this.isInitialized;
	}
}
