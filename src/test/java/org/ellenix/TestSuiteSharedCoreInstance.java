/*
 * Runs the listed test classes as one suite, all sharing the Core that Core.getInstance() returns.
 * With the JUnit 4 Suite runner, setUp obtains the Core once before the first class runs and
 * tearDown shuts it down once after the last. suite() offers a JUnit 3 style entry that builds a
 * TestSuite from the same classes in the same order, but nothing in it calls setUp or tearDown.
 */
package org.ellenix;

import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.ellenix.agenthandler.TestAgentHandler;
import org.ellenix.agenthandler.TestHandshakeBcHello;
import org.ellenix.agenthandler.TestHandshakeInitAgent;
import org.ellenix.connector.TestConnectorAddFromModel;
import org.ellenix.connector.TestConnectorGet;
import org.ellenix.connector.TestConnectorGetSerializedSubtree;
import org.ellenix.connector.TestConnectorList;
import org.ellenix.connector.TestConnectorLoadRemoveOverwrite;
import org.ellenix.connector.TestConnectorRegistration;
import org.ellenix.connector.TestConnectorSet;
import org.ellenix.connector.TestConnectorStoreNewModel;
import org.ellenix.connector.TestConnectorSubscribe;
import org.ellenix.connector.TestConnectorSubscribeGroupId;
import org.ellenix.connector.TestConnectorSubscriptions;
import org.ellenix.connector.TestConnectorTransactions;
import org.ellenix.connector.TestConnectorUnregistration;
import org.ellenix.connector.TestPiping;
import org.ellenix.core.Core;
import org.ellenix.messaging.TestIntegratedMessageHandling;
import org.ellenix.messaging.TestKorUpdateHandling;
import org.ellenix.messaging.TestMessageHandlerToIds;
import org.ellenix.messaging.TestWorkerDispatcher;
import org.ellenix.services.TestLockTimeout;
import org.ellenix.worker.TestAgentProtocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs test cases that all can share the same Core instance.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestAgentHandler.class, TestConnectorAddFromModel.class,
		TestConnectorGet.class, TestConnectorGetSerializedSubtree.class,
		TestConnectorLoadRemoveOverwrite.class,
		TestConnectorRegistration.class, TestConnectorSet.class,
		TestConnectorStoreNewModel.class, TestConnectorSubscribe.class,
		TestConnectorSubscribeGroupId.class, TestConnectorSubscriptions.class,
		TestConnectorTransactions.class, TestConnectorUnregistration.class,
		TestHandshakeBcHello.class, TestHandshakeInitAgent.class,
		TestIntegratedMessageHandling.class, TestKorUpdateHandling.class,
		TestLockTimeout.class, TestMessageHandlerToIds.class,
		TestPiping.class, TestWorkerDispatcher.class, TestConnectorList.class,
		TestAgentProtocol.class })
public class TestSuiteSharedCoreInstance {

	// Kept static so the @AfterClass hook shuts down the same instance the @BeforeClass hook
	// obtained.
	private static Core core;

	@BeforeClass
	public static void setUp() throws IOException {

		// Obtained once, before any member class runs, so every member class in the run works
		// against this one Core.
		core = Core.getInstance();
	}

	@AfterClass
	public static void tearDown() throws InterruptedException {
		// Runs once after all member classes finish, so no member test should shut the shared Core
		// down itself.
		core.shutdown();
		// Pauses 5000 ms after shutdown before the runner continues with anything else in the same
		// JVM.
		Thread.sleep(5000);
	}

	// Mirrors @Suite.SuiteClasses entry for entry, 23 classes in the same order, so a new test
	// class must be added to both lists to run under either runner.
	public static Test suite() {
		TestSuite suite = new TestSuite();

		suite.addTestSuite(TestAgentHandler.class);
		suite.addTestSuite(TestConnectorAddFromModel.class);
		suite.addTestSuite(TestConnectorGet.class);
		suite.addTestSuite(TestConnectorGetSerializedSubtree.class);
		suite.addTestSuite(TestConnectorLoadRemoveOverwrite.class);
		suite.addTestSuite(TestConnectorRegistration.class);
		suite.addTestSuite(TestConnectorSet.class);
		suite.addTestSuite(TestConnectorStoreNewModel.class);
		suite.addTestSuite(TestConnectorSubscribe.class);
		suite.addTestSuite(TestConnectorSubscribeGroupId.class);
		suite.addTestSuite(TestConnectorSubscriptions.class);
		suite.addTestSuite(TestConnectorTransactions.class);
		suite.addTestSuite(TestConnectorUnregistration.class);
		suite.addTestSuite(TestHandshakeBcHello.class);
		suite.addTestSuite(TestHandshakeInitAgent.class);
		suite.addTestSuite(TestIntegratedMessageHandling.class);
		suite.addTestSuite(TestKorUpdateHandling.class);
		suite.addTestSuite(TestLockTimeout.class);
		suite.addTestSuite(TestMessageHandlerToIds.class);
		suite.addTestSuite(TestPiping.class);
		suite.addTestSuite(TestWorkerDispatcher.class);
		// Sits second to last in both lists; keep the two orders matching when reordering.
		suite.addTestSuite(TestConnectorList.class);
		suite.addTestSuite(TestAgentProtocol.class);

		return suite;
	}

}
