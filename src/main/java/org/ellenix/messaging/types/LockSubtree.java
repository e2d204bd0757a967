package org.ellenix.messaging.types;

/**
 * Locks a KOR subtree.
 */
public class LockSubtree extends AbstractSubtreeMessage {
}
