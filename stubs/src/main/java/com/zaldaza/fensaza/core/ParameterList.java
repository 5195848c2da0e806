package com.zaldaza.fensaza.core;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host program FensaZa: a sample's parameters. */
public class ParameterList extends ArrayList<GParameter> {

    public ParameterList() {
    }

    public ParameterList(Collection<GParameter> parameters) {
        super(parameters);
    }
}
