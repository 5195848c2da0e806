package com.zaldaza.fensaza.core.nodes;

import com.zaldaza.fensaza.core.Sample;

/** Stand-in for the host program FensaZa: the root population of a sample (all its events). */
public class SampleNode extends PopNode {

    public SampleNode(Sample sample) {
        super(sample.getName(), sample);
    }

    @Override
    public String getName() {
        return sample.getName();
    }
}
