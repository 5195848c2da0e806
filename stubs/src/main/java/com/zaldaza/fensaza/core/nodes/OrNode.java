package com.zaldaza.fensaza.core.nodes;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;

import java.util.BitSet;

/**
 * Stand-in for the host program FensaZa: a Boolean population, the events of its parent that are
 * in at least one of its input populations.
 */
public class OrNode extends PopNode {

    private final NodeList inputs;

    public OrNode(Workspace workspace, Sample sample, NodeList inputs) {
        super("OR", sample);
        this.inputs = inputs;
    }

    public NodeList getInputs() {
        return inputs;
    }

    @Override
    public BitSet getEventMask() {
        BitSet any = new BitSet(sample.getTotal());
        for (AppNode in : inputs) {
            any.or(((PopNode) in).getEventMask());
        }
        BitSet mask = parent == null ? allEvents() : parent.getEventMask();
        mask.and(any);
        return mask;
    }
}
