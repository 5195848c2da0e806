/*
 * Records one merge: the source clusters in their given order, each source's colour and selection
 * state keyed by mapped index, and the merged cluster once it is set. The getters return the live
 * collections, not copies. When two sources share a mapped index, only the later one's entries
 * remain.
 */
package com.fensaza.plugin.clusterexplorer;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

public class MergeEvent {

    private final Deque<Cluster> clusterQue;
    private final HashMap<Integer, Color> colorMap = new HashMap<>();
    private final HashMap<Integer, Boolean> stateMap = new HashMap<>();
    private Cluster mergedCluster;

    public MergeEvent(List<Cluster> mergeList) {
        clusterQue = new ArrayDeque<>(mergeList);
        mergeList.forEach(cluster -> {
            colorMap.put(cluster.getMappedIndex(), cluster.getColor());
            stateMap.put(cluster.getMappedIndex(), cluster.isSelected());
        });
    }

    public void setMergedCluster(Cluster cluster) {
        mergedCluster = cluster;
    }

    public Deque<Cluster> getClusterQue() {
        return clusterQue;
    }

    public Cluster getMergedCluster() {
        return mergedCluster;
    }

    public HashMap<Integer, Color> getColorMap() {
        return colorMap;
    }

    public HashMap<Integer, Boolean> getStateMap() {
        return stateMap;
    }


}
