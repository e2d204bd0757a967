package org.ellenix.exceptions;

/**
 * A value breaks the restriction of its basic data type.
 */
public class RestrictionViolationException extends VslException {
    private static final long serialVersionUID = 1L;

    public RestrictionViolationException(final String message) {
        super(message);
    }
}
