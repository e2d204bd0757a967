package org.ellenix.kor.clientregister;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.ellenix.exceptions.NodeAlreadyExistingException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.exceptions.VslException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register of the clients (services) of this agent: their transport data by client id. Each entry is
 * kept in memory and stored as the value of the KOR node "&lt;basePath&gt;/&lt;id&gt;" (text
 * "key:value;..."), written as requester "clientRegister", the id under which workers lock the
 * register's subtree before they change it.
 */
public class ClientRegister {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientRegister.class);

	/** KOR requester id of the registers. */
	protected static final String REQUESTER = "clientRegister";

	/** Field keys in the order of the entry text; they are the keys of a handshake's export register. */
	private static final String[] ENTRY_KEYS = { "ip4addr", "ip4bc", "ip6addr", "ip6mc", "osgiId", "udpPort",
			"tcpPort" };

	private static final String CLIENT_INFIX = "/client:";

	protected final IKnowledgeObjectRegister kor;

	private final String basePath;

	/**
	 * The entries of all registers on one KOR: the agent register and the client register share them,
	 * so that a handshake exports the clients too and its import brings them back.
	 */
	private static final Map<IKnowledgeObjectRegister, Map<String, Map<String, Object>>> STORES = Collections
			.synchronizedMap(new WeakHashMap<IKnowledgeObjectRegister, Map<String, Map<String, Object>>>());

	private final Map<String, Map<String, Object>> entries;

	public ClientRegister(final String basePath, final IKnowledgeObjectRegister kor) {
		this.basePath = basePath;
		this.kor = kor;
		this.entries = STORES.computeIfAbsent(kor, k -> new ConcurrentSkipListMap<String, Map<String, Object>>());
		addNode(basePath, REQUESTER);
	}

	/** Creates the node with an empty value unless it exists. */
	protected final void addNode(final String address, final String requesterId) {
		try {
			kor.addNode(address, "", requesterId);
		} catch (final NodeAlreadyExistingException e) {
			LOGGER.trace("{} exists already.", address);
		} catch (final VslException e) {
			LOGGER.warn("Cannot create {}: {}", address, e.getMessage());
		}
	}

	/** A fully qualified client id "/&lt;agentId&gt;/client:&lt;clientId&gt;" stands for the client id. */
	private static String key(final String id) {
		if (id == null) {
			return "";
		}
		final int i = id.indexOf(CLIENT_INFIX);
		return i < 0 ? id : id.substring(i + CLIENT_INFIX.length());
	}

	/** Sets (null: removes) a field; the first field set creates the entry. */
	protected final synchronized void put(final String id, final String field, final Object value) {
		final String key = key(id);
		Map<String, Object> entry = entries.get(key);
		if (entry == null) {
			entry = new ConcurrentHashMap<String, Object>();
			entries.put(key, entry);
		}
		if (value == null) {
			entry.remove(field);
		} else {
			entry.put(field, value);
		}
		final String address = basePath + "/" + key;
		final String text = getEntryText(key);
		try {
			try {
				kor.setValue(address, REQUESTER, text);
			} catch (final NodeNotExistingException e) {
				kor.addNode(address, text, REQUESTER);
			}
		} catch (final VslException e) {
			LOGGER.debug("Cannot store register entry {} in the KOR: {}", address, e.getMessage());
		}
	}

	protected final Object get(final String id, final String field) {
		final Map<String, Object> entry = entries.get(key(id));
		return entry == null ? null : entry.get(field);
	}

	protected final int getInt(final String id, final String field) {
		final Integer value = (Integer) get(id, field);
		return value == null ? 0 : value;
	}

	/** The entry as "key:value;..." (export keys only, unset values left out). */
	protected final String getEntryText(final String id) {
		final StringBuilder sb = new StringBuilder();
		for (final String field : ENTRY_KEYS) {
			final Object value = get(id, field);
			if (value == null || "".equals(value) || (value instanceof Integer && (Integer) value <= 0)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(field).append(':');
			sb.append(value instanceof InetAddress ? MessageHandler.serializeInetAddress((InetAddress) value) : value);
		}
		return sb.toString();
	}

	public boolean containsClient(final String id) {
		return entries.containsKey(key(id));
	}

	public synchronized void removeClient(final String id) {
		final String key = key(id);
		if (entries.remove(key) != null) {
			try {
				kor.removeSubtree(basePath + "/" + key, REQUESTER);
			} catch (final VslException e) {
				LOGGER.debug("Cannot remove register entry {} from the KOR: {}", key, e.getMessage());
			}
		}
	}

	public List<String> getAllClientIDs() {
		return new ArrayList<String>(entries.keySet());
	}

	public void setTransportIPv4Address(final String id, final Inet4Address address) {
		put(id, "ip4addr", address);
	}

	public Inet4Address getTransportIPv4Address(final String id) {
		return (Inet4Address) get(id, "ip4addr");
	}

	public void setTransportIPv6Address(final String id, final Inet6Address address) {
		put(id, "ip6addr", address);
	}

	public Inet6Address getTransportIPv6Address(final String id) {
		return (Inet6Address) get(id, "ip6addr");
	}

	public void setTransportTCPPort(final String id, final int port) {
		put(id, "tcpPort", port);
	}

	public int getTransportTCPPort(final String id) {
		return getInt(id, "tcpPort");
	}

	public void setOsgiId(final String id, final String osgiId) {
		put(id, "osgiId", osgiId);
	}

	public String getOsgiId(final String id) {
		return (String) get(id, "osgiId");
	}

	/**
	 * The address to reach the id at: IPv4 (else IPv6) with the UDP port if one is set (agents talk by
	 * datagram), else the TCP port (clients); the OSGi id only when no IP address is known. Null if
	 * neither is known.
	 */
	public TransportAddress getTransportAddress(final String id) {
		final Object ipv4 = get(id, "ip4addr");
		final InetAddress ip = (InetAddress) (ipv4 != null ? ipv4 : get(id, "ip6addr"));
		if (ip == null) {
			final String osgiId = getOsgiId(id);
			return osgiId == null || osgiId.isEmpty() ? null : new TransportAddress(osgiId);
		}
		final TransportAddress address = new TransportAddress(ip);
		final int udpPort = getInt(id, "udpPort");
		final int tcpPort = getInt(id, "tcpPort");
		final int port = udpPort > 0 ? udpPort : tcpPort;
		if (port >= 1024 && port <= 65535) {
			address.setPort(port);
		}
		if (udpPort > 0) {
			address.setUdpPort(udpPort);
		}
		if (tcpPort > 0) {
			address.setTcpPort(tcpPort);
		}
		return address;
	}
}
