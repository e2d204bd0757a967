/*
 * Carries a client's registration with its agent in both directions. The client fills in the
 * client fields (its id, model, OSGi id, addresses and TCP port). In the reply, the agent adds its
 * own id, addresses and ports, plus the address of the client's KOR subtree. All twelve fields are
 * written to XML in one call and read back in the same order, each under its own field name.
 */
package org.ellenix.messaging.types;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Map;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.XmlFields;

/**
 * Registers a client with its agent: the request carries the client's model and transport data,
 * the reply the agent's data and the client's KOR subtree.
 */
public class RegisterClient extends Message {

    /**
     * Set by the one-argument constructor or by setClientId; the no-argument constructor leaves it
     * null until setClientId or deserialization fills it.
     */
    private String clientId;
    private String modelId;
    private String clientOsgiId;
    /**
     * Typed as Inet4Address and Inet6Address, so the IPv4 and IPv6 addresses are kept apart and
     * each needs its own field.
     */
    private Inet4Address clientIpv4Address;
    private Inet6Address clientIpv6Address;
    /**
     * Ports are plain ints and read 0 while unset.
     */
    private int clientTcpPort;
    private String agentId;
    private Inet4Address agentIpv4Address;
    private Inet6Address agentIpv6Address;
    private int agentUdpPort;
    private int agentTcpPort;
    /**
     * Filled in by the agent for its reply: the KOR address under which the client's knowledge
     * lies.
     */
    private String clientKnowledgeAddress;

    public RegisterClient() {
    }

    public RegisterClient(final String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String id) {
        clientId = id;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(final String id) {
        modelId = id;
    }

    public String getClientOsgiId() {
        return clientOsgiId;
    }

    public void setClientOsgiId(final String id) {
        clientOsgiId = id;
    }

    public Inet4Address getClientIpv4Address() {
        return clientIpv4Address;
    }

    public void setClientIpv4Address(final Inet4Address address) {
        clientIpv4Address = address;
    }

    public Inet6Address getClientIpv6Address() {
        return clientIpv6Address;
    }

    public void setClientIpv6Address(final Inet6Address address) {
        clientIpv6Address = address;
    }

    public int getClientTcpPort() {
        return clientTcpPort;
    }

    public void setClientTcpPort(final int port) {
        clientTcpPort = port;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(final String id) {
        agentId = id;
    }

    public Inet4Address getAgentIpv4Address() {
        return agentIpv4Address;
    }

    public void setAgentIpv4Address(final Inet4Address address) {
        agentIpv4Address = address;
    }

    public Inet6Address getAgentIpv6Address() {
        return agentIpv6Address;
    }

    public void setAgentIpv6Address(final Inet6Address address) {
        agentIpv6Address = address;
    }

    public void setAgentUdpPort(final int port) {
        agentUdpPort = port;
    }

    public int getAgentTcpPort() {
        return agentTcpPort;
    }

    public void setAgentTcpPort(final int port) {
        agentTcpPort = port;
    }

    public String getClientKnowledgeAddress() {
        return clientKnowledgeAddress;
    }

    public void setClientKnowledgeAddress(final String address) {
        clientKnowledgeAddress = address;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        // Address fields are passed as InetAddress objects and ports as ints; every name used here
        // must match the key read in finishDeserializationFromHashMap.
        return XmlFields.write("clientId", clientId, "modelId", modelId, "clientOsgiId", clientOsgiId,
                "clientIpv4Address", clientIpv4Address, "clientIpv6Address", clientIpv6Address, "clientTcpPort",
                clientTcpPort, "agentId", agentId, "agentIpv4Address", agentIpv4Address, "agentIpv6Address",
                agentIpv6Address, "agentUdpPort", agentUdpPort, "agentTcpPort", agentTcpPort,
                "clientKnowledgeAddress", clientKnowledgeAddress);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        // Reads every field written above under the same key; a key renamed on only one side
        // breaks the round trip for that field.
        clientId = XmlFields.read(data, "clientId", clientId);
        modelId = XmlFields.read(data, "modelId", modelId);
        clientOsgiId = XmlFields.read(data, "clientOsgiId", clientOsgiId);
        clientIpv4Address = XmlFields.readInet(data, "clientIpv4Address", clientIpv4Address);
        clientIpv6Address = XmlFields.readInet(data, "clientIpv6Address", clientIpv6Address);
        clientTcpPort = XmlFields.readInt(data, "clientTcpPort", clientTcpPort);
        agentId = XmlFields.read(data, "agentId", agentId);
        agentIpv4Address = XmlFields.readInet(data, "agentIpv4Address", agentIpv4Address);
        agentIpv6Address = XmlFields.readInet(data, "agentIpv6Address", agentIpv6Address);
        agentUdpPort = XmlFields.readInt(data, "agentUdpPort", agentUdpPort);
        agentTcpPort = XmlFields.readInt(data, "agentTcpPort", agentTcpPort);
        clientKnowledgeAddress = XmlFields.read(data, "clientKnowledgeAddress", clientKnowledgeAddress);
    }
}
