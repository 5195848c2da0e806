package com.zaldaza.fensaza.core;

import com.zaldaza.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: a reference to a node of a sample's tree that outlives
 * the node object: the sample's ID and the node's gate path.
 */
public class NodeReference {

    private final String sampleID;
    private final List<String> path;

    public NodeReference(PopNode node) {
        this.sampleID = node.getSample() == null ? null : node.getSample().getSampleID();
        this.path = node.getPath();
    }

    public static List<NodeReference> fromNodes(List<? extends PopNode> nodes) {
        List<NodeReference> result = new ArrayList<>();
        for (PopNode n : nodes) {
            result.add(new NodeReference(n));
        }
        return result;
    }

    @Override
    public String toString() {
        return sampleID + ":" + String.join("/", path);
    }
}
