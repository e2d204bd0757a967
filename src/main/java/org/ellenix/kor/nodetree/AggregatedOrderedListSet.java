package org.ellenix.kor.nodetree;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a mapping of keys to lists and an ordered list of the keys. This is achieved by keeping the
 * insertion order of the keys, but each one might appear only once. Adding values to a key should put them into a
 * specified list.
 */
public class AggregatedOrderedListSet<E, T extends List<String>> implements IAggregatedOrderedListSet<E, T> {

	private static Logger logger = LoggerFactory.getLogger(AggregatedOrderedListSet.class);

	/**
	 * Ordered list of all our keys.
	 */
	private final List<E> myKeys = new LinkedList<E>();

	/**
	 * Map of all keys with their values
	 */
	private final Map<E, T> myValues = new HashMap<E, T>();

	/**
	 * The implementation of the list where all values are saved.
	 */
	private final Class<T> myValueListClass;

	/**
	 * Create an instance of the Class.
	 * 
	 * @param valueListClass
	 *            the implementation of the list we use for the values
	 */
	public AggregatedOrderedListSet(final T valueListClass) {
		// Only the runtime class of the passed instance is kept, not the instance itself. Each new
		// key gets a fresh list made from that class's no-argument constructor.
		myValueListClass = (Class<T>) valueListClass.getClass();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.ellenix.kor.nodetree.IAggregatedOrderedListSet#add(java.lang.Object, java.lang.String)
	 */
	@Override
	public final void add(final E key, final String value) {
		// The first value for an unseen key creates its list and appends the key to the key order.
		// Keys are therefore ordered by first insertion, and a key re-added after removeEntry goes
		// to the end.
		if (!myValues.keySet().contains(key)) {
			/*
			 * We have to create a new entry in the map and the key list
			 */
			logger.trace("Creating an entry for the new key \"{}\"", key);
			T valueList = null;
			try {
				// The value list class needs an accessible no-argument constructor. If creation
				// fails, the stack trace is printed and the key is still mapped, to null.
				valueList = myValueListClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			myValues.put(key, valueList);
			myKeys.add(key);
		}
		// A value already present under the key is ignored, so each list holds a value at most
		// once. Where the list sorts on add, a new value lands in sorted position rather than at
		// the end.
		if (!myValues.get(key).contains(value)) {
			logger.trace("Adding new value \"{}\" to key \"{}\"", value, key);
			myValues.get(key).add(value);
		} else {
			logger.trace("Value \"{}\" was already present in key \"{}\"", value, key);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IAggregatedOrderedListSet#getKeys()
	 */
	@Override
	public final List<E> getKeys() {
		logger.trace("Returning keys");
		// This returns the internal list itself, so changing it bypasses the map and can leave
		// keys and lists out of step.
		return myKeys;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IAggregatedOrderedListSet#getList(java.lang.Object)
	 */
	@Override
	public final List<String> getList(final E key) {
		logger.trace("Getting values to key \"{}\"", key);
		// This returns null for an unknown key, otherwise the live internal list.
		return myValues.get(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IAggregatedOrderedListSet#removeEntry(java.lang.Object)
	 */
	@Override
	public final void removeEntry(final E key) {
		logger.trace("Removing key \"{}\"", key);
		// Both structures must drop the key together. Removing an absent key leaves both
		// unchanged.
		myValues.remove(key);
		// Because the parameter type is the generic E, this resolves to remove(Object) even for
		// Long keys, never to remove(int index).
		myKeys.remove(key);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IAggregatedOrderedListSet#clear()
	 */
	@Override
	public final void clear() {
		logger.trace("Clearing the set");
		myValues.clear();
		myKeys.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// Keys and lists are appended with no separator, for example "first[first,
		// second]second[first]".
		StringBuffer myOutput = new StringBuffer();
		for (E key : myKeys) {
			myOutput.append(key);
			myOutput.append(myValues.get(key));
		}
		return myOutput.toString();
	}
}
