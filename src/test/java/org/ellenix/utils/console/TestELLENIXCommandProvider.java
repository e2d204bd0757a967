/*
 * Drives the console command methods of ELLENIXCommandProvider directly, feeding their arguments
 * through a proxy CommandInterpreter. The test checks their effect in the KnowledgeObjectRegister
 * they are given.
 */
package org.ellenix.utils.console;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;

import junit.framework.TestCase;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.KnowledgeObjectRegister;

/**
 * The Equinox console commands.
 */
public class TestELLENIXCommandProvider extends TestCase {

	/**
	 * The proxy answers nextArgument with the given strings in order and then with null, which
	 * marks the end of the arguments. Every other interpreter method, the print calls included,
	 * returns null and does nothing.
	 */
	private static CommandInterpreter arguments(final String... args) {
		final Iterator<String> it = Arrays.asList(args).iterator();
		return (CommandInterpreter) Proxy.newProxyInstance(CommandInterpreter.class.getClassLoader(),
				new Class<?>[] { CommandInterpreter.class },
				(proxy, method, a) -> method.getName().equals("nextArgument") && it.hasNext() ? it.next() : null);
	}

	// add rejoins a model with spaces, set without a value writes "", su and get without an
	// argument only print the help.
	public final void testArguments() throws Exception {
		final IKnowledgeObjectRegister kor = new KnowledgeObjectRegister("commands");
		final ELLENIXCommandProvider commands = new ELLENIXCommandProvider(null, kor);
		commands._su(arguments("system"));
		// The model is split at its spaces into four arguments, and add must join them back into
		// one model string for the value 5 to appear.
		commands._add(arguments("/n", "<n", "type=\"/basic/number\"", "value=\"5\"></n>"));
		assertEquals("5", kor.get("/n/value", "system"));
		commands._set(arguments("/n"));
		assertEquals("", kor.get("/n/value", "system"));
		// su with no argument must leave the user from the first su in place; the set of 7 below
		// relies on that.
		commands._su(arguments());
		commands._get(arguments());
		commands._set(arguments("/n", "7"));
		assertEquals("7", kor.get("/n/value", "system"));
	}
}
