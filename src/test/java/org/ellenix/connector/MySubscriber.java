package org.ellenix.connector;

/**
 * Just a silly subscriber implementation, for test purposes.
 *
 */
class MySubscriber implements ISubscriber {
	String lastAddress = null;

	@Override
	public void notificationCallback(final String address) {
		lastAddress = address;
	}

	public String getLastAddress() {
		return lastAddress;
	}
}
