package org.ellenix.statistic;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.ellenix.core.Core;

/**
 * Represents a periodical sampling task that will query some data at regular intervals.
 */
public abstract class PeriodicSamplingTask extends TimerTask {

    private int sampleInterval;
    private long startupTime = Core.STARTUP_TIME;
    List<Long> samplingTimes;
    Map<Long, Object> samples;

    public PeriodicSamplingTask(int samplingInterval) {
        this.sampleInterval = samplingInterval;
        samplingTimes = new LinkedList<Long>();
        samples = new HashMap<Long, Object>();
    }

    @Override
    public final void run() {
        long relativeTime = System.nanoTime() - startupTime;
        samples.put(relativeTime, samplingTask());
        samplingTimes.add(relativeTime);
    }

    /**
     * This method is invoked on every run of the task. Implement your sampling task here!
     */
    abstract Object samplingTask();

    /**
     * Return a localized short description of the sampling statistic such that it can be displayed in
     * interfaces
     */
    public abstract String getDescription();

    public final int getSamplingInterval() {
        return sampleInterval;
    }

    public final List<Long> getSamplingTimes() {
        return samplingTimes;
    }

    public final Object getSample(Long samplingTime) {
        return samples.get(samplingTime);
    }
}
