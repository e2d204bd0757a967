package org.ellenix.exceptions;

/**
 * No node exists at the address.
 */
public class NodeNotExistingException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public NodeNotExistingException(final String message) {
        super(message);
    }
}
