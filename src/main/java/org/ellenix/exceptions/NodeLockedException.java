package org.ellenix.exceptions;

/**
 * The node is locked by another id.
 */
public class NodeLockedException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public NodeLockedException(final String message) {
        super(message);
    }
}
