package org.ellenix.statistic;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.ellenix.config.DssosGlobals;

public final class MeasurementHandler {

    /**
     * Statistic key for an estimated round trip delay to the node with the agent name specified directly
     * after this key.
     */
    public static final String STATKEY_RTT = "agent_net_rtt_est_";
    /**
     * Statistic key for an estimated synchronization delay between two nodes.
     */
    public static final String STATKEY_SYNC_DELAY = "agent_net_sync_delay_est_";

    /**
     * Statistic group id.
     */
    public static final String STATGROUP_NET = "agent_net";

    private static IStatisticListener knowledgeStatListener = null;
    private static IStatisticListener pingStatListener = null;

    private static boolean interceptMessagesForMeasuring = DssosGlobals.getBooleanProperty(
            "messaging.measurement.intercept", false);

    // Empty constructor to disallow the creation of objects of this class.
    private MeasurementHandler() {
    }

    /**
     * Returns a {@link IStatisticListener} for knowledge messages, or null if measurement
     * interception is disabled.
     * 
     * @return the listener
     */
    public static synchronized IStatisticListener getKnowledgeStatListener() {
        if (interceptMessagesForMeasuring && knowledgeStatListener == null) {
            knowledgeStatListener = new IStatisticListener() {
                @Override
                public void callback(Object o) {
                    if (o != null) {
                        if (o instanceof Future<?>) {
                            Thread t =
                                    new Thread(new StatisticsCallbackThread().setTask((Future<?>) o));

                            t.setName("Statistics Thread");
                            t.setDaemon(true);
                            t.start();
                        }
                    }
                }
            };
        }
        return knowledgeStatListener;
    }

    /**
     * Returns a {@link IStatisticListener} for alive ping messages, or null if measurement
     * interception is disabled.
     * 
     * @return the listener
     */
    public static synchronized IStatisticListener getAlivePingStatListener() {
        if (interceptMessagesForMeasuring && pingStatListener == null) {
            pingStatListener = new IStatisticListener() {
                @Override
                public void callback(Object o) {
                    if (o != null) {
                        if (o instanceof Future<?>) {
                            Thread t =
                                    new Thread(new StatisticsCallbackThread().setTask((Future<?>) o));
                            t.setName("Statistics Thread");
                            t.setDaemon(true);
                            t.start();
                        }
                    }
                }
            };
        }
        return pingStatListener;
    }

    /**
     * For monitoring all node's round trip time (RTT). Accessible for updating multithreaded safely, but
     * with potential race conditions.
     */
    private static Map<String, AtomicLong> rttTable = new HashMap<>();

    /**
     * Returns the round trip time (RTT) for the agent identified by the provided string.
     * 
     * @param agentId
     *            the agent id of the round trip estimate.
     * @param initUnknownAgent
     *            initializes the agent's RTT time with 0.
     * @return the agent RTT.
     */
    public static synchronized AtomicLong getAgentRtt(String agentId, boolean initUnknownAgent) {
        AtomicLong rtt = rttTable.get(agentId);
        if (rtt == null && initUnknownAgent) {
            rtt = new AtomicLong(0);
            rttTable.put(agentId, rtt);
        }
        return rtt;
    }

    /**
     * For monitoring all node's KOR synchronization delay. Accessible for updating multithreaded
     * safely, but with potential race conditions.
     */
    private static Map<String, AtomicLong> syncDelayTable = new HashMap<>();

    /**
     * Returns the KOR synchronization delay for the agent identified by the provided string.
     * 
     * @param agentId
     *            the agent id of the synchronization delay estimate.
     * @param initUnknownAgent
     *            initializes the agent's delay with 0.
     * @return the delay
     */
    public static synchronized AtomicLong getAgentKorSync(String agentId, boolean initUnknownAgent) {

        AtomicLong delay = syncDelayTable.get(agentId);
        if (delay == null && initUnknownAgent) {
            delay = new AtomicLong(0);
            syncDelayTable.put(agentId, delay);
        }
        return delay;
    }
}
