/*
 * Checks fragmentation end to end and the reassembly rules of FragmentHandler and
 * FragmentedDatagram. The first test sends payloads just below, above and at a multiple of the
 * fragment size through DatagramClient to a loopback DatagramServer and compares what the listener
 * gets. The second test feeds fragments straight into a FragmentHandler without sockets, to check
 * ordering, repeats, separate senders under one id, and the timeout that drops an incomplete
 * datagram.
 */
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
        // FragmentedDatagram places fragment n at n times the 500-byte MAX_FRAG_SIZE. At that
        // size, 49999 bytes leave 499 in the hundredth fragment, 50001 need a 101st of one byte,
        // and 50000 fill exactly 100.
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
        // The constant fill differs from the random bytes just sent, so a listener still holding
        // the previous payload fails the check below.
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

    // Fragments out of order, repeated or of another sender under the same id restore the
    // datagram; one left incomplete is dropped, so its id can be used again.
    @Test
    public void testFragmentOrderSendersAndLoss() throws Exception
    {
        final MockListener receiver = new MockListener();
        // This server is never run, because FragmentHandler only uses it to reach its receive
        // listener.
        final DatagramServer server = new DatagramServer(null, 0);
        server.setReceiveListener(receiver);
        final FragmentHandler fh = new FragmentHandler(server);
        final TransportAddress a = new TransportAddress(InetAddress.getByName("127.0.0.1"));
        final TransportAddress b = new TransportAddress(InetAddress.getByName("127.0.0.2"));
        final byte[] payload = new byte[1200];
        new Random().nextBytes(payload);

        // The entry for sender a and id 7 starts from its last fragment. FragmentedDatagram(3)
        // sizes its buffer at 1500 bytes, and these 200 bytes at offset 1000 set the length to
        // 1200.
        fh.receiveFragment(a, Arrays.copyOfRange(payload, 1000, 1200), (byte) 2, (byte) 3, 7);
        // The key joins sender and id, so b's fragment under the same id makes a separate entry
        // and does not touch a's.
        fh.receiveFragment(b, new byte[500], (byte) 0, (byte) 2, 7);
        fh.receiveFragment(a, Arrays.copyOfRange(payload, 0, 500), (byte) 0, (byte) 3, 7);
        // A repeat of position 0 is ignored because received[0] is already set, so a's datagram
        // still lacks one part and nothing is delivered.
        fh.receiveFragment(a, Arrays.copyOfRange(payload, 0, 500), (byte) 0, (byte) 3, 7);
        assertNull(receiver.payload);
        // The third distinct position completes a's datagram. The handler passes its 1200 bytes
        // with sender a to the listener and drops the entry.
        fh.receiveFragment(a, Arrays.copyOfRange(payload, 500, 1000), (byte) 1, (byte) 3, 7);
        assertTrue(Arrays.equals(payload, receiver.payload));
        assertEquals(a, receiver.sourceId);

        receiver.payload = null;
        // the second fragment of this one is lost
        fh.receiveFragment(a, new byte[500], (byte) 0, (byte) 2, 8);
        // 5100 ms exceeds the 5000 ms REASSEMBLY_TIMEOUT, so the next receiveFragment purges the
        // stale id-8 entry, and b's id-7 entry too, before looking up its key.
        Thread.sleep(5100);
        // A fresh FragmentedDatagram(2) takes this fragment. Had the old entry survived, this
        // fragment would be ignored as a repeat and the zero bytes delivered.
        fh.receiveFragment(a, Arrays.copyOfRange(payload, 0, 500), (byte) 0, (byte) 2, 8);
        fh.receiveFragment(a, Arrays.copyOfRange(payload, 500, 700), (byte) 1, (byte) 2, 8);
        // 500 plus 200 bytes restore a datagram of 700.
        assertTrue(Arrays.equals(Arrays.copyOf(payload, 700), receiver.payload));
    }
}
