package com.fensaza.lib.parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host program FensaZa: ParameterSet, a named list of parameter names. */
public class ParameterSet {

    private final String fName;
    private final List<String> fParameterNames;

    /** A set with the given name holding a copy of the given parameter names. */
    public ParameterSet(String name, Collection<String> parameterNames) {
        fName = name;
        fParameterNames = new ArrayList<>(parameterNames);
    }

    public String getName() {
        return fName;
    }

    /** The parameter names in this set, in their original order. */
    public List<String> getParameterNames() {
        return fParameterNames;
    }
}
