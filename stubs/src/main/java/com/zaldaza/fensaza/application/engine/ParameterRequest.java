package com.zaldaza.fensaza.application.engine;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.nodes.PopNode;

/**
 * Stand-in for the host program FensaZa: a request to the engine for the values of one parameter
 * in a population, as scale or channel values, at most a given number of events.
 */
public class ParameterRequest {

    private final PopNode node;
    private final GParameter parameter;
    private final boolean channel;
    private final long maxEvents;

    public ParameterRequest(PopNode node, GParameter parameter, boolean channel, long maxEvents) {
        this.node = node;
        this.parameter = parameter;
        this.channel = channel;
        this.maxEvents = maxEvents;
    }

    public PopNode getNode() {
        return node;
    }

    public GParameter getParameter() {
        return parameter;
    }

    public boolean isChannel() {
        return channel;
    }

    public long getMaxEvents() {
        return maxEvents;
    }
}
