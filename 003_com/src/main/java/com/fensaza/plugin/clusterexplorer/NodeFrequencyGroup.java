/*
 * Counts, for each population node in a fixed list and for each cluster, how many of the cluster's
 * gated events fall in that node and how many fall in its parent. The constructor fills both maps
 * for every node in the list. updateNodes later refreshes only the nodes whose parent is the
 * engine's current node. Each count list is built in the order of getClusters(), so index k of a
 * nodeMap list and of the matching parentMap list both refer to the k-th cluster.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

public class NodeFrequencyGroup {
	/**
	 * Per node, the in-node event count for each cluster; processNode replaces a node's list whole
	 * on each run.
	 */
	final ConcurrentHashMap<PopNode, List<Integer>> nodeMap = new ConcurrentHashMap<>();
	/**
	 * Per node, the parent's event count for each cluster, kept index-aligned with nodeMap.
	 */
	final ConcurrentHashMap<PopNode, List<Integer>> parentMap = new ConcurrentHashMap<>();
	final List<PopNode> nodeList;

	public NodeFrequencyGroup(DisplayEngine displayEngine, List<PopNode> nodeList) {
		this.nodeList = nodeList;
		AtomicInteger gMax = new AtomicInteger(0);
		nodeList.forEach(node -> processNode(displayEngine, gMax, node));
	}

	public void updateNodes(DisplayEngine displayEngine) {
		AtomicInteger gMax = new AtomicInteger(0);
		PopNode currentNode = displayEngine.getNode();
		// Nodes are matched by their parent node, so only the current node's direct children are
		// recounted.
		nodeList.stream().filter(node -> Objects.equals(currentNode, node.getParentPop()))
						.forEach(node -> processNode(displayEngine, gMax, node));
	}

	public void processNode(DisplayEngine displayEngine, AtomicInteger gmax, PopNode node){
		List<Integer> nodeTotal = new ArrayList<>();
		List<Integer> pTotal = new ArrayList<>();
		// Both BitSets are read from the current dataset's membership map, and both must be
		// present whenever a cluster has gated events, since enumerateMembership reads them for
		// each gated id.
		BitSet parentMembership = displayEngine.getClusterDataSets().get(displayEngine.getId()).getPopulationMembershipResult()
						.get(node.getParentPop());
		BitSet columnMembership = displayEngine.getClusterDataSets().get(displayEngine.getId()).getPopulationMembershipResult()
						.get(node);

		// forEachOrdered runs the actions one at a time in cluster order, so the plain ArrayLists
		// are appended in sequence and keep cluster indices aligned.
		displayEngine.getClusters().parallelStream().forEachOrdered(cluster -> enumerateMembership(node, gmax,
						nodeTotal, pTotal, parentMembership, columnMembership, cluster));
		nodeMap.put(node, nodeTotal);
		parentMap.put(node, pTotal);
		ClusterExplorer.logger.info(node.getName() + ": Calculated clusterSize.size() " + nodeTotal.size() + " group stats parent "
						+ node.getParentPop().getName());
	}

	private void enumerateMembership(PopNode node, AtomicInteger gMax, List<Integer> nodeTotal, List<Integer> pTotal,
	                                 BitSet parentMembership, BitSet columnMembership, Cluster cluster){
		AtomicInteger in = new AtomicInteger(0);
		AtomicInteger parentTotal = new AtomicInteger(0);
		// Only positions whose inNodeGate bit is set are counted. For example, eventIDs [10, 20,
		// 30] with gate bits {0, 2} give ids 10 and 30; if the node holds 10 and the parent holds
		// both, then in = 1 and parentTotal = 2.
		IntStream.range(0, cluster.getEventID().size())
						.filter(cluster.getInNodeGate()::get)
						.map(i -> cluster.getEventID().get(i))
						.forEach(id -> {
							if (columnMembership.get(id)) {
								in.getAndIncrement();
							}
							if (parentMembership.get(id)) {
								parentTotal.getAndIncrement();
							}
						});
		nodeTotal.add(in.get());
		pTotal.add(parentTotal.get());
		gMax.set(Math.max(gMax.get(), in.get()));
	}

	boolean contains(PopNode node){
		return nodeList.contains(node);
	}

}
