package org.ellenix.kor.nodetree.basicDataType;

import org.ellenix.exceptions.RestrictionViolationException;

/**
 * A BasicDataType is a simple Type that can be stored in the Knowledge Object
 * Register.
 */
public interface IBasicDataType {

    /**
     * Sets the actual value of this data type. If e.g. this is an IntegerType
     * and the setValue has not an integer as parameter a
     * RestrictionViolationException is thrown.
     *
     * @param value
     *            A String representation of the value to be set.
     * @throws RestrictionViolationException
     *             When the value given to this method does not match the
     *             restriction(s) that might be set to this basic data type.
     */
    public void setValue(String value) throws RestrictionViolationException;

    /**
     * Gets the actual value of this type. This value is delivered in the String
     * representation so that it can be set to the Knowledge Object Register's
     * KnowledgeOjbect value. If the IBasicDataType does not have a value this
     * method returns null.
     *
     *
     * @return A String representation of the actual value of this data type or
     *         null if this Object does not contain data.
     */
    public String getValue();

    /**
     * Clients using an IBasicDataType instance must be aware that with every
     * IBasicDataType Object comes a restriction that should be used to restrict
     * the actually set value. Thus the hasRestriction() method can be checked
     * to see if the current IBasicDataType has a restriction defined or not.
     * When there is a restriction defined, the implementing data type must take
     * care that the respective syntax and rules are checked with every setValue
     * violations should be communicated by RestrictionViolationExceptions.
     *
     *
     * @return TRUE when there is a restriction defined for this type, FALSE
     *         otherwise.
     */
    public boolean hasRestriction();

}
