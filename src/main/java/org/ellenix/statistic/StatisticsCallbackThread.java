/*
 * Turns the outcome of a sent message into a network delay figure. It waits up to one second for
 * the message's future; a Ping reply records the round trip time, and a remote KOR update records
 * the synchronization delay. MeasurementHandler's listeners build one instance per intercepted
 * future, set the task and run it on a daemon thread, so timing starts when that listener fires.
 * Each figure lands in a per-agent AtomicLong, which a lazily registered Statistic reads back.
 */
package org.ellenix.statistic;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.ellenix.messaging.Message;
import org.ellenix.messaging.types.AbstractRemoteKORUpdate;
import org.ellenix.messaging.types.Ping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StatisticsCallbackThread implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticsCallbackThread.class);

    /**
     * Set through setTask before run, because run dereferences it without a null check.
     */
    Future<?> future;

    /** Made right after the message was sent, so the delays below are measured from the send. */
    private final long startTime = System.currentTimeMillis();

    /**
     * Returns this so the caller can build the runnable, set its task and hand it to a Thread in
     * one expression.
     */
    public StatisticsCallbackThread setTask(Future<?> f) {
        future = f;
        return this;
    }

    @Override
    public void run() {
        try {
            // Blocks at most 1000 ms; a later reply raises TimeoutException and nothing is
            // recorded. Results that are not a Message are ignored.
            Object result = future.get(1000, TimeUnit.MILLISECONDS);
            if (result instanceof Message) {
                Message msg = (Message) result;
                StatisticsManager statManager = StatisticsManager.getInstance();
                final String source = msg.getSourceId();

                /*
                 * Measures and updates the round trip time.
                 */
                if (msg instanceof Ping) {
                    // Elapsed wall-clock time since construction, e.g. built at 5000 ms and
                    // answered at 5042 ms gives 42.
                    long rtt = System.currentTimeMillis() - startTime;

                    // The statistic is registered once per source agent. It holds no value itself
                    // but reads the shared AtomicLong whenever it is sampled, so later pings only
                    // need the update below.
                    if (statManager.getStatistic(MeasurementHandler.STATKEY_RTT + source) == null) {
                        Statistic stat = new Statistic() {
                            @Override
                            public double sample() {
                                // Passing true creates the agent's counter at 0 if it is absent,
                                // so sampling never dereferences null.
                                return MeasurementHandler.getAgentRtt(source, true).get();
                            }

                            @Override
                            public double getValue() {
                                return MeasurementHandler.getAgentRtt(source, true).get();
                            }

                            @Override
                            public String getUnits() {
                                return "ms";
                            }

                            @Override
                            public Type getStatType() {
                                return Type.count;
                            }

                            @Override
                            public String getName() {
                                return "agent_rtt_est." + source;
                            }

                            @Override
                            public String getDescription() {
                                return "RTT estimate to agent " + source;
                            }
                        };
                        statManager.addMultiStatistic(MeasurementHandler.STATKEY_RTT + source,
                                MeasurementHandler.STATGROUP_NET, stat);
                    }
                    // Overwrites rather than averages, so the statistic always shows the latest
                    // single measurement.
                    MeasurementHandler.getAgentRtt(source, true).getAndSet(rtt);
                }
                /*
                 * Measures and updates the remote KOR update synchronization delay between two nodes
                 */
                else if (msg instanceof AbstractRemoteKORUpdate) {
                    // Same timing as the ping case, but stored in the separate synchronization
                    // delay table under the sync delay key.
                    long delay = System.currentTimeMillis() - startTime;

                    if (statManager.getStatistic(MeasurementHandler.STATKEY_SYNC_DELAY + source) == null) {

                        Statistic stat = new Statistic() {
                            @Override
                            public double sample() {
                                return MeasurementHandler.getAgentKorSync(source, true).get();
                            }

                            @Override
                            public double getValue() {
                                return MeasurementHandler.getAgentKorSync(source, true).get();
                            }

                            @Override
                            public String getUnits() {
                                return "ms";
                            }

                            @Override
                            public Type getStatType() {
                                return Type.count;
                            }

                            @Override
                            public String getName() {
                                return "agent_sync_delay_est." + source;
                            }

                            @Override
                            public String getDescription() {
                                return "Remote KOR update synchronization delay estimate between this agent and "
                                        + source;
                            }
                        };
                        statManager.addMultiStatistic(MeasurementHandler.STATKEY_SYNC_DELAY
                                + source, MeasurementHandler.STATGROUP_NET, stat);
                    }
                    MeasurementHandler.getAgentKorSync(source, true).getAndSet(delay);
                }
            }
        } catch (InterruptedException e) {
            // Every failure is logged at debug level only and ends the thread without touching
            // either table.
            LOGGER.debug("Exception in messaging intercept synchronization: {}", e.getMessage());
        } catch (ExecutionException e) {
            LOGGER.debug("Messaging intercept execution exception: {}", e.getMessage());
        } catch (TimeoutException e) {
            LOGGER.debug("Messaging intercept timed out, no one responded: {}", e.getMessage());
        }
    }
}
