package org.ellenix.exceptions;

/**
 * The requested entry was not found.
 */
public class NotFoundException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(final String message) {
        super(message);
    }
}
