/*
 * Tests StreamServer on fixed loopback ports. One test sends a single length-prefixed frame over
 * TLS through the client socket factory from SslConfig. The other checks that binding fails on a
 * taken port and works again once the holder shuts down.
 */
package org.ellenix.transport.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

import junit.framework.TestCase;

import org.ellenix.transport.MockListener;
import org.ellenix.utils.SslConfig;

/**
 * Tests for {@link StreamServer}.
 */
public class TestStreamServer extends TestCase {
    private static final int TEST_PORT = 12601;

    public final void testReceiveOverTls() throws Exception {
        final InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), TEST_PORT);
        final StreamServer server = new StreamServer(isa);
        final MockListener receiver = new MockListener();
        server.setReceiveListener(receiver);
        new Thread(server).start();
        // The frame on the TLS socket has the same shape as on plain sockets, a four-byte length
        // and then the bytes. The TLS handshake runs on the first write.
        try (SSLSocket socket = (SSLSocket) SslConfig.getS2cFactory().createSocket(isa.getAddress(), TEST_PORT)) {
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(4);
            out.write(new byte[] {9, 8, 7, 6});
            // Pushes the record out while the socket is still open, so the server can read it
            // before the try block closes the socket.
            out.flush();
            for (int i = 0; i < 50 && receiver.payload == null; i++) {
                Thread.sleep(20);
            }
            assertTrue(Arrays.equals(new byte[] {9, 8, 7, 6}, receiver.payload));
        } finally {
            server.shutdown();
        }
    }

    public final void testTakenPortThrowsAndShutdownFreesIt() throws Exception {
        final InetSocketAddress isa = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), TEST_PORT + 1);
        final StreamServer server = new StreamServer(isa);
        try {
            // The constructor binds at once, so a second server on the same address throws
            // IOException here.
            new StreamServer(isa);
            fail("bound a taken port");
        } catch (IOException e) {
            // expected
        }
        server.shutdown();
        // Binding again after shutdown shows the port was released. This server is shut down
        // straight away so the port is free for later runs.
        new StreamServer(isa).shutdown();
    }
}
