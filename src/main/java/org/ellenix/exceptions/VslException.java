package org.ellenix.exceptions;

/**
 * Base of the checked exceptions that the KOR, the agent and the Connector report.
 */
public class VslException extends Exception {
    private static final long serialVersionUID = 1L;

    public VslException(final String message) {
        super(message);
    }
}
