/*
 * Checks that a value written through a registered Connector can be read back through it. The
 * number node is first created and set to "1" directly in the Core's knowledge register, below the
 * local agent's ID, so that writing "0" produces a visible change.
 */
package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.junit.Test;

/**
 * Tests the Connector functionality around the method set.
 * 
 * 
 */
public class TestConnectorSet extends TestCase {

	private final static String CLIENT_ID = "foobar";

	/**
	 * Tests setting a value through Connector.set and reading it back.
	 */
	@Test
	public final void testConnectorSetKnowledgeSuccess() throws Exception {
		Core core = Core.getInstance();
		IKnowledgeObjectRegister kor = core.getKnowledgeHandler().getKor();

		String testAddress = core.getMyAgentID() + "/test";
		kor.addSubtreeFromModelID(testAddress, "basic/number", "system");
		kor.setValue(testAddress, "system", "1");

		Connector c = new Connector();
		c.setSyncMessageWaitTimeout(500);
		c.registerService(CLIENT_ID, "/services/connector");

		c.set(testAddress, "0", "system");
		// The write targets the node address, but the read adds "/value", so the assertion holds
		// only if the written value shows up at that child.
		String result = c.get(testAddress + "/value", "system");
		assertEquals("0", result);
	}
}
