package org.ellenix.config;

import java.util.Properties;

/**
 * The properties type of the agent's settings files (see {@link DssosGlobals}) and of
 * version.properties. Lines starting with '#' or '!' are comments and are skipped on load.
 */
public class CommentedProperties extends Properties {

    private static final long serialVersionUID = 1L;
}
