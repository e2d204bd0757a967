/*
 * Carries an agent's addresses, ports, OSGi id and protocols in the message content.
 * getTypeSpecificContentAsXML and finishDeserializationFromHashMap must use the same eight keys,
 * or a field is lost on the way through the wire format.
 */
package org.ellenix.messaging.types;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Base of the messages that carry an agent's transport data as kept in the agent register.
 */
public abstract class AbstractAgentData extends Message {

    /**
     * readInet casts to the field's type, so a 16-byte value under an IPv4 key throws
     * ClassCastException, which the deserializer turns into a null message.
     */
    private Inet4Address ipv4Address;
    private Inet4Address ipv4Broadcast;
    private Inet6Address ipv6Address;
    private Inet6Address ipv6Multicast;
    /**
     * Ports are primitives, so they are always written, 0 included, unlike the null-omitted
     * addresses and strings.
     */
    private int tcpPort;
    private int udpPort;
    private String osgiId;
    private String supportedProtocols;

    public Inet4Address getIpv4Address() {
        return ipv4Address;
    }

    public void setIpv4Address(final Inet4Address address) {
        ipv4Address = address;
    }

    public Inet4Address getIpv4Broadcast() {
        return ipv4Broadcast;
    }

    public void setIpv4Broadcast(final Inet4Address address) {
        ipv4Broadcast = address;
    }

    public Inet6Address getIpv6Address() {
        return ipv6Address;
    }

    public void setIpv6Address(final Inet6Address address) {
        ipv6Address = address;
    }

    public Inet6Address getIpv6Multicast() {
        return ipv6Multicast;
    }

    public void setIpv6Multicast(final Inet6Address address) {
        ipv6Multicast = address;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(final int port) {
        tcpPort = port;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(final int port) {
        udpPort = port;
    }

    public String getOsgiId() {
        return osgiId;
    }

    public void setOsgiId(final String id) {
        osgiId = id;
    }

    public String getSupportedProtocols() {
        return supportedProtocols;
    }

    public void setSupportedProtocols(final String protocols) {
        supportedProtocols = protocols;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // Null addresses and strings produce no element; addresses are Base64 bytes and strings
        // Base64 UTF-8.
        return XmlFields.write("ipv4Address", ipv4Address, "ipv4Broadcast", ipv4Broadcast, "ipv6Address",
                ipv6Address, "ipv6Multicast", ipv6Multicast, "tcpPort", tcpPort, "udpPort", udpPort, "osgiId",
                osgiId, "supportedProtocols", supportedProtocols);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        // Absent keys keep the current values, so a freshly built message keeps null and 0.
        ipv4Address = XmlFields.readInet(data, "ipv4Address", ipv4Address);
        ipv4Broadcast = XmlFields.readInet(data, "ipv4Broadcast", ipv4Broadcast);
        ipv6Address = XmlFields.readInet(data, "ipv6Address", ipv6Address);
        ipv6Multicast = XmlFields.readInet(data, "ipv6Multicast", ipv6Multicast);
        // A non-numeric port throws NumberFormatException, which ends deserialization with null.
        tcpPort = XmlFields.readInt(data, "tcpPort", tcpPort);
        udpPort = XmlFields.readInt(data, "udpPort", udpPort);
        osgiId = XmlFields.read(data, "osgiId", osgiId);
        supportedProtocols = XmlFields.read(data, "supportedProtocols", supportedProtocols);
    }
}
