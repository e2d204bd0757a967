package org.ellenix.messaging.types;

/**
 * Carries the structure of an agent's KOR subtree to other agents.
 */
public class RemoteKORUpdate extends AbstractRemoteKORUpdate {
}
