package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;

/**
 * Lists (model /system/list): positional get and set, addNodeAt and deleteNodeAt.
 */
public class TestConnectorList extends TestCase {

	public final void testPositionalListOperations() throws Exception {
		Core.getInstance();
		final Connector c = new Connector();
		c.registerService("lister", "/services/connector");
		final String list = c.getKORSubtree() + "/list";
		c.addFromModel(list, "/system/list");

		c.set(list + "/addNodeAt/0", "/basic/number");
		// the position after the last appends
		c.set(list + "/addNodeAt/2", "/basic/number");
		assertEquals("2", c.get(list + "/size/value"));
		c.set(list + "/2", "7");
		assertEquals("7", c.get(list + "/2/value"));

		// without an access id the client's own id reads the list's elements too
		assertEquals("7", c.get(list + "/2/value", null));

		c.set(list + "/deleteNodeAt", "1");
		assertEquals("1", c.get(list + "/size/value"));
		assertEquals("7", c.get(list + "/1/value"));
		c.shutdown();
	}
}
