package com.zaldaza.fensaza.core;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host program FensaZa: a list of samples. */
public class SampleList extends ArrayList<Sample> {

    public SampleList() {
    }

    public SampleList(Collection<Sample> samples) {
        super(samples);
    }
}
