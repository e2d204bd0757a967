/*
 * Checks DatagramServer on its own. The test sends a random 15-byte datagram from a plain
 * DatagramSocket to a server bound on loopback, then after a short wait checks that the server's
 * receive listener holds exactly those bytes.
 */
package org.ellenix.transport.datagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

import org.ellenix.transport.MockListener;
import org.junit.Test;

/**
 * Tests for {@link DatagramServer}.
 */
public class TestDatagramServer extends TestCase
{

    /** Time in milliseconds to wait for threads. */
    private static final int SLEEP_TIMER = 100;
    /** UDP  port number under which the server is started. */
    private static final int TEST_PORT = 54533;

    @Test
    public final void testReceive() throws IOException, InterruptedException
    {
        final int port = TEST_PORT;
        final Random rnd = new Random();
        final InetSocketAddress isa =
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
             
        final DatagramServer server = new DatagramServer(isa);
        final MockListener receiver = new MockListener();

        server.setReceiveListener(receiver);
        final Thread serverThread = new Thread(server);
        serverThread.start();
        DatagramSocket socket;
        // Created without an address, so it binds an ephemeral local port rather than the server's
        // port.
        socket = new DatagramSocket();

        final byte[] payload = new byte[15];
        rnd.nextBytes(payload);

        // Sending a raw packet leaves DatagramClient out, so only the server's receive path is
        // checked.
        final DatagramPacket packet = new DatagramPacket(payload, payload.length);
        packet.setAddress(isa.getAddress());
        packet.setPort(isa.getPort());
        socket.send(packet);

        // 100 ms for the server thread to receive the packet and hand it to the listener before
        // the assertions read it.
        Thread.sleep(SLEEP_TIMER);

        final byte[] rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));
        
        socket.close();
        server.shutdown();
    }
}
