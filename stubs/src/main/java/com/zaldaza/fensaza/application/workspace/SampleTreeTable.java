package com.zaldaza.fensaza.application.workspace;

import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.NodeList;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: the workspace's tree of samples and populations, as far
 * as plug-ins see it: the nodes selected in it (Main keeps them in step with its tree).
 */
public class SampleTreeTable {

    private volatile List<AppNode> selected = List.of();

    /** The selected nodes, in the order they were selected. */
    public NodeList getSelectedNodes() {
        return new NodeList(selected);
    }

    public void setSelectedNodes(AppNode... nodes) {
        selected = List.copyOf(Arrays.asList(nodes));
    }

    public void setSelectedNodes(List<? extends AppNode> nodes) {
        selected = List.copyOf(nodes);
    }
}
