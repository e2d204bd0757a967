package org.ellenix;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;

import junit.framework.TestCase;

import org.ellenix.config.DssosGlobals;
import org.ellenix.connector.Connector;
import org.ellenix.core.Core;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.exceptions.VslException;
import org.ellenix.kor.modelrepository.ModelRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Under a JUnit 3 runner, setUp, tearDown and testCmr are found by their names, not by the
 * annotations, so keep these names.
 */
public class TestCentralModelRepo extends TestCase {

	private static Core core;

	/** the initial setting of the is.model.repository flag */
	private static boolean isModelRepoOriginal;
	private static final String CMR_CONFIG_KEY = "is.model.repository";
	private Connector connector;
	private static final String TEST_MODELID = "/basic/testCmrModelId";

	@Before
	public void setUp() throws IOException {
		// Saves the flag before forcing it on, so that tearDown can restore it for the tests that
		// run later.
		isModelRepoOriginal = DssosGlobals.getBooleanProperty(
				CMR_CONFIG_KEY, false);
		DssosGlobals.setProperty(CMR_CONFIG_KEY, "true");

		core = Core.getInstance();
		// just removing that model so that it's possibly not installed from
		// other runs

		ModelRepository.getInstance().removeModel(TEST_MODELID);
	}

	@After
	public void tearDown() throws InterruptedException {
		DssosGlobals.setProperty(CMR_CONFIG_KEY,
				Boolean.toString(isModelRepoOriginal));
		core.shutdown();
		Thread.sleep(5000);
	}

	@Test
	public void testCmr() throws InterruptedException, SocketException,
			VslException {
		Thread.sleep(500);
		connector = new Connector();
		connector.registerService("testCMR", "/services/testCMR");
		Thread.sleep(500);

		// check if model repo was announced to the KOR!
		List<String> result = connector
				.getNodesOfType("/", "/system/modelRepository");

		assertTrue(result != null);
		assertTrue(result.size() > 0);

		// checking if the model is present (it should not)
		try {
			ModelRepository.getInstance().getModel(TEST_MODELID);
			fail("Test model ID should not be present yet.");
		} catch (ModelNotFoundException e) {
			// this is what we expect
		}

		// For "/basic/testCmrModelId" this gives the tag "testCmrModelId" and the XML
		// <testCmrModelId type="/basic/testCmrModelId"></testCmrModelId>.
		String modelTagName = TEST_MODELID.substring(TEST_MODELID
				.lastIndexOf('/') + 1);
		String modelXml = "<" + modelTagName + " type=\"" + TEST_MODELID
				+ "\"></" + modelTagName + ">";
		String cmrModel = connector.get(result.get(0) + "/get" + TEST_MODELID);
		// The model must differ before the set, or the final equality would pass even if set did
		// nothing.
		assertFalse(cmrModel.equals(modelXml));

		// call set
		connector.set(result.get(0) + "/set" + TEST_MODELID, modelXml);

		// second get
		cmrModel = connector.get(result.get(0) + "/get" + TEST_MODELID);
		assertEquals(cmrModel, modelXml);

	}
}
