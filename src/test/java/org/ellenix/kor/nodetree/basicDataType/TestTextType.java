/*
 * Checks that TextType tests a new regex against the stored text, then tests later values against
 * it, and that an empty pattern lifts the restriction.
 */
package org.ellenix.kor.nodetree.basicDataType;

import junit.framework.TestCase;

import org.ellenix.exceptions.RestrictionViolationException;
import org.junit.Test;

public class TestTextType extends TestCase {
    private TextType myText;

    @Test
    public void test() throws RestrictionViolationException {
        myText = new TextType();
        myText.setValue("fooBar");
        assertTrue(myText.getValue().equals("fooBar"));
        try {
            // The new pattern is first matched against the stored "fooBar"; it fails, so no
            // restriction is kept.
            myText.setRestrictionRegEx("g.*");
            fail("Wrong regEx was settable!");
        } catch (RestrictionViolationException e) {
            System.out.println("Okay. Wrong regEx was not settable.");
        }
        myText.setRestrictionRegEx("f.*");
        try {
            myText.setValue("gooBar"); // Should not work.
            fail("Non-regEx-matching value was settable!");
        } catch (RestrictionViolationException e) {
            System.out.println("Okay. Non-regEx-matching value was not settable.");
        }
        // An empty pattern makes hasRestriction false, so any value is accepted next.
        myText.setRestrictionRegEx(""); // Reset regEx
        myText.setValue("gooBar"); // Should work.
        myText.setRestrictionRegEx("g.*"); // Set new regEx.
        myText.setValue("gogo"); // Should work.
    }

}
