package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.VslException;
import org.ellenix.messaging.SynchronizedResponseHandler;
import org.ellenix.messaging.types.GetKnowledge;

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

		// a virtual node the agent refuses is reported, and its handler is gone with all mappings
		try {
			c.registerVirtualNode("/noSuchParent/pipe", null);
			fail("registered a virtual node below a missing parent");
		} catch (final VslException e) {
			// expected
		}
		c.shutdown();

		final SynchronizedResponseHandler handler = new SynchronizedResponseHandler();
		handler.registerVirtualNodeHandler("/a/pipe", new IVirtualNodeHandler() {
			public String get(final String property, final String value) {
				written = "reached " + property;
				return null;
			}

			public void set(final String property, final String value, final String userId) {
			}
		});
		handler.removeVirtualNodeHandler("/a/pipe");
		written = null;
		handler.receiveData(null, new GetKnowledge("/a/pipe/value"));
		Thread.sleep(200);
		assertNull(written);
		handler.shutdown();
	}
}
