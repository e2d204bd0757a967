package org.ellenix.transport.datagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.Message;
import org.ellenix.statistic.TrafficCounter;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UDP/IP unicast/multicast client.
 * 
 * <h1>Fragmen messages</h1>
 * 
 * Messages bigger than maxUnfragmentedBytes will be fragmented into several packets. Fragments will
 * be marked with an additional header byte and originate from an incrementing value, able to
 * identify all bytes of the same message.
 * 
 * At receiver side, fragmented messages are re-assembled.
 * 
 */
public class DatagramClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatagramClient.class);

    /**
     * Socket used to connect to a remote computer.
     */
    private DatagramSocket socket;

    /**
     * Packet to send over the socket.
     */
    private DatagramPacket packet;

    /** Maximum size a payload may have to be sent unfragmented to guarantee always unfragmented arrival. */
    private final int maxUnfragmentedBytes = DatagramTransport.MAX_FRAG_SIZE;

    /**
     * If a packet consists of only one fragment, set a one byte fragment header to all packets of
     * the message, in order to indicate fragmentation. This flag will be set to packets on place of
     * the actual payload's first byte in the fragment's header to indicate fragmentation.
     */
    public static final byte FRAGMENT_FLAG = 0x11; // 00010001b=17d

    /** Counter used by sender to have a unique id until it flips back to 0. */
    private int fragmentId;

    /**
     * Instantiate a new unicast or multicast client datagram client. It doesn't bind to any
     * address/port, it'll take any free.
     */
    public DatagramClient() {
        Random rnd = new Random();
        // Masked to 0..255, and kept there after each message, so each client's fragment ids start
        // at a random point.
        fragmentId = rnd.nextInt() & 0x000000FF;
    }

    /**
     * Send data packet to the destination specified.
     * 
     * @param destination
     *            Where the message shall go to.
     * @param payload
     *            Data packet to send to the destination.
     * 
     * @return true if the message sent successfully, false otherwise.
     */
    public final synchronized boolean send(final TransportAddress destination, final byte[] payload) {
        // check if the datagram is serializable(not a multicast output)
        // get the ip address and port get message, set up datagram packet, and
        // send
        // if host is not reachable, exception will be caught.
        if ((payload == null) || (destination == null)) {
            LOGGER.debug("Message payload or destination was null, cannot send.");
            return false;
        }
        try {
            // A TransportAddress built without a port has a null port and cannot be sent to.
            if ((destination.getIpAddress() == null) || (destination.getPort() == null)) {
                LOGGER.debug("Destination address or port null or invalid value, message wasn't sent");
                return false;
            }
            InetAddress address = destination.getIpAddress();
            int port = destination.getPort();
            // creating a socket
            socket = new DatagramSocket();

            try { // try deserializing to log message type
                // Deserialized only for the trace log; the result and any failure leave the
                // sending below unaffected.
                Message msg = MessageHandler.deserializeFromByteArray(payload);
                LOGGER.trace("payload is de-serializable before sending: {}", msg.getClass().getSimpleName());
            } catch (Exception e) {
                LOGGER.trace("payload is not de-serializable before sending");
            }

            // Fragment messages if the payload is bigger than maxUnfragmentedBytes.
            if (payload.length > maxUnfragmentedBytes) { // fragment message
                // Ceiling division, e.g. 1201 bytes: 1201 / 500 = 2, remainder 201, so 3 fragments
                // of 500, 500 and 201 bytes.
                int fragmentCount = payload.length / maxUnfragmentedBytes; // integer division
                if ((payload.length % maxUnfragmentedBytes) != 0) {
                    fragmentCount++;
                }

                LOGGER.trace("Fragmenting message of {} bytes into {} fragments", payload.length,
                        fragmentCount);

                byte[] fragment;
                byte[] header;
                int remainingBytes = payload.length;
                // Each fragment carries the header [flag, index, count, id high, id low]; index
                // and count take one byte each.
                for (int i = 0; i < fragmentCount; i++) {

                    /* If the message consists of only one fragment, we want to indicate
                     * fragmentation anyway. Fragmentation is indicated by a Fragment Flag in the very
                     * first byte. If this header byte is needed, it'll be produced in this if-else
                     * statement. */
                    if ((payload[0] == FRAGMENT_FLAG) || (i == FRAGMENT_FLAG)) {
                        // If the first byte is already 17d, we need to bring actual payload
                        // to a second fragment flag position as the first fragment flag indicates
                        // fragmentation. This fragment flag is not present for non-fragmented
                        // readings.
                        header = new byte[6];
                        // The server removes one flag whenever the first two bytes both equal it,
                        // so fragment index 17, which equals the flag value, needs the extra flag
                        // in front to survive.
                        header[0] = FRAGMENT_FLAG; // tell that there is a fragment
                        header[1] = FRAGMENT_FLAG;
                        header[2] = (byte) (i & 0xff); // tell which fragment -> first
                        // fragment is 0
                        header[3] = (byte) (fragmentCount & 0xff);
                        // fragmentId never leaves 0..255, so this high byte is always 0.
                        header[4] = (byte) ((fragmentId >> 8) & 0xff); // reading count high
                        header[5] = (byte) (fragmentId & 0xff); // reading count low

                    } else { // If first byte of actual payload isn't set,
                        // there is no need to bring actual payload to a second byte
                        header = new byte[5];
                        header[0] = FRAGMENT_FLAG; // tell that there is a fragment
                        header[1] = (byte) (i & 0xff); // tell which fragment -> first
                        // fragment is 0
                        header[2] = (byte) (fragmentCount & 0xff);
                        header[3] = (byte) ((fragmentId >> 8) & 0xff); // reading count high
                        header[4] = (byte) (fragmentId & 0xff); // reading count low

                    }
                    // copy header to byte array of fragment's size and copy fragmented data
                    if (remainingBytes >= maxUnfragmentedBytes) { // full fragment
                        // Fragment i copies payload bytes from i * 500; with 1201 bytes, fragment
                        // 2 starts at 1000 and takes the last 201.
                        fragment = Arrays.copyOf(header, header.length + maxUnfragmentedBytes);
                        System.arraycopy(payload, i * maxUnfragmentedBytes, fragment,
                                header.length, maxUnfragmentedBytes);
                    } else { // that's last fragment with less bytes
                        fragment = Arrays.copyOf(header, header.length + remainingBytes);
                        System.arraycopy(payload, i * maxUnfragmentedBytes, fragment,
                                header.length, remainingBytes);
                    }
                    // Goes negative after the last fragment; it is not read after the loop.
                    remainingBytes -= maxUnfragmentedBytes;

                    packet = new DatagramPacket(fragment, fragment.length, address, port);
                    LOGGER.trace("Sending {} bytes to {}:{}", packet.getLength(), address, port);
                    LOGGER.trace("fragment #{} of {}; id: {}", i, fragmentCount, fragmentId);
                    // try to send the message
                    socket.send(packet);
                    TrafficCounter.incrementOutgoingCounter(packet.getLength());
                }
                // Advanced once per message, so all fragments of one message share an id; after
                // 255 it returns to 0.
                fragmentId++;
                fragmentId &= 0xff; // guarantee being in range of byte, no negatives
            } else { // message's too small to be fragmented
                // Sent without a header; at most 500 bytes go out in one datagram.
                packet = new DatagramPacket(payload, payload.length, address, port);
                LOGGER.trace("Sending {} bytes to {}:{}", packet.getLength(), address, port);
                // try to send the message
                socket.send(packet);
                TrafficCounter.incrementOutgoingCounter(packet.getLength());
            }

            return true;
        } catch (UnknownHostException e) {
            // All hosts should be known.
            LOGGER.error("Target ip could not be determined");
            return false;
        } catch (IOException e) {
            LOGGER.error("I/O error while trying to send a packet: {}", e.getMessage());
            return false;
        } catch (IllegalArgumentException e) {
            LOGGER.error("Target address null or port out of range {}", e.getMessage());
            return false;
        } finally {
            // A new socket is opened per send and closed here on every path.
            if (socket != null) {
                socket.close();
            }
        }
    }
}
