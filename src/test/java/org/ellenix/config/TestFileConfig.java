/*
 * Checks that DssosGlobals reads dssos.properties from whatever home directory it is given. Each
 * test points the home at a fresh temporary directory, and tearDown restores the earlier home and
 * deletes the directory. Values in the file beat the shipped defaults, in-memory settings beat the
 * file, and switching the home drops what the old file supplied.
 */
package org.ellenix.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

/**
 * The settings file dssos.properties in the home directory.
 */
public class TestFileConfig extends TestCase {

    /**
     * Home before the test, restored in tearDown so later tests see the usual settings again.
     */
    private String originalHome;
    private File home;

    @Override
    protected void setUp() throws IOException {
        originalHome = DssosGlobals.getHomeDirectory();
        home = Files.createTempDirectory("dssos").toFile();
    }

    @Override
    protected void tearDown() throws IOException {
        DssosGlobals.setHomeDirectory(originalHome);
        FileUtils.deleteDirectory(home);
    }

    public void testFileIsRead() throws IOException {
        // The file exists before setHomeDirectory is called, so it is in place whenever
        // DssosGlobals reads it.
        FileUtils.writeStringToFile(new File(home, "dssos.properties"), "# comment\n"
                + "test.file.key=fromFile\ntest.file.override=fromFile\n"
                + "transport.udp.port=7777\nlocal.agentid=fileAgent\n", StandardCharsets.ISO_8859_1);
        DssosGlobals.setHomeDirectory(home.getPath());

        assertEquals("fromFile", DssosGlobals.getProperty("test.file.key"));
        // The number from the file is parsed by getIntProperty: 7777, not the default 6666.
        assertEquals(7777, DssosGlobals.getIntProperty("transport.udp.port", 6666));
        // the file beats the shipped default
        assertEquals("fileAgent", DssosGlobals.getProperty("local.agentid"));
        // an in-memory setting beats the file
        DssosGlobals.setProperty("test.file.override", "inMemory");
        assertEquals("inMemory", DssosGlobals.getProperty("test.file.override"));

        // another home directory: its file (none) replaces the first
        DssosGlobals.setHomeDirectory(originalHome);
        // null shows that entries of the temporary file don't linger once the home is switched
        // back.
        assertNull(DssosGlobals.getProperty("test.file.key"));
    }

    public void testMissingFile() {
        // An empty directory is accepted as home, and getHomeDirectory returns the path as given.
        DssosGlobals.setHomeDirectory(home.getPath());
        assertEquals(home.getPath(), DssosGlobals.getHomeDirectory());
        // the shipped defaults still apply
        assertEquals("", DssosGlobals.getProperty("local.agentid"));
    }
}
