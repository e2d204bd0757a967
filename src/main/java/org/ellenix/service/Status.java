package org.ellenix.service;

/**
 * Enum specifying the status of a service.
 */
public enum Status {
    READY, RUNNING, DEAD
}
