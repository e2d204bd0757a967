package org.ellenix.transport.datagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.lang3.ArrayUtils;
import org.ellenix.config.DssosGlobals;
import org.ellenix.statistic.TrafficCounter;
import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.TransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Listens for incoming multicast or unicast packets and offers them to the super dispatcher. */
public class DatagramServer implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatagramServer.class);
    /**
     * Same server instance is used for listening on unicast & multicast.
     */
    private MulticastSocket socket;

    /** Incoming data. */
    private DatagramPacket packet;

    /** Simple fragment housekeeping. */
    private FragmentHandler fh;

    /** Signal server to terminate. */
    private boolean shutdown;

    /** Time to wait at receiving. */
    public static final int DEFAULT_TIMEOUT = 0;

    /**
     * Default multicast group. Either comes from config file or is officially free address 230.0.0.1
     * Multicast group IPv4 addresses must be in the range 224.0.0.0/4 to 239.255.255.255.
     */
    public static final String DEFAULT_MULTICAST_GROUP = DssosGlobals.getProperty("multicast.group",
            "230.0.0.1");

    /**
     * Object to call on data arrival.
     */
    private IRawReceiver listener;

    /**
     * DatagramServer supports multicast group listening, so we want to specify the multicast group.
     * 
     * @param multicastGroup
     *            Multicast group to join.
     * @param port
     *            Port to accept datagrams.
     */
    public DatagramServer(final InetAddress multicastGroup, final int port) {
        if (multicastGroup != null) {
            try {
                // MulticastSocket enables address reuse before binding, so several servers on one
                // host can share the port.
                socket = new MulticastSocket(port);
                // the command below requires a multicast-class ip-address or an
                // IOException will be thrown
                socket.joinGroup(multicastGroup);
                socket.setBroadcast(true);
                LOGGER.debug("Joined group {}", multicastGroup);
            } catch (IOException e) {
                // A failed join keeps the bound socket, so the server still receives unicast
                // datagrams on the port.
                LOGGER.info("Could not join multicast group {}: {}", multicastGroup, e.getMessage(), e);
            }

        }
        // With a null group no socket exists and receive() returns at once.
        init();
    }

    public DatagramServer(final InetSocketAddress socketAddress) throws SocketException {
        try {
            if (socketAddress != null) {

                socket = new MulticastSocket(socketAddress);
            } else {
                LOGGER.warn("Cannot create socket, the specified socketaddress was null");
            }
            // A timeout of 0 makes receive() block until a datagram arrives or the socket is
            // closed.
            socket.setSoTimeout(DEFAULT_TIMEOUT);
        } catch (IOException e) {
            LOGGER.warn("Could not create multicast socket {}: {}", socketAddress, e.getMessage(), e);
            throw new RuntimeException("Could not create multicast socket, not able to continue.");
        }
        init();
    }

    /**
     * Initialize some basic data for both constructors of the server.
     */
    private void init() {
        // init() members in the group even if no multicast address given.
        byte[] buffer = new byte[1000];
        // 1000 bytes covers the largest fragment, 500 payload bytes plus a 6-byte header; longer
        // datagrams are cut to the buffer size.
        packet = new DatagramPacket(buffer, buffer.length);
        shutdown = false;
        listener = null;
        fh = new FragmentHandler(this);
        if (socket != null) {
            LOGGER.info("Socket bound to {}:{}", socket.getLocalAddress(), socket.getLocalPort());
        } else {
            LOGGER.warn("Server socket could not be created");
        }
    }

    /**
     * Sets the receiving listener for the receive() method.
     * 
     * @param receiver
     *            this listener implements the receiveData() method to get the data received by
     *            receive().
     */
    public final void setReceiveListener(final IRawReceiver receiver) {
        this.listener = receiver;
    }

    /**
     * @return currently set receive listener
     */
    public final IRawReceiver getReceiveListener() {
        return listener;
    }

    /**
     * Load data received into the previously saved datagrampacket.
     */
    public final void receive() {
        try {
            // if socket is null, do not proceed.
            if (socket == null) {
                return;
            }
            if (listener == null) {
                return;
            }

            // Wait for data; the reused packet gets its full buffer length back first.
            packet.setLength(packet.getData().length);
            // Without that reset, a short datagram would shrink the length and later longer ones
            // would be cut off.
            socket.receive(packet);
            InetAddress sourceAddress = packet.getAddress();
            // Built from the sender's IP only; it carries no port.
            TransportAddress source = new TransportAddress(sourceAddress);

            // Copy the received bytes.
            byte[] payload = ArrayUtils.subarray(packet.getData(), packet.getOffset(),
                    packet.getLength());

            // count received bytes
            int lengthReceived = packet.getLength() - packet.getOffset();
            // The packet was built with offset 0, so this equals the datagram length.
            LOGGER.trace("Processing {} byte packet from {}", lengthReceived, sourceAddress);
            TrafficCounter.incrementIncomingCounter(lengthReceived);

            // - Receiving fragmented readings
            if (payload.length > 5) { // not even a fragment

                // remove first byte if fragment flag is doubled, meaning that
                // there is also second 'fragment' in readings header; see comments in send()
                // method
                if ((payload[0] == DatagramClient.FRAGMENT_FLAG)
                        && (payload[1] == DatagramClient.FRAGMENT_FLAG)) {
                    // Two leading flags mark a six-byte header; dropping one leaves the five-byte
                    // layout read below.
                    payload = ArrayUtils.subarray(payload, 1, payload.length);
                }

                // ad-hoc checking if readings are fragmented or not at all
                if (payload[0] == DatagramClient.FRAGMENT_FLAG) { // fragment found
                    // check which fragment it is, how many fragments will follow
                    byte fragment = payload[1];
                    byte totalFrags = payload[2];
                    int headerId = payload[3] & 0xff; // unsigned integer of the byte
                    // Combines id high and low into 0..65535.
                    headerId = (headerId << 8) | (payload[4] & 0xff); // building 16 bit unsigned

                    // reading count, msb first
                    // building unique reading id based on the following:
                    // number of ip-address byte (not cyclically but summed up!) modulo 15 left
                    // shifted 16 bits (not bytes!) and added to the 16 bit string built
                    // above. This allows for 16x 16bit integers. Appending four digits in
                    // binary (=hex)
                    int sum = 0;
                    for (byte b : packet.getAddress().getAddress()) {
                        sum += b;
                    }
                    // this might cause collision when someone takes 2.0.1.2 and 2.0.2.1. It's
                    // only a cheap mechanism. The 16th
                    sum %= 15; // bit of the sum is always 0
                    int fragId = sum << 16;
                    fragId += headerId;

                    LOGGER.trace("Received fragment {}/{} of fragment id {}", fragment, totalFrags,
                            fragId);

                    // place fragment without header
                    fh.receiveFragment(source,
                            ArrayUtils.subarray(payload, 5, payload.length),
                            fragment, totalFrags, fragId);
                    // Fragments go to the fragment handler without their five header bytes; the
                    // listener is not called on this path.
                    return;
                }
                try {
                    // Unfragmented payloads of more than 5 bytes reach the listener whole; shorter
                    // datagrams are dropped below.
                    listener.receiveData(new TransportAddress(sourceAddress), payload);
                } catch (NullPointerException npe) {
                    // Receiver did not implement the listener or did not register
                    // the callback properly.
                    LOGGER.debug(npe.getMessage());
                }
            } else {
                LOGGER.debug("Received packet of only {} byte, this cannot be a ellenix packet", payload.length);
            }
        } catch (SocketTimeoutException e) {
            // Timeout active
            LOGGER.debug("Socket timed out without receiving a datagram.");
        } catch (IOException e) {
            // shutdown() closes the socket, which makes a blocked receive throw; that expected
            // case is not logged.
            if (!socket.isClosed()) {
                LOGGER.info("I/O exception while listening on socket: {}", e.getMessage(), e);
            }
        }

    }
    
    /** Receive data in an infinite loop, terminated by shutdown(). */
	@Override
	public final void run() {
        while (!shutdown) {
        	if (listener == null) {
        		LOGGER.warn("Won't start receiving messages, no listener registered, try calling setMessageListener() before.");
        		continue;
        	}
        	receive();
        }		
	}

    /** End receiving by terminating the loop and closing the multicast socket. */
    public final void shutdown() {
        LOGGER.debug("Shutting down DatagramServer {}:{}", socket.getLocalAddress(),
                socket.getLocalPort());
        // The flag is set before closing so run() ends once the interrupted receive() returns.
        shutdown = true;
        socket.close();
    }
}
