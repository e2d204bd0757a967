package org.ellenix.transport.datagram;

import java.util.HashMap;
import java.util.Map;

import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PRELIMINARY! Handler for sending datagram fragments to a
 * {@link DatagramServer}.
 */
public class FragmentHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FragmentHandler.class);

    private DatagramServer ds;

    /** Fragments of one datagram are sent back to back; one older than this lost a fragment. */
    private static final long REASSEMBLY_TIMEOUT = 5000; // ms

    /** Datagrams being restored, by sender and fragment id. */
    private Map<String, FragmentedDatagram> datagrams;

    /**
     * Create a FragmentHandler for a certain {@link DatagramServer}. Sending
     * data to the FragmentHandler effectively sends it to the server.
     * 
     * @param server
     *            the DatagramServer which will receive the restored fragments
     */
    public FragmentHandler(DatagramServer server)
    {
        ds = server;
        datagrams = new HashMap<>();
    }

    /**
     * Receive a fragment from an address. Will collect fragments in memory
     * and only send full datagrams to the {@link DatagramServer}.
     * 
     * @param sender
     *            The sending address
     * @param data
     *            The payload
     * @param fragNumber
     *            The number of the current fragment
     * @param fragCount
     *            The total count of fragments of this packet
     * @param fragId
     *            An identifier which distinguishes different fragments
     */
    public final void receiveFragment(TransportAddress sender,
                                      byte[] data,
                                      byte fragNumber,
                                      byte fragCount,
                                      int fragId)
    {
        FragmentedDatagram fd;
        final String key = sender + "#" + fragId;
        final long now = System.currentTimeMillis();
        datagrams.values().removeIf(d -> now - d.created > REASSEMBLY_TIMEOUT);
        if (datagrams.containsKey(key)) {
            LOGGER.trace("Adding fragment #{} to fragment ID {}", fragNumber, 
                fragId);
            fd = datagrams.get(key);
        } else {
            LOGGER.trace("Creating fragment ID {} from part # {} "
                + "({} fragments total)", fragId, fragNumber, fragCount);
            fd = new FragmentedDatagram(fragCount);
        }
        fd.addPart(fragNumber, data);
        if (fd.isRestored()) {
            byte[] datagram = fd.getRestoredDatagram();
            LOGGER.trace("Fragment {} was restored ({} bytes), passing to "
                + "receiver", fragId, datagram.length);
            ds.getReceiveListener()
                .receiveData(sender, fd.getRestoredDatagram());
            datagrams.remove(key);
        } else
            datagrams.put(key, fd);
    }
}
