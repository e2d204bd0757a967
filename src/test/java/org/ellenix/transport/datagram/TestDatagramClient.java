/*
 * Checks DatagramClient against a DatagramServer running on its own thread, testing that the bytes
 * handed to send arrive unchanged at the server's receive listener. Each test starts the server
 * thread and pauses so it is listening before the client sends. It pauses again so delivery can
 * finish, then compares the listener's payload with what was sent. The unicast test sends to
 * loopback, and the other test sends to the broadcast address and then to a multicast group, both
 * on one server.
 */
package org.ellenix.transport.datagram;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

/**
 * Tests for {@link DatagramClient}.
 */
public class TestDatagramClient extends TestCase
{
    /** Time in milliseconds to wait for threads. */
    private static final int SLEEP_TIMER = 500;
    /** UDP  port number under which the server is started. */
    private static final int TEST_PORT = 54545;
    
    @Test
    public final void testSendUnicast() throws IOException,
                                       InterruptedException
    {
        final int port = TEST_PORT;
        final Random rnd = new Random();
        final InetSocketAddress isa =
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
             
        final DatagramServer server = new DatagramServer(isa);
        final MockListener receiver = new MockListener();
        server.setReceiveListener(receiver);
        final DatagramClient client = new DatagramClient();
        final Thread serverThread = new Thread(server);
        serverThread.start();
        // Without this pause the datagram could be sent before the server thread is receiving, and
        // UDP would drop it without any error.
        Thread.sleep(SLEEP_TIMER);

        // 255 random bytes, well below the 500-byte MAX_FRAG_SIZE of the transport.
        final byte[] payload = new byte[255];
        rnd.nextBytes(payload);

        TransportAddress destination = null;
        try {
            destination
                = new TransportAddress(isa.getAddress(), isa.getPort());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        client.send(destination, payload);

        // Gives the server thread time to receive the datagram and store it in the listener before
        // the payload is read.
        Thread.sleep(SLEEP_TIMER);

        final byte[] rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));
        server.shutdown();
    }
    @Test
    public final void testMulticastBroadcast() throws UnknownHostException,
                                           InterruptedException,
                                           SocketException 
    {
        final Random rnd = new Random();
        // One above TEST_PORT, so this server does not take the unicast test's port.
        final int port = TEST_PORT + 1;
        final InetAddress group = 
            InetAddress.getByName(DatagramServer.DEFAULT_MULTICAST_GROUP);
        final InetSocketAddress isa =
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);

        // This constructor takes the group, as DatagramTransport does for multicast endpoints, and
        // the test expects this one server to receive both the broadcast and the multicast send
        // below.
        final DatagramServer server = new DatagramServer(group, port);
        final MockListener receiver = new MockListener();
        server.setReceiveListener(receiver);
        final DatagramClient client = new DatagramClient();
        final Thread serverThread = new Thread(server);
        serverThread.start();
        Thread.sleep(SLEEP_TIMER);


        // Test broadcast:
        byte[] payload = new byte[255];
        rnd.nextBytes(payload);

        TransportAddress destination = null;
        try {
            // The limited broadcast address on the server's port.
            destination
                = new TransportAddress(
                    InetAddress.getByName("255.255.255.255"), isa.getPort());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        client.send(destination, payload);

        Thread.sleep(SLEEP_TIMER);

        byte[] rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));

        // Test multicast
        destination.setIpAddress(group);
        // 16 bytes differ in length from the 255-byte broadcast payload, so a listener still
        // holding the earlier payload fails the comparison.
        payload = new byte[16];
        rnd.nextBytes(payload);
        client.send(destination, payload);

        Thread.sleep(SLEEP_TIMER);

        rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));
    }
}
