/*
 * Checks that AggregatedOrderedListSet keeps keys in first-insertion order, removes a key together
 * with its values, and ignores a value already held by a key.
 */
package org.ellenix.kor.nodetree;

import junit.framework.TestCase;

import org.junit.Test;

public class TestAggregatedOrderedListSet extends TestCase {

	private IAggregatedOrderedListSet<String, SortedList<String>> myAggregatedOrderedListSet;

	public TestAggregatedOrderedListSet() {
		// The SortedList passed here only supplies its class, so each new key gets its own fresh
		// SortedList that keeps its values in ascending order.
		myAggregatedOrderedListSet = new AggregatedOrderedListSet<String, SortedList<String>>(
				new SortedList<String>());
	}

	@Test
	public void test() {
		myAggregatedOrderedListSet.add("first", "first");
		myAggregatedOrderedListSet.add("first", "second");
		myAggregatedOrderedListSet.add("first", "third");
		myAggregatedOrderedListSet.add("second", "first");
		myAggregatedOrderedListSet.add("second", "second");
		myAggregatedOrderedListSet.add("second", "third");
		myAggregatedOrderedListSet.add("third", "first");
		myAggregatedOrderedListSet.add("third", "second");
		myAggregatedOrderedListSet.add("third", "third");

		System.out.println(myAggregatedOrderedListSet);

		assertEquals("first", myAggregatedOrderedListSet.getKeys().get(0));
		assertEquals("second", myAggregatedOrderedListSet.getKeys().get(1));
		assertEquals("third", myAggregatedOrderedListSet.getKeys().get(2));

		myAggregatedOrderedListSet.removeEntry("second");

		assertEquals("first", myAggregatedOrderedListSet.getKeys().get(0));
		assertEquals("third", myAggregatedOrderedListSet.getKeys().get(1));

		// With "second" gone, "third" is now key index 1; its values sort as first, second, third,
		// so index 2 is "third".
		assertEquals("third", myAggregatedOrderedListSet.getList("third").get(2));
		
		myAggregatedOrderedListSet.add("first", "second");
		myAggregatedOrderedListSet.add("first", "second");
		myAggregatedOrderedListSet.add("first", "second");
		
		// "second" is already in the list for "first", so all three repeated adds are skipped and
		// the size stays 3.
		assertTrue(myAggregatedOrderedListSet.getList("first").size() == 3);
	}
}
