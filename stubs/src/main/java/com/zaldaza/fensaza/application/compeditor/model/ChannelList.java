package com.zaldaza.fensaza.application.compeditor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: the channels of a compensation matrix with their
 * spillover values: spillover[i][j] is the share of the signal of channel i's dye that detector j
 * sees (1 on the diagonal).
 */
public class ChannelList {

    private final List<String> channelNames;
    private final double[][] spillover;

    public ChannelList(List<String> channelNames, double[][] spillover) {
        if (spillover.length != channelNames.size()) {
            throw new IllegalArgumentException("One spillover row per channel is needed");
        }
        this.channelNames = new ArrayList<>(channelNames);
        this.spillover = spillover;
    }

    public List<String> getChannelNames() {
        return channelNames;
    }

    public double[][] getSpillover() {
        return spillover;
    }

    public int size() {
        return channelNames.size();
    }
}
