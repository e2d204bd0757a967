/*
 * Checks that a KnowledgeChangeNotification keeps the address list given to setChangedAddress, and
 * that the list survives a round trip through MessageHandler byte serialization. A fresh
 * notification is created before the test. Its list is replaced once, and the deserialized copy is
 * compared by size and by its last entry.
 */
package org.ellenix.messaging;

import java.util.LinkedList;

import junit.framework.TestCase;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.KnowledgeChangeNotification;
import org.junit.Before;
import org.junit.Test;

public class TestKnowledgeChangeNotification extends TestCase {

	private KnowledgeChangeNotification myKnowledgeChangeNotification;

	@Before
	public void setUp() throws Exception {
		myKnowledgeChangeNotification = new KnowledgeChangeNotification();
	}

	@Test
	public void test() {
		LinkedList<String> theAddresses = new LinkedList<String>();
		theAddresses.add("address1");
		myKnowledgeChangeNotification.setChangedAddress(theAddresses);
		assertTrue(myKnowledgeChangeNotification.getAddresses().size() == 1);
		// Rebinding the local variable to a new list leaves the one-element list handed over
		// earlier in place.
		theAddresses = new LinkedList<String>();
		theAddresses.add("address1");
		theAddresses.add("address2");
		theAddresses.add("address3");
		//a new local list must not change the stored addresses
		assertTrue(myKnowledgeChangeNotification.getAddresses().size() == 1);
		myKnowledgeChangeNotification.setChangedAddress(theAddresses);
		assertTrue(myKnowledgeChangeNotification.getAddresses().size() == 3);
		Message deSerializedMessage = MessageHandler.deserializeFromByteArray(MessageHandler.serializeToByteArray(myKnowledgeChangeNotification));
		assertTrue(deSerializedMessage instanceof KnowledgeChangeNotification);
		assertTrue(myKnowledgeChangeNotification.getAddresses().size() == ((KnowledgeChangeNotification)deSerializedMessage).getAddresses().size());
		// Index 2 is the third entry, address3, so this also checks that entry order is kept after
		// deserializing.
		assertTrue((myKnowledgeChangeNotification.getAddresses().get(2)).equals(((KnowledgeChangeNotification)deSerializedMessage).getAddresses().get(2)));
	}

}
