package org.ellenix.statistic;

import java.util.concurrent.CompletableFuture;

import junit.framework.TestCase;

import org.ellenix.messaging.types.Ping;
import org.ellenix.messaging.types.RemoteKORUpdate;

/**
 * The measurement intercept's delays (stat).
 */
public class TestStatisticsCallbackThread extends TestCase {

	// Round trip and synchronization delays are measured from the send, not from the epoch.
	public final void testDelaysFromTheSend() {
		final Ping ping = new Ping();
		ping.setSourceId("agent_rtt");
		new StatisticsCallbackThread().setTask(CompletableFuture.completedFuture(ping)).run();
		assertTrue(MeasurementHandler.getAgentRtt("agent_rtt", false).get() < 10000);

		final RemoteKORUpdate update = new RemoteKORUpdate();
		update.setSourceId("agent_sync");
		new StatisticsCallbackThread().setTask(CompletableFuture.completedFuture(update)).run();
		assertTrue(MeasurementHandler.getAgentKorSync("agent_sync", false).get() < 10000);
	}
}
