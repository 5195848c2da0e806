package com.fensaza.plugin.elastigate;

import com.fensaza.plugin.DivaExporter.FJPopNodeHelper;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.xml.SElement;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the population checkbox tree plus the rules that spread a checkbox change to ancestors or
 * descendants. Index order in popNodeList is depth-first, each node before its children.
 */
public class PopNodeCheckboxTree
{
    public static String ANY = "any";
    public static String PATH = "path";
    public static String RANGE = "range";
    /**
     * ANY has no propagation branch in onPopulationSelected, so under it only the clicked node
     * changes.
     */
    private static String[] selectionRuleTypes = new String[] { ANY, PATH, RANGE};

    // populationTree:
    // - is built once; the underlying population nodes are retrieved from popNodeList as needed;
    // - changes to the tree status occur at the immediate node level, and propagate downwards/upwards according to the selection rule;
    //     downwards: if a node gets unselected, the propagation affects its children;
    //     upwards: if a node gets selected, the propagation affects its parents;
    // - is used to highlight the selected node, along with the population's gates;

    // all population nodes of the tree, indexed by the popListIdx of their CheckBoxNode
    public List<PopNode> popNodeList;

    public JTree populationTree;

    /**
     * The node last clicked in the tree. It is null until the first click on a row, and parameter
     * and copy-gate edits apply to it; without it they are undone.
     */
    private CheckBoxNode currentHighlightedCB = null;

    private Boolean includeHistograms = true;
    private String selectionRule;

    public PopNodeCheckboxTree(List<PopNode> aPopulations, JTable tblGateList, CheckBoxListAAG aCBParamList, FJCheckBox aCopyGateCheckbox,
            boolean defaultIsSelected, boolean aIncludeHistograms, String aSelectionRule)
    {
        includeHistograms = aIncludeHistograms;

        // only accept aSelectionRule if it is one of the known key strings;
        if (Arrays.stream(selectionRuleTypes).anyMatch(aSelectionRule::equals))
        {
            selectionRule = aSelectionRule;
        }

        popNodeList = new ArrayList<>();
        // With an empty list no tree is built, so populationTree stays null and popNodeList stays
        // empty.
        if (aPopulations.size() > 0)
        {
            buildCheckBoxTree(getRootPopNode(aPopulations), tblGateList, aCBParamList, aCopyGateCheckbox, defaultIsSelected);
        }
    }

    /**
     * A tree of all populations (histogram gates included) without parameter list or copy-gate
     * checkbox, where checking a population checks its parents and unchecking it unchecks its
     * children.
     */
    public PopNodeCheckboxTree(List<PopNode> aPopulations, JTable tblGateList, boolean defaultIsSelected)
    {
        this(aPopulations, tblGateList, null, null, defaultIsSelected, true, PATH);
    }

    /**
     * Instantiates the population tree using its SElement representation.
     *
     * 'ws' is the Workspace instance needed to rebuild the population nodes stored in 'e';
     * the selected populations are restored from the indexes stored in 'e'.
     */
    public PopNodeCheckboxTree(SElement e, Workspace ws)
    {
        setElement(e, ws);
    }

    public static String getElementName()
    {
        return "PopNodeCheckboxTree";
    }

    public SElement getElement()
    {
        SElement outElement = new SElement(getElementName());

        // Index 0 is the root, because createCheckboxSubTree adds each node before its children.
        // setElement rebuilds the tree from this root population.
        outElement.addContent(popNodeList.get(0).getElement());

        List<CheckBoxNode> selectedCheckboxes = getSelectedCheckboxes(false);

        outElement.setInt("numSelected", selectedCheckboxes.size());
        for (int i = 0; i < selectedCheckboxes.size(); i++)
        {
            // Keys are idx0, idx1 and so on. Values are depth-first positions in popNodeList, so
            // they resolve to the same populations only if the rebuild visits the same children in
            // the same order.
            outElement.setInt("idx" + Integer.toString(i), selectedCheckboxes.get(i).getPopListIdx());
            outElement.setBool("copyWithoutAdjust" + Integer.toString(i), selectedCheckboxes.get(i).copyWithoutAdjust);
        }

        return outElement;
    }

