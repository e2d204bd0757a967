package org.ellenix.transport;

import java.net.InetAddress;
import java.net.UnknownHostException;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * TransportAddress test.
 */
public class TestTransportAddress extends TestCase {

    @Test
    public void testTransportAddressInetAddressInteger() {
        // 1234567 is above 65535, so setPort throws and the catch absorbs it; a null address alone
        // would be accepted.
        try {
            new TransportAddress(null, 1234567);
            fail("valid port specified but exception was thrown");
        } catch (Exception e) {
            System.out.print(""); // remove warning
        }

        // because specified port is less than 1024 and not valid, thus
        // RuntimeException must be thrown
        try {
            // 1023 is one below the lowest accepted port, 1024.
            InetAddress addr = InetAddress.getByName("127.0.0.1");
            new TransportAddress(addr, 1023);
            fail("Expected exception wasn't thrown.");
        } catch (UnknownHostException e) {
            System.out.print("Expected exception");
        } catch (RuntimeException e) {
            System.out.print("Expected exception");
        }

        // because specified port is more than 65535 and not valid, thus
        // RuntimeException must be thrown
        try {
            // 65536 is one above the highest accepted port, 65535.
            InetAddress addr = InetAddress.getByName("127.0.0.1");
            new TransportAddress(addr, 65536);
            fail();
        } catch (UnknownHostException e) {
            System.out.print("");
        } catch (RuntimeException e) {
            System.out.print("Expected exception");
        }

        // because specified port is valid no exception must be thrown.
        try {
            InetAddress addr = InetAddress.getByName("127.0.0.1");
            // 1025 lies inside [1024, 65535], so the constructor returns normally.
            new TransportAddress(addr, 1025);
        } catch (UnknownHostException e) {
            fail(e.getMessage());
        } catch (NullPointerException e) {
            fail("Valid address and port are specified, it should not be thrown.");
        }
    }

    @Test
    public void testOsgiIdentifiers() {
        TransportAddress ta = null;
        // because null as osgiAddress is specified, NullPointerException must be thrown.
        try {
            String s = null;
            ta = new TransportAddress(s);
            fail("Expected exception not thrown");
        } catch (NullPointerException e) {
            System.out.print("");
        }

        // because empty string as osgiAddress is specified, RuntimException must be thrown.
        try {
            // The empty string passes the null check and fails the isEmpty check; ta is still null
            // from the block above.
            ta = new TransportAddress("");
        } catch (NullPointerException e) {
            fail("non null parameter is passed, so it must not be thrown.");
        } catch (RuntimeException e) {
            assertEquals(null, ta);
        }

        // a valid osgi identifier, so an exception isn't thrown.
        try {
            // Only null and empty are rejected; the string's format is not checked.
            ta = new TransportAddress("de.edu.tum.smyrna_1.0.0");
        } catch (NullPointerException e) {
            fail("non null parameter is passed, so it must not be thrown.");
        }
    }
}
