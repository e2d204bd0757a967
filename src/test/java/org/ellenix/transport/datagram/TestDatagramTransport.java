/*
 * Checks DatagramTransport sending and endpoint handling. Each transport is given a receive
 * listener before its endpoint, because addConnectionEndpoint returns without binding when none is
 * registered. Where messages are sent, the transport's run loop runs on its own thread so queued
 * messages reach DatagramClient, and a separate DatagramServer on VALID_PORT plays the remote
 * peer. The tests cover delivery of a serialized message, the error count for a null destination,
 * and listening again after an endpoint is removed and re-added.
 */
package org.ellenix.transport.datagram;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

import junit.framework.TestCase;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.MockMessage;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.MockListener;
import org.ellenix.transport.TransportAddress;
import org.junit.Test;

/**
 * Tests for {@link DatagramTransport}.
 */
public class TestDatagramTransport extends TestCase
{
    /** UDP port number of the receiving test server. */
    private static final int VALID_PORT = 12554;
    /** Time in milliseconds to wait for threads. */
    private static final int SLEEP_TIMER = 150;

    @Test
    public final void testSendMessage() throws InterruptedException, IOException
    {
        final int port = VALID_PORT;

        final DatagramTransport dt = new DatagramTransport();
        final EndpointIdentifier identifier = new EndpointIdentifier();
        final InetAddress group = 
            InetAddress.getByName(DatagramServer.DEFAULT_MULTICAST_GROUP);
        identifier.setInterface(
            NetworkInterface.getByInetAddress(
                InetAddress.getByName("127.0.0.1")));
        // The endpoint listens on DEFAULT_PORT, so its own servers leave VALID_PORT free for the
        // test server.
        identifier.setPort(DatagramTransport.DEFAULT_PORT);
        identifier.setMulticast(group);
        dt.registerReceiveCallBack(new MockListener());
        dt.addConnectionEndpoint(identifier);

        final InetSocketAddress isa =
            new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
             
        final DatagramServer server = new DatagramServer(isa);
        final MockListener receiver = new MockListener();
        server.setReceiveListener(receiver);
        final Thread serverThread = new Thread(server);
        serverThread.start();


        TransportAddress destination = null;
        try {
            destination
                = new TransportAddress(isa.getAddress(), isa.getPort());
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }


        final MockMessage msg = new MockMessage();
        msg.setDestinationAddress(destination);
        // run() checks the queue every 10 ms and hands each message's serialized bytes to the
        // client, so send() below only enqueues.
        final Thread dtThread = new Thread(dt);
        dtThread.start();
        dt.send(msg);
              
        // 150 ms covers many 10 ms queue checks plus delivery to the test server.
        Thread.sleep(SLEEP_TIMER);
        assertTrue(receiver.payload != null);
        // The transport passes getSerialized() to the client unchanged, so the server should see
        // the same bytes.
        assertTrue(Arrays.equals(msg.getSerialized(), receiver.payload));
        dt.shutdown();
        server.shutdown();
    }

    @Test
    public final void testSendInvalidDestination()
            throws InterruptedException, IOException
    {
        final DatagramTransport dt = new DatagramTransport();
        final EndpointIdentifier identifier = new EndpointIdentifier();
        final InetAddress group = 
            InetAddress.getByName(DatagramServer.DEFAULT_MULTICAST_GROUP);
        identifier.setInterface(
            NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
        identifier.setPort(DatagramTransport.DEFAULT_PORT);
        identifier.setMulticast(group);
        dt.registerReceiveCallBack(new MockListener());
        dt.addConnectionEndpoint(identifier);

        Message msg = new MockMessage();
        msg.setDestinationAddress(null);
        // Read before sending, so the check compares against whatever was already counted.
        int errors = dt.getMessageErrorCount();
        final Thread dtThread = new Thread(dt);
        dtThread.start();
        // send() counts a null destination and returns before queuing, so the count rises without
        // the run loop taking part.
        dt.send(msg);
        Thread.sleep(SLEEP_TIMER);
        assertTrue(dt.getMessageErrorCount() > errors);
    }

    // An endpoint that was removed listens again when it is added again.
    @Test
    public final void testAddRemovedEndpointAgain() throws InterruptedException, IOException
    {
        final DatagramTransport dt = new DatagramTransport();
        final EndpointIdentifier identifier = new EndpointIdentifier();
        identifier.setInterface(
            NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
        // A port of its own and no multicast group, so no multicast server is started for this
        // endpoint.
        identifier.setPort(VALID_PORT + 1);
        final MockListener receiver = new MockListener();
        dt.registerReceiveCallBack(receiver);
        dt.addConnectionEndpoint(identifier);
        // Removal shuts the servers down and takes their addresses out of the bound list.
        // Otherwise the next add would find each socket already bound and skip it, leaving nothing
        // listening.
        dt.removeConnectionEndpoint(identifier);
        dt.addConnectionEndpoint(identifier);

        // Sent directly through a DatagramClient to the endpoint's port, so it can only reach
        // receiver through the servers bound by the second add.
        new DatagramClient().send(new TransportAddress(InetAddress.getByName("127.0.0.1"),
            VALID_PORT + 1), "hello again".getBytes());
        Thread.sleep(SLEEP_TIMER);
        assertTrue(Arrays.equals("hello again".getBytes(), receiver.payload));
        dt.shutdown();
    }
}
