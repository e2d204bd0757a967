package org.ellenix.statistic;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the agent's statistics by key, each in a named group.
 */
public final class StatisticsManager {

    private static StatisticsManager instance;

    private final Map<String, Statistic> statistics = new ConcurrentHashMap<String, Statistic>();

    private final Map<String, List<String>> groups = new ConcurrentHashMap<String, List<String>>();

    private StatisticsManager() {
    }

    public static synchronized StatisticsManager getInstance() {
        if (instance == null) {
            instance = new StatisticsManager();
        }
        return instance;
    }

    /**
     * @return the keys of the statistics in group, or null if there is no such group
     */
    public List<String> getStatGroup(String group) {
        return groups.get(group);
    }

    /**
     * @return the statistic stored under key, or null
     */
    public Statistic getStatistic(String key) {
        return statistics.get(key);
    }

    /**
     * Stores stat under key (replacing an older one) and adds key to group.
     */
    public synchronized void addMultiStatistic(String key, String group, Statistic stat) {
        statistics.put(key, stat);
        List<String> keys = groups.computeIfAbsent(group, g -> new CopyOnWriteArrayList<String>());
        if (!keys.contains(key)) {
            keys.add(key);
        }
    }
}
