package org.ellenix.exceptions;

/**
 * The parent of the address does not exist.
 */
public class ParentNotExistingException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public ParentNotExistingException(final String message) {
        super(message);
    }
}
