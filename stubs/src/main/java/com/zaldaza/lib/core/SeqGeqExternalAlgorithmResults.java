package com.zaldaza.lib.core;

import com.fensaza.lib.parameters.ParameterSetCollection;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host program FensaZa: results with parameter sets, for the other host. */
public class SeqGeqExternalAlgorithmResults extends ExternalAlgorithmResults {

    private final List<ParameterSetCollection> parameterSetCollections = new ArrayList<>();

    public void addParameterSetCollection(ParameterSetCollection collection) {
        parameterSetCollections.add(collection);
    }

    public List<ParameterSetCollection> getParameterSetCollections() {
        return parameterSetCollections;
    }
}
