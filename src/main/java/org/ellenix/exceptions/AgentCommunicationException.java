package org.ellenix.exceptions;

/**
 * The Connector could not reach the agent, or the agent did not answer in time.
 */
public class AgentCommunicationException extends VslException {
    private static final long serialVersionUID = 1L;

    public AgentCommunicationException(final String message) {
        super(message);
    }
}
