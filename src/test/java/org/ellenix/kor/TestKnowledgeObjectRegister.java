/*
 * Exercises KnowledgeObjectRegister through its interface as the system id and a few others. It
 * builds nodes from models and from serialized XML, reads and writes values, and replaces a
 * subtree. It also checks that unknown models fail without leaving partial nodes and that change
 * notifications are queued for subscribers. JUnit 3 creates a new instance for each test method,
 * so each test gets a fresh register.
 */
package org.ellenix.kor;

import java.util.Collections;

import junit.framework.TestCase;

import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.RequiredDataMissingException;
import org.ellenix.messaging.types.KnowledgeChangeNotification;

public class TestKnowledgeObjectRegister extends TestCase {

	private final IKnowledgeObjectRegister kor = new KnowledgeObjectRegister("test");

	public void testModelsValuesAndRoundTrip() throws Exception {
		// a type names a model whose structure the node gets
		kor.addSubtreeFromSerialized("/n", "system", "<n type=\"example/myModel/model\"></n>");
		// The stored type gains a leading slash although the XML gave none.
		assertTrue(kor.getTypes("/n", "system").contains("/example/myModel/model"));
		// An address without a leading slash works too, and the value with '<' survives the XML
		// round trip below.
		kor.setValue("n/testboolean", "system", "a<b");
		assertEquals("a<b", kor.get("/n/testboolean/value", "system"));
		final String xml = kor.get("/n/*", "system");
		assertEquals(xml, kor.get("/n", "system"));
		kor.addSubtreeFromSerialized("/copy", "system", xml);
		assertEquals("a<b", kor.get("/copy/testboolean/value", "system"));
		// adding at an existing address replaces the subtree
		kor.addSubtreeFromModelID("/n", "basic/number", "system");
		// getAvailableSubAddress returns the deepest existing prefix; /n/testboolean went away
		// with the replace, so /n comes back.
		assertEquals("/n", kor.getAvailableSubAddress("/n/testboolean"));
		// A basic/number node starts with the value 0.
		assertEquals("0", kor.get("/n/value", "system"));
	}

	public void testMissingModels() throws Exception {
		try {
			kor.addSubtreeFromModelID("/x", "no/such/model", "system");
			fail("model found");
		} catch (ModelNotFoundException e) {
			// expected
		}
		try {
			// Here the unknown model is nested, and it fails as missing data instead of
			// ModelNotFoundException.
			kor.addSubtreeFromSerialized("/x", "system", "<x><y type=\"no/such/model\"></y></x>");
			fail("model found");
		} catch (RequiredDataMissingException e) {
			// Nothing of /x remains: the deepest existing address is the root.
			assertEquals("/", kor.getAvailableSubAddress("/x"));
		}
	}

	public void testNotificationsQueuedForSubscribers() throws Exception {
		kor.addSubtreeFromModelID("/c", "system/container", "owner");
		kor.addSubtreeFromModelID("/c/n", "basic/number", "owner");
		kor.addReader("/c", "owner", "sub");
		kor.setValue("/c/n", "owner", "1");
		// No subscriber yet, so the write queued nothing.
		assertNull(kor.getNextDataUpdateNotificationReceiver());
		// a subscription covers the node's subtree
		kor.addSubscriber("/c", "sub", "sub");
		kor.setValue("/c/n", "owner", "2");
		assertEquals("sub", kor.getNextDataUpdateNotificationReceiver());
		// Polling returns one notification addressed to the subscriber with the changed addresses
		// and empties the queue, so the next receiver is null again.
		final KnowledgeChangeNotification notification = kor.pollNotificationsForSubscriberID("sub");
		assertEquals("sub", notification.getDestinationId());
		assertEquals(Collections.singletonList("/c/n"), notification.getAddresses());
		assertNull(kor.getNextDataUpdateNotificationReceiver());
	}
}
