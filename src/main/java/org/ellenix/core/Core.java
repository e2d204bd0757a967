/*
 * Builds one running agent and keeps one per process. The constructor picks a network interface,
 * takes the KOR and the registers from the KnowledgeHandler and AgentHandler singletons, and
 * records the agent's own addresses. It then wires the message handler and both dispatchers as
 * observers of each other, binds the UDP and TCP endpoints, and starts the daemon threads and two
 * timer tasks: notification delivery every 100 ms and alive pings every 5 s. Settings are read
 * only while the constructor runs, so setBaseDirectory must come before the first getInstance.
 * shutdown clears the instance, so a later getInstance builds a fresh agent.
 */
package org.ellenix.core;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.config.DssosGlobals;
import org.ellenix.connector.Connector;
import org.ellenix.core.services.ModelRepositoryService;
import org.ellenix.exceptions.VslException;
import org.ellenix.knowledgehandler.KnowledgeHandler;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.WorkerDispatcher;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.ITransport;
import org.ellenix.transport.datagram.DatagramServer;
import org.ellenix.transport.datagram.DatagramTransport;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.ellenix.transport.osgi.OSGiAgentTransport;
import org.ellenix.transport.stream.StreamTransport;
import org.ellenix.utils.console.Console;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent: builds the KOR, the registers, the message handling and the transports, and runs the
 * periodic alive pings and notification delivery.
 */
public final class Core {
	private static final Logger LOGGER = LoggerFactory.getLogger(Core.class);

	/** Reference point of the statistics samples; loading this class starts no agent. */
	public static final long STARTUP_TIME = System.nanoTime();

	/**
	 * Also the initial delay, so the first notification run starts 100 ms after construction.
	 */
	private static final long NOTIFICATION_PERIOD = 100; // ms
	/**
	 * The ping task uses delay 0, so the first ping goes out at once, then one every 5000 ms.
	 */
	private static final long ALIVE_PING_PERIOD = 5000; // ms

	/**
	 * Guarded by the Core.class monitor, which both getInstance and shutdown hold while they read
	 * or clear it.
	 */
	private static Core instance = null;

	private final KnowledgeHandler knowledgeHandler;
	private final IKnowledgeObjectRegister kor;
	private final AgentHandler agentHandler;
	private final AgentRegister agentRegister;
	private final ClientRegister clientRegister;
	private final String myAgentId;
	private final WorkerDispatcher workerDispatcher;
	private final MessageHandler messageHandler;
	private final TransportDispatcher transportDispatcher;
	private final OSGiAgentTransport osgiAgentTransport;
	/**
	 * A daemon timer keeps no JVM alive. Both tasks share its single thread, so a slow
	 * notification run delays the next ping.
	 */
	private final Timer timer = new Timer("Core timer", true);
	/**
	 * Stays null unless is.model.repository is true; shutdown checks for null before stopping it.
	 */
	private Connector modelRepositoryConnector = null;

