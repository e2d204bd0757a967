package org.ellenix.kor.clientregister;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.security.Key;
import java.util.TreeSet;
import java.util.UUID;

import org.ellenix.agenthandler.AgentHandler;
import org.ellenix.exceptions.VslException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.Ping;
import org.ellenix.messaging.types.RemoteKORUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register of the agents known to this agent (the local one included once its data is set), stored
 * below "/agentRegister", plus the local agent's own state: id, group id and key, handshake state.
 * The local agent's knowledge lives below "/&lt;myId&gt;"; other agents' copies below "/&lt;theirId&gt;".
 */
public class AgentRegister extends ClientRegister {
	private static final Logger LOGGER = LoggerFactory.getLogger(AgentRegister.class);

	private final String myId;
	private volatile String myGroupId = UUID.randomUUID().toString();
	private volatile Key mySymKey;
	private volatile boolean waitingForHandshakeOffer = true;
	private volatile long handshakeOfferTimestamp;

	public AgentRegister(final String myAgentId, final IKnowledgeObjectRegister kor) {
		super("/agentRegister", kor);
		this.myId = myAgentId;
		// own entry with the node the HandshakeWorker notes the authenticating agent in
		addNode("/agentRegister/" + myId, REQUESTER);
		addNode("/agentRegister/" + myId + "/authenticatingAgent", REQUESTER);
		// the local agent's knowledge: readable by every id, so every id may add below it
		final String root = "/" + myId;
		addNode(root, "system");
		try {
			kor.addReader(root, "system", "*");
			kor.setStructureUpdateLogRoot(root);
		} catch (final VslException e) {
			LOGGER.warn("Cannot set up the local agent's subtree {}: {}", root, e.getMessage());
		}
	}

	public String getMyId() {
		return myId;
	}

	public String getMyGroupId() {
		return myGroupId;
	}

	public void setMyGroupId(final String groupId) {
		this.myGroupId = groupId;
	}

	public Key getMySymKey() {
		return mySymKey;
	}

	public void setMySymKey(final Key key) {
		this.mySymKey = key;
	}

	/** Unused: update requests are sent by the agent handler's timers (handleAlivePingMessage). */
	public void setWorkerDispatcher(final IWorkerDispatcher dispatcher) {
	}

	public boolean isWaitingForHandshakeOffer() {
		return waitingForHandshakeOffer;
	}

	public void setWaitingForHandshakeOffer(final boolean waiting) {
		this.waitingForHandshakeOffer = waiting;
	}

	public long getHandshakeOfferTimestamp() {
		return handshakeOfferTimestamp;
	}

	public void setHandshakeOfferTimestamp(final long timestamp) {
		this.handshakeOfferTimestamp = timestamp;
	}

	public void setTransportIPv4BroadcastAddress(final String id, final Inet4Address address) {
		put(id, "ip4bc", address);
	}

	public Inet4Address getTransportIPv4BroadcastAddress(final String id) {
		return (Inet4Address) get(id, "ip4bc");
	}

	public void setTransportIPv6MulticastAddress(final String id, final Inet6Address address) {
		put(id, "ip6mc", address);
	}

	public Inet6Address getTransportIPv6MulticastAddress(final String id) {
		return (Inet6Address) get(id, "ip6mc");
	}

	public void setTransportUDPPort(final String id, final int port) {
		put(id, "udpPort", port);
	}

	public int getTransportUDPPort(final String id) {
		return getInt(id, "udpPort");
	}

	public void setTransportProtocolsSupported(final String id, final String protocols) {
		put(id, "protocols", protocols);
	}

	public String getTransportProtocolsSupported(final String id) {
		return (String) get(id, "protocols");
	}

	/** The version of the agent's KOR structure that this agent's copy of it has. */
	public void setKorVersionId(final String id, final long korVersionId) {
		put(id, "korVersion", korVersionId);
	}

	public long getKorVersionId(final String id) {
		final Long version = (Long) get(id, "korVersion");
		return version == null ? 0 : version;
	}

	public void setHashPrefix(final String id, final String hashPrefix) {
		put(id, "hashPrefix", hashPrefix);
	}

	/**
	 * Handles another agent's alive ping. False if the sender is unknown or of another group (the
	 * caller then offers a handshake). For a known agent of my group whose KOR version differs from
	 * the one of my copy, an update request is scheduled.
	 */
	public boolean handleAlivePingMessage(final Ping ping) {
		final String id = ping.getSourceId();
		if (myId.equals(id)) {
			return true;
		}
		if (!myGroupId.equals(ping.getGroupId()) || !containsClient(id)) {
			return false;
		}
		final long heldVersion = getKorVersionId(id);
		if (ping.getKorVersionId() != heldVersion) {
			LOGGER.debug("KOR of {} changed ({} -> {}), requesting an update.", id, heldVersion,
					ping.getKorVersionId());
			AgentHandler.getInstance().startUpdateRequestTimer(id, heldVersion);
		}
		return true;
	}

	public Message getAlivePing() {
		final Ping ping = new Ping();
		ping.setSourceId(myId);
		ping.setDestinationId("BROADCAST");
		ping.setGroupId(myGroupId);
		ping.setKorVersionId(kor.getStructureUpdateCount());
		ping.setSourceAddress(getTransportAddress(myId));
		return ping;
	}

	/**
	 * True if this agent is the given agent's neighbour: its predecessor in the ring of all known
	 * agent ids and my own, ordered by String.compareTo (the largest precedes the smallest).
	 */
	public boolean amINeighbor(final String agentId) {
		final TreeSet<String> ring = new TreeSet<String>(getAllClientIDs());
		ring.add(myId);
		String predecessor = ring.lower(agentId);
		if (predecessor == null) {
			predecessor = ring.last();
		}
		return !myId.equals(agentId) && myId.equals(predecessor);
	}

	/**
	 * The update that brings another agent's copy of my KOR subtree to the current version: the whole
	 * serialized subtree "/&lt;myId&gt;" (the since id is not needed for that).
	 */
	public Message getStructureUpdateMessageSinceID(final long sinceId) {
		final RemoteKORUpdate update = new RemoteKORUpdate();
		update.setSourceId(myId);
		update.setGroupId(myGroupId);
		// the version before the serialization: a change in between leads to another update
		update.setKorVersionId(kor.getStructureUpdateCount());
		String xml = "";
		try {
			xml = kor.get("/" + myId, "system");
		} catch (final VslException e) {
			LOGGER.warn("Cannot serialize the local subtree /{}: {}", myId, e.getMessage());
		}
		update.setKORUpdateXML(xml);
		return update;
	}

	/** All entries as "{&lt;id&gt;=&gt;key:value;...}{...}", the text a Handshake carries. */
	public String getExportRegister() {
		final StringBuilder sb = new StringBuilder();
		for (final String id : getAllClientIDs()) {
			sb.append('{').append(id).append("=>").append(getEntryText(id)).append('}');
		}
		return sb.toString();
	}
}
