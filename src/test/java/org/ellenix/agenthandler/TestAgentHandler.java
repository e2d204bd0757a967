/*
 * Checks that once AgentHandler.getInstance(kor) has run with the core's KOR, the argument-less
 * getInstance returns the singleton without throwing and both of its registers exist.
 */
package org.ellenix.agenthandler;

import java.io.IOException;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.junit.Before;
import org.junit.Test;

public class TestAgentHandler extends TestCase {

	private static Core core;

	@Before
	public void setUp() throws IOException {
		core = Core.getInstance();
	}

	@Test
	public void testMethodCallOrderWithoutException() throws InterruptedException {
		try {
			// If an earlier test already made the singleton, this returns it and the KOR passed
			// here is ignored.
			AgentHandler.getInstance(core.getKor());
			assertTrue(AgentHandler.getInstance().getAgentRegister() != null); // throws exception if not exists
			assertTrue(AgentHandler.getInstance().getClientRegister() != null); // throws exception if not exists

		} catch (final RuntimeException e) {
			e.printStackTrace();
			fail("unexpected exception in agenthandler init.");
		}
	}
}
