/*
 * Wraps each API call in a typed Message, stamps it in sendMessage with source and destination
 * addresses and ids, then either buffers it, hands it to the worker dispatcher, or waits on a
 * Future for the agent's reply. The BundleContext constructor sends over an OSGi transport; the
 * no-argument constructor binds a TCP endpoint on a random loopback port. Both constructors then
 * call init, which links the worker dispatcher, transport dispatcher and message handler as
 * observers of each other and starts their threads. registerService should run before the other
 * calls, since it fills in agentId, myId and the agent addresses that later messages carry.
 */
package org.ellenix.connector;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.ellenix.config.DssosGlobals;
import org.ellenix.exceptions.AgentCommunicationException;
import org.ellenix.exceptions.VslException;
import org.ellenix.exceptions.VslExceptionFactory;
import org.ellenix.kor.nodetree.NodeTree;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.SynchronizedResponseHandler;
import org.ellenix.messaging.WorkerDispatcher;
import org.ellenix.messaging.types.AddFromModel;
import org.ellenix.messaging.types.AddReader;
import org.ellenix.messaging.types.AddWriter;
import org.ellenix.messaging.types.GetKnowledge;
import org.ellenix.messaging.types.GetModel;
import org.ellenix.messaging.types.LockSubtree;
import org.ellenix.messaging.types.RegisterClient;
import org.ellenix.messaging.types.SearchNodeType;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.messaging.types.StoreNewModel;
import org.ellenix.messaging.types.Subscribe;
import org.ellenix.messaging.types.UnlockSubtree;
import org.ellenix.messaging.types.UnregisterClient;
import org.ellenix.messaging.types.Unsubscribe;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.ITransport;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.ellenix.transport.osgi.OSGiConnectorTransport;
import org.ellenix.transport.stream.StreamTransport;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector for (external) Clients and OSGi Bundles. It provides a
 * convenience access to the methods of the ELLENIX API and hides the complexity
 * of messaging via different transport systems from the caller.
 *
 */
public final class Connector implements IConnector {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(Connector.class);

	/**
	 * Upper bound on registration attempts; the post-decrement loop test allows exactly 10 tries.
	 */
	private static final int REGISTRATION_RETRIES = 10;
	/**
	 * Mutable and shared by every connector: sendMessageSync waits five times this value (5000
	 * gives 25000 ms), and registerService restores the sync timeout to it after registering.
	 */
	public static int WAIT_FOR_TCP_RESPONSE = 5000;
	private final MessageHandler messageHandler;
	private final WorkerDispatcher workerDispatcher;
	private final TransportDispatcher transportDispatcher;
	private final SynchronizedResponseHandler responseHandler;
	/**
	 * myId starts as an empty string from init and is replaced by the id in the registration
	 * reply; bundleName is only set by the OSGi constructor, and its non-null value selects the
	 * OSGi addressing in sendMessage.
	 */
	private String myId, bundleName, clientKnowledgeAddress;
	/**
	 * Loopback addresses stored by registerService in TCP mode; sendMessage then uses them as the
	 * source address instead of the plain localhost fallback.
	 */
	private Inet4Address client4Address;
	private Inet6Address client6Address;
	/**
	 * Agent addresses taken from the registration reply; while they are null, messages go to
	 * localhost IPv4.
	 */
	private Inet4Address agent4Address = null;
	private Inet6Address agent6Address = null;
	private Integer agentTcpPort = null;
	/**
	 * When hasActiveTA is true, sendMessage queues messages in transactionMessageBuffer instead of
	 * sending them and returns null.
	 */
	private boolean sendAsync, hasActiveTA;
	private List<Message> transactionMessageBuffer;
	/**
	 * Local TCP port chosen by the stream constructor and reported to the agent as this client's
	 * port.
	 */
	private int port;

	private String agentId;
	private List<String> mySubscriptions;

	private List<String> myVirtualNodes;

