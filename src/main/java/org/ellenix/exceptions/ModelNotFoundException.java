package org.ellenix.exceptions;

/**
 * No model is stored under the requested model id.
 */
public class ModelNotFoundException extends VslException {
    private static final long serialVersionUID = 1L;

    public ModelNotFoundException(final String message) {
        super(message);
    }
}
