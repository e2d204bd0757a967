package org.ellenix.connector;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.AgentCommunicationException;
import org.ellenix.exceptions.AgentErrorException;
import org.ellenix.exceptions.ModelNotFoundException;
import org.ellenix.kor.modelrepository.ModelRepository;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * This tests the Connector.storeNewModel method.
 * 
 * 
 */
public class TestConnectorStoreNewModel extends TestCase {

	private final static String MODEL_ID = "custom/foobar";

	/**
	 * Remove test model from ModelRepository if it is loaded.
	 */
	@Before
	public void setUp() {
		// Removing the model first keeps one left over from an earlier run from passing the
		// assertion without storeNewModel storing anything.
		ModelRepository.getInstance().removeModel(MODEL_ID);
	}

	/**
	 * Remove test model from ModelRepository (if it is loaded).
	 */
	@After
	public void tearDown() {
		ModelRepository.getInstance().removeModel(MODEL_ID);
	}

	/**
	 * Tests the successfull call of storeNewModel.
	 */
	@Test
	public void testStoreNewModel() throws Exception {
		Core.getInstance();

		Connector c = new Connector();
		c.setSyncMessageWaitTimeout(500);

		try {
			c.registerService("someId", "/services/connector");
			c.storeNewModel(MODEL_ID, "<foobar type=\"/basic/final\"></foobar>");
			Thread.sleep(1000); // wait until model is stored

			// A non-null model here shows storeNewModel reached the repository; tearDown removes
			// it again so later runs start without it.
			assertTrue(ModelRepository.getInstance().getModel(MODEL_ID) != null);
		} catch (AgentCommunicationException e) {
			e.printStackTrace();
			fail("Unexpected exception.");
		} catch (AgentErrorException e) {
			e.printStackTrace();
			fail("Unexpected exception.");
		} catch (ModelNotFoundException e) {
			e.printStackTrace();
			fail("Unexpected exception.");
		}
		c.shutdown();
	}
}
