package org.ellenix.kor.nodetree.basicDataType;

import java.util.regex.Pattern;

import org.ellenix.exceptions.RestrictionViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This {@link IBasicDataType} represents plain text and can be restricted using
 * regular expressions.
 *
 *
 */
public class TextType implements IBasicDataType {
    private String theValue = null;
    private Pattern restrictionRegEx = null;

    private static Logger logger = LoggerFactory.getLogger(TextType.class);

    @Override
    public final void setValue(String value)
    throws RestrictionViolationException {
        // A null value is always accepted, since checkRestriction skips null.
        if (!hasRestriction() || checkRestriction(value, restrictionRegEx)) {
            theValue = value;
        }
    }

    private boolean checkRestriction(String value, Pattern regEx)
    throws RestrictionViolationException {
        // A missing or empty pattern means no restriction, in line with hasRestriction.
        if (regEx == null || value == null || regEx.pattern().isEmpty()) {
            return true;
        }

        logger.warn("Checking {} for restriction {}", value, regEx.pattern());
        // If there is a regEx then the pattern has to match.
        if (!regEx.matcher(value).matches()) {
            // matches() tests the whole value: pattern "f" rejects "fooBar", while "f.*" accepts
            // it.
            logger.debug("{} does not match regular expression {}.", value, regEx.pattern());
            throw new RestrictionViolationException(value + " does not match regular expression of " +
                    regEx.pattern());
        }
        return true;
    }

    @Override
    public final String getValue() {
        return theValue;
    }

    public final void setRestrictionRegEx(String regEx)
    throws RestrictionViolationException {
        // Check if intended regEx works for current value.
        Pattern newRegEx = Pattern.compile(regEx);
        // An invalid pattern throws PatternSyntaxException from compile before anything changes,
        // and on a mismatch the old pattern stays. Only the current value is checked, so a wider
        // pattern can replace a narrower one.
        if (checkRestriction(theValue, newRegEx)) {
            restrictionRegEx = newRegEx;
        }
    }

    /**
     * Constrain the old restriction by applying the new one. The new
     * restriction can only decrease the set of possible values. Hence the
     * current value must match the new regEx. On success the old regEx will be
     * substituted by the new one, but the check can only check if the current
     * value is satisfied and not all remaining set.
     *
     * TODO: Think of an algorithm for checking if the set of a new restriction
     * is smaller than the set defined by the old one... For now we should just
     * make sure that the developer is aware of this.
     *
     * @param regEx
     *            A new regEx that has to validate for the current value. The
     *            new set of restrictions must be smaller than the previous one.
     * @throws RestrictionViolationException
     *             When the current value does not satisfy the new regEx.
     */
    public final void constrainRestrictionRegEx(String regEx)
    throws RestrictionViolationException {
        setRestrictionRegEx(regEx);
    }

    public final String getRestrictionRegEx() {
        // Requires a prior setRestrictionRegEx call, since the pattern is null until then. Returns
        // "" after the restriction was lifted.
        return restrictionRegEx.pattern();
    }

    @Override
    public final boolean hasRestriction() {
        // setRestrictionRegEx("") is therefore the way to lift the restriction.
        return restrictionRegEx != null && !restrictionRegEx.pattern().isEmpty();
    }

}
