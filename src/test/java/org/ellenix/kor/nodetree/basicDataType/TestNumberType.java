/*
 * Runs one NumberType through a fixed sequence of set, widen and constrain calls and checks which
 * ones throw RestrictionViolationException. Each step relies on the value and bounds left by the
 * step before, so the order matters. Set methods replace a bound without checking it, while
 * constrain methods require the new bound to fit the current range and the stored value to fit the
 * new bound.
 */
package org.ellenix.kor.nodetree.basicDataType;

import junit.framework.TestCase;

import org.ellenix.exceptions.RestrictionViolationException;
import org.junit.Test;

public class TestNumberType extends TestCase {
    private NumberType myNumber;

    @Test
    public void test() throws RestrictionViolationException {
        myNumber = new NumberType();
        assertTrue(!myNumber.hasRestriction());
        // No setValue has run yet, so hasValue is false and getValue returns null.
        assertTrue(myNumber.getValue() == null);

        try {
            myNumber.setValue("1234");
        } catch (RestrictionViolationException e) {
            e.printStackTrace();
        }

        assertTrue(myNumber.getValue() != null);

        /*
         * Max value restriction to byte Setting out-ruling values Constraining
         * max value
         */
        myNumber.setMaxValueRestriction("255");
        myNumber.setValue("255");

        try {
            myNumber.setValue("256");
            fail("Could set value over limit!");
        } catch (RestrictionViolationException e) {
            System.out.println("Okay, could not set value over limit.");
        }

        try {
            // 256 is itself above the current maximum of 255, so the first check in
            // constrainMaxValueRestriction rejects it.
            myNumber.constrainMaxValueRestriction("256");
            fail("Could set MaxValueRestriction over limit!");
        } catch (RestrictionViolationException e) {
            System.out.println("Okay, could not set MaxValueRestriction over limit.");
        }

        // A set call widens the bound unchecked, which is what lets 256 be stored next.
        myNumber.setMaxValueRestriction("256");
        myNumber.setValue("256");

        try {
            // 1 lies inside the range, but the stored 256 exceeds it, so the second check throws
            // and the maximum stays 256.
            myNumber.constrainMaxValueRestriction("1");
            fail("Current value is out of the boundaries and it WORKED?!");
        } catch (RestrictionViolationException e) {
            System.out.println("Okay. Current value is out of boundaries and it did not work.");
        }

        /*
         * Constraining boundaires Constraining min value Setting stepping
         * Constraining stepping
         */
        myNumber.setValue("1");
        myNumber.constrainMaxValueRestriction("1");
        myNumber.constrainMinValueRestriction("0");
        myNumber.setMaxValueRestriction("255");

        try {
            // Range is 0 to 255 with stored value 1; floorMod(1, 5) is 1 but floorMod(0, 5) is 0,
            // so 1 is off the new grid.
            myNumber.constrainSteppingRestriction("5");
            fail("Current value does not fit into stepping but IT WORKED?!");
        } catch (RestrictionViolationException e) {
            System.out.println("Okay. Current value did not fit into stepping and it did not work.");
        }

        myNumber.setValue("5");
        myNumber.constrainSteppingRestriction("5");

        try {
            // 7 is checked on the grid that starts at the old stepping 5: floorMod(7, 5) is 2, not
            // 0, so 7 is not a multiple of 5.
            myNumber.constrainSteppingRestriction("7");
            fail("New stepping doe not constrain old stepping but IT WORKED?!");
        } catch (RestrictionViolationException e) {
            System.out.println("Okay. New stepping doe not constrain old stepping and it did not work.");
        }
    }

    // Constraining without a stored value checks the new bound only; a new stepping is a multiple
    // of the old one; the grid holds below zero.
    @Test
    public void testConstrainWithoutValueAndNegativeGrid() throws RestrictionViolationException {
        myNumber = new NumberType();
        myNumber.setMinValueRestriction("10");
        myNumber.constrainMaxValueRestriction("100");
        assertEquals("100", myNumber.getMaxValueRestriction());

        myNumber = new NumberType();
        myNumber.setMaxValueRestriction("100");
        myNumber.constrainMinValueRestriction("50");
        assertEquals("50", myNumber.getMinValueRestriction());

        myNumber = new NumberType();
        myNumber.setMinValueRestriction("100");
        myNumber.setMaxValueRestriction("1000");
        // The new stepping is compared with the old stepping 1, not with the minimum of 100, so 5
        // is accepted.
        myNumber.constrainSteppingRestriction("5");
        assertEquals("5", myNumber.getSteppingRestriction());

        myNumber = new NumberType();
        myNumber.setMinValueRestriction("-3");
        myNumber.setSteppingRestriction("5");
        // Java's -3 % 5 is -3, but floorMod gives 2 for both -3 and 2, so 2 sits on the grid -3,
        // 2, 7.
        myNumber.setValue("2");
        assertEquals("2", myNumber.getValue());
    }

}
