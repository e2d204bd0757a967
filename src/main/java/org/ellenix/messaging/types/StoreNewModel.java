package org.ellenix.messaging.types;

/**
 * Stores a model in the agent's model repository.
 */
public class StoreNewModel extends AbstractModelMessage {
}
