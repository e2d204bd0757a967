package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;

/**
 * Unit tests for piping operation of the Connector.
 * 
 * 
 */
public class TestPiping extends TestCase {

	private String written;

	// get and set below a virtual node are piped to the handler of the client that registered it.
	public final void testVirtualNodePipe() throws Exception {
		Core.getInstance();
		final Connector c = new Connector();
		c.registerService("piper", "/services/connector");
		final String node = c.getKORSubtree() + "/pipe";
		c.registerVirtualNode(node, new IVirtualNodeHandler() {
			public String get(final String property, final String value) {
				return "piped " + property;
			}

			public void set(final String property, final String value, final String userId) {
				written = property + "=" + value;
			}
		});
		Thread.sleep(500);
		assertEquals("piped " + node + "/temperature", c.get(node + "/temperature"));
		c.set(node + "/temperature", "21");
		assertEquals(node + "/temperature=21", written);
		c.shutdown();
	}
}
