/*
 * Sends a SearchNodeType over a real DatagramTransport on the loopback interface at port 6666 and
 * checks that the WorkerDispatcher receives it back with the same number of nodes. setUp builds
 * the transports, TransportDispatcher, MessageHandler and WorkerDispatcher and registers them as
 * observers of one another. It then starts the datagram transport, the worker dispatcher and the
 * transport dispatcher on their own threads. tearDown shuts down both dispatchers and the handler.
 */
package org.ellenix.messaging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.ellenix.exceptions.InvalidPortNumberException;
import org.ellenix.messagehandler.IMessageHandler;
import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.SearchNodeType;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.datagram.DatagramTransport;
import org.ellenix.transport.dispatcher.ITransportDispatcher;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestSearchNodeType extends TestCase {

	private WorkerDispatcher wd;
	private ITransportDispatcher td;
	private IMessageHandler mh;
	private DatagramTransport dt;
	private MockTransport st;
	private NetworkInterface iface;

	/**
	 * This must match the port in the destination address set in testSerialization, so that the
	 * sent message comes back to this same endpoint.
	 */
	private Integer port = 6666;

	@Before
	public void setUp() throws IOException {

		iface = NetworkInterface.getByInetAddress(InetAddress
				.getByName("127.0.0.1"));

		EndpointIdentifier endpoint = new EndpointIdentifier();
		endpoint.setInterface(iface);
		endpoint.setPort(port);

		dt = new DatagramTransport();
		st = new MockTransport();
		td = new TransportDispatcher(dt, st);
		wd = new WorkerDispatcher();
		mh = new MessageHandler(null,	null);

		dt.addConnectionEndpoint(endpoint);
		td.addNewObserver(mh);
		wd.addNewObserver(mh);
		mh.addNewObserver(td);
		mh.addNewObserver(wd);

		new Thread(dt).start();
		Thread t = new Thread(wd);
		t.start();
		new Thread(td).start();
	}

	@After
	public void tearDown() {
		td.shutDown();
		wd.shutdown();
		mh.shutdown();
	}

	@Test
	public void testSerialization() throws InterruptedException, NullPointerException, InvalidPortNumberException, UnknownHostException {

		SearchNodeType msg = new SearchNodeType();
		msg.setNodeType("asdf");
		List<String> nodes = new ArrayList<String>();
		nodes.add("/foo");
		nodes.add("/bar");
		nodes.add("/foo/bar");
		// A blank entry is included to check that whitespace-only paths survive serialization.
		nodes.add(" ");
		msg.setNodes(nodes);
			
		msg.setDestinationAddress(new TransportAddress(InetAddress.getByName("127.0.0.1"), 6666));
		msg.setDestinationId(null);

		wd.send(msg);
		
		// Delivery runs on the started threads, so the test waits briefly before reading the last
		// received message; a slower round trip would leave it null.
		Thread.sleep(100);

		Message rcvMsg = wd.getLastReceivedMessage();

		assertTrue(rcvMsg != null);
		assertEquals(rcvMsg.getClass(), msg.getClass());
		SearchNodeType rcv = (SearchNodeType) rcvMsg;
		assertEquals(msg.getNodes().size(), rcv.getNodes().size());
	}
}
