package org.ellenix.messaging.types;

/**
 * Starts a transaction: locks its subtree.
 */
public class TAStart extends AbstractTransactionMessage {
}
