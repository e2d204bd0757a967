package org.ellenix.exceptions;

import java.util.Arrays;
import java.util.List;

/**
 * Turns the exception classes that travel between agent and client into the (major, minor) error
 * codes a message carries, and rebuilds the exception from those codes on the receiving side.
 * Major code 1 marks agent errors, 2 a missing model; (0, 0) and unknown codes give a generic
 * AgentErrorException.
 */
public final class VslExceptionFactory {
    private static final List<Class<? extends VslException>> AGENT_ERRORS = Arrays.asList(
            AgentErrorException.class, NodeLockedException.class, NoPermissionException.class,
            NodeNotExistingException.class, ChildLockedException.class, ParentLockedException.class,
            ParentNotExistingException.class, ParentSubscribedException.class,
            RequiredDataMissingException.class, NotFoundException.class, VirtualNodeException.class,
            NodeAlreadyExistingException.class);

    private VslExceptionFactory() {
    }

    public static byte getMajorCode(final Class<?> exceptionClass) {
        if (ModelNotFoundException.class.equals(exceptionClass)) {
            return 2;
        }
        return (byte) (AGENT_ERRORS.contains(exceptionClass) ? 1 : 0);
    }

    public static byte getMinorCode(final Class<?> exceptionClass) {
        final int index = AGENT_ERRORS.indexOf(exceptionClass);
        return (byte) (index < 0 ? 0 : index);
    }

    public static VslException getException(final String message, final byte major, final byte minor) {
        if (major == 2) {
            return new ModelNotFoundException(message);
        }
        if (major == 1 && minor >= 0 && minor < AGENT_ERRORS.size()) {
            try {
                return AGENT_ERRORS.get(minor).getConstructor(String.class).newInstance(message);
            } catch (final ReflectiveOperationException e) {
                return new AgentErrorException(message);
            }
        }
        return new AgentErrorException(message);
    }
}