	public Connector(final BundleContext context) {
		mySubscriptions = new ArrayList<String>();
		myVirtualNodes = new ArrayList<String>();
		workerDispatcher = new WorkerDispatcher();
		messageHandler = new MessageHandler();
		responseHandler = workerDispatcher.getResponseHandler();

		final ITransport osgiTransport = new OSGiConnectorTransport(
				responseHandler, context);
		// The bundle identity combines the symbolic name and version, for example "a.b" and
		// "1.0.0" become "a.b_1.0.0"; it is used as the OSGi source and destination identifier.
		bundleName = context.getBundle().getSymbolicName() + "_"
				+ context.getBundle().getVersion();

		transportDispatcher = new TransportDispatcher(osgiTransport);
		// The transport dispatcher must receive incoming messages before init starts the threads
		// that route them.
		osgiTransport.registerReceiveCallBack(transportDispatcher);

		init(workerDispatcher, messageHandler, transportDispatcher,
				responseHandler);

		LOGGER.debug("Osgi connector created.");

	}

	public Connector() throws SocketException {
		final StreamTransport st = new StreamTransport();
		transportDispatcher = new TransportDispatcher(null, st);
		workerDispatcher = new WorkerDispatcher();
		messageHandler = new MessageHandler();
		responseHandler = workerDispatcher.getResponseHandler();
		st.registerReceiveCallBack(transportDispatcher);

		final EndpointIdentifier tcpEndpoint = new EndpointIdentifier();
		NetworkInterface loopback;
		try {
			// Finds the interface that owns the IPv4 localhost address and falls back to the
			// interface named "lo" when lookup fails.
			loopback = NetworkInterface.getByInetAddress(InetAddress
					.getByName(ITransport.LOCALHOST_IPV4));
		} catch (final SocketException e) {
			loopback = NetworkInterface.getByName("lo");
		} catch (final UnknownHostException e) {
			loopback = NetworkInterface.getByName("lo");
		}
		boolean success = false;
		// Repeats with a new random port until addConnectionEndpoint binds without IOException;
		// ports range over 1024 to 21023 (1024 plus 0..19999), and the loop has no attempt limit.
		while (!success) {
			try {
				final Random rnd = new Random();
				port = 1024 + rnd.nextInt(20000);
				tcpEndpoint.setInterface(loopback);
				tcpEndpoint.setPort(port);
				st.addConnectionEndpoint(tcpEndpoint);
				success = true;
			} catch (final IOException e) {

			}
		}

		final Thread stThread = new Thread(st);
		// A non-daemon thread keeps the JVM running while the stream transport runs, unlike the
		// daemon dispatcher threads started in init.
		stThread.setDaemon(false);
		stThread.start();

		init(workerDispatcher, messageHandler, transportDispatcher,
				responseHandler);

		LOGGER.debug("Connector created");

	}

	private void init(final WorkerDispatcher wd, final MessageHandler mh,
			final TransportDispatcher td, final SynchronizedResponseHandler srh) {

		// Wiring runs both ways: the message handler observes both dispatchers and each dispatcher
		// observes the handler, so outgoing and incoming messages pass through the handler.
		workerDispatcher.addNewObserver(messageHandler);
		transportDispatcher.addNewObserver(messageHandler);
		messageHandler.addNewObserver(workerDispatcher);
		messageHandler.addNewObserver(transportDispatcher);

		final Thread workerThread = new Thread(workerDispatcher);
		workerThread.setName("Worker Dispatcher");
		workerThread.setDaemon(true);
		workerThread.start();
		final Thread transportThread = new Thread(transportDispatcher);
		transportThread.setName("Transport Dispatcher");
		transportThread.setDaemon(true);
		transportThread.start();

		myId = "";
		hasActiveTA = false;
		transactionMessageBuffer = new ArrayList<Message>();
		sendAsync = false;
		// Gives the response handler a reference back to this connector.
		srh.setConnectorRef(this);
	}

