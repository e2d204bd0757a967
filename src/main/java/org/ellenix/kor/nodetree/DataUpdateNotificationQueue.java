package org.ellenix.kor.nodetree;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the IDataUpdateNotificationQueue using a map from the receiver as a key to a list of addresses
 * which have to be notified.
 */
public class DataUpdateNotificationQueue implements IDataUpdateNotificationQueue {

	/**
	 * The logger
	 */
	private static Logger logger = LoggerFactory.getLogger(DataUpdateNotificationQueue.class);

	/**
	 * The map used for saving the notification data.
	 */
	private final Map<String, LinkedList<String>> myMap = new ConcurrentHashMap<String, LinkedList<String>>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.ellenix.kor.nodetree.IDataUpdateNotificationQueue#add(java.lang.String, java.lang.String)
	 */
	@Override
	public final synchronized void add(final String receiver, final String changedAddress) { // NOSONAR
		// The whole method is synchronized because get-then-put is not atomic on the map. Without
		// the lock, two first adds for the same receiver could each create a list, and one would
		// be lost.
		LinkedList<String> destList = myMap.get(receiver);
		if (null == destList) {
			destList = new LinkedList<String>();
			myMap.put(receiver, destList);
		}
		// A repeated address for the same receiver is ignored; first-insertion order is kept per
		// receiver.
		if (!destList.contains(changedAddress)) {
			destList.add(changedAddress);
		}
		logger.trace("Added notification tuple <{}, {}>.", receiver, changedAddress);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IDataUpdateNotificationQueue#getReceivers()
	 */
	@Override
	public final Set<String> getReceivers() {
		if (!myMap.isEmpty()) {
			logger.trace("Returning receivers: {}", myMap.keySet());
		}
		// This returns the live key view of the concurrent map. Iterating it does not throw
		// ConcurrentModificationException, and it reflects later adds and removals.
		return myMap.keySet();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IDataUpdateNotificationQueue#getAddressList(java.lang.String)
	 */
	@Override
	public final List<String> getAddressList(final String receiverID) {
		logger.trace("Returning addresses for receiver {}: {}.", receiverID, myMap.get(receiverID));
		// This returns the live list, or null for an unknown receiver.
		return myMap.get(receiverID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IDataUpdateNotificationQueue#remove(java.lang.String)
	 */
	@Override
	public final synchronized void remove(final String receiverID) {
		logger.trace("Removing receiver {} from notifications.", receiverID);
		// Removing an unknown receiver does nothing.
		myMap.remove(receiverID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IDataUpdateNotificationQueue#clear()
	 */
	@Override
	public final void clear() {
		logger.trace("Clearing the notifications.");
		myMap.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		StringBuffer myOutput = new StringBuffer();
		for (String key : myMap.keySet()) {
			myOutput.append(key);
			myOutput.append(myMap.get(key));
			myOutput.append(System.getProperty("line.separator"));
		}
		return myOutput.toString();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IDataUpdateNotificationQueue#merge(org.ellenix.kor.nodetree.IDataUpdateNotificationQueue)
	 */
	@Override
	public final void merge(final IDataUpdateNotificationQueue otherQueue) {
		logger.trace("Merging with queue: {}", otherQueue);
		if (null == otherQueue) {
			logger.warn("Cannot merge null queue");
			return;
		}
		// An empty other queue returns before taking its monitor.
		if (otherQueue.getReceivers().isEmpty()) {
			logger.trace("Other queue is empty.");
			return;
		}

		// This holds the other queue's monitor, which for a DataUpdateNotificationQueue is the
		// same one its synchronized add and remove use. That queue therefore gets no adds or
		// removals mid-merge. Each add below also takes this queue's own monitor.
		synchronized (otherQueue) {
			for (String nextReceiver : otherQueue.getReceivers()) {
				for (String nextAddress : otherQueue.getAddressList(nextReceiver)) {
					logger.trace("Merging next entry to notifications: {}|{}", nextReceiver, nextAddress);
					// add drops duplicates, so merging the same queue twice adds nothing new.
					add(nextReceiver, nextAddress);
				}
			}
		}
	}
}
