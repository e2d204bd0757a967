package org.ellenix.messaging.types;

/**
 * Aborts a transaction: unlocks its subtree.
 */
public class TAAbort extends AbstractTransactionMessage {
}
