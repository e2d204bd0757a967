package org.ellenix.kor.nodetree;

import java.util.List;
import java.util.Set;

/**
 * This class describes a queue which saves the receivers of data update notifications and the addresses they have to be
 * notified about.
 */
public interface IDataUpdateNotificationQueue {
	/**
	 * Add a notification to the queue.
	 * 
	 * @param receiver
	 *            the subscriberID to adress (should be unique from node tree somehow)
	 * @param changedAddress
	 *            the address which was changed and the receiver is subscribed to
	 */
	void add(final String receiver, final String changedAddress);

	/**
	 * Get the set of receiver IDs.
	 * 
	 * @return the set of receiver IDs
	 */
	Set<String> getReceivers();

	/**
	 * Get the addresses that were changed for one receiver.
	 * 
	 * @param receiver
	 *            the receiver to get them for
	 * @return the list of addresses the receiver should be notified of
	 */
	List<String> getAddressList(String receiver);

	/**
	 * Remove a receiver ID and all of the addresses it has to be notified about from the queue.
	 * 
	 * @param receiver
	 *            the receiver to be removed
	 */
	void remove(final String receiver);

	/**
	 * Clear the whole queue.
	 */
	void clear();

	/**
	 * Merge the notifications to this queue with another one. Keep track of all receivers and addresses to notify.
	 * 
	 * @param otherQueue
	 *            the other queue
	 */
	void merge(IDataUpdateNotificationQueue otherQueue);
}
