package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.junit.Test;

/**
 * Tests subscribing to a knowledge node using the connector service.
 * 
 * 
 */
public class TestConnectorSubscribe extends TestCase {

	private final static String CLIENT_ID = "foobar";

	/**
	 * Create a subscriber and subscribe to <testAddress> that was set
	 * beforehand.
	 * 
	 * @throws Exception
	 */
	@Test
	public final void testConnectorSubscribeAndReceiveNotification()
			throws Exception {
		Core.getInstance();

		Connector c = new Connector();
		c.setSyncMessageWaitTimeout(500);
		c.registerService(CLIENT_ID, "/services/connector");

		String testAddress = c.getKORSubtree() + "/bar";
		c.addFromModel(testAddress, "basic/number");
		// The first value is set before subscribing, so only the later change to 0 can trigger the
		// notification.
		c.set(testAddress, "1");

		MySubscriber sub = new MySubscriber();
		c.subscribe(testAddress, sub);
		c.set(testAddress, "0");
		// The sleep gives the callback time to run before the flag is checked.
		Thread.sleep(1000);
		assertTrue(sub.wasNotified());
	}

	/**
	 * Fake class to test if the subscriber gets notified.
	 */
	class MySubscriber implements ISubscriber {

		/**
		 * The flag only goes from false to true and is never reset, so one notification is enough.
		 */
		private boolean notified = false;

		@Override
		public void notificationCallback(final String address) {
			notified = true;
		}

		/**
		 * @return True if notificationCallback was called, false otherwise.
		 */
		public boolean wasNotified() {
			return notified;
		}
	}
}
