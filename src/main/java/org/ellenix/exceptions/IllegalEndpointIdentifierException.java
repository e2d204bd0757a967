package org.ellenix.exceptions;

/**
 * An endpoint identifier that lacks what a transport needs to bind (unchecked).
 */
public class IllegalEndpointIdentifierException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public IllegalEndpointIdentifierException(final String message) {
        super(message);
    }
}
