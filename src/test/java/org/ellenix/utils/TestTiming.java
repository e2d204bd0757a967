package org.ellenix.utils;

import junit.framework.TestCase;

public class TestTiming extends TestCase {

	// now() tells the time of the call, not of the construction.
	public final void testNow() throws InterruptedException {
		final Timing timing = new Timing();
		final String first = timing.now();
		Thread.sleep(20);
		assertFalse(first.equals(timing.now()));
	}
}
