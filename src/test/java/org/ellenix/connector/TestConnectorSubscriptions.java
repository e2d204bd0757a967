package org.ellenix.connector;

import java.io.IOException;

import junit.framework.TestCase;

import org.ellenix.core.Core;
import org.ellenix.exceptions.AgentCommunicationException;
import org.ellenix.exceptions.AgentErrorException;
import org.ellenix.kor.IKnowledgeObjectRegister;
import org.ellenix.messaging.types.Subscribe;
import org.ellenix.messaging.types.Unsubscribe;
import org.junit.Before;
import org.junit.Test;

/**
 * This tests the actual generic subscription and notification handling.
 * 
 * 
 */
public class TestConnectorSubscriptions extends TestCase {

	private String requesterId;

	private final static String NODE_PATH = "/symKey";

	private static Core core;

	/**
	 * Obtain the Core instance.
	 * 
	 * @throws IOException
	 */
	@Before
	public void setUp() throws IOException {
		core = Core.getInstance();
	}

	/**
	 * Add a subscription and make sure it works as it is supposed to. Then
	 * remove it and make sure we do not receive triggered notifications.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testAddRemoveSubscription() throws Exception {
		IKnowledgeObjectRegister kor = core.getKor();
		String agentId = core.getMyAgentID();
		// Register addresses start with a slash before the agent id.
		String agentPath = "/" + agentId;

		// setup environment
		requesterId = core.getMyAgentID() + "/client:requester-id1234";
		kor.addSubtreeFromModelID(agentPath + NODE_PATH, "system/container",
				"_KnowledgeHandler");
		kor.addReader(agentPath + NODE_PATH, "_KnowledgeHandler", requesterId);
		kor.addWriter(agentPath + NODE_PATH, "_KnowledgeHandler", requesterId);

		kor.setValue(agentPath + NODE_PATH, "_KnowledgeHandler", "newvalue");

		// No receiver is pending yet, since nothing has subscribed to the node.
		assertFalse(kor.getNextDataUpdateNotificationReceiver() != null);

		Subscribe msg = new Subscribe();
		msg.setDestinationId("/" + agentId);
		msg.setSourceId(requesterId);
		msg.setSubscriptionAddress(agentPath + NODE_PATH);
		// Sent as a request, not as a response.
		msg.setResponse(false);
		core.getWorkerDispatcher().send(msg);

		// The sleep lets the subscription be registered before the next write.
		Thread.sleep(500);
		// make sure we have a valid queue now
		kor.setValue(agentPath + NODE_PATH, "_KnowledgeHandler", "foobar...");
		// A write after subscribing queues a notification addressed to the requester; polling it
		// empties the queue, so the next check finds no pending receiver.
		assertTrue(kor.getNextDataUpdateNotificationReceiver() != null);
		assertEquals(kor.pollNotificationsForSubscriberID(kor
				.getNextDataUpdateNotificationReceiver()).getDestinationId(),
				requesterId);
		assertFalse(kor.getNextDataUpdateNotificationReceiver() != null);

		// now remove the subscription
		Unsubscribe msg2 = new Unsubscribe();
		msg2.setDestinationId("/" + agentId);
		msg2.setSourceId(requesterId);
		msg2.setSubscriptionAddress(agentPath + NODE_PATH);
		msg2.setResponse(false);
		core.getWorkerDispatcher().send(msg2);

		Thread.sleep(500);
		// make sure we DON'T have a valid queue now
		kor.setValue(agentPath + NODE_PATH, "_KnowledgeHandler", "anothervalue");
		// After unsubscribing, a write must not queue a notification for anyone.
		assertFalse(kor.getNextDataUpdateNotificationReceiver() != null);
	}

	/**
	 * Tests if the Connector can receive notifications for one of its
	 * subscriptions.
	 * 
	 * @throws Exception
	 * @throws AgentErrorException
	 * @throws AgentCommunicationException
	 */
	@Test
	public void testConnectorSubscriptionHandling() throws Exception,
			AgentCommunicationException, AgentErrorException {
		Connector connector = new Connector();
		connector.setSyncMessageWaitTimeout(500);
		connector.registerService("someId", "/services/connector");

		String localId = core.getMyAgentID();
		IKnowledgeObjectRegister kor = core.getKor();
		String testNodeAddress = "/" + localId + "/testNode1/testboolean";
		// Setup errors become test failures carrying the exception text.
		try {
			kor.addSubtreeFromSerialized("/" + localId + "/testNode1",
					"_KnowledgeHandler",
					"<testNode1 type=\"example/myModel/model\"></testNode1>");
			// Rights are granted to the Connector's fully qualified id rather than the short id
			// passed to registerService.
			kor.addReader(testNodeAddress, "_KnowledgeHandler",
					connector.getFullyQualifiedId());
			kor.addWriter(testNodeAddress, "_KnowledgeHandler",
					connector.getFullyQualifiedId());
		} catch (Exception e) {
			fail(e.toString());
		}

		MySubscriber subscriber = new MySubscriber();
		connector.subscribe(testNodeAddress, subscriber);
		assertEquals(null, subscriber.getLastAddress()); // sanity check for the
															// subscriber
		try {
			kor.setValue(testNodeAddress, "_KnowledgeHandler", "true");
		} catch (Exception e) {
			fail(e.toString());
		}
		// The write queues a notification; triggerNotifications sends it out and the sleep waits
		// for the subscriber to receive it.
		assertTrue(kor.getNextDataUpdateNotificationReceiver() != null);
		core.triggerNotifications();
		Thread.sleep(2000);
		assertEquals(testNodeAddress, subscriber.getLastAddress());

		connector.shutdown();
	}
}