	/**
	 * Builds and starts a full agent.
	 *
	 * @throws IOException
	 *             if a transport cannot bind its port
	 */
	public Core() throws IOException {
		// Resolved first, so an unknown network.interface throws before any handler singleton is
		// created.
		final NetworkInterface nic = getNetworkInterface();
		LOGGER.info("Binding the agent to network interface {}.", nic.getName());

		knowledgeHandler = KnowledgeHandler.getInstance();
		kor = knowledgeHandler.getKor();
		agentHandler = AgentHandler.getInstance(kor);
		agentRegister = agentHandler.getAgentRegister();
		clientRegister = agentHandler.getClientRegister();
		// The own id must be known before setOwnAddresses and Message.setLocalAgentId, which both
		// use it.
		myAgentId = agentRegister.getMyId();
		setOwnAddresses(nic);
		Message.setLocalAgentId(myAgentId);

		workerDispatcher = new WorkerDispatcher(agentHandler, kor);
		workerDispatcher.setLocalId(myAgentId);
		agentHandler.setWorkerDispatcherRef(workerDispatcher);
		messageHandler = new MessageHandler(agentRegister, clientRegister);

		final DatagramTransport datagramTransport = new DatagramTransport();
		final StreamTransport streamTransport = new StreamTransport();
		osgiAgentTransport = new OSGiAgentTransport();
		transportDispatcher = new TransportDispatcher(datagramTransport, streamTransport, osgiAgentTransport);

		final EndpointIdentifier udpEndpoint = new EndpointIdentifier();
		udpEndpoint.setInterface(nic);
		// The port stored in the agent register for the own id.
		udpEndpoint.setPort(agentRegister.getTransportUDPPort(myAgentId));
		udpEndpoint.setMulticast(InetAddress.getByName(DatagramServer.DEFAULT_MULTICAST_GROUP));
		datagramTransport.addConnectionEndpoint(udpEndpoint);

		// the stream transport also binds 127.0.0.1, where Connectors register
		final EndpointIdentifier tcpEndpoint = new EndpointIdentifier();
		tcpEndpoint.setInterface(nic);
		tcpEndpoint.setPort(agentRegister.getTransportTCPPort(myAgentId));
		streamTransport.addConnectionEndpoint(tcpEndpoint);

		// The message handler observes both dispatchers, and each dispatcher observes the message
		// handler. The threads start only after this wiring is done.
		workerDispatcher.addNewObserver(messageHandler);
		transportDispatcher.addNewObserver(messageHandler);
		messageHandler.addNewObserver(workerDispatcher);
		messageHandler.addNewObserver(transportDispatcher);

		startDaemon(workerDispatcher, "Worker Dispatcher");
		startDaemon(transportDispatcher, "Transport Dispatcher");
		startDaemon(datagramTransport, "Datagram Transport");
		startDaemon(streamTransport, "Stream Transport");

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// An uncaught exception in a TimerTask ends the Timer thread and cancels every
				// task on it, so failures are logged instead.
				try {
					triggerNotifications();
				} catch (final RuntimeException e) {
					LOGGER.warn("Could not deliver notifications: {}", e.toString());
				}
			}
		}, NOTIFICATION_PERIOD, NOTIFICATION_PERIOD);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					workerDispatcher.send(agentRegister.getAlivePing());
				} catch (final RuntimeException e) {
					LOGGER.warn("Could not send alive ping: {}", e.toString());
				}
			}
		}, 0, ALIVE_PING_PERIOD);

		// Defaults to false when the key is set nowhere, or when its value is neither true nor
		// false.
		if (DssosGlobals.getBooleanProperty("is.model.repository", false)) {
			announceModelRepository();
		}
		LOGGER.info("Agent {} started.", myAgentId);
	}

	/**
	 * @return The running agent of this process, built on first use (and again after shutdown).
	 */
	public static synchronized Core getInstance() throws IOException {
		// If the constructor throws, instance stays null, so the next call tries again.
		if (instance == null) {
			instance = new Core();
		}
		return instance;
	}

	/**
	 * Stops this agent, frees its ports, timers and threads and resets the singletons.
	 */
	public void shutdown() {
		// Clears the field only if it still points to this agent, so shutting down an old Core
		// keeps a newer instance.
		synchronized (Core.class) {
			if (instance == this) {
				instance = null;
			}
		}
		LOGGER.info("Shutting down agent {}.", myAgentId);
		// No further notification or ping runs start after this. A run already in progress is not
		// interrupted.
		timer.cancel();
		if (modelRepositoryConnector != null) {
			modelRepositoryConnector.shutdown();
		}
		transportDispatcher.shutDown();
		workerDispatcher.shutdown();
		messageHandler.shutdown();
		// Drops the KOR singleton, so the next Core starts with a new, empty KOR.
		KnowledgeHandler.shutdown();
		agentHandler.shutdown();
	}

	/**
	 * Sends every queued change notification to its subscriber.
	 */
	public synchronized void triggerNotifications() {
		// Drains the queues: the loop ends only when no receiver is left, which depends on poll
		// removing each receiver's entry. The method is synchronized, so the timer task and direct
		// callers never drain at the same time.
		String receiver = kor.getNextDataUpdateNotificationReceiver();
		while (receiver != null) {
			final Message notification = kor.pollNotificationsForSubscriberID(receiver);
			// A receiver whose poll returns null is skipped.
			if (notification != null) {
				workerDispatcher.send(notification);
			}
			receiver = kor.getNextDataUpdateNotificationReceiver();
		}
	}

	/**
	 * Announces the central model repository: a virtual node of type /system/modelRepository served
	 * by a Connector of this agent.
	 */
	private void announceModelRepository() throws IOException {
		// Assigned before registration, so shutdown also stops the connector when the registration
		// below fails.
		modelRepositoryConnector = new Connector();
		try {
			modelRepositoryConnector.registerService("modelRepository", "/system/service");
			// For a connector subtree "/a/s", the node is "/a/s/models".
			final String node = modelRepositoryConnector.getKORSubtree() + "/models";
			modelRepositoryConnector.registerVirtualNode(node, new ModelRepositoryService(node));
			kor.addType(node, "system", "/system/modelRepository");
			// Access is given as requester "system", and reader "*" is added on the connector's
			// whole subtree.
			kor.addReaderToSubtree(modelRepositoryConnector.getKORSubtree(), "system", "*");
			LOGGER.info("Model repository announced at {}.", node);
		} catch (final VslException e) {
			LOGGER.error("Could not announce the model repository: {}", e.getMessage());
		}
	}

	/**
	 * The NIC named by network.interface; unset: the first non-loopback interface that is up and has
	 * an IPv4 address, else the loopback interface.
	 */
	private static NetworkInterface getNetworkInterface() throws IOException {
		final String name = DssosGlobals.getProperty("network.interface");
		// An empty value counts as unset.
		if (name != null && !name.isEmpty()) {
			final NetworkInterface nic = NetworkInterface.getByName(name);
			if (nic == null) {
				throw new IOException("Unknown network.interface " + name);
			}
			return nic;
		}
		// Uses the first match in the order the system lists its interfaces.
		for (final NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (nic.isUp() && !nic.isLoopback()) {
				for (final InetAddress address : Collections.list(nic.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return nic;
					}
				}
			}
		}
		return NetworkInterface.getByInetAddress(InetAddress.getByName(ITransport.LOCALHOST_IPV4));
	}

	/** Stores the NIC's first IPv4 address (and its broadcast address) and IPv6 address for the own id. */
	private void setOwnAddresses(final NetworkInterface nic) {
		Inet4Address ipv4 = null;
		Inet6Address ipv6 = null;
		for (final InterfaceAddress address : nic.getInterfaceAddresses()) {
			final InetAddress ip = address.getAddress();
			// The null checks keep only the first IPv4 address and the first non-link-local IPv6
			// address. A null broadcast (for example on loopback) is simply not stored.
			if (ipv4 == null && ip instanceof Inet4Address) {
				ipv4 = (Inet4Address) ip;
				agentRegister.setTransportIPv4Address(myAgentId, ipv4);
				if (address.getBroadcast() != null) {
					agentRegister.setTransportIPv4BroadcastAddress(myAgentId, (Inet4Address) address.getBroadcast());
				}
			} else if (ipv6 == null && ip instanceof Inet6Address && !ip.isLinkLocalAddress()) {
				ipv6 = (Inet6Address) ip;
				agentRegister.setTransportIPv6Address(myAgentId, ipv6);
			}
		}
	}

	private static void startDaemon(final Runnable runnable, final String name) {
		final Thread thread = new Thread(runnable);
		thread.setName(name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Only settings read later see the new directory, so it must run before the first getInstance
	 * to affect the agent.
	 */
	public static void setBaseDirectory(final String dir) {
		DssosGlobals.setHomeDirectory(dir);
	}

	public IKnowledgeObjectRegister getKor() {
		return kor;
	}

	public KnowledgeHandler getKnowledgeHandler() {
		return knowledgeHandler;
	}

	public String getMyAgentID() {
		return myAgentId;
	}

	public AgentRegister getAgentRegister() {
		return agentRegister;
	}

	public ClientRegister getClientRegister() {
		return clientRegister;
	}

	public IWorkerDispatcher getWorkerDispatcher() {
		return workerDispatcher;
	}

	public ITransport getOsgiAgentTransport() {
		return osgiAgentTransport;
	}

	/**
	 * Starts the agent and runs the console in the foreground; the process ends when the console
	 * quits.
	 */
	public static void main(final String[] args) {
		int status = 0;
		try {
			// getInstance builds the agent, and run blocks until the console quits.
			new Console(getInstance()).run();
		} catch (final IOException | VslException e) {
			LOGGER.error("Could not run the agent console: {}", e.toString());
			status = 1;
		}
		// Exits with status 1 when the agent or console failed. Exiting also ends any non-daemon
		// threads.
		System.exit(status);
	}
}
