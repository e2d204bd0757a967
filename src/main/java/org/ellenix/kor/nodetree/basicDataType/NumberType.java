package org.ellenix.kor.nodetree.basicDataType;

import org.ellenix.exceptions.RestrictionViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds an optional long value limited by an inclusive min/max range and a stepping grid anchored
 * at the min. Checks apply only after one of the restriction setters has run.
 */
public class NumberType implements IBasicDataType {
    private long theValue = 0;
    private long maxValue;
    private long minValue;
    private long stepping;

    private boolean hasValue = false;
    private boolean hasRestriction;

    private static Logger logger = LoggerFactory.getLogger(NumberType.class);

    /**
     * Defaults span the whole long range with stepping 1, so every parsed long passes until a
     * bound is set.
     */
    public NumberType() {
        this.maxValue = Long.MAX_VALUE;
        this.minValue = Long.MIN_VALUE;
        this.stepping = 1;
        this.hasRestriction = false;
    }

    /**
     * Null, non-numeric or out-of-range input comes out as a RestrictionViolationException rather
     * than a NumberFormatException.
     */
    private long getLongValue(String value)
    throws RestrictionViolationException {
        long parsedVal = -1;
        try {
            parsedVal = Long.parseLong(value);
        } catch (NumberFormatException e) {
            logger.debug("{} could not be converted to type Long.", value);
            throw new RestrictionViolationException(value + " could not be converted to type Long.");

        }
        return parsedVal;
    }

    /**
     * Checks all the current restrictions for a parsed value.
     *
     * @param parsedVal
     *            Value to check with.
     * @param minVal
     *            Restriction for lowest possible value.
     * @param maxVal
     *            Restriction for highest possible value.
     * @param step
     *            A stepping restriction.
     * @return True if everything is ok.
     * @throws RestrictionViolationException
     *             In case any restriction violation is found.
     */
    private boolean checkRestrictions(long parsedVal, long minVal, long maxVal,
            long step)
    throws RestrictionViolationException {
        if (parsedVal < minVal) {
            logger.debug("{} is below minValue {}.", parsedVal, minVal);
            throw new RestrictionViolationException(parsedVal + " is below the minValue of " + minVal);
        }

        if (parsedVal > maxVal) {
            logger.debug("{} is above maxValue {}.", parsedVal, maxVal);
            throw new RestrictionViolationException(parsedVal + " is above the maxValue of " + maxVal);
        }

        // Values must sit on the grid min, min+step, and so on. With min 0 and step 5, 10 passes
        // and 7 fails since 7 mod 5 = 2; floorMod keeps negative values on the same grid.
        if (Math.floorMod(parsedVal, step) != Math.floorMod(minVal, step)) {
            logger.debug("{} violates the stepping {}.", parsedVal, step);
            throw new RestrictionViolationException(parsedVal + " violates the stepping of " + step);
        }

        // Never returns false, because every failure throws. Callers can therefore use the result
        // directly in a condition.
        return true;
    }

    @Override
    public final void setValue(String value)
    throws RestrictionViolationException {
        long parsedValue = getLongValue(value);

        // When a check throws, both theValue and hasValue stay as they were.
        if (!hasRestriction() || checkRestrictions(parsedValue, minValue, maxValue, stepping)) {
            this.theValue = parsedValue;
        }
        hasValue = true;

    }

    @Override
    public final String getValue() {
        if (!hasValue) {
            return null;
        }
        return Long.toString(theValue);
    }

    public final void setMaxValueRestriction(String value)
    throws RestrictionViolationException {

        // Replaces the bound without checking the stored value. It can widen the range or leave
        // the stored value outside it.
        maxValue = getLongValue(value);
        hasRestriction = true;
    }

    /**
     * Constrain old restriction. The new restriction can only decrease the
     * value range.
     *
     * @param value
     *            The restriction set constraint.
     * @throws RestrictionViolationException
     *             Thrown when getValue() can not be set.
     */
    public final void constrainMaxValueRestriction(String value)
    throws RestrictionViolationException {
        long parsedValue = getLongValue(value);
        // The new bound must itself lie in the current range and on the stepping grid, and a
        // stored value must not exceed it.
        if (checkRestrictions(parsedValue, minValue, maxValue, stepping) &&
                (!hasValue || checkRestrictions(theValue, minValue, parsedValue, stepping))) {
            maxValue = parsedValue;
        }
        // Reached only when both checks passed, since they throw otherwise.
        hasRestriction = true;
    }

    public final String getMaxValueRestriction() {
        // Once any restriction is set, all three getters return a value, including bounds still at
        // their defaults.
        if (!hasRestriction) {
            return null;
        }
        return Long.toString(maxValue);
    }

    public final void setMinValueRestriction(String value)
    throws RestrictionViolationException {
        // Like setMaxValueRestriction, this skips all checks.
        minValue = getLongValue(value);
        hasRestriction = true;
    }

    /**
     * Constrain old restriction. The new restriction can only decrease the
     * value range.
     *
     * @param value
     *            The restriction set constraint.
     * @throws RestrictionViolationException
     *             Thrown when getValue() can not be set.
     */
    public final void constrainMinValueRestriction(String value)
    throws RestrictionViolationException {
        long parsedValue = getLongValue(value);
        // Mirror of constrainMaxValueRestriction: a stored value must not fall below the new
        // minimum.
        if (checkRestrictions(parsedValue, minValue, maxValue, stepping) &&
                (!hasValue || checkRestrictions(theValue, parsedValue, maxValue, stepping))) {
            minValue = parsedValue;
        }
        hasRestriction = true;
    }

    public final String getMinValueRestriction() {
        if (!hasRestriction) {
            return null;
        }
        return Long.toString(minValue);
    }

    public final void setSteppingRestriction(String value)
    throws RestrictionViolationException {
        // Zero is accepted here, but later checks take the modulo by it and throw
        // ArithmeticException.
        stepping = getLongValue(value);
        hasRestriction = true;
    }

    /**
     * Constrain old restriction. The new restriction can only decrease the
     * value range.
     *
     * @param value
     *            The restriction set constraint.
     * @throws RestrictionViolationException
     *             Thrown when getValue() can not be set.
     */
    public final void constrainSteppingRestriction(String value)
    throws RestrictionViolationException {
        long parsedValue = getLongValue(value);
        // The new stepping must be a multiple of the old one (at least the old one, remainder 0),
        // and a stored value must lie on the new grid. With stepping 5, 10 is accepted and 7 is
        // rejected.
        if (checkRestrictions(parsedValue, stepping, Long.MAX_VALUE, stepping) &&
                (!hasValue || checkRestrictions(theValue, minValue, maxValue, parsedValue))) {
            stepping = parsedValue;
        }
        hasRestriction = true;
    }

    public final String getSteppingRestriction() {
        if (!hasRestriction) {
            return null;
        }
        return Long.toString(stepping);
    }

    @Override
    public final boolean hasRestriction() {
        return hasRestriction;
    }

}
