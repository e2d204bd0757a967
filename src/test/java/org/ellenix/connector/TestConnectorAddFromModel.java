/*
 * Starts the in-process core, registers a TCP connector, creates a basic/number node under the
 * client's own KOR subtree, and grants read access to "*". It then sets the node as "system" and
 * fails only on an AgentErrorException.
 */
package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.AgentErrorException;
import org.junit.Test;

public class TestConnectorAddFromModel extends TestCase {

  private static final String CLIENT_ID = "foobar";

  @Test
  public final void testConnectorAddFromModelSuccess() throws Exception {
    Core.getInstance();
    Connector c = new Connector();
    // registerService later replaces this value with WAIT_FOR_TCP_RESPONSE.
    c.setSyncMessageWaitTimeout(500);
    c.registerService(CLIENT_ID, "/services/connector");
    String testAddress = c.getKORSubtree() + "/test";
    
    c.addFromModel(testAddress, "basic/number");
    c.addReaderToSubTree(testAddress, "*");
    try {
    	c.set(testAddress, "1", "system");
    } catch (AgentErrorException e) {
    	fail(e.getMessage());
    }

  }

}
