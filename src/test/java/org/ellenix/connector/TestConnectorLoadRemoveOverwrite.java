/*
 * Registers a connector and adds the same model twice at one address in its KOR subtree, printing
 * the subtree in between. It passes only if neither add raises an AgentErrorException.
 */
package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.exceptions.AgentErrorException;
import org.junit.Test;

public class TestConnectorLoadRemoveOverwrite extends TestCase {

  @Test
  public void testLoadRemoveOverwrite() throws Exception {
	Connector c = new Connector();
    c.setSyncMessageWaitTimeout(500);
    c.registerService("someId", "/services/connector");
    
    String address = c.getKORSubtree() + "/test";
    
    try {
    	c.addFromModel(address, "demo/powersockets/epc8x");
    	System.out.println("GETTING NEW SUBTREE");
    	System.out.println(c.get(address + "/*"));
    	// The second add targets an address that the first call already filled.
    	c.addFromModel(address, "demo/powersockets/epc8x");
    } catch (AgentErrorException e) {
    	fail(e.getMessage());
    }
  }
  
}