    public void setElement(SElement e, Workspace ws)
    {
        if (e == null)
            return;

        PopNode rootPopNode = new PopNode(ws, e.getChild("Population"));

        // no UI listeners or renderer are set up here, unlike when building a new tree;
        popNodeList = new ArrayList<>();
        DefaultMutableTreeNode rootNode = createCheckboxSubTree(rootPopNode, 0, true);
        populationTree = new JTree();
        populationTree.setModel(new DefaultTreeModel(rootNode));
        // the nodes start unchecked, so only the stored selection below is checked
        unselectAll();

        // set the selected populations by their indexes in popNodeList, coming from the element itself;
        // a node copied without adjusting is restored unchecked with its flag, as the copy-gate checkbox leaves it
        int numSelected = e.getInt("numSelected");
        List<Integer> selectedPopIndexes = new ArrayList<Integer>();
        List<Integer> copyWithoutAdjustIndexes = new ArrayList<Integer>();
        for (int i = 0; i < numSelected; i++)
        {
            (e.getBool("copyWithoutAdjust" + Integer.toString(i), false) ? copyWithoutAdjustIndexes : selectedPopIndexes)
                    .add(e.getInt("idx" + Integer.toString(i)));
        }
        setSelectedPopulationsByIndexes(selectedPopIndexes);
        getTreeCheckboxes(false).stream().filter(cb -> copyWithoutAdjustIndexes.contains(cb.getPopListIdx()))
                .forEach(cb -> cb.copyWithoutAdjust = true);
    }

