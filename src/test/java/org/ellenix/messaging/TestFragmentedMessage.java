package org.ellenix.messaging;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.UUID;

import junit.framework.TestCase;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.SetKnowledge;
import org.ellenix.transport.EndpointIdentifier;
import org.ellenix.transport.ITransport;
import org.ellenix.transport.TransportAddress;
import org.ellenix.transport.datagram.DatagramTransport;
import org.ellenix.transport.dispatcher.TransportDispatcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests both the DatagramTransport and the MessageHandler with MessageFragments
 * for reliable UDP transports.
 * 
 * 
 */
public class TestFragmentedMessage extends TestCase {

	private ITransport dt;
	private ITransport st;
	private WorkerDispatcher wd;
	private MessageHandler mh;
	private TransportDispatcher td;
	private NetworkInterface iface;

	/**
	 * Sets up the transports, dispatchers and a dummy endpoint on localhost.
	 * 
	 * @throws Exception
	 */
	@Before
	public void setUp() throws Exception {

		// The datagram endpoint is bound to the loopback interface, so the test needs no external
		// network.
		iface = NetworkInterface.getByInetAddress(InetAddress
				.getByName("127.0.0.1"));

		/**
		 * setup lower layers
		 */
		dt = new DatagramTransport();
		// The mock serves as the second transport of the dispatcher. The message under test
		// travels over the datagram transport.
		st = new MockTransport();
		wd = new WorkerDispatcher();
		mh = new MessageHandler(null, null);

		// Observers are wired both ways: outgoing messages pass worker dispatcher, message
		// handler, transport dispatcher, and incoming ones return by the same path.
		td = new TransportDispatcher(dt, st);
		mh.addNewObserver(td);
		mh.addNewObserver(wd);
		td.addNewObserver(mh);
		wd.addNewObserver(mh);

		// start worker threads
		new Thread(wd).start();
		new Thread(td).start();

		/**
		 * setup dummy agent on localhost
		 */
		EndpointIdentifier endpoint = new EndpointIdentifier();
		endpoint.setInterface(iface);
		// Must match the destination port used in testSet, so the datagram transport receives its
		// own message.
		endpoint.setPort(6666);

		dt.addConnectionEndpoint(endpoint);
		Thread dtThread = new Thread(dt);
		dtThread.start();
	}

	/**
	 * Creates a SetOperation that is larger than the default payload size and
	 * tries to send that.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSet() throws Exception {
		// create new message
		SetKnowledge msg = new SetKnowledge();

		// create large payload
		StringBuilder sb = new StringBuilder();
		// 500 UUID strings of 36 characters make 18,000 characters. The message must span several
		// fragments and be reassembled for the equality check to pass.
		for (int i = 0; i < 500; i++) {
			sb.append(UUID.randomUUID().toString());
		}
		String payload = sb.toString();
		msg.setValue(payload);

		// set the destination
		TransportAddress addr = new TransportAddress(InetAddress
				.getByName("127.0.0.1"), 6666);
		msg.setDestinationAddress(addr);

		// tell the message handler to send the message
		wd.send(msg);

		// wait for worker dispatcher to process messages
		Thread.sleep(500);

		// check last received message
		Message deserialized = wd.getLastReceivedMessage();

		// must not be empty
		assertTrue(deserialized != null);
		// must be a SetKnowledge
		assertTrue(deserialized instanceof SetKnowledge);
		// value must survive fragmentation unchanged
		SetKnowledge rcv = (SetKnowledge) deserialized;
		assertEquals(msg.getValue(), rcv.getValue());

	}

	/**
	 * Tears down the test setup.
	 */
	@After
	public void tearDown() {
		td.shutDown();
		wd.shutdown();
	}

}
