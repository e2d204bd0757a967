package org.ellenix.connector;

/**
 * Public interface for ELLENIX API callback methods. A valid implementation of this
 * interface must be provided by the calling application / agent upon subscribing
 * to KOR node change notifications. This allows ELLENIX to directly notify the
 * (external) software component about changes without requiring it to frequently
 * poll the KOR. The provided address can be passed to c.get(address) in order
 * to retrieve the new KOR node value.
 *
 */
public interface ISubscriber {

	/**
	 * Implementation of this method should handle all incoming callbacks originating
	 * from the connector's sub/unsubscription to KOR nodes.
	 *
	 * @param address identifies the changed KOR node uniquely. Can be passed to
	 *   c.get(address) to fetch the new value without having to poll the KOR.
	 */
	void notificationCallback(String address);
}