    private void buildCheckBoxTree(PopNode aRootPopNode, JTable tblGateList, CheckBoxListAAG aCBParamList, FJCheckBox aCopyGateCheckbox,
            boolean defaultIsSelected)
    {
        DefaultMutableTreeNode rootNode = createCheckboxSubTree(aRootPopNode, 0, defaultIsSelected);
        populationTree = new JTree();
        populationTree.setModel(new DefaultTreeModel(rootNode));
        populationTree.setCellRenderer(new CheckBoxNodeRenderer());

        // expand all rows so the nodes are displayed expanded;
        for (int treeRowIdx = 0; treeRowIdx < populationTree.getRowCount(); treeRowIdx++)
        {
            populationTree.expandRow(treeRowIdx);
        }

        // in case either checkboxes or text leaf (or both) are selected, gets corresponding event to populate gate list
        populationTree.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                onPopulationSelected(event, tblGateList, aCBParamList, aCopyGateCheckbox);
            }
        });

        // set up the checkbox listener
        if (aCopyGateCheckbox != null)
        {
            aCopyGateCheckbox.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent event)
                {
                    FJCheckBox cb = (FJCheckBox) event.getSource();
                    // Without a highlighted node there is nothing to apply it to, so the box is unchecked.
                    if (currentHighlightedCB == null)
                    {
                        cb.setSelected(false);
                    } else if (cb.isSelected())
                    {
                        // For the highlighted node, copy-without-adjust and checked are kept
                        // mutually exclusive.
                        currentHighlightedCB.copyWithoutAdjust = true;
                        currentHighlightedCB.setChecked(false);
                    } else
                    {
                        currentHighlightedCB.copyWithoutAdjust = false;
                    }
                    populationTree.repaint();
                }
            });
        }

        // in case a param name checkbox is clicked, the selected parameters are stored in the highlighted population node;
        // no more than 4 parameters can be selected, and nothing is selected without a highlighted node;
        if (aCBParamList != null)
        {
            ActionListener onParamClicked = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBox eventCB = (JCheckBox) e.getSource();

                    // isSelected is the box's state after the click, so unchecking always goes
                    // through while a node is highlighted.
                    if (currentHighlightedCB == null
                            | (eventCB.isSelected() & aCBParamList.getSelectedIndexes().size() > 3))
                    {
                        eventCB.setSelected(false);
                    } else if (aCBParamList.getSelectedIndexes().size() == 0)
                    {
                        currentHighlightedCB.setSelectedParamIndexes(new ArrayList<Integer>());
                    } else
                    {
                        // The node gets its own copy of the indexes.
                        currentHighlightedCB.setSelectedParamIndexes(new ArrayList<Integer>(aCBParamList.getSelectedIndexes()));
                    }
                }
            };

            aCBParamList.addActionListenersToItems(onParamClicked);
        }
    }

    // sets up the tree elements recursively:
    // 1 - create a subtree per population;
    // 2 - adds the subtree to the tree as a child of the current population's node;
    // aTreeLevel is the depth of the node within the tree;
    // each population added to the tree is appended to popNodeList
    private DefaultMutableTreeNode createCheckboxSubTree(PopNode aCurSubtreeRootPop, int aTreeLevel, boolean defaultIsSelected)
    {
        // get the indexes of the eligible children of the PopNode;
        List<Integer> childIndexes = FJPopNodeHelper.getChildPopulationIndexes(aCurSubtreeRootPop, includeHistograms);
        int numChildren = childIndexes.size();

        // store the current PopNode into popNodeList;
        popNodeList.add(aCurSubtreeRootPop);

        // a CheckboxNode object is set up for this node;
        // popNodeList is now bigger by one element, and must be subtracted by 1 in order to be a right representative index;
        DefaultMutableTreeNode curSubtreeRootNode = new DefaultMutableTreeNode(
                new CheckBoxNode(aCurSubtreeRootPop.getName(), defaultIsSelected, popNodeList.size() - 1, aTreeLevel, !defaultIsSelected));

        // adds a subtree per eligible child to the node's tree branch;
        if (numChildren > 0)
        {
            for (int curChildIndex : childIndexes)
            {
                PopNode curChildNode = (PopNode) aCurSubtreeRootPop.getChild(curChildIndex);
                DefaultMutableTreeNode curBranch = createCheckboxSubTree(curChildNode, aTreeLevel + 1, defaultIsSelected);
                curSubtreeRootNode.add(curBranch);
            }
        }

        return curSubtreeRootNode;
    }

    // returns root population of the tree: the sample node of the first element of aPopulations;
    private PopNode getRootPopNode(List<PopNode> aPopulations)
    {
        if (aPopulations != null && aPopulations.size() > 0)
        {
            // The other elements of aPopulations are not read. The tree holds every eligible
            // population under this sample node.
            return aPopulations.get(0).getSampleNode();
        }
        return null;
    }

    // returns the population stored at the given popNodeList index
    public PopNode getPopNodeByIndex(Integer aIdx)
    {
        return popNodeList.get(aIdx);
    }

    // handles clicks on the population tree: highlights the clicked node, shows its gates and parameters,
    // and toggles its checkbox when the click is on the checkbox;
    private void onPopulationSelected(MouseEvent event, JTable tblGateList, CheckBoxListAAG aCBParamList, FJCheckBox aCopyGateCheckbox)
    {
        // where does the mouse click find itself, in rows and positionally ?
        int selRow = populationTree.getRowForLocation(event.getX(), event.getY());

        TreePath selPath = populationTree.getPathForLocation(event.getX(), event.getY());

        if (selRow != -1)
        {

            // If a valid row is selected, is this row's node a checkbox representation?
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) selPath.getLastPathComponent();

            if (treeNode != null & treeNode.getUserObject() instanceof CheckBoxNode)
            {

                CheckBoxNode selectedNodeAsCB = (CheckBoxNode) treeNode.getUserObject();
                currentHighlightedCB = selectedNodeAsCB;

                List<CheckBoxNode> allCheckboxes = getTreeCheckboxes(false);

                // all checkboxes are unhighlighted, except the one whose node was clicked;
                allCheckboxes.stream().forEach(cb -> cb.setHighlighted(false));
                selectedNodeAsCB.setHighlighted(true);

                if (aCopyGateCheckbox != null)
                {
                    aCopyGateCheckbox.setSelected(selectedNodeAsCB.copyWithoutAdjust);
                }

                PopulateGateListTableUI(selectedNodeAsCB.getPopListIdx(), tblGateList);

                if (aCBParamList != null)
                {
                    SetupParameterList(selectedNodeAsCB, aCBParamList);
                }

                if (aCopyGateCheckbox != null)
                {
                    aCopyGateCheckbox.setEnabled(true);
                    aCopyGateCheckbox.setSelected(selectedNodeAsCB.copyWithoutAdjust);
                }

                // pull the checkbox event when the click happens in a defined area around the checkbox,
                // and set it relative to the tree selection path
                Rectangle cbBoundary = populationTree.getPathBounds(selPath);
                // Only the leftmost 25 pixels of the row count as the checkbox. A click further
                // right only highlights the node.
                cbBoundary.width = 25;

                // checkbox and whether clicking happened inside the defined area;
                // also ensure that root is not selectable;
                if (cbBoundary.contains(event.getPoint()) & selRow > 0)
                {
                    // checkbox clicking: the change propagates according to the selection rule:
                    // - range
                    // - path

                    selectedNodeAsCB.setChecked(!(selectedNodeAsCB.isChecked()));
                    ((DefaultTreeModel) populationTree.getModel()).nodeChanged(treeNode);
                    if (aCopyGateCheckbox != null)
                    {
                        // With a copy-gate box present, a toggled node ends up either checked or
                        // copy-without-adjust. Either way it stays in getSelectedCheckboxes.
                        selectedNodeAsCB.copyWithoutAdjust = !selectedNodeAsCB.isChecked();
                        aCopyGateCheckbox.setSelected(selectedNodeAsCB.copyWithoutAdjust);
                    }

                    if (selectionRule.equals(PATH))
                    {
                        if (!selectedNodeAsCB.isChecked())
                        {
                            deselectChildNodes(treeNode);
                        } else
                        {
                            // aStopIfSelected is false, so the selection does not stop at selected parents
                            // and ascends all the way up to the root;
                            selectParentNodes(treeNode, false);
                        }
                    } else if (selectionRule.equals(RANGE))
                    {
                        // if the node got unchecked, its children are unchecked when the direct parent is checked;
                        // if the node got checked, there are three cases:
                        // A. a parent is selected: select the parents up to the selected one;
                        // B. a node below is selected: select the nodes between it and the current node.
                        // C. otherwise: only the current node is selected.

                        if (!selectedNodeAsCB.isChecked())
                        {
                            // With a checked parent, everything below the node is cleared. With an
                            // unchecked parent, its descendants keep their state.
                            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treeNode.getParent();
                            if (parentNode != null & parentNode.getUserObject() instanceof CheckBoxNode)
                            {
                                CheckBoxNode parentNodeAsCB = (CheckBoxNode) parentNode.getUserObject();
                                if (parentNodeAsCB.isChecked())
                                {
                                    deselectChildNodes(treeNode);
                                }
                            }
                        } else
                        {
                            if (isAParentSelected(treeNode))
                            {
                                // select the parents up to the selected one
                                selectParentNodes(treeNode, true);

                            } else
                            {
                                // check if any child is checked;
                                List<DefaultMutableTreeNode> selectedChildNodes = new ArrayList<DefaultMutableTreeNode>();
                                getSelectedChildNodes(treeNode, selectedChildNodes);

                                if (selectedChildNodes.size() > 0)
                                {
                                    // select intermediate nodes between the current node and the selected children;
                                    selectIntermediateNodes(treeNode, selectedChildNodes);
                                }
                            }
                        }
                    }
                }
            }

            populationTree.repaint();

        } else if (aCopyGateCheckbox != null)
        {
            aCopyGateCheckbox.setEnabled(false);
        }
    }

    // checks (recursively) whether a parent node is already selected:
    // - if not, go up one level;
    // - else Selected is true;
    private Boolean isAParentSelected(DefaultMutableTreeNode aChildNode)
    {
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) aChildNode.getParent();
        if (parentNode != null)
        {
            CheckBoxNode parentNodeAsCB = (CheckBoxNode) parentNode.getUserObject();

            // the root node is not taken into account;
            if (parentNodeAsCB.getTreeLevel() > 0)
            {
                if (!parentNodeAsCB.isChecked())
                {
                    return isAParentSelected(parentNode);
                } else
                {
                    return true;
                }
            }
        }
        return false;
    }

    // collects (recursively) the selected nodes below a node, looking down a tree branch
    // - if a child is not selected, go down one level;
    // - else the child is added, and the search in this node's children stops;
    private void getSelectedChildNodes(DefaultMutableTreeNode aCurNode, List<DefaultMutableTreeNode> aList)
    {
        int numChildren = aCurNode.getChildCount();
        for (int i = 0; i < numChildren; i++)
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) aCurNode.getChildAt(i);
            if (childNode != null)
            {
                CheckBoxNode childNodeAsCB = (CheckBoxNode) childNode.getUserObject();

                if (childNodeAsCB.isChecked())
                {
                    // a selected node is found, add to list, and stop searching;
                    aList.add(childNode);
                    return;
                } else
                {
                    getSelectedChildNodes(childNode, aList);
                }
            }
        }
    }

    /**
     * Checks ancestors upward from aChildNode, never the node itself. With aStopIfSelected true it
     * stops at the first checked ancestor without changing it. With false it checks every ancestor
     * down to level 1.
     */
    private void selectParentNodes(DefaultMutableTreeNode aChildNode, Boolean aStopIfSelected)
    {
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) aChildNode.getParent();
        if (parentNode != null)
        {
            CheckBoxNode parentNodeAsCB = (CheckBoxNode) parentNode.getUserObject();

            // if aStopIfSelected and the parent is already selected, stop;
            // otherwise select the parent and go up, but never select the root (tree level 0);
            if (((aStopIfSelected & !parentNodeAsCB.isChecked()) | !aStopIfSelected) & parentNodeAsCB.getTreeLevel() > 0)
            {
                parentNodeAsCB.setChecked(true);
                ((DefaultTreeModel) populationTree.getModel()).nodeChanged(parentNode);
                selectParentNodes(parentNode, aStopIfSelected);
            }
        }
    }

    private void selectIntermediateNodes(DefaultMutableTreeNode aParentNode, List<DefaultMutableTreeNode> aList)
    {
        for (int i = 0; i < aList.size(); i++)
        {
            selectParentNodes(aList.get(i), true);

        }

    }

    /**
     * Unchecks all descendants, not just direct children. aParentNode itself is left unchanged.
     */
    private void deselectChildNodes(DefaultMutableTreeNode aParentNode)
    {
        int numChildNodes = aParentNode.getChildCount();
        for (int curChildIdx = 0; curChildIdx < numChildNodes; curChildIdx++)
        {
            DefaultMutableTreeNode curChildNode = (DefaultMutableTreeNode) aParentNode.getChildAt(curChildIdx);
            CheckBoxNode selectedNodeAsCB = (CheckBoxNode) curChildNode.getUserObject();
            selectedNodeAsCB.setChecked(false);
            ((DefaultTreeModel) populationTree.getModel()).nodeChanged(curChildNode);
            deselectChildNodes(curChildNode);
        }

    }

    private void PopulateGateListTableUI(int popIdx, JTable tblGateList)
    {

        List<PopNode> selectedPopGateList = FJPopNodeHelper.populateGateList(popNodeList.get(popIdx));

        DefaultTableModel model = (DefaultTableModel) tblGateList.getModel();
        // Rows must exist before setValueAt. A population with no gates clears the table.
        model.setRowCount(selectedPopGateList.size());

        if (selectedPopGateList.size() > 0)
        {
            for (int curGateIdx = 0; curGateIdx < selectedPopGateList.size(); curGateIdx++)
            {
                PopNode curPop = selectedPopGateList.get(curGateIdx);

                String gateName = curPop.getName();
                model.setValueAt(gateName, curGateIdx, 0);

                // gets parameter string for the gate of the current pop;
                String gateParams = String.join(", ", (ArrayList) curPop.getGate().getParameters());
                model.setValueAt(gateParams, curGateIdx, 1);

            }
        }
    }

    // sets the parameter indexes stored for the selected population as checked in the list;
    private void SetupParameterList(CheckBoxNode selectedNodeAsCB, CheckBoxListAAG aCBParamList)
    {
        aCBParamList.setSelectedIndexes(selectedNodeAsCB.selectedParamIndexes);
    }

    /* checkbox tree handling */

    public List<CheckBoxNode> getTreeCheckboxes(boolean aLeafNodesOnly)
    {
        List<CheckBoxNode> checkBoxes = new ArrayList<CheckBoxNode>();
        if (populationTree != null)
        {
            DefaultTreeModel treeModel = (DefaultTreeModel) populationTree.getModel();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
            getSubtreeCheckboxes(root, checkBoxes, aLeafNodesOnly);
        }

        return checkBoxes;
    }

    private void getSubtreeCheckboxes(DefaultMutableTreeNode parentNode, List<CheckBoxNode> checkBoxList, Boolean aLeafNodesOnly)
    {
        Enumeration e = parentNode.children();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) e.nextElement();
            CheckBoxNode model = (CheckBoxNode) childNode.getUserObject();

            // a node with a checkbox is added if all nodes are asked for, or if it is a leaf;
            if (model.hasCheckBox && ((!aLeafNodesOnly) | (aLeafNodesOnly && childNode.isLeaf())))
            {
                checkBoxList.add(model);
            }
            if (childNode.getChildCount() > 0)
            {
                getSubtreeCheckboxes(childNode, checkBoxList, aLeafNodesOnly);
            }
        }
    }

    public List<CheckBoxNode> getSelectedCheckboxes(Boolean aLeafNodesOnly)
    {
        List<CheckBoxNode> allCheckboxes = getTreeCheckboxes(aLeafNodesOnly);
        // Copy-without-adjust nodes count as selected even when unchecked.
        List<CheckBoxNode> result = allCheckboxes.stream().filter(cb -> (cb.isChecked() | cb.copyWithoutAdjust)).collect(Collectors.toList());
        return result;
    }

    public List<List<Integer>> getAdditionalParameterSelections()
    {
        List<List<Integer>> result = new ArrayList<List<Integer>>();

        // one list of selected parameter indexes per selected population;
        List<CheckBoxNode> selectedCBs = getSelectedCheckboxes(false);

        for (int i = 0; i < selectedCBs.size(); i++)
        {
            // Both this and getSelectedPopulations walk getSelectedCheckboxes(false), so their
            // entries line up by position.
            ArrayList<Integer> newList = new ArrayList<Integer>(selectedCBs.get(i).selectedParamIndexes);
            result.add(newList);
        }
        return result;
    }

    // checks the checkboxes of the populations whose popNodeList indexes are given;
    // other checkboxes are left unchanged;
    public void setSelectedPopulationsByIndexes(List<Integer> aSelectedIndexes)
    {

        DefaultTreeModel treeModel = (DefaultTreeModel) populationTree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();

        // Only the root's descendants are matched. No nodeChanged is fired here.
        setChildNodesSelected(root, aSelectedIndexes);
    }

    // returns a list of selected populations, both the population node, and their copy without adjustment checkboxes status;
    public List<Pair<PopNode, Boolean>> getSelectedPopulations()
    {
        List<Pair<PopNode, Boolean>> result = new ArrayList<Pair<PopNode, Boolean>>();
        List<CheckBoxNode> selectedCheckBoxes = getSelectedCheckboxes(false);
        for (CheckBoxNode curCB : selectedCheckBoxes)
        {
            PopNode curPop = getPopNodeByIndex(curCB.getPopListIdx());
            result.add(Pair.of(curPop, curCB.copyWithoutAdjust));
        }
        return result;
    }

    // recursive function to traverse the tree below the root and check the checkboxes related to the given popNodeList indexes;
    // each handled index is removed from the list;
    private void setChildNodesSelected(DefaultMutableTreeNode parentNode, List<Integer> aSelectedIndexes)
    {
        Enumeration e = parentNode.children();
        while (e.hasMoreElements())
        {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) e.nextElement();
            CheckBoxNode model = (CheckBoxNode) childNode.getUserObject();

            if (aSelectedIndexes.contains(model.getPopListIdx()))
            {
                model.setChecked(true);
                aSelectedIndexes.remove(model.getPopListIdx());
            }
            if (childNode.getChildCount() > 0)
            {
                setChildNodesSelected(childNode, aSelectedIndexes);
            }

        }
    }

    public void selectAll()
    {
        List<CheckBoxNode> allCheckboxes = getTreeCheckboxes(false);
        // The root is not in the list, so it is never checked.
        allCheckboxes.forEach(cb -> cb.setChecked(true));
        populationTree.repaint();
    }

    public void unselectAll()
    {
        List<CheckBoxNode> allCheckboxes = getTreeCheckboxes(false);
        allCheckboxes.forEach(cb -> cb.setChecked(false));
        populationTree.repaint();
    }
}
