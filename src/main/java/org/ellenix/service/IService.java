package org.ellenix.service;

/**
 * Local Interface to services.
 * 
 * All services to be managed by the Service Manager have to implement this interface, by extending
 * the abstract class AService (org.ellenix.service.AService).
 */
public interface IService extends Runnable {

    void start();

    void resume();

    void stop();

    void suspend();

    /**
     * Returns the bundle name of the service, made of the bundle's symbolic name and version.
     * 
     * @return String containing the bundle name
     */
    String getBundleName();

    /**
     * Returns the time of the last modification of the bundle, containing the service in
     * milliseconds.
     * 
     * @return time of last modification
     */
    long getLastModified();

    /**
     * Checks if the service is currently active.
     */
    boolean isActive();

    /**
     * Checks if the service is alive, i.e. has not been marked dead by the {@link RuntimeEnvironment}
     * RTE.
     */
    boolean isAlive();

    /**
     * Returns the number of ticks that the service was allocated during its last execution.
     * 
     * @return the number of ticks
     */
    long getMemoryUsage();

    /**
     * Notifies the service that the RTE has discovered the service to have exceeded its memory quota.
     */
    void notifyRTEFailure(String reason);

    /**
     * Increases allocated memory counter by specified amount of ticks or decreases it, if the value
     * of amount is negative.
     * 
     * @param amount
     *            of ticks to be added.
     */
    void addMemoryUsage(long amount);

    /**
     * Returns the {@link Connector} address for the state subtree of this service.
     * 
     * @return the state address
     */
    String getStateAddress();
}
