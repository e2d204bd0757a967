/*
 * Registers a Connector, unregisters it and checks that the Core's client register no longer
 * contains its ID. It then registers the same Connector again under a new ID.
 */
package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.junit.Test;

/**
 * Tests the successfull unregistration of the Connector.
 * 
 * 
 */
public class TestConnectorUnregistration extends TestCase {

	/**
	 * Tests the unregistration of the Connector.
	 */
	@Test
	public void testUnregistration() throws Exception {
		Core core = Core.getInstance();

		Connector c = new Connector();
		c.setSyncMessageWaitTimeout(1000);
		c.registerService("someId", "/services/connector");
		c.unregisterService();
		// The pause gives the unregistration time to reach the Core before the register is
		// checked.
		Thread.sleep(500);
		assertFalse(core.getClientRegister().containsClient("someId"));
		c.registerService("someId2", "/services/connector");
		Thread.sleep(500);
		c.shutdown();
	}
}
