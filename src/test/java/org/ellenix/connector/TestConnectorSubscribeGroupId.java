/*
 * Checks that read and write rights decide whether a second Connector may subscribe to a node.
 * While only a group ID holds those rights, the subscription must be refused; once the second
 * Connector's own ID is added, it must succeed. After both Connectors write to the node, the
 * subscriber must have been notified with the node's address.
 */
package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.AgentErrorException;
import org.junit.Test;

public class TestConnectorSubscribeGroupId extends TestCase {

	@Test
	public void testSubscribe() throws Exception {
		final String GROUP_ID = "someGroupId";

		Core core = Core.getInstance();

		Connector c = new Connector();
		Connector c2 = new Connector();
		c.setSyncMessageWaitTimeout(1000);
		c.registerService("connector1", "/services/connector");
		c2.setSyncMessageWaitTimeout(1000);
		c2.registerService("connector2", "/services/connector");

		// setup the knowledge node
		String address = c.getKORSubtree() + "/test";
		c.addFromModel(address, "basic/number");
		// Only GROUP_ID is added as reader and writer here, and c2's own ID is not, so the first
		// c2.subscribe below is expected to throw AgentErrorException.
		c.addReaderToSubTree(address, GROUP_ID);
		c.addWriterToSubTree(address, GROUP_ID);

		MySubscriber subscriber = new MySubscriber();
		System.out.println("Address: " + address);
		System.out.println("Readers: "
				+ core.getKor().getReaders(address, "system"));
		System.out.println("Writer: "
				+ core.getKor().getWriters(address, "system"));
		try {
			c2.subscribe(address, subscriber);
			fail("Expected exception wasnt thrown.");
		} catch (AgentErrorException e) {
			// this means all is fine.
		}
		// With c2's ID added to both lists, the second subscribe attempt must not throw.
		c.addReaderToSubTree(address, c2.getId());
		c.addWriterToSubTree(address, c2.getId());
		System.out.println("Address: " + address);
		System.out.println("Readers: "
				+ core.getKor().getReaders(address, "system"));
		System.out.println("Writer: "
				+ core.getKor().getWriters(address, "system"));
		try {
			c2.subscribe(address, subscriber);
		} catch (AgentErrorException e) {
			e.printStackTrace();
			fail("Unexpected exception was thrown.");
		}
		Thread.sleep(1000);
		// Writing "1" and then "0" gives at least two updates after the subscription; c2 passes
		// GROUP_ID as its third argument.
		c.set(address, "1");
		c2.set(address, "0", GROUP_ID);

		Thread.sleep(2000);
		assertEquals(address, subscriber.getNotificationAddress());
	}

	class MySubscriber implements ISubscriber {

		/**
		 * Stays null until the first callback, so a null at the final assertion means no
		 * notification arrived within the two-second wait.
		 */
		String notificationAddress = null;

		@Override
		public void notificationCallback(String address) {
			notificationAddress = address;
		}

		String getNotificationAddress() {
			return notificationAddress;
		}
	}
}
