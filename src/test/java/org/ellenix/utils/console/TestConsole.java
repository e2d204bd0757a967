package org.ellenix.utils.console;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * The standalone start (Core's main with the console), in a process of its own.
 */
public class TestConsole extends TestCase {

	// A recalled history entry that does not exist only prints the help; the end of the input
	// stops the console and the agent.
	public final void testEndOfInputStopsTheAgent() throws Exception {
		final File home = new File("").getAbsoluteFile();
		final Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				"org.ellenix.core.Core").redirectErrorStream(true).redirectOutput(new File(home, "console.log"))
				.start();
		agent.getOutputStream().write("history 999\n".getBytes(StandardCharsets.UTF_8));
		agent.getOutputStream().close();
		final boolean ended = agent.waitFor(60, TimeUnit.SECONDS);
		agent.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, agent.exitValue());
	}
}
