/*
 * Opens a transaction on the Connector's own KOR subtree and then aborts it, with asynchronous
 * sending turned off. Any AgentCommunicationException or AgentErrorException fails the test.
 */
package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.AgentCommunicationException;
import org.ellenix.exceptions.AgentErrorException;
import org.junit.Test;

/**
 * Tests the transaction mechanism of the Connector.
 * 
 * 
 */
public class TestConnectorTransactions extends TestCase {

	/**
	 * Tests transactions by initiating one and aborting it afterwards.
	 */
	@Test
	public void testTransactions() throws Exception {
		Core.getInstance();

		Connector c = new Connector();
		c.setSendAsync(false);
		c.setSyncMessageWaitTimeout(500);

		try {
			c.registerService("someId", "/services/connector");
			// getKORSubtree is called only after registerService, and the abort names the same
			// subtree that the start opened.
			c.startTransaction(c.getKORSubtree());
			c.abortTransaction(c.getKORSubtree());
		} catch (AgentCommunicationException e) {
			e.printStackTrace();
			fail("Unexpected exception.");
		} catch (AgentErrorException e) {
			e.printStackTrace();
			fail("Unexpected exception.");
		}
		// fail throws, so shutdown runs only when both transaction calls succeed.
		c.shutdown();
	}
}
