package com.fensaza.lib.parameters;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host program FensaZa: ParameterSetCollection, a named group of ParameterSets. */
public class ParameterSetCollection {

    private final String fName;
    private final List<ParameterSet> fParameterSets = new ArrayList<>();

    public ParameterSetCollection(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }

    /** Adds the set at the end of the collection. */
    public void addParameterSet(ParameterSet set) {
        fParameterSets.add(set);
    }

    /** The sets in the order they were added. */
    public List<ParameterSet> getParameterSets() {
        return fParameterSets;
    }
}
