package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Helpers on JavaFX panes and on the population tree shown in node lists.
 */
public class NodeUtils {

    /**
     * Every node in the pane, depth first, looking into nested panes. Controls are not opened, so
     * the nodes of their skins are not included.
     */
    public static List<Node> paneNodes(Pane pane) {
        List<Node> nodes = new ArrayList<>();
        pane.getChildren().forEach(node -> {
            nodes.add(node);
            if (node instanceof Pane) {
                nodes.addAll(paneNodes((Pane) node));
            }
        });
        return nodes;
    }

    /**
     * The number of gate nodes the node popup offers: the top node and the populations below it,
     * leaving out ignored nodes and the cluster populations of the data sets.
     */
    public static int countGateNodes(DisplayEngine displayEngine) {
        return 1 + countChildGates(displayEngine, displayEngine.getTopNode());
    }

    private static int countChildGates(DisplayEngine displayEngine, PopNode parent) {
        int count = 0;
        for (AppNode child : parent.getActualChildren()) {
            if (child.isPopNode() && Utilities.includeNode((PopNode) child)
                    && displayEngine.getClusterDataSets().stream().noneMatch(set -> child.getName().contains(set.getName()))) {
                count += 1 + countChildGates(displayEngine, (PopNode) child);
            }
        }
        return count;
    }
}
