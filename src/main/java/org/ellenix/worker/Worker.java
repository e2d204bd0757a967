package org.ellenix.worker;

import org.ellenix.messaging.Message;

/**
 * Interface for a worker thread. The run method is executed when the thread is
 * scheduled.
 * 
 * 
 */
public interface Worker extends Runnable {

	/**
	 * Sets the task.
	 * 
	 * @param currentTask
	 *            the task
	 */
	void setTask(Message currentTask);

}
