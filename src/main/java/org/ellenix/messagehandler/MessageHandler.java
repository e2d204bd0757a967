/*
 * Sits between worker dispatchers and transport observers and turns messages into XML bytes and
 * back. update takes messages from both sides. Those from a worker dispatcher go through send,
 * which fills in a missing destination address and passes the message to the transport observers.
 * Received messages are forwarded, dropped or handed to the workers, depending on route. The
 * static serializer writes the class name, the header fields through XmlFields, the addresses and
 * the subclass content. The deserializer matches that layout, builds the class reflectively and
 * fills the header, then lets the subclass read its own content map.
 */
package org.ellenix.messagehandler;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ellenix.config.DssosGlobals;
import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.kor.clientregister.ClientRegister;
import org.ellenix.messaging.IWorkerDispatcher;
import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.datagram.DatagramServer;
import org.ellenix.transport.datagram.DatagramTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links the worker dispatchers (incoming messages) with the transport dispatchers (outgoing
 * messages) and routes by destination id. With registers (agent) it resolves missing destination
 * addresses: "BROADCAST" to the multicast group, "/&lt;myId&gt;/client:&lt;cid&gt;" through the
 * client register, other agents through the agent register; incoming messages for clients or other
 * agents are forwarded, all others go to the worker dispatchers. Without registers (Connector,
 * tests) incoming messages go to the worker dispatchers and outgoing ones leave unchanged.
 */
