/*
 * Creates a number node directly in the core's KOR as "system", sets it to "1", and opens it to
 * all readers. It then checks that a registered connector reads "1" from the node's "/value" child
 * over TCP.
 */
package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.junit.Test;

public class TestConnectorGet extends TestCase {

  private static final String CLIENT_ID = "foobar";

  @Test
  public final void testConnectorGetKnowledgeSuccess() throws Exception {
    // Core must start first so an agent is listening when the connector registers.
    Core core = Core.getInstance(); // needed to fire up the framework
    IKnowledgeObjectRegister kor = core.getKnowledgeHandler().getKor();

    String testAddress = core.getMyAgentID() + "/test";
    kor.addSubtreeFromModelID(testAddress, "basic/number", "system");
    kor.setValue(testAddress, "system", "1");
    kor.addReaderToSubtree(testAddress, "system", "*");

    Connector c = new Connector();
    c.setSyncMessageWaitTimeout(500);
    c.registerService(CLIENT_ID, "/services/connector");

    // get without a user id sends the connector's own client id as access id, which the reader
    // grant "*" admits.
    String result = c.get(testAddress + "/value");

    assertEquals("1", result);
    System.out.println(c.get(testAddress));
  }

}
