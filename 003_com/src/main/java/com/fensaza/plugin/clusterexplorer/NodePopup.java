/*
 * Shows a non-modal tree of population nodes under the engine's top node and returns the chosen
 * nodes as the dialog result. The constructor reads the calling panel's display type to pick
 * single or multiple selection, the title and whether the popup acts as a control panel. initPopup
 * then builds the tree, the buttons, the initial selection and a selection listener. In plot and
 * single-select control modes, each selection is pushed straight to the engine or map panel
 * instead of waiting for the button. All working state is static, so constructing a new popup
 * replaces the state that earlier instances' listeners and converters read.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.nodes.PopNode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public class NodePopup extends Dialog<List<PopNode>> {
	private static final AtomicReference<TreeItem<String>> rootItem = new AtomicReference<>(null);
	protected static final String DONE = "Done";
	protected static final String SELECT_NEW_COLUMNS = "Select new Columns";
	protected static final String ADD_COLUMN = "Add Column";
	protected static final String SELECT_GLOBAL_NODE = "Select Global Node";
	protected static final String SELECT_LOCAL_NODE = "Select Local Node";
	protected static final String ADD_NODES = "Add Nodes...";
	protected static final String SELECT_NODES = "Select Nodes";
	protected static final String SELECT_NODE = "Select Node";
	protected static final String COLUMN = "Column";

	private static DisplayEngine displayEngine;
	private static ClusterFXPanel callingFXPanel;
	private static TreeView<String> tree;
	/**
	 * selectedNode tracks the tree selection and is read later by the listener's deferred tasks.
	 */
	private static PopNode initNode, selectedNode;
	/**
	 * Maps each created tree item back to its node, so selected items can be returned as PopNodes.
	 */
	private static LinkedHashMap<TreeItem<String>, PopNode> nodeLookup;
	private static boolean multipleSelect, controlPanel;

	public NodePopup(DisplayEngine displayEngine, ClusterFXPanel callingFXPanel) {
		NodePopup.displayEngine = displayEngine;
		NodePopup.callingFXPanel = callingFXPanel;
		initNode = displayEngine.getNode();
		selectedNode = initNode;
		tree = new TreeView<>();
		nodeLookup = new LinkedHashMap<>();
		if (Objects.nonNull(callingFXPanel)) {
			// PLOT gives a single choice titled global or local. HEAT gives a multiple choice of
			// columns. CONTROL gives a single choice that sets the global node. Any other type, or
			// no panel, gives a multiple choice in control-panel mode.
			switch (callingFXPanel.getDisplayType()) {
				case PLOT:
					MapPanel mapPanel = (MapPanel) callingFXPanel;
					setTitle(mapPanel.isGlobalNode() ? SELECT_GLOBAL_NODE : SELECT_LOCAL_NODE);
					multipleSelect = false;
					controlPanel = false;
					break;
				case HEAT:
					setTitle(ADD_NODES);
					multipleSelect = true;
					controlPanel = false;
					break;
				case CONTROL:
					multipleSelect = false;
					controlPanel = true;
					break;
				default:
					multipleSelect = true;
					controlPanel = true;
					break;
			}
		} else {
			multipleSelect = true;
			controlPanel = true;
		}
		initPopup();
	}

	/**
	 * Searches depth-first, parent before children, and returns the first item whose value equals
	 * the given one; it returns null when nothing matches or item is null.
	 */
	public static <T> TreeItem<T> getTreeViewItem(TreeItem<T> item, T value) {
		if (Objects.nonNull(item)) {
			if (item.getValue().equals(value)) {
				return item;
			}
			for (TreeItem<T> child : item.getChildren()) {
				TreeItem<T> s = getTreeViewItem(child, value);
				if (Objects.nonNull(s)) return s;
			}
		}
		return null;
	}

	private void initPopup() {
		initModality(Modality.NONE);
		// Only the first node that passes the filter becomes the root, because later nodes fail on
		// the first flag, so the root depends on the key order of the membership map.
		AtomicBoolean first = new AtomicBoolean(true);
		ClusterDataSet dataSet = displayEngine.getClusterDataSets().get(displayEngine.getId());
		PopNode topNode = displayEngine.getTopNode();
		if (Objects.isNull(getTitle()) || getTitle().isEmpty()) {
			setTitle(multipleSelect ? SELECT_NODES : SELECT_NODE);
		}

		dataSet.getPopulationMembershipResult().keySet().stream()
				.filter(node -> first.get() && node.isPopNode() && node.isSameOrChild(topNode) && Utilities.includeNode(node))
				.forEach(node -> {
					TreeItem<String> item = new TreeItem<>(node.getName());
					rootItem.set(item);
					nodeLookup.put(item, node);
					if (node.hasVisChildren()) {
						List<TreeItem<String>> nodeList = addChildNodes(node);
						rootItem.get().getChildren().addAll(nodeList);
					}
					first.set(false);
				});
		VBox root = new VBox();
		tree.setRoot(rootItem.get());
		rootItem.get().setExpanded(true);
		root.getChildren().add(tree);

		tree.getSelectionModel().setSelectionMode(multipleSelect ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
		getDialogPane().setContent(root);
		tree.setStyle("-fx-font-size: 12px;");
		// Control and plot modes get DONE. Otherwise multiple selection, which covers the heat
		// case, gets "Select new Columns", and single selection gets ADD_COLUMN.
		String buttonString = (controlPanel || (Objects.nonNull(callingFXPanel) && callingFXPanel.getDisplayType() == Config.FXDisplayType.PLOT))
				? DONE : multipleSelect ? NodePopup.SELECT_NEW_COLUMNS : NodePopup.ADD_COLUMN;
		ButtonType nodeButtonType = new ButtonType(buttonString, ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(nodeButtonType, ButtonType.CANCEL);
		getDialogPane().lookupButton(nodeButtonType).setStyle("-fx-font-size: 12px;");
		getDialogPane().lookupButton(ButtonType.CANCEL).setStyle("-fx-font-size: 12px;");

		// Multi-select control mode starts with every leaf selected. The other modes select the
		// first item named like the engine's current node, if one exists.
		if (controlPanel && multipleSelect) {
			List<TreeItem<String>> selectedItems = new ArrayList<>(addGateNode(rootItem.get()));
			selectedItems.forEach(item -> tree.getSelectionModel().select(item));
		} else {
			TreeItem<String> selectedItem = getTreeViewItem(rootItem.get(), initNode.getName());
			if (Objects.nonNull(selectedItem)) {
				tree.getSelectionModel().select(selectedItem);
			}
		}
		tree.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					if (Objects.nonNull(observable)) {
						TreeItem<String> treeItem = observable.getValue();
						if (Objects.nonNull(newValue)) {
							selectedNode = nodeLookup.get(treeItem);
							// A node that has no membership BitSet yet is passed to getNodeBitSet
							// with this dataset before it is used.
							if (Objects.isNull(dataSet.getPopulationMembershipResult().get(selectedNode))) {
								displayEngine.getApplication().getPopulationClassification().getNodeBitSet(selectedNode, dataSet);
							}
							if (Objects.nonNull(callingFXPanel) && callingFXPanel.getDisplayType() == Config.FXDisplayType.PLOT) {
								MapPanel mapPanel = (MapPanel) callingFXPanel;
								if (mapPanel.isGlobalNode()) {
									// Engine updates go through the Swing event thread, while map
									// redraws run on the JavaFX thread.
									SwingUtilities.invokeLater(() -> displayEngine.setGlobalNode(selectedNode));
								} else {
									mapPanel.setLocalNode(selectedNode);
									Platform.runLater(() -> {
										mapPanel.invalidateMap();
										mapPanel.setFadeRate(Config.FADERATE.FAST);
										mapPanel.startMapAndPaintClustersTask();
									});
								}
							} else if (controlPanel && !multipleSelect) {
								SwingUtilities.invokeLater(() -> displayEngine.setGlobalNode(selectedNode));
							}
						}
					}
				});
		BufferedImage bi;
		try {
			bi = ImageIO.read(ClusterExplorer.getIconURL());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The full-size subimage is the whole icon, converted to a JavaFX image and set as the
		// dialog window's icon.
		Image img = SwingFXUtils.toFXImage(bi.getSubimage(0, 0, bi.getWidth(), bi.getHeight()), null);
		Stage stage = (Stage) getDialogPane().getScene().getWindow();
		stage.getIcons().add(img);
		if (Objects.nonNull(callingFXPanel) && callingFXPanel.getDisplayType() == Config.FXDisplayType.HEAT) {
			// Both heat button texts contain COLUMN, so either one yields the selected nodes,
			// while Cancel yields null.
			setResultConverter(dialogButton -> {
				if (dialogButton.getText().contains(COLUMN)) {
					return tree.getSelectionModel().getSelectedItems().stream().map(NodePopup::getItemPopNode)
							.collect(Collectors.toList());
				}
				return null;
			});
		} else {
			// Only the DONE button yields the selected nodes; any other button, including Cancel,
			// yields null.
			setResultConverter(dialogButton -> dialogButton.getText().equals(DONE) ?
					tree.getSelectionModel().getSelectedItems().stream().map(NodePopup::getItemPopNode)
							.collect(Collectors.toList()) : null);
		}
	}

	/**
	 * Collects the leaves below parentItem from left to right; an item with no children returns
	 * itself.
	 */
	private static List<TreeItem<String>> addGateNode(TreeItem<String> parentItem) {
		List<TreeItem<String>> itemList = new ArrayList<>();
		if (parentItem.getChildren().size() > 0) {
			parentItem.getChildren().forEach(item -> itemList.addAll(addGateNode(item)));
		} else {
			itemList.add(parentItem);
		}
		return itemList;
	}

	private static PopNode getItemPopNode(TreeItem<String> item) {
		return nodeLookup.get(item);
	}

	/**
	 * Builds items for child pop nodes that pass includeNode and whose names contain no cluster
	 * dataset's name, recursing into their children and copying each node's expanded state onto
	 * its item.
	 */
	private static List<TreeItem<String>> addChildNodes(PopNode parentNode) {
		List<TreeItem<String>> itemList = new ArrayList<>();
		parentNode.getActualChildren().stream()
				.filter(node -> node.isPopNode() && Utilities.includeNode((PopNode) node))
				.forEach(node -> {
					if (displayEngine.getClusterDataSets().stream().noneMatch(dataSet -> node.getName().contains(dataSet.getName()))){
						TreeItem<String> newItem = new TreeItem<>(node.getName());
						itemList.add(newItem);
						nodeLookup.put(newItem, (PopNode) node);
						if (node.getChildCount() > 0) {
							List<TreeItem<String>> nodeList = addChildNodes((PopNode) node);
							newItem.getChildren().addAll(nodeList);
							newItem.setExpanded(node.isExpanded());
							// Child items named like selectedNode are selected while the tree is
							// being built, before initPopup sets the root.
							nodeList.stream()
									.filter(nodeItem -> nodeItem.getValue().equals(selectedNode.getName()))
									.forEach(nodeItem -> tree.getSelectionModel().select(nodeItem));
						}
					}
				});
		return itemList;
	}

	/**
	 * Fires the Cancel button on the JavaFX thread, ending the dialog as a Cancel press would, so
	 * the result converter gives null.
	 */
	public void fireCancel() {
		Node cancel = getDialogPane().lookupButton(ButtonType.CANCEL);
		Platform.runLater(() -> cancel.fireEvent(new ActionEvent()));
	}
}
