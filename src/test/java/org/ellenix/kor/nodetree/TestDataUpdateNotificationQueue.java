/*
 * Exercises DataUpdateNotificationQueue: per-receiver address lists that keep insertion order and
 * skip repeats, the set of receivers, and removing one receiver without touching another's list.
 */
package org.ellenix.kor.nodetree;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

/**
 * Test the DataUpdateNotificationQueue.
 */
public class TestDataUpdateNotificationQueue extends TestCase {

	private IDataUpdateNotificationQueue myDataUpdateNotificationQueue;

	@Before
	public void setUp() throws Exception {
		// A fresh queue before each test keeps entries from other runs out of the size checks.
		myDataUpdateNotificationQueue = new DataUpdateNotificationQueue();
	}

	@Test
	public void test() {
		myDataUpdateNotificationQueue.add("receiver1ID", "/test/address1");
		myDataUpdateNotificationQueue.add("receiver1ID", "/test/address2");
		myDataUpdateNotificationQueue.add("receiver1ID", "/test/address3");

		myDataUpdateNotificationQueue.add("receiver2ID", "/test/address1");
		myDataUpdateNotificationQueue.add("receiver2ID", "/test/address2");
		myDataUpdateNotificationQueue.add("receiver2ID", "/test/address3");

		// These repeat the three addresses already queued for receiver1ID; add finds each one in
		// the list and skips it, so the list stays at three.
		myDataUpdateNotificationQueue.add("receiver1ID", "/test/address1");
		myDataUpdateNotificationQueue.add("receiver1ID", "/test/address2");
		myDataUpdateNotificationQueue.add("receiver1ID", "/test/address3");

		System.out.println(myDataUpdateNotificationQueue);

		assertTrue(myDataUpdateNotificationQueue.getReceivers().size() == 2);
		assertTrue(myDataUpdateNotificationQueue.getAddressList("receiver1ID").size() == 3);
		assertEquals(myDataUpdateNotificationQueue.getAddressList("receiver1ID").get(0),
				"/test/address1");
		assertEquals(myDataUpdateNotificationQueue.getAddressList("receiver1ID").get(1),
				"/test/address2");
		assertEquals(myDataUpdateNotificationQueue.getAddressList("receiver1ID").get(2),
				"/test/address3");

		myDataUpdateNotificationQueue.remove("receiver1ID");
		assertTrue(myDataUpdateNotificationQueue.getReceivers().size() == 1);
		// The key for receiver1ID is gone from the map, so getAddressList gives null, not an empty
		// list.
		assertTrue(myDataUpdateNotificationQueue.getAddressList("receiver1ID") == null);
		// receiver2ID keeps its own list in the order it was added, untouched by the removal.
		assertEquals(myDataUpdateNotificationQueue.getAddressList("receiver2ID").get(0),
				"/test/address1");
		assertEquals(myDataUpdateNotificationQueue.getAddressList("receiver2ID").get(1),
				"/test/address2");
		assertEquals(myDataUpdateNotificationQueue.getAddressList("receiver2ID").get(2),
				"/test/address3");
	}
}
