/*
 * Delivers one stored address to one subscriber callback when run, so the notification can run on
 * another thread; a null subscriber makes the run do nothing.
 */
package org.ellenix.connector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that delivers a single notification for an address to a subscriber.
 *
 */
public class NotificationHandler implements Runnable {
	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationHandler.class);

	private ISubscriber subscriber;
	private String address;

	public NotificationHandler(final ISubscriber sub, final String addr) {
		this.subscriber = sub;
		this.address = addr;
	}

	@Override
	public final void run() {
		if (subscriber != null) {
			LOGGER.trace("Processing subscriber callback..");
			// The address is passed as given; no null check is applied to it.
			subscriber.notificationCallback(address);
		}
	}
}
