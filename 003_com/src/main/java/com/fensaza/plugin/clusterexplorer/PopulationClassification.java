/*
 * Builds, for one sample, a bit set per population node that marks which of the sample's rows
 * belong to that node. The constructor first maps each event key in the sample node's data to its
 * row position (generateEventIDMap), then walks the node tree down from the sample node
 * (processChildNodes), looking up each node's keys in that map and setting the matching bits. The
 * map must exist before any node is processed. getResults returns the sets in visiting order.
 * getNodeBitSet reuses the map to add one more node to a ClusterDataSet.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.SampleNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.DoubleToIntFunction;
import java.util.function.DoubleToLongFunction;
import java.util.stream.DoubleStream;

import javax.swing.SwingUtilities;

public class PopulationClassification {
    public static final String SAMPLE_ID_PARAM_NAME = "SampleID";
    /**
     * Casts truncate toward zero, so an event value of 17.9 becomes 17; NaN becomes 0, and values
     * out of range clamp to the int or long limits.
     */
    public static final DoubleToIntFunction toInt = d -> (int) d;
    public static final DoubleToLongFunction toLong = d -> (long) d;
    protected static final String EVENT_ID_NOT_MAPPED = "EventID not mapped:";
    protected static final String EVT = ", evt= ";
    protected static final String SAMPLE = ", sample= ";
    protected static final String DUPLICATE_KEY_EVT = "Duplicate key evt= ";
    protected static final String PROCESSING_MEMBERSHIP_IN_NODE = "Processing Membership in node ";
    /**
     * Value is the event's row position in the sample node's data, which is also the bit index in
     * every node bit set.
     */
    private final Map<Long, Integer> eventIDMap;
    /**
     * A LinkedHashMap, so entries keep depth-first visiting order.
     */
    private final Map<PopNode, BitSet> results;
    private final AtomicInteger nodeCount;
    private final int nodesToProcess;
    private final int total;
    private final GParameter sampleIDParam;
    private final GParameter eventParameter;
    private final SampleNode sampleNode;

    private final boolean hasSampleIDParam;

    public PopulationClassification(Sample sample) {
        total = sample.getTotal();
        sampleIDParam = sample.getParameter(SAMPLE_ID_PARAM_NAME);
        this.eventParameter = sample.getEventParameter();
        sampleNode = sample.getSampleNode();

        eventIDMap = new LinkedHashMap<>(total);
        // Chooses the key form used everywhere below: with the parameter, keys pair sample ID and
        // event ID; without it, the event ID alone is the key.
        hasSampleIDParam = !Objects.isNull(sampleIDParam);
        final List<PopNode> nodeList = new ArrayList<PopNode>();
        sampleNode.collectPopNodesRecursive(nodeList);
        nodesToProcess = nodeList.size();
        results = new LinkedHashMap<>(nodesToProcess);
        nodeCount = new AtomicInteger(0);
        // Monitor calls are posted with invokeLater so they run on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            ClusterExplorer.progressMonitor.get().setMaximum(nodesToProcess + 2);
            ClusterExplorer.progressMonitor.get()
                    .setNote("Processing Membership in " + nodesToProcess + " Child Nodes");
        });

        // Must run first, because processChildNodes throws for any key missing from the map.
        generateEventIDMap();
        long t0 = System.nanoTime();
        processChildNodes(sample.getSampleNode());
        long t1 = System.nanoTime();
        double et = ((double) (t1 - t0)) / 1.0E9;
        System.out.println("Processing " + nodesToProcess + " Child Nodes " + et + " sec");
    }

    private void generateEventIDMap() {
        long t0 = System.nanoTime();
        AtomicInteger i = new AtomicInteger(0);


        if (hasSampleIDParam) {
            int[] sampleIDs = DoubleStream.of(sampleIDParam.getParameterData(sampleNode, false)).mapToInt(toInt)
                    .toArray();
            // forEachOrdered keeps row order on the parallel stream, so counter i always equals
            // the current row and indexes sampleIDs correctly.
            DoubleStream.of(eventParameter.getParameterData(sampleNode, false)).parallel().mapToInt(toInt)
                    .forEachOrdered(eid -> {
                        // Puts the sample ID in the high 32 bits and the event ID in the low 32
                        // bits (ByteBuffer is big-endian by default). Sample 2 with event 5 gives
                        // 2·2^32 + 5 = 8589934597.
                        Long key = ByteBuffer.allocate(Long.BYTES).putInt(sampleIDs[i.get()]).putInt(eid).getLong(0);
                        // A repeated key aborts the whole build with IllegalStateException.
                        if (eventIDMap.containsKey(key)) {
                            throw new IllegalStateException(
                                    DUPLICATE_KEY_EVT + eid + SAMPLE + Objects.requireNonNull(sampleIDs)[i.get()]);
                        }

                        eventIDMap.put(key, i.getAndIncrement());
                    });
        } else {
            // Without sample IDs, the truncated event value itself is the key.
            DoubleStream.of(eventParameter.getParameterData(sampleNode, false)).parallel().mapToLong(toLong)
                    .forEachOrdered(eid -> {
                        if (eventIDMap.containsKey(eid)) {
                            throw new IllegalStateException(DUPLICATE_KEY_EVT + eid);
                        }

                        eventIDMap.put(eid, i.getAndIncrement());
                    });
        }
        long t1 = System.nanoTime();
        double et = ((double) (t1 - t0)) / 1.0E9;
        System.out.println("Create EventID map " + et + " sec");
    }

    public Map<PopNode, BitSet> getResults() {
        return results;
    }

    /**
     * Sets the bits for pNode's events and stores the set, then recurses pre-order into its
     * children; a null node is ignored.
     */
    private void processChildNodes(PopNode pNode)  {
        if (Objects.nonNull(pNode)) {
            SwingUtilities.invokeLater(() -> ClusterExplorer.progressMonitor.get()
                    .setNote(PROCESSING_MEMBERSHIP_IN_NODE + nodeCount.get()));
            BitSet nodeBitSet = new BitSet(total);
            if (hasSampleIDParam) {
                AtomicInteger i = new AtomicInteger(0);
                int[] node_sampleIDs = DoubleStream.of(sampleIDParam.getParameterData(pNode, false)).mapToInt(toInt)
                        .toArray();
                // Here i indexes the node's own rows and advances only after a successful lookup.
                // Any unmapped key aborts the whole traversal with IllegalStateException.
                DoubleStream.of(eventParameter.getParameterData(pNode, false)).parallel().mapToInt(toInt).forEachOrdered(eid -> {
                    Long key = ByteBuffer.allocate(Long.BYTES).putInt(node_sampleIDs[i.get()]).putInt(eid).getLong(0);
                    if (eventIDMap.containsKey(key)) {
                        nodeBitSet.set(eventIDMap.get(key));
                        i.getAndIncrement();
                    } else {
                        throw new IllegalStateException(EVENT_ID_NOT_MAPPED + pNode.getName() + EVT + eid + SAMPLE
                                + Objects.requireNonNull(node_sampleIDs)[i.get()]);
                    }
                });
            } else {
                DoubleStream.of(eventParameter.getParameterData(pNode, false)).parallel().mapToLong(toLong)
                        .forEachOrdered(eid -> {
                            if (eventIDMap.containsKey(eid)) {
                                nodeBitSet.set(eventIDMap.get(eid));
                            } else {
                                throw new IllegalStateException(EVENT_ID_NOT_MAPPED + pNode.getName() + EVT + eid);
                            }
                        });
            }
            results.put(pNode, nodeBitSet);
            SwingUtilities.invokeLater(() -> ClusterExplorer.progressMonitor.get().setProgress(nodeCount.getAndIncrement()));
            // Children that are null, are not population nodes or are rejected by
            // Utilities.includeNode are skipped along with their subtrees.
            pNode.getChildren().stream().filter(child -> Objects.nonNull(child) && child.isPopNode() && Utilities.includeNode((PopNode) child))
                    .forEach(child -> processChildNodes((PopNode) child));
        }
    }

    /**
     * Builds one node's set from the map, reading parameters from the data set's sample. It stores
     * the set in that data set's membership map, replacing any earlier entry, and returns it; it
     * returns null only if there is no map. Unlike processChildNodes, it runs sequentially, does
     * not recurse and uses the key form fixed at construction.
     */
    public BitSet getNodeBitSet(PopNode node, ClusterDataSet dataSet) {
        if (Objects.nonNull(eventIDMap)) {
            Sample sample = dataSet.getSample();
            int total = sample.getTotal();
            GParameter sampleParameter = sample.getParameter(SAMPLE_ID_PARAM_NAME);
            GParameter eventParameter = sample.getEventParameter();
            BitSet nodeBitSet = new BitSet(total);

            if (hasSampleIDParam) {
                int[] node_sampleIDs = DoubleStream.of(sampleParameter.getParameterData(node, false)).mapToInt(toInt)
                        .toArray();

                AtomicInteger i = new AtomicInteger(0);
                DoubleStream.of(eventParameter.getParameterData(node, false)).mapToInt(toInt).forEach(eid -> {
                    Long key = ByteBuffer.allocate(Long.BYTES).putInt(node_sampleIDs[i.get()]).putInt(eid).getLong(0);
                    if (eventIDMap.containsKey(key)) {
                        nodeBitSet.set(eventIDMap.get(key));
                        i.getAndIncrement();
                    } else {
                        throw new IllegalStateException(EVENT_ID_NOT_MAPPED + node.getName() + EVT + eid + SAMPLE
                                + Objects.requireNonNull(node_sampleIDs)[i.get()]);
                    }
                });
            } else {
                DoubleStream.of(eventParameter.getParameterData(node, false)).mapToLong(toLong).forEach(eid -> {
                    if (eventIDMap.containsKey(eid)) {
                        nodeBitSet.set(eventIDMap.get(eid));
                    } else {
                        throw new IllegalStateException(EVENT_ID_NOT_MAPPED + node.getName() + EVT + eid);
                    }
                });
            }
            dataSet.getPopulationMembershipResult().put(node, nodeBitSet);
            System.out.println("New BitSet " + nodeBitSet.length() + " added to dataSet map");
            return nodeBitSet;
        }
        return null;
    }
}
