/*
 * Identifies a parameter or observation by a trimmed name, an optional secondary name and an
 * index. Equality and hashing use only the name and the parameter flag, and a plain String equal
 * to the name also counts as equal.
 */
package com.zaldaza.lib.core;

import com.zaldaza.lib.i18n.TextPresentable;

public class ParameterID implements TextPresentable {
    public static final String NAME_SEPARATOR = " :: ";
    private String name;
    private String secondaryName;
    private int index;
    private boolean isParameter;

    public ParameterID(String name) {
        this(name, null);
    }

    public ParameterID(String name, String secondaryName) {
        this(name, secondaryName, true);
    }

    public ParameterID(String name, String secondaryName, boolean isParam) {
        setName(name);
        setSecondaryName(secondaryName);
        setIsParameter(isParam);
    }

    public void setIndex(int value) {
        index = value;
    }

    public int getIndex() {
        return index;
    }

    public void setName(String value) {
        // Null becomes the empty string, so getName never returns null and isValid only has to
        // test for emptiness.
        name = value == null ? "" : value.trim();
    }

    public String getName() {
        return name;
    }

    public void setSecondaryName(String value) {
        secondaryName = value == null ? "" : value.trim();
    }

    public void setIsParameter(boolean isParam) {
        isParameter = isParam;
    }

    public boolean isParameter() {
        return isParameter;
    }

    public boolean isObservation() {
        return !isParameter;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public boolean hasSecondaryName() {
        // A one-character secondary name counts only if it is a letter or digit: "C" qualifies,
        // while "-" or "" does not.
        return secondaryName.length() > 0 && (secondaryName.length() != 1 || Character.isLetterOrDigit(secondaryName.charAt(0)));
    }

    /**
     * With name "Temp" and secondary name "C" this gives "Temp :: C"; with secondary name "-" it
     * gives just "Temp".
     */
    public String getLongName() {
        String name = getName();
        if (hasSecondaryName())
            return name + NAME_SEPARATOR + getSecondaryName();
        return name;
    }

    public String getPresentationString() {
        return getLongName();
    }

    public boolean isValid() {
        return !getName().isEmpty();
    }

    @Override
    public ParameterID clone() {
        return new ParameterID(getName(), getSecondaryName(), isParameter());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    public String toString() {
        return getName();
    }

    public boolean equals(Object o) {
        if (super.equals(o))
            return true;
        if (o instanceof ParameterID) {
            ParameterID other = (ParameterID) o;
            return getName().equals(other.getName()) && isParameter() == other.isParameter();
        }
        // A String is compared with the name alone, whatever the parameter flag; String.equals
        // never returns true in the other direction.
        if (o instanceof String) {
            return getName().equals(o);
        }
        return false;
    }

}
