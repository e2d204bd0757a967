package org.ellenix.exceptions;

/**
 * A node above the address is locked by another id.
 */
public class ParentLockedException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public ParentLockedException(final String message) {
        super(message);
    }
}
