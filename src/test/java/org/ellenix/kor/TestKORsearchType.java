/*
 * Checks getAccessibleAddressesOfType on a small tree under /a. It returns the nodes below a start
 * address whose types include the given model and that the requester may read. A node gets a type
 * from its model or through addType, and both the model id and the start address match with or
 * without a leading slash.
 */
package org.ellenix.kor;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

public class TestKORsearchType extends TestCase {

	public void testSearchFindsReadableNodesOfType() throws Exception {
		final IKnowledgeObjectRegister kor = new KnowledgeObjectRegister("test");
		kor.addSubtreeFromModelID("/a", "system/container", "system");
		kor.addReader("/a", "system", "*");
		kor.addSubtreeFromModelID("/a/list", "system/list", "someone");
		// Added by owner, so someone may not read it: it is missing from someone's result but
		// found for system.
		kor.addSubtreeFromModelID("/a/secret", "system/list", "owner");
		kor.addSubtreeFromModelID("/a/service", "system/container", "someone");
		// The container gains the list type as an extra type and is then found like a list.
		kor.addType("/a/service", "someone", "system/list");
		assertEquals(Arrays.asList("/a/list", "/a/service"),
				kor.getAccessibleAddressesOfType("a/", "someone", "system/list"));
		assertEquals(Arrays.asList("/a/list", "/a/secret", "/a/service"),
				kor.getAccessibleAddressesOfType("/", "system", "/system/list"));
		// A start address that doesn't exist gives an empty list rather than an exception.
		assertEquals(Collections.emptyList(), kor.getAccessibleAddressesOfType("/none", "system", "/system/list"));
	}
}
