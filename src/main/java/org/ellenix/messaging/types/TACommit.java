package org.ellenix.messaging.types;

/**
 * Commits a transaction: unlocks its subtree.
 */
public class TACommit extends AbstractTransactionMessage {
}
