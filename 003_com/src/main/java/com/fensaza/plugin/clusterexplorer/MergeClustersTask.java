/*
 * Background task that merges several clusters into one. It stacks each member's events as rows,
 * orders those rows by event id and builds a new cluster from the transposed result. The colour
 * and mapped index come from the first member. The shared cluster list is changed in place:
 * members are removed, the merged cluster is appended, and all clusters are renumbered.
 */
package com.fensaza.plugin.clusterexplorer;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.concurrent.Task;

class MergeClustersTask extends Task<Cluster> {

    final List<Cluster> clusters;
    final List<Cluster> mergeList;
    final List<Integer> drawList;

    public MergeClustersTask(List<Cluster> clusters, List<Cluster> mergeList, List<Integer> drawList) {
        this.clusters = clusters;
        this.mergeList = mergeList;
        this.drawList = drawList;
    }


    @Override
    protected Cluster call() {
        ArrayList<Integer> eventID = new ArrayList<>();
        //get size
        final AtomicInteger params = new AtomicInteger(mergeList.get(0).getDataMatrix().length);
        final AtomicInteger size = new AtomicInteger(mergeList.stream().mapToInt(Cluster::getSize).sum());
        // The size comes from getSize, so each member's size has to match the event count of its
        // data matrix or the copy below overruns.
        double[][] tdataMatrix = new double[size.get()][params.get()];
        final AtomicInteger row = new AtomicInteger(0);
        final StringBuilder sb = new StringBuilder("Merged_");
        //sort merge clusters
        mergeList.stream()
                .sorted(Comparator.comparing(Cluster::getIndex))
                .forEach((Cluster cluster) -> {
            if(cluster.getSize()>0){
                eventID.addAll(cluster.getEventID());
                double[][] tData = Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(cluster.getDataMatrix())).toArray();
                // row.getAndAdd returns the current offset and advances it by this member's event
                // count.
                System.arraycopy(tData, 0, tdataMatrix, row.getAndAdd(tData.length), tData.length);
            }
            sb.append(cluster.getLabel()).append("_");
            clusters.remove(cluster);
        });

        // Order the event rows by event id so each row stays aligned with its id after sorting.
        Integer[] order = new Integer[eventID.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Example: ids [7, 2, 5] give order [1, 2, 0], so the rows are placed in id order 2, 5, 7.
        Arrays.sort(order, (a, b) -> Integer.compare(eventID.get(a), eventID.get(b)));
        double[][] sortedRows = new double[order.length][];
        for (int i = 0; i < order.length; i++) sortedRows[i] = tdataMatrix[order[i]];
        System.arraycopy(sortedRows, 0, tdataMatrix, 0, sortedRows.length);

        // Example: merging clusters A and B out of 5 leaves 3, which gives the name
        // "Merged_A_B_as_4" and index 3 for the new cluster.
        sb.append("as_").append(clusters.size() + 1);
        double[][] mergedMatrix = Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(tdataMatrix)).toArray();

        Cluster mergedCluster = new Cluster(clusters.size(), sb.toString(), mergedMatrix);

        Collections.sort(eventID);
        mergedCluster.setEventID(eventID);
        mergedCluster.setColors(mergeList.get(0).getColorIndex(), mergeList.get(0).getColor(), mergeList.get(0).getOffColor());
        mergedCluster.setSelected(true);
        mergedCluster.setMerged(true);
        mergedCluster.setMappedIndex(mergeList.get(0).getMappedIndex());
        mergedCluster.updateClusterStats(drawList);

        clusters.add(mergedCluster);

        final AtomicInteger index = new AtomicInteger(0);
        // Renumbering makes every index equal its list position again after the removals.
        clusters.forEach(cluster -> cluster.setIndexAndLabel(index.getAndIncrement()));

        return mergedCluster;
    }
}
