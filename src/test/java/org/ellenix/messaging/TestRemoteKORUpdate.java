/*
 * Round-trips a RemoteKORUpdate through MessageHandler serialization and checks that its KOR
 * update XML string comes back unchanged.
 */
package org.ellenix.messaging;

import junit.framework.TestCase;

import org.ellenix.messagehandler.MessageHandler;
import org.ellenix.messaging.types.AbstractRemoteKORUpdate;
import org.ellenix.messaging.types.RemoteKORUpdate;
import org.junit.Test;

public class TestRemoteKORUpdate extends TestCase {

	@Test
	public void test() {
		AbstractRemoteKORUpdate myMsg1 = new RemoteKORUpdate();
		// The value has two top-level elements, a nested node and a quoted attribute; it is only
		// stored and compared as text.
		String myXMLMessage = "<test1 woohoo=\"woohoo\"></test1><node2><node3></node3></node2>";
		myMsg1.setKORUpdateXML(myXMLMessage);
		AbstractRemoteKORUpdate myMsg2 = (AbstractRemoteKORUpdate)  MessageHandler.deserializeFromByteArray(MessageHandler.serializeToByteArray(myMsg1));
		assertEquals(myMsg1.getKORUpdateXML(), myMsg2.getKORUpdateXML());
	}

}
