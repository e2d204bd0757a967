package org.ellenix.connector;

import junit.framework.TestCase;

/**
 * Unit tests for piping operation of the Connector.
 * 
 * 
 */
public class TestPiping extends TestCase {
}
