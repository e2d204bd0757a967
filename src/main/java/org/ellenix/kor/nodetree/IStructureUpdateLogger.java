package org.ellenix.kor.nodetree;

import java.util.List;

/**
 * The StructureUpdateLoggerclass enables functionality for the NodeTree two log each point from where on (in a newly
 * created point when a structural change occurs) changes in the underlying data tree have changed.
 */

public interface IStructureUpdateLogger {

	/**
	 * Function which inserts a change in the current NodeTree lying at pLogpointID (must be current ID).
	 * 
	 * @param address
	 */
	void logChangedAddress(String address);

	/**
	 * Method which gets everything that has changed since the given logpoint. The highest logpoint is the current
	 * logpoint!
	 * 
	 * @param fromID
	 *            the logPoint from which changes are requested
	 * @return the list of all addresses which have been modified since then
	 */
	List<String> getChangeLogSinceId(final long fromID);

	/**
	 * Returns the changelog that was created between the last and the current log point. The current changelog point is
	 * always empty because it has not been "filed".
	 * 
	 * @return The ArrayList of all updates
	 */
	List<String> getCurrentChangeLog();

	/**
	 * Create a new logpoint to keep track of the next structural update. Updates which come in following the timestamp
	 * (that is <b>now</b>) will be entered into a newly created logpoint.
	 * 
	 * @param id
	 *            id of the new logPointID. Should be the highest(!) log point.
	 */
	void newLogpointId(final long id);

	/**
	 * Removes the whole log.
	 */
	void clear();

}
