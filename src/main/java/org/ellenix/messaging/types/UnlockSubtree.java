package org.ellenix.messaging.types;

/**
 * Unlocks a KOR subtree.
 */
public class UnlockSubtree extends AbstractSubtreeMessage {
}
