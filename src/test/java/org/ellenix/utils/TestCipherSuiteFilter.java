/*
 * Unit tests for CipherSuiteFilter.filterCipherSuites: three fixed arrays of suite names go
 * through the filter, and only the length of each result is checked, for an all-rejected list, an
 * all-accepted list and a mix of the two.
 */
package org.ellenix.utils;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * Tests for the CipherSuiteFilter class.
 * 
 * 
 */
public class TestCipherSuiteFilter extends TestCase
{

  /**
   * Every entry here is expected to be removed, so the filtered array must be empty.
   */
  private final String[] testCiphersBlacklisted = { "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_WITH_NULL_SHA", "SSL_RSA_WITH_NULL_MD5",
      "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5" };

  /**
   * Every entry here is expected to survive, so the result keeps all four.
   */
  private final String[] testCiphersWhitelisted = { "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "SSL_RSA_WITH_DES_CBC_SHA",
      "SSL_RSA_WITH_RC4_128_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA" };

  /**
   * The five suites of the first list followed by the four of the second, nine in all, so a
   * correct filter returns between one and eight.
   */
  private final String[] testCiphersMixed = { "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_WITH_NULL_SHA", "SSL_RSA_WITH_NULL_MD5",
      "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
      "SSL_RSA_WITH_DES_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA" };

  /**
   * Test that the blacklist works.
   */
  @Test
  public final void testFilterCipherSuitesBlacklist()
  {
    String[] filteredCiphers = CipherSuiteFilter.filterCipherSuites(testCiphersBlacklisted);
    assertEquals(0, filteredCiphers.length);
  }

  /**
   * Test that the whitelist works.
   */
  @Test
  public final void testFilterCipherSuitesWhitelist()
  {
    int originalLength = testCiphersWhitelisted.length;
    String[] filteredCiphers = CipherSuiteFilter.filterCipherSuites(testCiphersWhitelisted);
    assertEquals(originalLength, filteredCiphers.length);
  }

  /**
   * Test a mix of blacklisted and whitelisted ciphers.
   */
  @Test
  public final void testFilterCipherSuitesMixed()
  {
    int originalLength = testCiphersMixed.length;
    String[] filteredCiphers = CipherSuiteFilter.filterCipherSuites(testCiphersMixed);
    // Strict bounds only: any count from 1 to 8 passes, and which suites survive is not checked.
    assertTrue(filteredCiphers.length < originalLength);
    assertTrue(filteredCiphers.length > 0);
  }
}
