/*
 * Builds the broadcast that tells a group about a newly joined agent: the constructor copies the
 * newcomer's transport data out of its HandshakeOffer reply and stamps it with the local agent's
 * group and id. On the wire it is the agent data of AbstractAgentData followed by newAgentId, and
 * deserialization restores it in the same order by calling the superclass first.
 */
package org.ellenix.messaging.types;

import java.util.Map;

import org.ellenix.kor.clientregister.AgentRegister;
import org.ellenix.messaging.XmlFields;

/**
 * Broadcast to the group announcing a new agent and its transport data.
 */
public class BcNewAgent extends AbstractAgentData {

    private String newAgentId;

    public BcNewAgent() {
    }

    /**
     * @param offer
     *            the new agent's reply to a handshake offer
     * @param ar
     *            the local agent register
     */
    public BcNewAgent(final HandshakeOffer offer, final AgentRegister ar) {
        // The offer's source id names the replying newcomer; the local agent's own id goes into
        // the source id further down.
        newAgentId = offer.getSourceId();
        setIpv4Address(offer.getIpv4Address());
        setIpv4Broadcast(offer.getIpv4Broadcast());
        setIpv6Address(offer.getIpv6Address());
        setIpv6Multicast(offer.getIpv6Multicast());
        setTcpPort(offer.getTcpPort());
        setUdpPort(offer.getUdpPort());
        setOsgiId(offer.getOsgiId());
        setSupportedProtocols(offer.getSupportedProtocols());
        setGroupId(ar.getMyGroupId());
        setSourceId(ar.getMyId());
        // TransportDispatcher sends a destination of "BROADCAST" on the datagram transport.
        setDestinationId("BROADCAST");
    }

    public String getNewAgentId() {
        return newAgentId;
    }

    @Override
    public String getTypeSpecificContentAsXML() {
        return super.getTypeSpecificContentAsXML() + XmlFields.write("newAgentId", newAgentId);
    }

    @Override
    public void finishDeserializationFromHashMap(final Map<String, String> data) {
        super.finishDeserializationFromHashMap(data);
        newAgentId = XmlFields.read(data, "newAgentId", newAgentId);
    }
}
