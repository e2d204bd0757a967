package org.ellenix.exceptions;

/**
 * The request for a virtual node could not be served.
 */
public class VirtualNodeException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public VirtualNodeException(final String message) {
        super(message);
    }
}
