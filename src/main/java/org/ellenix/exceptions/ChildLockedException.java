package org.ellenix.exceptions;

/**
 * A node below the address is locked by another id.
 */
public class ChildLockedException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public ChildLockedException(final String message) {
        super(message);
    }
}
