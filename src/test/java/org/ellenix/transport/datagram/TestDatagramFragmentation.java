package org.ellenix.transport.datagram;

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
 * Tests {@link DatagramClient} that jumps into fragmentation mode when sending 
 * too large datagrams.
 */
public class TestDatagramFragmentation extends TestCase
{
    
    @Test
    public void testFragmentedDatagrams()
        throws SocketException, UnknownHostException, InterruptedException 
    {
        final Random rnd = new Random();
        final InetSocketAddress isa =
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 12345);
        final MockListener receiver = new MockListener();
        final DatagramServer server = new DatagramServer(isa);
        server.setReceiveListener(receiver);
        final Thread serverThread = new Thread(server);
        serverThread.start();

        final DatagramClient client = new DatagramClient();
        byte[] payload = new byte[49999];
        rnd.nextBytes(payload);

        // random payload of 49999 bytes
        TransportAddress destination = null;
        try {
            destination
                = new TransportAddress(isa.getAddress(), isa.getPort());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        client.send(destination, payload);

        Thread.sleep(500);

        byte[] rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));

        // same size, constant content
        Arrays.fill(payload, (byte) 0xAB);
        client.send(destination, payload);

        Thread.sleep(500);

        rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));

        // random payload of 50001 bytes
        payload = new byte[50001];
        rnd.nextBytes(payload);
        client.send(destination, payload);

        Thread.sleep(500);

        rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));

        // same size, constant content
        Arrays.fill(payload, (byte) 0xAB);
        client.send(destination, payload);

        Thread.sleep(500);

        rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));

        // random payload of 50000 bytes
        payload = new byte[50000];
        rnd.nextBytes(payload);
        client.send(destination, payload);

        Thread.sleep(500);

        rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));

        // same size, constant content
        Arrays.fill(payload, (byte) 0xAB);
        client.send(destination, payload);

        Thread.sleep(500);

        rcvMsg = receiver.payload;
        assertTrue(rcvMsg != null);
        assertTrue(Arrays.equals(payload, rcvMsg));
        
        server.shutdown();
    }
}
