package org.ellenix.exceptions;

/**
 * A node already exists at the address.
 */
public class NodeAlreadyExistingException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public NodeAlreadyExistingException(final String message) {
        super(message);
    }
}
