package org.ellenix.exceptions;

/**
 * The requester lacks the right for this operation.
 */
public class NoPermissionException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public NoPermissionException(final String message) {
        super(message);
    }
}
