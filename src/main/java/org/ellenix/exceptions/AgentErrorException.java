package org.ellenix.exceptions;

/**
 * The agent answered a request with an error; base of the errors that travel as codes.
 */
public class AgentErrorException extends VslException {
    private static final long serialVersionUID = 1L;

    public AgentErrorException(final String message) {
        super(message);
    }
}