	/**
	 * Set the time in milliseconds how long waiting for a response for a
	 * synchronized message. If surpassed, the message wasn't delivered to the
	 * agent or no response was deliverable or received.
	 *
	 * @param timeout
	 *            Millisecond threshold until a message times out.
	 */
	public void setSyncMessageWaitTimeout(final int timeout) {
		workerDispatcher.setSyncMessageTimeout(timeout);
	}

	/**
	 * Uses the connector-wide mode, so setSendAsync decides whether the API methods below block
	 * and return replies or return null.
	 */
	private Message sendMessage(final Message msg) throws VslException,
	AgentCommunicationException {
		return sendMessage(msg, sendAsync);
	}

	private Message sendMessage(final Message msg, final boolean async)
			throws VslException, AgentCommunicationException {
		try {
			TransportAddress source;
			// Source selection order is OSGi bundle name, then the IPv4 or IPv6 client address set
			// during registration, then localhost IPv4 with this connector's port.
			if (bundleName != null) {
				source = new TransportAddress(bundleName);
			} else if (client4Address != null) {
				source = new TransportAddress(client4Address, port);
			} else if (client6Address != null) {
				source = new TransportAddress(client6Address, port);
			} else {
				source = new TransportAddress(InetAddress.getByName(ITransport.LOCALHOST_IPV4),
						port);
			}
			msg.setSourceAddress(source);

			// myId is non-null from init on, so every message gets a source id. Before
			// registration agentId is still null, and Java string concatenation yields
			// "null/client:" plus the id.
			if (myId != null) {
				msg.setSourceId(NodeTree.makeWellFormedAddress(agentId + "/client:" + myId));
			}

			// The destination port is read from configuration on every send, so a changed
			// transport.tcp.port takes effect on the next message, including a registration retry.
			final int destinationPort = DssosGlobals.getIntProperty(
					"transport.tcp.port", 6666);
			TransportAddress destination;
			if (agent4Address != null) {
				destination = new TransportAddress(agent4Address, destinationPort);
			} else if (agent6Address != null) {
				destination = new TransportAddress(agent6Address, destinationPort);
			} else {
				destination = new TransportAddress(InetAddress.getByName(ITransport.LOCALHOST_IPV4),
						destinationPort);
			}
			msg.setDestinationAddress(destination);
			if (bundleName != null) {
				msg.getDestinationAddress().setOsgiIdentifier(bundleName);
			}

			msg.setGroupId("*");

			// Requests that target a KOR address have already set it as destination id; all others
			// are routed to the registered agent.
			if (msg.getDestinationId() == null) {
				msg.setDestinationId(agentId);
			}
		} catch (final NullPointerException e) {
			LOGGER.warn(e.getMessage());
			throw new RuntimeException(e);
		} catch (final UnknownHostException e) {
			LOGGER.warn(e.getMessage());
			throw new RuntimeException(e);
		}

		// The buffer check comes first, so an active transaction suppresses sending even in
		// synchronous mode, and callers then get null.
		if (hasActiveTA) {
			transactionMessageBuffer.add(msg);
			return null;
		} else {
			if (async) {
				sendMessageAsync(msg);
				return null;
			} else {
				return sendMessageSync(msg);
			}
		}
	}

	private void sendMessageAsync(final Message msg) {
		workerDispatcher.send(msg);
	}

