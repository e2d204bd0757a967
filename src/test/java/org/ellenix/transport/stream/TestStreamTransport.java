/*
 * Tests StreamTransport on the loopback interface. Endpoints are bound through
 * addConnectionEndpoint with an EndpointIdentifier that names the interface and the port. The
 * transport runs on a thread of its own, and shutdown must end that thread. A second test checks
 * that a failed bind leaves no connected identifiers and that the same identifier binds once the
 * port is free.
 */
package org.ellenix.transport.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

import junit.framework.TestCase;

import org.ellenix.messaging.MockMessage;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;

/**
 * Tests for {@link StreamTransport} on the loopback interface.
 */
public class TestStreamTransport extends TestCase {
    private static final int TEST_PORT = 12621;

    /**
     * Looks up the interface that holds 127.0.0.1. Each call builds a new identifier, so the two
     * transports in testTakenPort never share one object.
     */
    private static EndpointIdentifier loopback(final int port) throws IOException {
        final EndpointIdentifier id = new EndpointIdentifier();
        id.setInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
        id.setPort(port);
        return id;
    }

    public final void testSendAndReceive() throws Exception {
        final StreamTransport st = new StreamTransport();
        final MockListener receiver = new MockListener();
        st.registerReceiveCallBack(receiver);
        st.addConnectionEndpoint(loopback(TEST_PORT));
        final Thread t = new Thread(st);
        t.start();

        final MockMessage msg = new MockMessage();
        msg.setDestinationAddress(new TransportAddress(InetAddress.getByName("127.0.0.1"), TEST_PORT));
        // What must reach the receiver is the message's serialized form, which is why the check
        // below compares against getSerialized.
        st.send(msg);
        // Up to 100 polls at 20 ms, about two seconds.
        for (int i = 0; i < 100 && receiver.payload == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(Arrays.equals(msg.getSerialized(), receiver.payload));

        st.shutdown();
        // Waits up to two seconds; isAlive then shows whether shutdown made run return.
        t.join(2000);
        assertFalse(t.isAlive());
    }

    /** A taken port throws and leaves nothing bound, so a retry on a free port succeeds. */
    public final void testTakenPort() throws Exception {
        final StreamTransport first = new StreamTransport();
        first.registerReceiveCallBack(new MockListener());
        first.addConnectionEndpoint(loopback(TEST_PORT + 1));

        final StreamTransport second = new StreamTransport();
        second.registerReceiveCallBack(new MockListener());
        final EndpointIdentifier id = loopback(TEST_PORT + 1);
        try {
            second.addConnectionEndpoint(id);
            fail("bound a taken port");
        } catch (IOException e) {
            // The failed bind must not leave a half-registered endpoint in the transport.
            assertTrue(second.getConnectedIdentifiers().isEmpty());
        }
        first.shutdown();
        // The identifier that failed is reused as it stands, so a failed bind must leave it fit
        // for a later bind on the freed port.
        second.addConnectionEndpoint(id);
        assertEquals(1, second.getConnectedIdentifiers().size());
        second.shutdown();
    }
}
