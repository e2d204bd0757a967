/*
 * Checks that MultiStreamServerThread, given an accepted socket, reads length-prefixed frames and
 * hands each one to the IRawReceiver together with the peer's address. Each frame is a four-byte
 * big-endian int followed by that many bytes. The thread must end once the peer closes.
 */
package org.ellenix.transport.stream;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.ellenix.transport.IRawReceiver;
import org.ellenix.transport.TransportAddress;

/**
 * Tests for {@link MultiStreamServerThread} over a plain loopback connection.
 */
public class TestMultiStreamServerThread extends TestCase {

    public final void testReadsEveryFrameUntilClose() throws Exception {
        // Both lists are filled on the server thread and read only after join, which orders those
        // writes before the asserts.
        final List<byte[]> received = new ArrayList<byte[]>();
        final List<Object> senders = new ArrayList<Object>();
        final IRawReceiver listener = new IRawReceiver() {
            @Override
            public void receiveData(final Object senderId, final byte[] data) {
                senders.add(senderId);
                received.add(data);
            }
        };
        final InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // client, which connects before accept is called.
        try (ServerSocket ss = new ServerSocket(0, 1, lo); Socket client = new Socket(lo, ss.getLocalPort())) {
            final MultiStreamServerThread t = new MultiStreamServerThread(ss.accept(), listener);
            t.start();
            final DataOutputStream out = new DataOutputStream(client.getOutputStream());
            out.writeInt(3);
            out.write(new byte[] {1, 2, 3});
            out.writeInt(2);
            out.write(new byte[] {4, 5});
            // Closing gives the server thread end of stream right after the second frame, and the
            // thread must then exit.
            client.close();
            t.join(2000);
            assertFalse(t.isAlive());
        }
        assertEquals(2, received.size());
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, received.get(0)));
        assertTrue(Arrays.equals(new byte[] {4, 5}, received.get(1)));
        // The sender id is a TransportAddress built from the address alone, without the client's
        // ephemeral port.
        assertEquals(new TransportAddress(lo), senders.get(0));
    }
}