	/**
	 * synchronized lets only one blocking request per connector wait for its reply at a time.
	 */
	private synchronized Message sendMessageSync(final Message msg)
			throws VslException {
		final Future<Message> futureMessage = workerDispatcher
				.sendSynchronized(msg);

		Message response = null;
		try {
			if (futureMessage == null) {
				LOGGER.warn("sending synchronized message failed");
				return null;
			}
			// Any failure while waiting, including the timeout of 5 × WAIT_FOR_TCP_RESPONSE
			// milliseconds, becomes an AgentCommunicationException, which registerService treats
			// as a failed attempt.
			response = futureMessage.get(5 * WAIT_FOR_TCP_RESPONSE,
					TimeUnit.MILLISECONDS);
		} catch (final Exception e) {
			LOGGER.warn("Message couldn't be delivered: {}",
					e.getLocalizedMessage());
			throw new AgentCommunicationException(e.getMessage());
		}
		// An error reply from the agent is turned into the matching exception type built from its
		// message and major and minor codes.
		if ((response != null) && response.isError()) {
			throw VslExceptionFactory.getException(
					response.getErrorMessage(), response.getErrorCodeMajor(),
					response.getErrorCodeMinor());
		}
		if (response == null) {
			// A null reply drops the pending message id from the response handler so it no longer
			// tracks that request.
			workerDispatcher.getResponseHandler().removeMessageId(msg.getId());
		}

		return response;
	}

	/**
	 * Enable message sending in non-blocking (=asynchronous) mode. Response
	 * values will be set to null in asynchonous mode.
	 *
	 * @param asyncMessaging
	 */
	public void setSendAsync(final boolean asyncMessaging) {
		sendAsync = asyncMessaging;
	}

	public boolean isSendingAsync() {
		return sendAsync;
	}

	/*
	 * IConnector API Methods
	 */

	/**
	 * Disconnect this connector from the host agent by sending an
	 * unregister request and shutting down the message handler and
	 * dispatchers. The connector should not be used after calling shutdown.
	 */
	@Override
	public void shutdown() {
		final UnregisterClient msg = new UnregisterClient();
		msg.setClientId(myId);
		// Async mode stays on afterwards, so the unregister request is not waited for; the
		// one-second sleep gives the worker time to send it before the dispatchers stop.
		setSendAsync(true);
		try {
			sendMessage(msg);
		} catch (final VslException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(1000);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}

		messageHandler.shutdown();
		workerDispatcher.shutdown();
		transportDispatcher.shutDown();
	}

	@Override
	public String registerService(final String clientId, final String modelId)
			throws VslException {
		Message response = null;
		boolean successfullyRegistered = false;
		int registrationRetries = REGISTRATION_RETRIES;
        
		while (!successfullyRegistered && registrationRetries-- > 0) {
			// Each attempt builds a fresh request. In TCP mode it carries the loopback addresses
			// and port, and the empty destination id stops sendMessage from replacing it with the
			// still unknown agentId.
			workerDispatcher.setLocalId(clientId);

			final RegisterClient msg = new RegisterClient(clientId);

			msg.setModelId(modelId);

			if (transportDispatcher.getOsgiTransport() != null) {
				msg.setClientOsgiId(bundleName);
			} else {
				Inet4Address lo4Address = null;
				Inet6Address lo6Address = null;
				try {
					lo4Address = (Inet4Address) InetAddress
							.getByName(ITransport.LOCALHOST_IPV4);
					lo6Address = (Inet6Address) InetAddress.getByName(ITransport.LOCALHOST_IPV6);
				} catch (final UnknownHostException e) {

					e.printStackTrace();
				}
				msg.setClientIpv4Address(lo4Address);
				msg.setClientIpv6Address(lo6Address);
				msg.setClientTcpPort(port);

				LOGGER.warn("Register request for {}/{}:{}.", lo4Address, lo6Address, port);

				client4Address = lo4Address;
				client6Address = lo6Address;
				msg.setDestinationId("");
			}
			// Registration uses a 30 s dispatcher timeout and a 10 s expiration; after success the
			// timeout is reset to WAIT_FOR_TCP_RESPONSE, replacing any earlier value set by the
			// caller.
			setSyncMessageWaitTimeout(30000);

			msg.setExpirationTime(System.currentTimeMillis() + 10000);

			try {
				// Only a communication failure is retried; an error reply from the agent
				// propagates at once as a VslException.
				response = sendMessage(msg);
			} catch (final AgentCommunicationException e) {
				// no answer in time: counts as a failed attempt
				response = null;
			}

			if (response == null) {
				// A null reply in async or transaction mode is expected and not a failure, so
				// registration returns null without retrying.
				if (!sendAsync && !hasActiveTA) {
					LOGGER.warn("Registration not successfull, {} retries remaining.", registrationRetries);
				} else {
					return null;
				}
			} else {
				successfullyRegistered = true;
			}
		}
		if (!successfullyRegistered) {
			throw new AgentCommunicationException("Response from agent was not received within timeout.");
		}

		setSyncMessageWaitTimeout(WAIT_FOR_TCP_RESPONSE);

		// The client id, knowledge subtree and agent addresses are taken only from a
		// RegisterClient reply; with any other reply myId keeps its previous value and is
		// returned.
		if (response instanceof RegisterClient) {

			final RegisterClient rsp = (RegisterClient) response;
			myId = rsp.getClientId();
			clientKnowledgeAddress = rsp.getClientKnowledgeAddress();
			agentId = rsp.getAgentId();
			agent4Address = rsp.getAgentIpv4Address();
			agent6Address = rsp.getAgentIpv6Address();
			agentTcpPort = rsp.getAgentTcpPort();
			LOGGER.info("Connector '{}' registered with local agent '{}' @ ipv4: {} ipv6: {}, tcp port: {}", myId, agentId, agent4Address, agent6Address, agentTcpPort);
		}
		return myId;
	}

