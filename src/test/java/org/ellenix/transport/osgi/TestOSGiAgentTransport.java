/*
 * Starts an embedded OSGi framework, found through ServiceLoader, with its storage in a fresh
 * temporary directory. It then runs the agent's Activator by hand against the framework's own
 * bundle context. The test installs a bundle that holds only a manifest and drives a Connector
 * built on that bundle's context through register, set, get and unregister. It checks the end
 * state in the Core's client register. tearDown undoes setUp in reverse order: the activator
 * first, then the framework, then the storage directory.
 */
package org.ellenix.transport.osgi;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.ellenix.connector.Connector;
import org.ellenix.core.Activator;
import org.ellenix.core.Core;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * In an embedded Equinox framework the agent bundle's activator starts the agent, and a client
 * bundle's Connector registers, reads, writes and unregisters through the OSGi transports alone.
 */
public class TestOSGiAgentTransport extends TestCase {
    private File storage;
    private Framework framework;
    private Activator activator;

    @Override
    protected void setUp() throws Exception {
        storage = Files.createTempDirectory("osgi").toFile();
        final Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
        // Takes the first FrameworkFactory on the class path; with none on it, next() throws and
        // setUp fails before anything has started.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        activator = new Activator();
        // The activator is started directly on the framework's context rather than from an
        // installed bundle, so tearDown must stop it the same way, before the framework stops.
        activator.start(framework.getBundleContext());
    }

    @Override
    protected void tearDown() throws Exception {
        activator.stop(framework.getBundleContext());
        framework.stop();
        // Waits up to 10000 ms for the framework to reach its stopped state before its storage
        // directory is deleted.
        framework.waitForStop(10000);
        FileUtils.deleteDirectory(storage);
    }

    public final void testConnectorGetSetThroughOsgi() throws Exception {
        // A bundle of its own (manifest only) stands for the client bundle.
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, "test.client");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_VERSION, "1.0.0");
        final File jar = new File(storage, "client.jar");
        // An empty jar whose only content is the manifest is enough for installBundle. The stream
        // is closed at once so the file is complete before it is installed.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
        final Bundle client = framework.getBundleContext().installBundle(jar.toURI().toString());
        // An OSGi bundle has a bundle context only while it is starting, active or stopping, and
        // the Connector below is built on that context.
        client.start();

        final Connector connector = new Connector(client.getBundleContext());
        try {
            assertEquals("osgiClient", connector.registerService("osgiClient", "/basic/number"));
            final String address = connector.getKORSubtree();
            connector.set(address, "42");
            assertEquals("42", connector.get(address + "/value"));
            connector.unregisterService();
            // A fixed pause gives the unregistration time to reach the client register before it
            // is checked.
            Thread.sleep(500);
            assertFalse(Core.getInstance().getClientRegister().containsClient("osgiClient"));
        } finally {
            // Runs even when an assertion fails, so the connector does not outlive the test.
            connector.shutdown();
        }
    }
}
