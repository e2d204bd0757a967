/*
 * Gathers standalone test classes into one runnable suite in two ways that never consult each
 * other: the JUnit 4 Suite runner reads the class list from the annotation, while a JUnit 3 runner
 * calls the static suite() method and runs the TestSuite it returns. Because both lists are kept
 * by hand, each one alone decides which classes its runner executes and in what order. The
 * class-level hooks belong only to the annotation path and wrap the whole annotated set once, not
 * each class.
 */
package org.ellenix;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.ellenix.agenthandler.TestAgentRegister;
import org.ellenix.config.TestDssosGlobals;
import org.ellenix.config.TestFileConfig;
import org.ellenix.dispatcher.TestDispatchers;
import org.ellenix.kor.TestKORsearchType;
import org.ellenix.kor.TestKnowledgeObjectRegister;
import org.ellenix.kor.TestRemoteKORupdating;
import org.ellenix.kor.clientregister.TestClientRegister;
import org.ellenix.kor.nodetree.TestAggregatedOrderedListSet;
import org.ellenix.kor.nodetree.TestDataUpdateNotificationQueue;
import org.ellenix.kor.nodetree.TestLockAndNotifications;
import org.ellenix.kor.nodetree.TestNodeTree;
import org.ellenix.kor.nodetree.TestSortedList;
import org.ellenix.kor.nodetree.TestStructureUpdateLogger;
import org.ellenix.kor.nodetree.basicDataType.TestNumberType;
import org.ellenix.kor.nodetree.basicDataType.TestTextType;
import org.ellenix.messaging.TestFragmentedMessage;
import org.ellenix.messaging.TestKnowledgeChangeNotification;
import org.ellenix.messaging.TestMessage;
import org.ellenix.messaging.TestRemoteKORUpdate;
import org.ellenix.messaging.TestSearchNodeType;
import org.ellenix.statistic.TestStatisticsCallbackThread;
import org.ellenix.transport.TestTransportAddress;
import org.ellenix.transport.datagram.TestDatagramClient;
import org.ellenix.transport.datagram.TestDatagramFragmentation;
import org.ellenix.transport.datagram.TestDatagramServer;
import org.ellenix.transport.datagram.TestDatagramTransport;
import org.ellenix.transport.osgi.TestOSGiAgentTransport;
import org.ellenix.transport.stream.TestMultiStreamServerThread;
import org.ellenix.transport.stream.TestStreamClient;
import org.ellenix.transport.stream.TestStreamServer;
import org.ellenix.transport.stream.TestStreamTransport;
import org.ellenix.utils.TestCipherSuiteFilter;
import org.ellenix.utils.TestCryptoUtils;
import org.ellenix.utils.TestSerializer;
import org.ellenix.utils.TestTiming;
import org.ellenix.utils.console.TestConsole;
import org.ellenix.utils.console.TestELLENIXCommandProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs test classes that do not rely on a shared Core instance. They run through this annotation
 * under JUnit 4, or through suite() under JUnit 3.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ TestAgentRegister.class, TestAggregatedOrderedListSet.class,
		TestCipherSuiteFilter.class, TestClientRegister.class,
		TestCryptoUtils.class, TestDataUpdateNotificationQueue.class,
		TestDatagramClient.class, TestDatagramFragmentation.class,
		TestDatagramServer.class, TestDatagramTransport.class,
		TestDispatchers.class, TestDssosGlobals.class, TestFileConfig.class,
		TestFragmentedMessage.class, TestKORsearchType.class,
		TestKnowledgeChangeNotification.class,
		TestKnowledgeObjectRegister.class, TestLockAndNotifications.class,
		TestMessage.class, TestMultiStreamServerThread.class,
		TestNodeTree.class, TestNumberType.class,
		TestOSGiAgentTransport.class, TestRemoteKORUpdate.class,
		TestRemoteKORupdating.class, TestSearchNodeType.class,
		TestSerializer.class, TestSortedList.class, TestStreamClient.class,
		TestStreamServer.class, TestStreamTransport.class,
		TestStructureUpdateLogger.class, TestTextType.class,
		TestTransportAddress.class, TestStatisticsCallbackThread.class,
		TestTiming.class, TestELLENIXCommandProvider.class, TestConsole.class })