	@Override
	public void unregisterService() throws VslException {
		final UnregisterClient msg = new UnregisterClient(myId, port);
		// Always sent asynchronously, whatever setSendAsync selected.
		sendMessage(msg, true);
	}

	@Override
	public String get(final String address, final String userId)
			throws VslException {
		final GetKnowledge msg = new GetKnowledge(address);
		msg.setDestinationId(address);
		msg.setAccessId(userId);
		final Message response = sendMessage(msg);
		// Returns null in async mode, under an active transaction, or when the reply is not a
		// GetKnowledge.
		if ((response != null) && response instanceof GetKnowledge) {
			return ((GetKnowledge) response).getKnowledge();
		}
		return null;
	}

	@Override
	public String get(final String address) throws VslException {
		// Uses the full client id, for example agent "a1" and client "foobar" give
		// "/a1/client:foobar".
		return get(address, getId());
	}

	@Override
	public void set(final String address, final String value, final String userId)
			throws VslException {
		final SetKnowledge msg = new SetKnowledge();
		msg.setAddress(address);
		msg.setValue(value);
		msg.setDestinationId(address);
		msg.setAccessId(userId);
		sendMessage(msg);
	}

	@Override
	public void set(final String address, final String value)
			throws VslException {
		set(address, value, getId());
	}

	@Override
	public void addFromModel(final String address, final String model)
			throws VslException {
		final AddFromModel msg = new AddFromModel();
		msg.setModel(model);
		msg.setAddress(address);
		msg.setDestinationId(address);
		sendMessage(msg);
	}

	@Override
	public String getModel(final String modelId) throws VslException {
		final GetModel msg = new GetModel();
		msg.setModelId(modelId);
		final Message response = sendMessage(msg);
		if (response != null) {
			return ((GetModel) response).getModelXml();
		}
		return null;
	}

	@Override
	public void lockSubtree(final String address) throws VslException {
		final LockSubtree msg = new LockSubtree();
		msg.setAddress(address);
		msg.setDestinationId(address);
		sendMessage(msg);
	}

	@Override
	public void unlockSubtree(final String address) throws VslException {
		final UnlockSubtree msg = new UnlockSubtree();
		msg.setAddress(address);
		msg.setDestinationId(address);
		sendMessage(msg);
	}

	@Override
	public void storeNewModel(final String modelId, final String modelXml)
			throws VslException {
		final StoreNewModel msg = new StoreNewModel();
		msg.setModelId(modelId);
		msg.setModelXml(modelXml);
		sendMessage(msg);
	}

