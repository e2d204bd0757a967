/*
 * Adds up, in two shared AtomicLong totals, the byte counts that the datagram transport passes to
 * incrementIncomingCounter and incrementOutgoingCounter. Loading the class registers both totals
 * with StatisticsManager and starts a daemon timer. Every 10 s, that timer asks each
 * ByteSamplingTask for the bytes counted since its previous sample, which is the difference
 * between two readings of the total.
 */
package org.ellenix.statistic;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes the datagram transport receives and sends. Keeps the totals as the statistics
 * "server_bytes_in" and "server_bytes_out" (group "server_bytes") and samples the bytes per interval
 * from the first use of this class on.
 */
public final class TrafficCounter {

    private static final String STATGROUP = "server_bytes";

    /**
     * Sampling interval in ms. Every sample stays in memory, so it is not short.
     */
    private static final int SAMPLING_INTERVAL = 10000;

    /**
     * Initialized before the tasks and the static block that use it, because static initializers
     * run in textual order.
     */
    private static final AtomicLong BYTES_IN = new AtomicLong();

    private static final AtomicLong BYTES_OUT = new AtomicLong();

    /**
     * The description works out to "Bytes received per 10 s", since 10000 / 1000 is 10.
     */
    private static final PeriodicSamplingTask INCOMING_TASK = new ByteSamplingTask(BYTES_IN,
            "Bytes received per " + SAMPLING_INTERVAL / 1000 + " s");

    private static final PeriodicSamplingTask OUTGOING_TASK = new ByteSamplingTask(BYTES_OUT,
            "Bytes sent per " + SAMPLING_INTERVAL / 1000 + " s");

    static {
        StatisticsManager manager = StatisticsManager.getInstance();
        manager.addMultiStatistic("server_bytes_in", STATGROUP,
                new ByteCountStatistic("server_bytes_in", BYTES_IN, "Bytes received by the datagram server"));
        manager.addMultiStatistic("server_bytes_out", STATGROUP,
                new ByteCountStatistic("server_bytes_out", BYTES_OUT, "Bytes sent by the datagram client"));

        // The daemon flag lets the JVM exit while sampling goes on; both tasks share this one
        // timer thread, so their runs never overlap.
        Timer timer = new Timer("Traffic sampling", true);
        // The task's sampling interval serves as both the first delay and the period, so no sample
        // is taken at class loading.
        timer.scheduleAtFixedRate(INCOMING_TASK, INCOMING_TASK.getSamplingInterval(),
                INCOMING_TASK.getSamplingInterval());
        timer.scheduleAtFixedRate(OUTGOING_TASK, OUTGOING_TASK.getSamplingInterval(),
                OUTGOING_TASK.getSamplingInterval());
    }

    private TrafficCounter() {
    }

    public static void incrementIncomingCounter(int bytes) {
        // addAndGet keeps concurrent calls from different transport threads from losing counts.
        BYTES_IN.addAndGet(bytes);
    }

    public static void incrementOutgoingCounter(int bytes) {
        BYTES_OUT.addAndGet(bytes);
    }

    public static PeriodicSamplingTask getIncomingTask() {
        return INCOMING_TASK;
    }

    public static PeriodicSamplingTask getOutgoingTask() {
        return OUTGOING_TASK;
    }

    /**
     * Samples the bytes counted since the previous sample.
     */
    private static final class ByteSamplingTask extends PeriodicSamplingTask {

        private final AtomicLong counter;
        private final String description;
        private long lastTotal;

        ByteSamplingTask(AtomicLong counter, String description) {
            super(SAMPLING_INTERVAL);
            this.counter = counter;
            this.description = description;
        }

        @Override
        Object samplingTask() {
            long total = counter.get();
            // Example: totals of 5000 and then 12000 at two ticks give samples of 5000 and 7000;
            // the first sample counts from 0, so it includes every byte counted before it.
            long bytes = total - lastTotal;
            lastTotal = total;
            return bytes;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    /**
     * The total of a byte counter.
     */
    private static final class ByteCountStatistic implements Statistic {

        private final String name;
        private final AtomicLong counter;
        private final String description;

        ByteCountStatistic(String name, AtomicLong counter, String description) {
            this.name = name;
            this.counter = counter;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Type getStatType() {
            // Reported as a count because the value is a running total, not a rate.
            return Type.count;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getUnits() {
            return "bytes";
        }

        @Override
        public double sample() {
            // sample and getValue both return the current total as a double, which holds exact
            // counts up to 2^53 bytes.
            return counter.get();
        }

        @Override
        public double getValue() {
            return counter.get();
        }
    }
}
