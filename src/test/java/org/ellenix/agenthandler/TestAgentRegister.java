/*
 * Tests AgentRegister.amINeighbor. Each setUp builds a KOR named "base" plus a random number below
 * 1000, and an AgentRegister for TEST_ID inside it. The tests register OSGi ids for other agents,
 * then ask which of them the register reports as its neighbor.
 */
package org.ellenix.agenthandler;

import java.util.Random;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.NoPermissionException;
import org.ellenix.exceptions.NodeNotExistingException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.kor.KnowledgeObjectRegister;
import org.ellenix.kor.clientregister.AgentRegister;
import org.junit.Before;
import org.junit.Test;

public class TestAgentRegister extends TestCase {

	private static IKnowledgeObjectRegister kor;
	private static AgentRegister ar;
	private final static String TEST_ID = "a1b2c3d4e5";
	private final static String NEAREST_ID = "a1b2c3d4e6";
	private final static String[] OTHER_IDS = { "a00ry4d0rfg", "a01234asdfg",
			"a2b2c3d4e5" };

	@Before
	public void setUp() throws Exception {
		Core.setBaseDirectory(".");
		kor = new KnowledgeObjectRegister("base"
				+ new Random().nextInt(1000));
		ar = new AgentRegister(TEST_ID, kor);
	}

	@Test
	public final void testNearestIdCalcTwoAgents() throws NoPermissionException,
			NodeNotExistingException, InterruptedException {
		ar.setOsgiId(TEST_ID, "foobar");
		ar.setOsgiId(NEAREST_ID, "foobar");
		// OTHER_IDS all differ from TEST_ID earlier in the string than NEAREST_ID, which differs
		// only in its last character (e5 to e6).
		for (int i = 0; i < OTHER_IDS.length; i++) {
			ar.setOsgiId(OTHER_IDS[i], "foobar");
		}
		assertTrue(ar.containsClient(NEAREST_ID));
		assertTrue(ar.amINeighbor(NEAREST_ID));
	}

	@Test
	public final void testNearestIdCalcMultipleAgents() {

		// A new register with a local id outside the "a…" ids, so the neighbor checks below start
		// from a different position.
		ar = new AgentRegister("f9f9f9f9f", kor);
		// An empty OSGi id still counts as a registered agent for the neighbor check.
		ar.setOsgiId(NEAREST_ID, "");
		assertTrue(ar.amINeighbor(NEAREST_ID));
		ar.setOsgiId(OTHER_IDS[2], "foobar");
		assertTrue(ar.amINeighbor(NEAREST_ID));
		// With NEAREST_ID as the local id, the register is asked about its own id and about the
		// newly added "f9f9f9"; both must be false.
		ar = new AgentRegister(NEAREST_ID, kor);
		ar.setOsgiId("f9f9f9", "foobar");
		ar.setOsgiId(OTHER_IDS[2], "foobar");
		assertFalse(ar.amINeighbor(NEAREST_ID));
		assertFalse(ar.amINeighbor("f9f9f9"));

	}

}
