package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.FJPluginHelper;
import com.zaldaza.lib.xml.SElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Generic helper methods for manipulating FensaZa PopNode objects.
 *
 */
public class FJPopNodeHelper {

    /**
     * Populates the lineage for the given population, as a list of PopNode
     * objects from just below the root to the given child node.
     */
    public static List<PopNode> populateGateList(PopNode aPopulation) {
        // The loop stops at the node whose parent is null, so the root is never included. For
        // root→A→B, passing B returns [A, B]. Passing null or the root returns an empty list.
        ArrayList<PopNode> resultList = new ArrayList<PopNode>();

        PopNode curPopulation = aPopulation;
        while (curPopulation != null && curPopulation.getParentPop() != null) {
            // parent not null, means cur not root
            resultList.add(curPopulation);
            curPopulation = curPopulation.getParentPop();
        }

        Collections.reverse(resultList);
        return resultList;
    }

    public static PopNode getRootPopFromQueryElement(SElement fcmlQueryElement) {

        Sample sample = FJPluginHelper.getSample(fcmlQueryElement);

        // now work back up to the root node
        PopNode curPopulation = sample.getSampleNode();
        // Climbs from the sample node up to the topmost node, the one with no parent.
        while (curPopulation.getParentPop() != null) {
            // parent not null, means cur not root
            curPopulation = curPopulation.getParentPop();
        }

        return curPopulation;
    }

    /**
     * Return the list of indexes of population children, for the given parent
     * population. Criterion for inclusion is that the given parent's child is
     * instanceof PopNode.
     *
     * @param aParentPop The parent for which to return the child index for all
     * children that are population nodes.
     * @return The list of child indexes that are instance of PopNode.
     */
    public static List<Integer> getChildPopulationIndexes(PopNode aParentPop) {
        List<Integer> result = new ArrayList<Integer>();

        // Indexes follow child order and skip children that are not PopNode, so gaps can appear,
        // e.g. [0, 2].
        for (int idx = 0; idx < aParentPop.getChildCount(); idx++) {
            if (aParentPop.getChild(idx) instanceof PopNode) {
                result.add(idx);
            }
        }

        return result;
    }

    /**
     * Same, leaving out plug-in nodes (no gates) and the children gated on one parameter
     * (histogram gates) unless aIncludeHistograms is set.
     */
    public static List<Integer> getChildPopulationIndexes(PopNode aParentPop, boolean aIncludeHistograms) {
        List<Integer> result = new ArrayList<Integer>();

        for (int idx : getChildPopulationIndexes(aParentPop)) {
            PopNode curChild = (PopNode) aParentPop.getChild(idx);
            if (curChild instanceof ExternalPopNode) {
                continue;
            }
            if (aIncludeHistograms || curChild.getGate() == null || curChild.getGate().getSecondaryParameterName() != null) {
                result.add(idx);
            }
        }

        return result;
    }

    /**
     * Return a list of all populations, including the given root.
     */
    public static List<PopNode> getAllPopulations(PopNode aRootPopulation) {
        List<PopNode> result = new ArrayList<PopNode>();

        getPopulationSubTree(aRootPopulation, result);

        return result;
    }

    /**
     * Recursive method to introspect children nodes and return a list of
     * populations for the given population tree/subtree.
     */
    private static void getPopulationSubTree(PopNode aCurSubtreeRootPop, List<PopNode> aPopList) {
        // Each node is added before its children, giving a depth-first pre-order list that starts
        // with the root passed in.
        aPopList.add(aCurSubtreeRootPop);

        // find all children that are populations, and add them by recursing
        List<Integer> childIndexes = FJPopNodeHelper.getChildPopulationIndexes(aCurSubtreeRootPop);
        int curChildIndex;

        // check if current has children before recursing., can avoid extra
        // logic below with 0 size list
        int numChildren = childIndexes.size();
        if (numChildren > 0) {
            PopNode curChildNode;
            for (int idx = 0; idx < numChildren; idx++) {
                curChildIndex = childIndexes.get(idx);
                curChildNode = (PopNode) aCurSubtreeRootPop.getChild(curChildIndex);
                getPopulationSubTree(curChildNode, aPopList);
            }
        }

    }

    /**
     * Create and return a 'full name' for each population (gate) in the given
     * list. The 'full name' is the FensaZa constructed lineage for the
     * population. e.g. All Events\Lymphs\S gate\HighSSC gate\CD4 gated
     */
    public static List<String> getFullGateNames(List<PopNode> aGateList) {
        List<String> allGatesFullNames = new ArrayList<String>();
        for (PopNode curPop : aGateList) {
            allGatesFullNames.add(FJPopNodeHelper.getFullGateName(curPop));
        }

        return allGatesFullNames;
    }

    public static String getFullGateName(PopNode aPop) {
        // get PopNode object unique full gate path
        List<String> curGatePathList = aPop.getFullPath();

        // start with All Events
        String curGatePath = "All Events";

        // no pretty join, so do it manually
        for (String curGateName : curGatePathList) {
            // Path segments are joined with backslashes after "All Events". For example, [Lymphs,
            // CD4] gives "All Events\Lymphs\CD4", and an empty path gives just "All Events".
            curGatePath += "\\" + curGateName;
        }
        return curGatePath;
    }

    /**
     * Parent gate list that includes the given node as the last element.
     */
    public static void getParentGateList(PopNode aCurPop, List<PopNode> aGateList) {
        PopNode curPop = aCurPop;

        while (curPop != null) {
            aGateList.add(curPop);
            curPop = curPop.getParentPop();
        }

        // This reverses the whole list, so the list passed in should be empty. Any entries already
        // in it would be reversed as well. The result runs from the root down to aCurPop.
        Collections.reverse(aGateList);
    }

    private static void populateGateHierarchyListStartingFrom(PopNode aCurPop, List<PopNode> aGateList) {

        int numChildNodes = aCurPop.getChildCount();

        // All direct children are added before recursing into any of them, so each node's children
        // sit next to each other in the list. aCurPop itself is not added.
        for (int idx = 0; idx < numChildNodes; idx++) {
            if (aCurPop.getChild(idx) instanceof PopNode) {
                aGateList.add((PopNode) aCurPop.getChild(idx));
            }
        }

        for (int idx = 0; idx < numChildNodes; idx++) {
            if (aCurPop.getChild(idx) instanceof PopNode) {
                populateGateHierarchyListStartingFrom((PopNode) aCurPop.getChild(idx), aGateList);
            }
        }

    }

}
