package org.ellenix.transport;

/**
 * Basic receiver. Various kind of Receivers may implement this.
 * 
 * 
 */
public interface IReceiver {
    // No content
}
