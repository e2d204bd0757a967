package org.ellenix.transport.datagram;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restore fragmented UDP datagrams. The assembled parts of the datagram can
 * be retrieved with {@link #getRestoredDatagram()}.
 */
public class FragmentedDatagram
{
    private byte[] buf;

    /** Which positions have arrived. */
    private final boolean[] received;

    /** Creation time, so a datagram that lost a fragment can be dropped. */
    final long created = System.currentTimeMillis();

    private int expectedParts;

    private boolean restored;

    private int datagramLength; // in Bytes

    private static final Logger LOGGER =
        LoggerFactory.getLogger(FragmentedDatagram.class);

    /**
     * Holder instance for fragmented datagrams.
     * 
     * @param totalParts
     *            How many fragments will this datagram be divided into?
     */
    public FragmentedDatagram(int totalParts)
    {
        buf = new byte[Math.max(totalParts, 0)
            * DatagramTransport.MAX_FRAG_SIZE];
        received = new boolean[Math.max(totalParts, 0)];
        restored = false;
        expectedParts = totalParts;
        datagramLength = 0;
    }

    /**
     * Add a fragment to the fragmented datagram. Each fragment is placed at its
     * position; a position that has already arrived is ignored.
     * 
     * @param position
     *            The position of the fragment, from 0.
     * 
     * @param data
     *            The data to be added
     */
    public final void addPart(int position, byte[] data)
    {
        int bufLength = buf.length;
        int dataLength = data.length;
        int offset = position * DatagramTransport.MAX_FRAG_SIZE;
        if (position < 0 || position >= received.length || received[position]
                || bufLength < offset + dataLength) {
            LOGGER.debug("trying to add fragment but position is repeated or "
                + "length would exceed expected size.");
            return;
        }
        System.arraycopy(data, 0, buf, offset, data.length);
        received[position] = true;
        expectedParts--;
        datagramLength = Math.max(datagramLength, offset + data.length);

        if (expectedParts <= 0)
            restored = true;
    }

    /**
     * Check if this datagram was completely restored from the collected
     * fragments, in other words: if all fragments were received.
     * 
     * @return Boolean value whether datagram is restored
     */
    public final boolean isRestored()
    {
        return restored;
    }

    /**
     * Get the restored datagram piece together from the assembled fragments.
     * 
     * @return The fragment assembly, or null if the fragments have not been
     *         fully received (see {{@link #isRestored()})
     */
    public final byte[] getRestoredDatagram()
    {
        if (!restored)
            return null;

        return Arrays.copyOf(buf, datagramLength);
    }
}
