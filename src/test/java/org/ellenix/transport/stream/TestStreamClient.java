/*
 * Runs a StreamServer on a fixed loopback port and checks that StreamClient delivers a payload to
 * it. It also checks that send reports false, rather than throwing, when nothing listens.
 */
package org.ellenix.transport.stream;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import junit.framework.TestCase;

import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;

/**
 * Tests for {@link StreamClient}.
 */
public class TestStreamClient extends TestCase {
    private static final int TEST_PORT = 12611;

    /** The TCP port, when set, wins over the port. */
    public final void testSendToTcpPort() throws Exception {
        final InetAddress lo = InetAddress.getByName("127.0.0.1");
        final StreamServer server = new StreamServer(new InetSocketAddress(lo, TEST_PORT));
        final MockListener receiver = new MockListener();
        server.setReceiveListener(receiver);
        new Thread(server).start();
        try {
            final TransportAddress destination = new TransportAddress(lo, TEST_PORT + 1);
            // No listener sits on the plain port, TEST_PORT + 1, so delivery can only succeed if
            // this TCP port, 12611, is the one used.
            destination.setTcpPort(TEST_PORT);
            final byte[] payload = new byte[] {1, 2, 3, 4, 5, 6};
            assertTrue(new StreamClient().send(destination, payload));
            // Polls up to 50 times at 20 ms, about one second, for the server's listener to record
            // the payload.
            for (int i = 0; i < 50 && receiver.payload == null; i++) {
                Thread.sleep(20);
            }
            assertTrue(Arrays.equals(payload, receiver.payload));
            assertEquals(new TransportAddress(lo), receiver.sourceId);
        } finally {
            server.shutdown();
        }
    }

    public final void testSendToClosedPortFails() throws Exception {
        final TransportAddress destination = new TransportAddress(InetAddress.getByName("127.0.0.1"), TEST_PORT + 2);
        // Nothing in this test binds TEST_PORT + 2, so the connection is refused and send must
        // return false.
        assertFalse(new StreamClient().send(destination, new byte[] {1}));
    }
}
