package org.ellenix.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's settings. A key is looked up in the in-memory overrides made by
 * {@link #setProperty(String, String)}, then in dssos.properties in the home directory (if that file
 * exists), then in the shipped defaults (classpath resource /dssos.properties).
 */
public final class DssosGlobals {

    private static final Logger LOGGER = LoggerFactory.getLogger(DssosGlobals.class);

    private static final String FILE_NAME = "dssos.properties";

    private static final Properties DEFAULTS = loadDefaults();

    private static final Map<String, String> OVERRIDES = new HashMap<String, String>();

    private static String homeDirectory = ".";

    /**
     * The settings file of the home directory; null until read after the last change of the home
     * directory.
     */
    private static Properties fileSettings;

    private DssosGlobals() {
    }

    /**
     * @return the value of key, or null if it is set nowhere
     */
    public static synchronized String getProperty(final String key) {
        String value = OVERRIDES.get(key);
        if (value == null) {
            value = getFileSettings().getProperty(key);
        }
        if (value == null) {
            value = DEFAULTS.getProperty(key);
        }
        return value;
    }

    public static String getProperty(final String key, final String def) {
        final String value = getProperty(key);
        return value == null ? def : value;
    }

    /**
     * @return the value of key as int, or def if it is unset or no integer
     */
    public static int getIntProperty(final String key, final int def) {
        final String value = getProperty(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            LOGGER.warn("Setting {}={} is no integer, using {}.", key, value, def);
            return def;
        }
    }

    /**
     * @return the value of key as boolean ("true" or "false", any case), or def if it is unset or
     *         neither
     */
    public static boolean getBooleanProperty(final String key, final boolean def) {
        final String value = getProperty(key);
        if (value != null) {
            if ("true".equalsIgnoreCase(value.trim())) {
                return true;
            }
            if ("false".equalsIgnoreCase(value.trim())) {
                return false;
            }
            LOGGER.warn("Setting {}={} is no boolean, using {}.", key, value, def);
        }
        return def;
    }

    /**
     * Sets key in memory only; later reads see value, the files are not changed.
     */
    public static synchronized void setProperty(final String key, final String value) {
        OVERRIDES.put(key, value);
    }

    public static synchronized String getHomeDirectory() {
        return homeDirectory;
    }

    /**
     * Sets the agent's home directory; its dssos.properties is read on the next lookup.
     */
    public static synchronized void setHomeDirectory(final String dir) {
        homeDirectory = dir;
        fileSettings = null;
    }

    private static Properties getFileSettings() {
        if (fileSettings == null) {
            fileSettings = new CommentedProperties();
            final File file = new File(homeDirectory, FILE_NAME);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    fileSettings.load(in);
                    LOGGER.debug("Read settings from {}.", file.getAbsolutePath());
                } catch (final IOException e) {
                    LOGGER.warn("Could not read settings from {}: {}", file.getAbsolutePath(), e.getMessage());
                }
            }
        }
        return fileSettings;
    }

    private static Properties loadDefaults() {
        final Properties defaults = new CommentedProperties();
        try (InputStream in = DssosGlobals.class.getResourceAsStream("/" + FILE_NAME)) {
            if (in != null) {
                defaults.load(in);
            }
        } catch (final IOException e) {
            LOGGER.warn("Could not read the default settings: {}", e.getMessage());
        }
        return defaults;
    }
}
