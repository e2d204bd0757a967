package org.ellenix.statistic;

/**
 * Interface to be implemented by classes interested in updates of the statistic measurements.
 */
public interface IStatisticListener {

    /**
     * Called for the registered listener for the statistic.
     */
    public void callback(Object result);
}
