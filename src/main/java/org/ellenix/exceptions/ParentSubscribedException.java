package org.ellenix.exceptions;

/**
 * The subscription is inherited from a parent node and cannot be removed here.
 */
public class ParentSubscribedException extends AgentErrorException {
    private static final long serialVersionUID = 1L;

    public ParentSubscribedException(final String message) {
        super(message);
    }
}
