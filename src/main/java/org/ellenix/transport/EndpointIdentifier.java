/*
 * Identifies a listening endpoint by its interface, port and multicast group, any of which may be
 * null; equals, hashCode and toString all read these same three fields.
 */
package org.ellenix.transport;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Objects;

/**
 * Where a transport listens: a network interface, a port (UDP or TCP, depending on the transport)
 * and an optional multicast group. Two identifiers with the same values are equal.
 */
public class EndpointIdentifier {
    private NetworkInterface iface;
    private Integer port;
    private InetAddress multicast;

    public final NetworkInterface getInterface() {
        return iface;
    }

    public final void setInterface(final NetworkInterface newInterface) {
        this.iface = newInterface;
    }

    public final Integer getPort() {
        return port;
    }

    public final void setPort(final Integer newPort) {
        this.port = newPort;
    }

    public final InetAddress getMulticast() {
        return multicast;
    }

    public final void setMulticast(final InetAddress group) {
        this.multicast = group;
    }

    /**
     * Compares all three fields with Objects.equals, so two identifiers that both lack a multicast
     * group can still be equal; because these methods are final, subclasses cannot change the
     * rule.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EndpointIdentifier)) {
            return false;
        }
        final EndpointIdentifier other = (EndpointIdentifier) obj;
        return Objects.equals(iface, other.iface) && Objects.equals(port, other.port)
                && Objects.equals(multicast, other.multicast);
    }

    @Override
    public final int hashCode() {
        // Matches equals; since the setters change these fields, an identifier that is altered
        // while it sits in a HashMap or HashSet can no longer be found there.
        return Objects.hash(iface, port, multicast);
    }

    @Override
    public final String toString() {
        return "EndpointIdentifier[" + (iface == null ? null : iface.getName()) + ", port " + port
                + ", multicast " + multicast + "]";
    }
}
