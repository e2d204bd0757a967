package org.ellenix.exceptions;

/**
 * The model or the serialized data lacks required data.
 */
public class RequiredDataMissingException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public RequiredDataMissingException(final String message) {
        super(message);
    }
}