public class TestSuiteStandaloneTests {
	// Nothing is shared across these classes, so the class-level hooks have no work.
	@BeforeClass
	public static void setUp() {
		// Under the Suite runner this runs once, before the first listed class starts, and the
		// empty body prepares no state for any of them.
		return;
	}

	// This runs once after the last annotated class finishes, whether or not its tests passed.
	@AfterClass
	public static void tearDown() {
		// Any cleanup a class needs has to happen inside that class, since nothing suite-wide runs
		// here after the final test.
		return;
	}

	// This is the JUnit 3 entry point. Its list differs from @Suite.SuiteClasses: only this one
	// adds TestCentralModelRepo, and only the annotation has TestStreamTransport.
	public static Test suite() {
		// Each call builds a new, empty suite, so calling suite() more than once never yields
		// duplicate entries.
		TestSuite suite = new TestSuite();

		// The order of these calls is the run order.
		suite.addTestSuite(TestAgentRegister.class);
		// Each added class becomes a nested suite holding that class's test methods.
		suite.addTestSuite(TestAggregatedOrderedListSet.class);
		// TestCentralModelRepo gets the Core in its own setUp and shuts it down in its own
		// tearDown after each test. It also switches the is.model.repository setting there and
		// restores it afterwards.
		suite.addTestSuite(TestCentralModelRepo.class);
		// From here the calls follow the annotation's sequence one for one, so the classes both
		// lists share run in the same relative order under either runner.
		suite.addTestSuite(TestCipherSuiteFilter.class);
		suite.addTestSuite(TestClientRegister.class);
		suite.addTestSuite(TestCryptoUtils.class);
		suite.addTestSuite(TestDataUpdateNotificationQueue.class);
		suite.addTestSuite(TestDatagramClient.class);
		suite.addTestSuite(TestDatagramFragmentation.class);
		suite.addTestSuite(TestDatagramServer.class);
		suite.addTestSuite(TestDatagramTransport.class);
		suite.addTestSuite(TestDispatchers.class);
		suite.addTestSuite(TestDssosGlobals.class);
		suite.addTestSuite(TestFileConfig.class);
		suite.addTestSuite(TestFragmentedMessage.class);
		suite.addTestSuite(TestKORsearchType.class);
		suite.addTestSuite(TestKnowledgeChangeNotification.class);
		suite.addTestSuite(TestKnowledgeObjectRegister.class);
		suite.addTestSuite(TestLockAndNotifications.class);
		suite.addTestSuite(TestMessage.class);
		suite.addTestSuite(TestMultiStreamServerThread.class);
		suite.addTestSuite(TestNodeTree.class);
		suite.addTestSuite(TestNumberType.class);
		suite.addTestSuite(TestOSGiAgentTransport.class);
		suite.addTestSuite(TestRemoteKORUpdate.class);
		suite.addTestSuite(TestRemoteKORupdating.class);
		suite.addTestSuite(TestSearchNodeType.class);
		suite.addTestSuite(TestSerializer.class);
		suite.addTestSuite(TestSortedList.class);
		suite.addTestSuite(TestStreamClient.class);
		suite.addTestSuite(TestStreamServer.class);
		suite.addTestSuite(TestStructureUpdateLogger.class);
		suite.addTestSuite(TestTextType.class);
		suite.addTestSuite(TestTransportAddress.class);
		// In both lists this class and the three after it sit at the end, out of alphabetical
		// order, so they are the last to run under either runner.
		suite.addTestSuite(TestStatisticsCallbackThread.class);
		suite.addTestSuite(TestTiming.class);
		suite.addTestSuite(TestELLENIXCommandProvider.class);
		suite.addTestSuite(TestConsole.class);

		// The returned suite is all a JUnit 3 runner sees, and the annotated hooks above are not
		// called on this path.
		return suite;
	}
}
