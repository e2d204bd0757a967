package org.ellenix.statistic;

/**
 * Represents the interface for classes implementing a statistic.
 */
public interface Statistic {

    /**
     * This enumeration defines the types of a {@link Statistic}.
     */
    public enum Type {
        rate, count
    }

    /**
     * The variable identifier of this statistic.
     */
    public String getName();

    /**
     * The type of this statistic.
     */
    public Type getStatType();

    /**
     * A short description for this statistic.
     */
    public String getDescription();

    /**
     * The unit of the statistic.
     */
    public String getUnits();

    /**
     * Returns the current value of the statistic causing the statistic to calculate it's value.
     * 
     * @return the statistic value.
     */
    public double sample();

    /**
     * Returns the last calculated value. If the statistic was not yet evaluated, 0 is returned.
     * 
     * @return the statistic value. 0 if not evaluated.
     */
    public double getValue();
}
