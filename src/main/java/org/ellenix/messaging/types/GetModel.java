package org.ellenix.messaging.types;

/**
 * Asks for a model of the model repository; the reply carries its XML.
 */
public class GetModel extends AbstractModelMessage {
}
