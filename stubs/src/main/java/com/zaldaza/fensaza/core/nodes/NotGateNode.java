package com.zaldaza.fensaza.core.nodes;

import java.util.BitSet;

/**
 * Stand-in for the host program FensaZa: a Boolean population, the events of its parent that are
 * not in its source population.
 */
public class NotGateNode extends PopNode {

    private final PopNode source;

    public NotGateNode(PopNode source) {
        super("NOT " + source.getName(), source.getSample());
        this.source = source;
    }

    public PopNode getSource() {
        return source;
    }

    @Override
    public BitSet getEventMask() {
        BitSet mask = parent == null ? allEvents() : parent.getEventMask();
        mask.andNot(source.getEventMask());
        return mask;
    }
}
