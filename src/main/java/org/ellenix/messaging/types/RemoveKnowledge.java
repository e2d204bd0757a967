package org.ellenix.messaging.types;

/**
 * Removes a KOR subtree.
 */
public class RemoveKnowledge extends AbstractSubtreeMessage {
}
