package org.ellenix.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops TLS cipher suites that give no protection: no encryption (NULL), no authentication (anon)
 * or an MD5 MAC.
 */
public final class CipherSuiteFilter {

    private CipherSuiteFilter() {
    }

    /**
     * @param suites
     *            cipher suite names, e.g. from getSupportedCipherSuites()
     * @return the names that pass, in their order; never null
     */
    public static String[] filterCipherSuites(final String[] suites) {
        final List<String> result = new ArrayList<String>();
        for (String suite : suites) {
            if (!suite.contains("_NULL_") && !suite.contains("_anon_")
                    && !suite.endsWith("_MD5")) {
                result.add(suite);
            }
        }
        return result.toArray(new String[0]);
    }
}
