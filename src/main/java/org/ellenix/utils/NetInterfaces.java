package org.ellenix.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers around network interfaces.
 */
public final class NetInterfaces {

    private NetInterfaces() {
    }

    /**
     * @param iface
     *            the interface
     * @param unicastOnly
     *            true to leave out multicast addresses
     * @return the addresses bound to the interface, in the order the system lists them
     */
    public static List<InetAddress> getInterfaceInetAddresses(final NetworkInterface iface,
            final boolean unicastOnly) {
        final List<InetAddress> result = new ArrayList<InetAddress>();
        for (InetAddress adr : Collections.list(iface.getInetAddresses())) {
            if (!unicastOnly || !adr.isMulticastAddress()) {
                result.add(adr);
            }
        }
        return result;
    }
}
