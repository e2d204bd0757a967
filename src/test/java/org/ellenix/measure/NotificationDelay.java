package org.ellenix.measure;

import org.ellenix.connector.Connector;
import org.ellenix.connector.ISubscriber;
import org.ellenix.core.Core;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.junit.Test;

/**
 * Prints, per run, the milliseconds between writing a timestamp to the KOR and reading it back
 * after the change notification.
 */
public class NotificationDelay {
	private static final int TESTRUNS = 100;

	private IKnowledgeObjectRegister kor;

	private String address;

	private Connector c;

	private int testCount = 0;

	@Test
	public void testDelay() throws Exception {

		Core core = Core.getInstance();

		// Register for test purposes
		c = new Connector();
		c.registerService("someId", "/services/connector");
		address = c.getKORSubtree() + "/testing";

		// Create subtree and permissions to test.
		c.addFromModel(address, "basic/number");
		c.addReaderToSubTree(address, "*");
		c.addWriterToSubTree(address, "*");

		// Subscribe for notification in the address to test.
		MySubscriber subscriber = new MySubscriber(c);
		c.subscribe(address, subscriber);

		// Get kor to set measurement timestamp as early as possible.
		kor = core.getKnowledgeHandler().getKor();

		// This will not be included in the measurement.
		Thread.sleep(1000);

		// Start the actual measurement process.
		triggerMeasure();

		// Block for ever.
		while (true) {
			Thread.sleep(1000000);
		}
	}

	/**
	 * Synchronized because it is called first from the test thread and then from each reader
	 * thread.
	 */
	synchronized void triggerMeasure() {
		// Exits after the 100th delay has been printed; this is the only way the blocked test
		// ends.
		if (testCount >= TESTRUNS) {
			System.exit(0);
		}
		try {
			// Save current timestamp to the kor.
			kor.setValue(address, "system", Long.toString(System
					.currentTimeMillis()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Counted even when the write failed.
		testCount++;
	}

	class MySubscriber implements ISubscriber {

		Connector c;

		public MySubscriber(Connector c) {
			this.c = c;
		}

		@Override
		public void notificationCallback(String address) {
			// Read the value on a separate thread instead of the notifying one.
			MyRunnable t = new MyRunnable(c, address + "/value");
			new Thread(t).start();
		}

	}

	class MyRunnable implements Runnable {

		Connector c;
		String address;
		long endTime;

		public MyRunnable(Connector c, String address) {
			this.c = c;
			this.address = address;
		}

		@Override
		public void run() {
			// Save measurement results
			try {
				// Grab time information from connector
				String startTimeString = c.get(address);
				long endTime = System.currentTimeMillis();
				long startTime = Long.parseLong(startTimeString);
				// A start written at 1000 and read at 1004 prints 4. The figure includes the
				// notification and the get call.
				System.out.println(endTime - startTime);

				// Start next run.
				triggerMeasure();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
