/*
 * Checks the static DssosGlobals settings. Absent keys give null or the caller's default, and
 * setProperty overrides take effect at once. The int getter falls back to the default when its
 * text doesn't parse, and the boolean getter reads values regardless of case.
 */
package org.ellenix.config;

import junit.framework.TestCase;

/**
 * Lookups, in-memory overrides and typed parsing of the settings.
 */
public class TestDssosGlobals extends TestCase {

    public void testDefaults() {
        assertNull(DssosGlobals.getProperty("test.globals.absent"));
        assertEquals("def", DssosGlobals.getProperty("test.globals.absent", "def"));
        // Absent int and boolean keys return the default the caller gives.
        assertEquals(7, DssosGlobals.getIntProperty("test.globals.absent", 7));
        assertTrue(DssosGlobals.getBooleanProperty("test.globals.absent", true));
        // shipped default: defined and empty
        assertEquals("", DssosGlobals.getProperty("local.agentid"));
    }

    public void testSetProperty() {
        // The setting stays in the static state after the test, which is why the keys here use a
        // test.globals prefix of their own.
        DssosGlobals.setProperty("test.globals.set", "abc");
        assertEquals("abc", DssosGlobals.getProperty("test.globals.set"));
        assertEquals("abc", DssosGlobals.getProperty("test.globals.set", "def"));
    }

    public void testIntParsing() {
        // Surrounding blanks are trimmed before parsing, so " 4242 " gives 4242.
        DssosGlobals.setProperty("test.globals.int", " 4242 ");
        assertEquals(4242, DssosGlobals.getIntProperty("test.globals.int", 1));
        // A trailing letter makes the whole text unparsable, so the default 1 comes back rather
        // than 42.
        DssosGlobals.setProperty("test.globals.int", "42x");
        assertEquals(1, DssosGlobals.getIntProperty("test.globals.int", 1));
    }

    public void testBooleanParsing() {
        // Case doesn't matter: FALSE reads false against a default of true, and True reads true
        // against a default of false.
        DssosGlobals.setProperty("test.globals.bool", "FALSE");
        assertFalse(DssosGlobals.getBooleanProperty("test.globals.bool", true));
        DssosGlobals.setProperty("test.globals.bool", "True");
        assertTrue(DssosGlobals.getBooleanProperty("test.globals.bool", false));
        DssosGlobals.setProperty("test.globals.bool", "yes");
        assertTrue(DssosGlobals.getBooleanProperty("test.globals.bool", true));
    }
}
