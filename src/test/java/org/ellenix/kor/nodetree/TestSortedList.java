/*
 * Checks that SortedList keeps its elements ascending on add and addAll, duplicates included.
 */
package org.ellenix.kor.nodetree;

import java.util.Arrays;

import junit.framework.TestCase;

public class TestSortedList extends TestCase {

	public void testAddKeepsAscendingOrderAndDuplicates() {
		final SortedList<String> list = new SortedList<String>();
		list.add("c");
		list.add("a");
		list.addAll(Arrays.asList("b", "a"));
		assertEquals(Arrays.asList("a", "a", "b", "c"), list);
	}
}
