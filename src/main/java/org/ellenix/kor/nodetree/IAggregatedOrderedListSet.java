package org.ellenix.kor.nodetree;

import java.util.List;

/**
 * This interface describes a class which provides a mapping of keys to lists and an ordered list of the keys. This is
 * achieved by keeping the insertion order of the keys, but each one might appear only once. Adding values to a key
 * should put them into a specified list.
 */
public interface IAggregatedOrderedListSet<E, T extends List<String>> {

	/**
	 * Add a value to the key's set.
	 * 
	 * @param key
	 *            the key to put the value into
	 * @param value
	 *            the value to be added
	 */
	void add(E key, String value);

	/**
	 * Get all keys. This can be used to maintain order while having an aggregative set.
	 * 
	 * @return an ordered list of all keys
	 */
	List<E> getKeys();

	/**
	 * Get the list of values belonging to one key.
	 * 
	 * @param key
	 *            the key to get the values for
	 * @return the list of values to the given key
	 */
	List<String> getList(E key);

	/**
	 * Remove a key and its values from the set.
	 * 
	 * @param key
	 *            the key to be removed
	 */
	void removeEntry(E key);

	/**
	 * Clear the whole dataset.
	 */
	void clear();
}
