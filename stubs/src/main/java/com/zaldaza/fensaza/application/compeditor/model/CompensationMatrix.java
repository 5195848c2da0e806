package com.zaldaza.fensaza.application.compeditor.model;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Stand-in for the host program FensaZa: a named compensation (spillover) matrix over some
 * channels. Compensated values are the observed ones times the inverse of the spillover matrix.
 */
public class CompensationMatrix {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id;
    private final String name;
    private final ChannelList channels;

    public CompensationMatrix(String name, ChannelList channels) {
        this.id = NEXT_ID.getAndIncrement();
        this.name = name;
        this.channels = channels;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ChannelList getChannelList() {
        return channels;
    }

    /** Compensates observed values, observed[channel][event] in the order of the channel list. */
    public double[][] compensate(double[][] observed) {
        RealMatrix inverse = new LUDecomposition(MatrixUtils.createRealMatrix(channels.getSpillover())).getSolver().getInverse();
        int n = channels.size();
        int events = n == 0 ? 0 : observed[0].length;
        double[][] result = new double[n][events];
        for (int e = 0; e < events; e++) {
            for (int j = 0; j < n; j++) {
                double v = 0;
                for (int i = 0; i < n; i++) {
                    v += observed[i][e] * inverse.getEntry(i, j);
                }
                result[j][e] = v;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