	@Override
	public void subscribe(final String address, final ISubscriber subscriber)
			throws VslException {
		final Subscribe msg = new Subscribe();
		msg.setSubscriptionAddress(address);
		msg.setDestinationId(address);
		sendMessage(msg);
		// The local callback is added only after the request returns without throwing, so a
		// rejected subscription leaves no handler behind.
		responseHandler.addSubscription(address, subscriber);
	}

	@Override
	public void unsubscribe(final String address, final ISubscriber subscriber)
			throws VslException {
		final Unsubscribe msg = new Unsubscribe();
		msg.setSubscriptionAddress(address);
		msg.setDestinationId(address);
		sendMessage(msg);
		// The local callback is removed only if the unsubscribe request does not throw.
		responseHandler.removeSubscription(address, subscriber);
	}

	@Override
	public void startTransaction(final String address) throws VslException {
		// Transactions map onto subtree locks, and commit and abort both send the same
		// UnlockSubtree request.
		lockSubtree(address);
	}

	@Override
	public void abortTransaction(final String address) throws VslException {
		unlockSubtree(address);
	}

	@Override
	public void commitTransaction(final String address) throws VslException {
		unlockSubtree(address);
	}

	@Override
	public void addReaderToSubTree(final String address, final String id)
			throws VslException {
		final AddReader msg = new AddReader();
		msg.setAddress(address);
		msg.setReaderId(id);
		msg.setDestinationId(address);
		sendMessage(msg);
	}

	@Override
	public void addWriterToSubTree(final String address, final String id)
			throws VslException {
		final AddWriter msg = new AddWriter();
		msg.setAddress(address);
		msg.setWriterId(id);
		msg.setDestinationId(address);
		sendMessage(msg);
	}

	@Override
	public String registerVirtualNode(final String address,
			final IVirtualNodeHandler virtualNodeHandler) throws VslException {
		// The handler is registered before the request is sent, and removed again if sending
		// fails, so a failed registration leaves no stale handler.
		responseHandler.registerVirtualNodeHandler(address, virtualNodeHandler);
		try {
			final AddFromModel msg = new AddFromModel();
			msg.setAddress(address);
			msg.setModel("/system/virtualNode");
			sendMessage(msg);
		} catch (final Exception e) {
			responseHandler.removeVirtualNodeHandler(address);
			throw e;
		}
		// Always returns null.
		return null;
	}

	public void virtualNodeHandlerCallback(final Message msg) {

		try {
			// Replies go to localhost IPv4 on the fixed port 6666, not the configured
			// transport.tcp.port. The message bypasses sendMessage, so its other fields are not
			// restamped.
			msg.setDestinationAddress(new TransportAddress(InetAddress
					.getByName(ITransport.LOCALHOST_IPV4), 6666));
		} catch (final UnknownHostException e) {
			e.printStackTrace();
		}

		sendMessageAsync(msg);

	}

	@Override
	public List<String> getNodesOfType(final String startAddress,
			final String nodeType) throws VslException {
		// No destination id is set here, so sendMessage routes the search to the registered agent.
		final SearchNodeType msg = new SearchNodeType();
		msg.setAddress(startAddress);
		msg.setNodeType(nodeType);
		final Message response = sendMessage(msg);
		if ((response != null) && response instanceof SearchNodeType) {
			return ((SearchNodeType) response).getNodes();
		}
		return null;
	}

	@Override
	public String getKORSubtree() {
		// null until a successful registerService stores the client knowledge address.
		return clientKnowledgeAddress;
	}

	/**
	 * Built from the registration reply, so before registration it reads "/null/client:" because
	 * myId is still empty.
	 */
	public String getId() {

		return "/" + agentId + "/client:" + myId;
	}

	public String getFullyQualifiedId() {
		return "/" + agentId + "/client:" + myId;
	}
}