public class MessageHandler extends Observable implements IMessageHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageHandler.class);
    /**
     * Destination id that send maps to the multicast group instead of looking it up in a register.
     */
    private static final String BROADCAST = "BROADCAST";
    /**
     * Marks a client destination in the part after the agent id, as in "/A1/client:c7".
     */
    private static final String CLIENT = "client:";
    /**
     * Group 1 is the class name ('$' allows nested classes), group 2 the header elements and group
     * 3 the content. DOTALL lets line breaks match. The reluctant group 2 stops at the first
     * "<content>", while the greedy group 3 runs to the final "</content></message>".
     */
    private static final Pattern MESSAGE = Pattern.compile(
            "<message class=\"([\\w.$]+)\">(.*?)<content>(.*)</content></message>", Pattern.DOTALL);
    /**
     * Matches one flat element whose closing name equals the opening one through the
     * backreference; the value may hold no '<'. In "<a><b>x</b></a>" only b matches.
     */
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    /**
     * Null in connector mode; a null agent register switches off both route and isClientOfMine, so
     * nothing is ever forwarded.
     */
    private final AgentRegister ar;
    private final ClientRegister cr;
    /** Worker dispatchers: receive incoming messages. */
    private final List<Observer> incoming = new CopyOnWriteArrayList<Observer>();
    /** Transport dispatchers: send outgoing messages. */
    private final List<Observer> outgoing = new CopyOnWriteArrayList<Observer>();
    /**
     * Both maps are keyed by the end id and are only filled by addForwardDestinationMapping; each
     * map locks its own get and put.
     */
    private final Map<String, String> forwardIds = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, TransportAddress> forwardAddresses = Collections
            .synchronizedMap(new HashMap<String, TransportAddress>());

    /** A message handler without registers (Connector). */
    public MessageHandler() {
        // Null registers mean incoming messages all go to the workers and send never resolves an
        // address.
        this(null, null);
    }

    /**
     * @param ar
     *            the agent register (may be null)
     * @param cr
     *            the client register (may be null)
     */
    public MessageHandler(final AgentRegister ar, final ClientRegister cr) {
        this.ar = ar;
        this.cr = cr;
    }

    @Override
    public void shutdown() {
        // After shutdown, messages are still accepted but reach no observer.
        incoming.clear();
        outgoing.clear();
    }

    /** A worker dispatcher gets the incoming messages, any other observer the outgoing ones. */
    @Override
    public void addNewObserver(final Observer observer) {
        (observer instanceof IWorkerDispatcher ? incoming : outgoing).add(observer);
    }

    /** From a worker dispatcher: a message to send; from anything else: a received message. */
    @Override
    public void update(final Observable o, final Object arg) {
        // Anything other than a Message is ignored.
        if (!(arg instanceof Message)) {
            return;
        }
        final Message msg = (Message) arg;
        // An outgoing message from a worker takes the same address resolution as a direct send
        // call.
        if (o instanceof IWorkerDispatcher) {
            send(msg);
            return;
        }
        // Non-null only for a known client of this agent or another known agent. For example, with
        // my id "A1", "/B2/kor" gives B2's address from the agent register.
        final TransportAddress forward = route(msg.getDestinationId());
        if (forward != null) {
            LOGGER.debug("Forwarding {} to {}", msg, forward);
            // Overwrites any destination address the received message carried, so it is sent on to
            // the resolved hop.
            msg.setDestinationAddress(forward);
            notify(outgoing, msg);
        } else if (isClientOfMine(msg.getDestinationId())) {
            // A client of this agent that the client register does not know is dropped rather than
            // given to the local workers.
            LOGGER.warn("Dropping {}: unknown client", msg);
        } else {
            // Covers messages for this agent itself, other agents the register does not know, and
            // every message when there is no agent register.
            notify(incoming, msg);
        }
    }

    @Override
    public void send(final Message msg) {
        // A destination address set by the caller is kept as it is and the message goes straight
        // out.
        if (msg.getDestinationAddress() == null) {
            final String destId = msg.getDestinationId();
            if (BROADCAST.equals(destId)) {
                msg.setDestinationAddress(broadcastAddress());
            } else {
                // route may return null here too, for example for this agent's own id.
                msg.setDestinationAddress(route(destId));
            }
            if (msg.getDestinationAddress() == null) {
                // With no address, only a destination on this agent that is not one of its clients
                // is delivered locally. For example, my id "A1" with "/A1/kor" goes to the
                // workers, while "/A1/client:c7" is dropped. A BROADCAST whose address failed is
                // dropped unless the agent id itself is "BROADCAST".
                if (ar != null && destId != null && split(destId)[0].equals(ar.getMyId())
                        && !isClientOfMine(destId)) {
                    notify(incoming, msg);
                } else {
                    LOGGER.warn("Dropping {}: no destination address", msg);
                }
                return;
            }
        }
        // Every message that reaches this point has a destination address, unless the caller
        // passed one in.
        notify(outgoing, msg);
    }

    private void notify(final List<Observer> observers, final Message msg) {
        // Observers are called one after another on the caller's thread, with this handler as the
        // observable. The copy-on-write list iterates over a snapshot, so observers added
        // meanwhile miss this message.
        for (final Observer o : observers) {
            o.update(this, msg);
        }
    }

    /** Agent id and the rest of a destination id (leading "/" optional). */
    private static String[] split(final String destId) {
        // Example: "/A1/client:c7/x" gives ["A1", "client:c7/x"] and "A1" gives ["A1", ""]; only
        // the first slash after the agent id splits.
        final String id = destId.startsWith("/") ? destId.substring(1) : destId;
        final int slash = id.indexOf('/');
        return slash < 0 ? new String[] {id, ""} : new String[] {id.substring(0, slash), id.substring(slash + 1)};
    }

    private boolean isClientOfMine(final String destId) {
        if (ar == null || destId == null) {
            return false;
        }
        final String[] parts = split(destId);
        // A client of another agent (another agent id) is not counted here; route sends it through
        // the agent register instead.
        return parts[0].equals(ar.getMyId()) && parts[1].startsWith(CLIENT);
    }

    /**
     * @return the address of a known client of this agent or of another known agent, else null
     */
    private TransportAddress route(final String destId) {
        // Without an agent register no destination can be resolved.
        if (ar == null || destId == null) {
            return null;
        }
        final String[] parts = split(destId);
        if (isClientOfMine(destId)) {
            // Takes the client id up to the next slash, so "client:c7/x" gives "c7".
            final String cid = split(parts[1].substring(CLIENT.length()))[0];
            return cr == null ? null : cr.getTransportAddress(cid);
        }
        // This agent's own id and an empty agent id, for example from "/" or "", resolve to null.
        if (!parts[0].equals(ar.getMyId()) && !parts[0].isEmpty()) {
            return ar.getTransportAddress(parts[0]);
        }
        return null;
    }

    private static TransportAddress broadcastAddress() {
        try {
            // The UDP port comes from the "transport.udp.port" property, falling back to the
            // datagram default.
            return new TransportAddress(InetAddress.getByName(DatagramServer.DEFAULT_MULTICAST_GROUP),
                    DssosGlobals.getIntProperty("transport.udp.port", DatagramTransport.DEFAULT_PORT));
        } catch (final Exception e) {
            // Any failure, such as an unresolvable group or an unreadable property, gives null,
            // and send then drops the broadcast.
            LOGGER.warn("No broadcast address: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public void addForwardDestinationMapping(final String endId, final String forwardDestId,
            final TransportAddress forwardDestAddr) {
        // A second mapping for the same end id replaces both the id and the address; the two puts
        // are not atomic as a pair.
        forwardIds.put(endId, forwardDestId);
        forwardAddresses.put(endId, forwardDestAddr);
    }

    @Override
    public String getForwardDestinationId(final String forwardId) {
        return forwardIds.get(forwardId);
    }

    @Override
    public TransportAddress getForwardDestinationAddress(final String forwardId) {
        return forwardAddresses.get(forwardId);
    }

    /**
     * @return UTF-8 XML naming the message class, with every header field and the type-specific
     *         content; the same message always gives the same bytes
     */
    public static byte[] serializeToByteArray(final Message msg) {
        // An expiration of -1 is written as no element at all, so deserializing sets the
        // expiration to null rather than -1.
        final Long expiration = msg.getExpirationTime();
        // The class name comes first because the deserializer needs it to build the right
        // subclass.
        final StringBuilder sb = new StringBuilder("<message class=\"").append(msg.getClass().getName())
                .append("\">");
        // XmlFields leaves out null values, writes strings as Base64 and writes booleans and
        // numbers as plain text, so every value is free of markup.
        sb.append(XmlFields.write("id", msg.getId().toString(), "sourceId", msg.getSourceId(), "destinationId",
                msg.getDestinationId(), "response", msg.isResponse(), "error", msg.isError(), "errorMessage",
                msg.getErrorMessage(), "errorCodeMajor", msg.getErrorCodeMajor(), "errorCodeMinor",
                msg.getErrorCodeMinor(), "expirationTime", expiration == -1 ? null : expiration, "groupId",
                msg.getGroupId(), "accessId", msg.getAccessId()));
        // Each address is written only when present, as name+"Ip", name+"Port" and name+"Osgi"
        // elements.
        writeAddress(sb, "source", msg.getSourceAddress());
        writeAddress(sb, "destination", msg.getDestinationAddress());
        // The subclass content is expected to be XmlFields elements too, so the elements regex can
        // read it back.
        sb.append("<content>").append(msg.getTypeSpecificContentAsXML()).append("</content></message>");
        // The encoding must match the UTF-8 decoding in deserializeFromByteArray.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeAddress(final StringBuilder sb, final String name, final TransportAddress a) {
        if (a != null) {
            sb.append(XmlFields.write(name + "Ip", a.getIpAddress(), name + "Port", a.getPort(), name + "Osgi",
                    a.getOsgiIdentifier()));
        }
    }

    private static TransportAddress readAddress(final Map<String, String> h, final String name) {
        // Null only when all three elements are absent; any one of them produces an address
        // object.
        if (!h.containsKey(name + "Ip") && !h.containsKey(name + "Port") && !h.containsKey(name + "Osgi")) {
            return null;
        }
        final TransportAddress a = new TransportAddress(XmlFields.readInet(h, name + "Ip", null));
        // The port is set only when present, so a missing port leaves the constructor's value.
        if (h.containsKey(name + "Port")) {
            a.setPort(XmlFields.readInt(h, name + "Port", 0));
        }
        final String osgi = XmlFields.read(h, name + "Osgi", null);
        if (osgi != null) {
            a.setOsgiIdentifier(osgi);
        }
        return a;
    }

    private static Map<String, String> elements(final String xml) {
        // A key that occurs twice keeps its last value.
        final Map<String, String> map = new HashMap<String, String>();
        final Matcher m = ELEMENT.matcher(xml);
        while (m.find()) {
            map.put(m.group(1), m.group(2));
        }
        return map;
    }

    /**
     * @return the message, or null if the bytes are no serialized message
     */
    public static Message deserializeFromByteArray(final byte[] data) {
        try {
            final Matcher m = MESSAGE.matcher(new String(data, StandardCharsets.UTF_8));
            // matches requires the whole text to fit the layout, not just a part of it.
            if (!m.matches()) {
                return null;
            }
            // The class is loaded without being initialized, and non-Message classes are rejected
            // before any constructor runs.
            final Class<?> clazz = Class.forName(m.group(1), false, MessageHandler.class.getClassLoader());
            if (!Message.class.isAssignableFrom(clazz)) {
                return null;
            }
            // Needs an accessible no-argument constructor; otherwise the exception is caught below
            // and null is returned.
            final Message msg = (Message) clazz.getDeclaredConstructor().newInstance();
            final Map<String, String> h = elements(m.group(2));
            msg.setId(XmlFields.read(h, "id", null));
            msg.setSourceId(XmlFields.read(h, "sourceId", null));
            msg.setDestinationId(XmlFields.read(h, "destinationId", null));
            // A missing element parses as false.
            msg.setResponse(Boolean.parseBoolean(h.get("response")));
            msg.setError(Boolean.parseBoolean(h.get("error")));
            msg.setErrorMessage(XmlFields.read(h, "errorMessage", null));
            // The cast keeps the low eight bits, so 300 would become 44.
            msg.setErrorCodeMajor((byte) XmlFields.readInt(h, "errorCodeMajor", 0));
            msg.setErrorCodeMinor((byte) XmlFields.readInt(h, "errorCodeMinor", 0));
            // A missing element yields null, matching the -1 case in the serializer.
            msg.setExpirationTime(h.containsKey("expirationTime") ? XmlFields.readLong(h, "expirationTime", 0) : null);
            msg.setGroupId(XmlFields.read(h, "groupId", null));
            msg.setAccessId(XmlFields.read(h, "accessId", null));
            msg.setSourceAddress(readAddress(h, "source"));
            msg.setDestinationAddress(readAddress(h, "destination"));
            // The content map goes to the subclass, which keeps its current values for absent
            // keys.
            msg.finishDeserializationFromHashMap(elements(m.group(3)));
            return msg;
        } catch (final Exception | LinkageError e) {
            LOGGER.debug("Cannot deserialize a message: {}", e.toString());
            return null;
        }
    }

    /** @return Base64 of the address bytes (no ':', ';' or '}'), null for null */
    public static String serializeInetAddress(final InetAddress address) {
        // Encodes the raw address bytes only: an IPv4 address gives 8 characters and an IPv6
        // address gives 24.
        return address == null ? null : Base64.getEncoder().encodeToString(address.getAddress());
    }

    /** @return the address (Inet4Address for 4 bytes, Inet6Address for 16), null if unreadable */
    public static InetAddress deserializeInetAddress(final String s) {
        try {
            // Null input, invalid Base64 or a byte length other than 4 or 16 all throw and become
            // null.
            return InetAddress.getByAddress(Base64.getDecoder().decode(s));
        } catch (final Exception e) {
            LOGGER.debug("Cannot read address {}: {}", s, e.getMessage());
            return null;
        }
    }
}
