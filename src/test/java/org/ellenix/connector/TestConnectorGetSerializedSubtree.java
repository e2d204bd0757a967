package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.AgentCommunicationException;
import org.ellenix.exceptions.AgentErrorException;
import org.junit.Test;

public class TestConnectorGetSerializedSubtree extends TestCase {

  @Test
  public void testSerializedSubtreeForEquality() throws Exception {
	try {
		Core core = Core.getInstance(); // needed to fire up the framework
	    Connector connector = new Connector();
	    connector.setSyncMessageWaitTimeout(500);
	    connector.registerService("someId", "/services/connector");
	    // Both reads use the same address and user id, so any difference comes from the
	    // connector's message path.
	    String kor = core.getKor().get("/*", "system");
	    String serializedTree = connector.get("/*", "system");
	    assertEquals(kor, serializedTree);
	} catch (AgentCommunicationException e) {
		fail(e.toString());
	} catch (AgentErrorException e) {
		fail(e.toString());
	}
  }
}
