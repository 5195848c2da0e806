/*
 * Builds a cluster data set with one cluster per population node, holding that node's gated
 * events. initGateClusters finds each node's membership and copies the matching event rows from
 * the application's data into a new Cluster, which it adds to getClusters(). Afterwards the global
 * range is reset to defaults when it is missing or out of bounds.
 */
package com.fensaza.plugin.clusterexplorer;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import com.zaldaza.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

public class GatesDataSet extends ClusterDataSet {

    public GatesDataSet(String name, DisplayEngine displayEngine, List<PopNode> cnodes, ClusterDataSet dataSet) {
        super(-1, name, dataSet.getSample(), null, cnodes.size(), dataSet.getPopulationMembershipResult());

        initGateClusters(displayEngine, cnodes);

    }

    private void initGateClusters(DisplayEngine displayEngine, List<PopNode> cnodes) {

        final double[][] data = displayEngine.getApplication().getData();
        final int[] lookup = displayEngine.getApplication().getLookup();

        // forEachOrdered keeps encounter order even though the stream is parallel, so clusters are
        // added in cnodes order.
        IntStream.range(0, cnodes.size()).parallel().forEachOrdered(clusterIndex -> {

            final PopNode node = cnodes.get(clusterIndex);
            // A cached bitset from the membership result is used when present; otherwise one is
            // computed by the population classification.
            final BitSet membership = Objects.isNull(getPopulationMembershipResult().get(node)) ?
                    displayEngine.getApplication().getPopulationClassification().getNodeBitSet(node, this) :
                    getPopulationMembershipResult().get(node);
            // The row count comes from node.getCount(), so it has to equal the number of rows
            // selected below.
            final double[][] clusterData = new double[node.getCount()][data[0].length];
            final ArrayList<Integer> eventID = new ArrayList<>();
            final AtomicInteger n = new AtomicInteger(0);

            // Row i is kept when bit lookup[i] is set, and lookup[i] becomes that row's event id.
            IntStream.range(0, data.length)
                    .filter(i -> membership.get(lookup[i]))
                    .forEach(i -> {
                        eventID.add(lookup[i]);
                        clusterData[n.getAndIncrement()] = data[i];
                    });

            // Transposing the events-by-parameters array gives the Cluster a parameters-by-events
            // matrix.
            Cluster cluster = new Cluster(clusterIndex, node.getName(), Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(clusterData)).toArray());
            cluster.setEventID(eventID);
            cluster.setLabel(node.getName());

            // A null parent makes the isPopNode call throw; the top node then takes its own name
            // as parent name.
            try {
                if (node.getParent().isPopNode()) {
                    cluster.setParentName(node.getParent().getName());
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                if (Objects.equals(node, displayEngine.getTopNode())) {
                    cluster.setParentName(node.getName());
                }
            }
            cluster.setUsePopName(true);
            getClusters().add(cluster);
            System.out.println("   Gate Cluster " + clusterIndex + " " + cluster.getLabel() + " usePopName " + cluster.isUsePopName()
                    + " : added " + eventID.size() + " events to ID lookup.");
        });

        // Example: a NaN or negative minimum becomes 0.0, and a maximum that is NaN, above 4100 or
        // not above the minimum becomes 4096.0.
        if (Double.isNaN(getGlobalMin()) || getGlobalMin() < 0) {
            setGlobalMin(0.0);
        }
        if (Double.isNaN(getGlobalMax()) || getGlobalMax() > 4100 || getGlobalMax() <= getGlobalMin()) {
            setGlobalMax(4096.0);
        }
    }
}
