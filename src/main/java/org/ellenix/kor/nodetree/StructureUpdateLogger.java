package org.ellenix.kor.nodetree;

import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation of the StructureUpdateLogger. It keeps track of all
 * addresses which were changed in the nodetree without querying the nodetree itself.
 * 
 */
public class StructureUpdateLogger implements IStructureUpdateLogger {

	/**
	 * The logger.
	 */
	private static Logger logger = LoggerFactory.getLogger(StructureUpdateLogger.class);

	/**
	 * Defines how many points should be logged, that is to which old id someone could "enquire" about structural changes.
	 */
	public static final int AMOUNT_OF_LOGPOINTS_TO_STORE = 1000; // NOSONAR

	/**
	 * The set that is used for managing everything.
	 */
	private final IAggregatedOrderedListSet<Long, SortedList<String>> myAggregatedOrderedSortedListSet =
			new AggregatedOrderedListSet<Long, SortedList<String>>(
					new SortedList<String>());

	/**
	 * The id we are currently logging too. All changes that happen in the nodetree without another id change will be
	 * logged to this id.
	 */
	private long myCurrentLogID = 0;

	/**
	 * The default(ID 0) logpoint to keep track of changes right from starting the system.
	 */
	public StructureUpdateLogger() {
		logger.trace("Initialized.");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IStructureUpdateLogger#logChangedAddress(java.lang.String)
	 */
	@Override
	public final void logChangedAddress(final String address) {
		logger.trace("Adding address {} to changelog.", address);
		// Keys are log point IDs, ordered by when each ID first logged an address rather than by
		// ID value. An ID with nothing logged has no entry. Each ID's addresses are sorted and
		// held once.
		myAggregatedOrderedSortedListSet.add(myCurrentLogID, address);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IStructureUpdateLogger#getChangeLogSinceId(long)
	 */
	@Override
	public final List<String> getChangeLogSinceId(final long fromID) {
		// The iterator starts after the last key, so previous() walks from the newest log point to
		// the oldest.
		final ListIterator<Long> myIter =
				myAggregatedOrderedSortedListSet.getKeys().listIterator(
						myAggregatedOrderedSortedListSet.getKeys().size());
		SortedList<String> changedAddresses = new SortedList<String>();
		boolean weAreAbove = true;
		// This stays -1 when fromID is 0 or less, since the loop is skipped.
		long index = -1;

		if (fromID > 0) {
			index = 0;
			while (weAreAbove && myIter.hasPrevious()) {
				// Walk backwards from the newest log point to the oldest
				index = myIter.previous();
				// continue leaves weAreAbove unchanged, so the current point never ends the walk.
				if (index == myCurrentLogID) {
					// We should not return what we are currently logging
					continue;
				}
				// The first point at or below fromID is still merged before the loop stops.
				// Example: keys [3, 5, 7], current 8, fromID 4: 7 and 5 are merged, 3 sets the
				// flag false and is merged too. With fromID 5, points 7 and 5 are merged.
				weAreAbove = index > fromID;
				/*
				 * Merge all logs and sort them.
				 */
				for (String address : myAggregatedOrderedSortedListSet.getList(index)) {
					// SortedList.add does not drop duplicates, so repeats across log points are
					// filtered here.
					if (!changedAddresses.contains(address)) {
						changedAddresses.add(address);
					}
				}
			}
		}
		// Still true means no point at or below fromID was found, for example because older points
		// were pruned or fromID was 0 or less.
		if (weAreAbove) {
			logger.trace("Requested update since log point {} but lowest index available is {}. "
					+ "Returning all addresses as changed.", fromID, index);
			/*
			 * The user is too old, return all addresses as modified!
			 */
			changedAddresses = new SortedList<String>();
			changedAddresses.add("/*");
		}
		logger.trace("Retrieving changelog since {} (Keep in mind {} is not included "
				+ "as it is not propagated yet!): {}", fromID, myCurrentLogID,
				changedAddresses);
		return changedAddresses;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IStructureUpdateLogger#getCurrentChangeLog()
	 */
	@Override
	public final List<String> getCurrentChangeLog() {
		// This is null while nothing has been logged under the current ID.
		List<String> result = myAggregatedOrderedSortedListSet.getList(myCurrentLogID);
		if (null != result && !result.isEmpty()) {
			logger.trace("Getting current changelog: {}", myAggregatedOrderedSortedListSet.
					getList(myCurrentLogID));
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IStructureUpdateLogger#newLogpointId(long)
	 */
	@Override
	public final void newLogpointId(final long id) {
		logger.trace("Setting new logID: {}", id);
		// Switching the ID creates no entry; one appears only when an address is logged under it.
		myCurrentLogID = id;
		// If we want to store less logpoint, delete the oldest now.
		while (myAggregatedOrderedSortedListSet.getKeys().size() > AMOUNT_OF_LOGPOINTS_TO_STORE) {
			// Pruning happens only here and drops keys in first-logged order until at most 1000
			// remain. After the next logChangedAddress there can briefly be 1001.
			myAggregatedOrderedSortedListSet.removeEntry(myAggregatedOrderedSortedListSet.getKeys().get(0));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return myAggregatedOrderedSortedListSet.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ellenix.kor.nodetree.IStructureUpdateLogger#clear()
	 */
	@Override
	public final void clear() {
		logger.trace("Clearing log.");
		// The current log ID is not reset, so later logs continue under it.
		myAggregatedOrderedSortedListSet.clear();
	}
}
