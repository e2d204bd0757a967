package org.ellenix.kor.nodetree;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A linked list which keeps its elements in ascending order.
 * 
 * @param <T>
 *            The type of objects this list should contain.
 * 
 */
public class SortedList<T extends Comparable<T>> extends LinkedList<T> {
	/**
	 * Class generated.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.LinkedList#addAll(java.util.Collection)
	 */
	@Override
	public final boolean addAll(final Collection<? extends T> entries) { // NOSONAR
		// Elements are inserted one at a time so each takes its sorted position. Since add always
		// returns true, this always returns true, even for an empty collection.
		boolean itWorked = true;
		for (T element : entries) {
			itWorked &= this.add(element);
		}
		return itWorked;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.LinkedList#add(java.lang.Object)
	 */
	@Override
	public final boolean add(final T value) {
		// Only add and addAll keep the order. Inherited methods such as add(int, T), set or
		// addFirst insert exactly where told.
		final int index = getIndex(value);
		super.add(index, value);
		return true;
	}

	/**
	 * Get the index the given value should be inserted into in the list (depending on the other entries).
	 * 
	 * @param value
	 *            the value to put into the list
	 * @return the index for the value
	 */
	private int getIndex(final T value) {
		for (int i = this.size() - 1; i >= 0; i--) {
			// Scanning from the end with >= places an equal value after existing equal ones.
			// Example: inserting b into [a, c] fails against c, passes against a at i=0, and
			// yields index 1, giving [a, b, c].
			if (value.compareTo(this.get(i)) >= 0) {
				return i + 1;
			}
		}
		// An empty list, or a value smaller than every element, goes to the front.
		return 0;
	}
}
