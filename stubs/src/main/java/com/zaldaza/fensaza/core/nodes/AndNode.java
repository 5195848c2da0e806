package com.zaldaza.fensaza.core.nodes;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;

import java.util.BitSet;

/**
 * Stand-in for the host program FensaZa: a Boolean population, the events of its parent that are
 * in every one of its input populations.
 */
public class AndNode extends PopNode {

    private final NodeList inputs;

    public AndNode(Workspace workspace, Sample sample, NodeList inputs) {
        super("AND", sample);
        this.inputs = inputs;
    }

    public NodeList getInputs() {
        return inputs;
    }

    @Override
    public BitSet getEventMask() {
        BitSet mask = parent == null ? allEvents() : parent.getEventMask();
        for (AppNode in : inputs) {
            mask.and(((PopNode) in).getEventMask());
        }
        return mask;
    }
}
