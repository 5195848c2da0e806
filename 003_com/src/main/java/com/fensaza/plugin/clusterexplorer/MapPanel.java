/*
 * Shows a two-parameter scatter map of clusters in a JavaFX scene, with overlay menus for node
 * gating, coloring, merging and selection. A background MapAndPaintClustersTask first builds
 * shared clusterMap and densityMap arrays from each cluster's events. It then writes three
 * WritableImages: selected clusters, unselected clusters and outliers. When the task succeeds,
 * refreshScene lays out labels, ticks and legend on the FX thread and fades the new images in.
 * Menu handlers and mouse clicks change plot state, call invalidateMap so the next task remaps,
 * and restart the task. Selection and color changes go to the display engine on the Swing thread.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.nodes.PopNode;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

/**
 * initFX must run before any map task is started, because the task and refreshScene read the
 * scene, canvas, images and axis transforms that initFX creates.
 */
public class MapPanel extends ClusterFXPanel {

    /**
     * Unit suffix appended to the CSS pref-height value set on the resolution slider.
     */
    protected static final String PX = "px";
    /**
     * Static, so every MapPanel shares one engine, and each constructor call replaces it for all
     * panels.
     */
    protected static DisplayEngine displayEngine;
    /**
     * Color used for unselected cluster pixels when Fade is off; read from the engine each time a
     * scene is created.
     */
    protected static Color gray;
    /**
     * Maps menu labels to population nodes; duplicate node names get apostrophes appended so each
     * key stays unique.
     */
    protected LinkedHashMap<String, PopNode> lookupNode;
    protected StackPane stackPane;
    public String namex;
    public String namey;
    protected int yindex;
    protected int xindex;
    /**
     * Color mode: -1 colors by cluster, -2 by global event density, and zero or more is the index
     * of the expression parameter in colorByIndexItems.
     */
    protected int colorIndex = -1;
    /**
     * Largest per-cluster density peak found in the last mapping; global density coloring
     * normalizes log counts against it.
     */
    protected int globalMax = 0;
    /**
     * One item per parameter, in the engine's parameter-name order, so an item's list position is
     * used directly as the expression colorIndex.
     */
    private final List<RadioMenuItem> colorByIndexItems = new ArrayList<>();
    /**
     * Becomes true once any mapped cluster is cleaned; it is never reset, and it controls whether
     * the Show Outliers menu item is visible.
     */
    private final AtomicBoolean haveOutliers = new AtomicBoolean(false);

    private Rectangle dataRect;
    private ToggleGroup nodeGroup;
    private ContextMenu modeMenu;
    private MenuBar titleMenuBar;
    private PlotComboBox<String> xComboBox;
    private PlotComboBox<String> yComboBox;
    private Text xlow;
    private Text xhigh;
    private Text ylow;
    private Text yhigh;
    private Group group;
    private Group textGroup;
    private VBox root;
    private Canvas canvas;
    private Canvas legendCanvas;
    private CheckMenuItem gradientMenuItem;
    private RadioMenuItem colorByCluster;
    private RadioMenuItem globalDensityItem;
    private CheckMenuItem logMenuItem;
    private CheckMenuItem showZeroMenuItem;
    private CheckMenuItem outliersMenuItem;
    private Slider resSlider;

    /**
     * Shared fade-in of the selected-cluster image, created in createScene; handleTransition
     * resets its duration and adds it to each transition run.
     */
    private FadeTransition ft = null;

    /**
     * Holds the running map task; null means idle. startMapAndPaintClustersTask uses this to
     * choose between starting a task and cancelling the current one.
     */
    private MapAndPaintClustersTask mapAndPaintClustersTask = null;
    /**
     * Side length in map cells when the resolution slider is enabled; kept in step with the slider
     * value.
     */
    private double range = 320.0;
    /**
     * Per-cell cluster code: 0 is empty, k+1 marks an inlier of cluster k, and -(k+1) marks an
     * outlier of cluster k.
     */
    private int[][] clusterMap;
    /**
     * Per-cell event count in cluster and density modes; in expression mode it holds the scaled
     * expression level from 0 to 127 instead.
     */
    private int[][] densityMap;
    private Scene scene = null;
    private ContextMenu contextMenu;
    private MenuItem mergeSelected;
    private MenuItem undoMerge;
    private Menu gateMenu;
    private Menu applyNodeGate;

    private boolean showUnselected = true;
    private boolean fade = true;
    private boolean density = true;
    private boolean outliers = true;
    private boolean log = true;
    private boolean show0 = false;
    /**
     * True until handleTransition has run once after a reset; redrawPlot sets it again so the next
     * paint skips the duration update.
     */
    private boolean first = true;
    /**
     * True only until the first transition, which places the y combo box instead of animating.
     */
    private boolean initScene = true;
    /**
     * Chooses the quantile range (true) or the transformed min/max range (false) when scaling
     * expression values.
     */
    private boolean byQuantile = true;
    /**
     * True when a node choice is pushed to the engine for all plots; false when it applies to this
     * plot's localNode only.
     */
    private boolean globalNode = true;

    /**
     * Indexed by cluster index; entry 0 is that cluster's own per-cell peak count and entry 1 is
     * the peak of the shared density count.
     */
    private int[][] peaks;
    /**
     * Size of the last completed map. A mismatch with the next task's size forces a full remap;
     * both start at -1 so the first task always maps.
     */
    private int lastw;
    private int lasth;
    /**
     * Population node whose event membership bitset limits the events drawn in this plot.
     */
    private PopNode localNode;

    private Transform tx, ty;
    private PixelWriter pixelWriter;
    private ImageView imageView;
    private ImageView unselectedimageView;
    private ImageView outlierimageView;
    /**
     * Temporary copy of the previous selected image, stacked on top during a FASTBLEND cross-fade
     * and removed when it ends.
     */
    private ImageView last;
    private WritableImage nextImageFX;
    private WritableImage unselectedImageFX;
    private WritableImage outlierImageFX;

    /**
     * Chooses the transition durations in handleTransition; each handler sets it before restarting
     * the task.
     */
    Config.FADERATE fadeRate = Config.FADERATE.MEDIUM;

    /**
     * Handles selection of a population node from the title menu.
     */
    final EventHandler<ActionEvent> gateNode = (final ActionEvent e) -> {
        // Node radio items carry the node's label, which is also its lookupNode key; the plain
        // "Select Node from Tree" item falls through to the popup branch.
        if (e.getSource() instanceof RadioMenuItem) {
            final RadioMenuItem menuItem = (RadioMenuItem) e.getSource();
            gateMenu.setText(menuItem.getText());
            PopNode node = lookupNode.get(menuItem.getText());
            titleMenuBar.setMaxWidth(0.8 * getWidth());
            // Global mode hands the node to the engine and redraws nothing here; local mode stores
            // the node and remaps only this plot.
            if (globalNode) {
                displayEngine.setGlobalNode(node);
            } else {
                setLocalNode(node);
                invalidateMap();
                startMapAndPaintClustersTask();
            }
        } else {
            if (displayEngine.isNodePopupAvailable()) {
                ControlPanelFX.showPanelNodePopup(this);
            }
        }
    };

    /**
     * Handles the plot option check items.
     */
    final EventHandler<ActionEvent> event = (final ActionEvent e) -> {

        CheckMenuItem item = (CheckMenuItem) e.getSource();

        // The branch is chosen by substring of the item label, so the order matters. "Log scale
        // gradient" has a lowercase "gradient" and reaches only the Log branch.
        String text = item.getText();
        // Unselected and outlier pixels are drawn into their own image layers, so toggling them
        // only fades a layer in or out, with no remap.
        if (text.contains("Unselected")) {
            showUnselected = item.selectedProperty().get();
            transitionBitmap(showUnselected, unselectedimageView);
            return;
        } else if (text.contains("Gradient")) {
            density = item.selectedProperty().get();
        } else if (text.contains("Fade")) {
            fade = item.selectedProperty().get();
        } else if (text.contains("Outliers")) {
            outliers = item.selectedProperty().get();
            transitionBitmap(outliers, outlierimageView);
            return;
        } else if (text.contains("Show Zero")) {
            show0 = item.selectedProperty().get();
        } else if (text.contains("Log")) {
            log = item.selectedProperty().get();
        }
        // Gradient, Fade, Show Zero and Log all change pixel colors, so these settings force a
        // full remap and repaint.
        invalidateMap();
        startMapAndPaintClustersTask();
    };

    /**
     * Fades one overlay layer over 500 ms, from transparent to opaque when show is true and the
     * reverse otherwise.
     */
    private void transitionBitmap(boolean show, ImageView imageView) {
        FadeTransition fts = new FadeTransition(Duration.millis(500), imageView);
        double from = show ? 0.0 : 1.0;
        double to = show ? 1.0 : 0.0;
        fts.setFromValue(from);
        fts.setToValue(to);
        fts.play();
    }

    final EventHandler<ActionEvent> eventColor = (final ActionEvent e) -> {
        RadioMenuItem item = (RadioMenuItem) e.getSource();

        // The Cluster, Global Density and parameter items share one toggle group, so exactly one
        // color mode is chosen at a time.
        if (item == colorByCluster) {
            colorIndex = -1;
        } else if (item == globalDensityItem) {
            colorIndex = -2;
        } else {
            // Expression range items live in the legend's mode menu; "Transformed min, max"
            // matches "Transform" and clears byQuantile.
            if (item.getText().contains("Quantile")) {
                byQuantile = item.selectedProperty().get();
            } else if (item.getText().contains("Transform")) {
                byQuantile = !item.selectedProperty().get();
            } else {
                // Switching back to global pushes this plot's local node to the engine if the
                // engine shows a different node.
                if (item.getText().contains("Globally")) {
                    globalNode = item.selectedProperty().get();
                    if (displayEngine.getNode() != localNode) {
                        displayEngine.setGlobalNode(localNode);
                    }
                } else {
                    // Local gating fades out all three layers through newMapFX before remapping,
                    // so this branch returns early.
                    if (item.getText().contains("plot only")) {
                        globalNode = !item.selectedProperty().get();
                        invalidateMap();
                        setFadeRate(Config.FADERATE.MEDIUM);
                        newMapFX();
                        return;
                    }
                    // Any other item is a parameter; its list position becomes colorIndex, and
                    // FASTBLEND cross-fades the old image into the new one.
                    colorIndex = colorByIndexItems.indexOf(item);
                    invalidateMap();
                    setFadeRate(Config.FADERATE.FASTBLEND);
                    startMapAndPaintClustersTask();
                    return;
                }
            }
        }
        invalidateMap();
        setFadeRate(Config.FADERATE.FAST);
        startMapAndPaintClustersTask();
    };

    /**
     * Constructor for a map of the given display and axes.
     *
     * @param display DisplayEngine
     * @param xindex index of x-axis
     * @param yindex index of y-axis
     */
    public MapPanel(final DisplayEngine display, final int xindex, final int yindex) {
        // The field has no initializer, so this check always creates the map when the object is
        // built.
        if (Objects.isNull(lookupNode)) {
            lookupNode = new LinkedHashMap<>();
        }
        // The static engine is replaced here, so every existing MapPanel also sees this display.
        displayEngine = display;
        this.xindex = xindex;
        this.yindex = yindex;
        lastw = -1;
        lasth = -1;

        // Only fields are set here; the scene and menus are built later by initFX.
        setDisplayType(Config.FXDisplayType.PLOT);

        initClusters();
    }

    /**
     * Initialize clustering node.
     */
    public void initClusters() {
        // Each plot starts in global gating mode, with its local node taken from the engine's
        // current node.
        globalNode = true;
        localNode = displayEngine.getNode();
    }

    /**
     * Builds the scene from the FXML root and wires resizing and focus. The axis transforms are
     * fetched before createScene because setAxesMinMax reads them.
     */
    public void initFX() {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/Mappanel.fxml"));
        try {
            this.root = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tx = DisplayEngine.getParameterTransform(xindex);
        ty = DisplayEngine.getParameterTransform(yindex);
        // Must run before createPopupMenus, since the node title menu is added to the titleMenuBar
        // that createScene creates.
        scene = createScene(root);

        createPopupMenus();

        scene.getStylesheets().clear();
        URL tableCSS = this.getClass().getClassLoader().getResource("mappanel.css");

        // Spaces in the stylesheet URL are escaped as %20 so the URL stays valid when the resource
        // path holds a space.
        scene.getStylesheets().add(Objects.requireNonNull(tableCSS).toExternalForm().replace(" ", "%20"));

        // Every change in scene width or height starts a new map task, or cancels the running one;
        // the cancel handler then starts a fresh one.
        scene.widthProperty().addListener((observableValue, oldSceneWidth, newSceneWidth) -> startMapAndPaintClustersTask());
        scene.heightProperty().addListener((observableValue, oldSceneHeight, newSceneHeight) -> startMapAndPaintClustersTask());

        setScene(scene);
        // Focuses the canvas whenever the pointer enters the scene.
        scene.setOnMouseEntered((e) -> {
                    canvas.requestFocus();
                }
        );
        root.applyCss();
        root.layout();
    }

    @Override
    public Scene getScene() {
        return scene;
    }

    /**
     * Pushes lasth away from the last mapped height, so the next mapClustersFX sees a size
     * mismatch and rebuilds the arrays. For example, -1 becomes 1, and 300 becomes 302.
     */
    public void invalidateMap() {
        /*
         * Need to prevent equality of next width and lastw when invalidated.
         */
        lasth += 2;
    }

    public boolean isGlobalNode() {
        return globalNode;
    }

    public PopNode getLocalNode() {
        return localNode;
    }

    public Config.FADERATE getFadeRate() {
        return fadeRate;
    }

    public void setFadeRate(Config.FADERATE fadeRate) {
        this.fadeRate = fadeRate;
    }

    public void setLocalNode(PopNode localNode) {
        this.localNode = localNode;
    }

    /**
     * The menus must exist before the showing and hiding handlers below refer to their items.
     */
    private void createPopupMenus() {
        createContextMenus();
        createNodeTitleMenu();

        // Item states are recomputed each time the menu opens. Merge needs at least two selected
        // clusters, and Undo needs at least one recorded merge.
        contextMenu.setOnShowing(e -> {
            applyNodeGate.setDisable(!displayEngine.isNodePopupAvailable());
            if (displayEngine.isEnableResolution()) {
                resSlider.setVisible(false);
            }
            undoMerge.setDisable(displayEngine.getClusterDataSets().get(displayEngine.getId()).getMergeEvents().size() == 0);
            mergeSelected.setDisable(displayEngine.getSelectedIndices().length < 2);
        });
        // Restores the resolution slider that the showing handler hid while the menu was open.
        contextMenu.setOnHiding(e -> {
            if (displayEngine.isEnableResolution()) {
                resSlider.setVisible(true);
            }
        });

    }

    /**
     * Create context menu
     */
    private void createContextMenus() {
        // Items are added in order: copy items and Duplicate, the Merge menu, Color by, Apply Node
        // Gate, then the plot option check items.
        contextMenu = new ContextMenu();
        /*
         * Copy to clipboard menu item
         */
        addCopyPlot();
        /*
         * Color by Menu
         */
        addDrawOptionsItems();

        /*
         * Plot options
         */
        addPlotOptionsItems();

        /*
         * Expression range
         */
        modeMenu = new ContextMenu();
        // This menu is shown only from the legend canvas's context request, not from the main
        // context menu.
        Menu expRange = new Menu("Expression Range");
        ToggleGroup rangeGroup = new ToggleGroup();
        RadioMenuItem qitem = new RadioMenuItem("Quantile (1-99)");
        RadioMenuItem pitem = new RadioMenuItem("Transformed min, max");
        qitem.setToggleGroup(rangeGroup);
        pitem.setToggleGroup(rangeGroup);
        qitem.setSelected(true);
        qitem.setOnAction(eventColor);
        pitem.setOnAction(eventColor);
        expRange.getItems().addAll(qitem, pitem);

        modeMenu.getItems().add(expRange);
    }

    /**
     * Both copy items snapshot the whole FXML root and place the image on the system clipboard.
     */
    private void addCopyPlot() {
        MenuItem copyItem = new MenuItem("Copy to Clipboard");
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        copyItem.setOnAction((final ActionEvent e) -> {
            WritableImage image = root.snapshot(new SnapshotParameters(), null);
            ClipboardContent cc = new ClipboardContent();
            cc.putImage(image);
            clipboard.setContent(cc);
        });

        contextMenu.getItems().add(copyItem);

        // Hides the text group (axis labels, combo boxes, title menu) just for the snapshot, then
        // shows it again.
        MenuItem copyNoItem = new MenuItem("Copy without Labels");
        copyNoItem.setOnAction((final ActionEvent e) -> {
            textGroup.setVisible(false);
            WritableImage image = root.snapshot(new SnapshotParameters(), null);
            ClipboardContent cc = new ClipboardContent();
            cc.putImage(image);
            clipboard.setContent(cc);
            textGroup.setVisible(true);
        });

        contextMenu.getItems().add(copyNoItem);
        contextMenu.getItems().add(new SeparatorMenuItem());
        MenuItem duplicateItem = new MenuItem("Duplicate");
        // A new plot with the same axes and panel size is requested on the Swing event thread.
        duplicateItem.setOnAction(e -> {
            SwingUtilities.invokeLater(() -> displayEngine.addNewPlot(xindex, yindex, getSize()));
        });
        contextMenu.getItems().add(duplicateItem);
        createMergeMenu();
        /*
         * Add separator before the color options menu items
         */
        contextMenu.getItems().add(new SeparatorMenuItem());
    }

    /**
     * Builds Color by from one radio item per parameter, plus Cluster and Global Density, then the
     * Apply Node Gate choice between global and this-plot-only gating.
     */
    private void addDrawOptionsItems() {
        Menu colorMenu = new Menu("Color by");

        ToggleGroup group = new ToggleGroup();

        Menu expressionMenu = new Menu("Expression Level");
        colorMenu.getItems().add(expressionMenu);

        // Items are appended in parameter-name order, which eventColor relies on when it turns an
        // item into a colorIndex.
        displayEngine.getParameterNames().forEach(name -> {
            RadioMenuItem item = new RadioMenuItem(name);
            item.setSelected(false);
            item.setToggleGroup(group);
            item.setOnAction(eventColor);
            colorByIndexItems.add(item);
            expressionMenu.getItems().add(item);
        });

        colorByCluster = new RadioMenuItem("Cluster");
        colorMenu.getItems().add(colorByCluster);
        colorByCluster.setSelected(true);
        colorByCluster.setToggleGroup(group);
        colorByCluster.setOnAction(eventColor);

        globalDensityItem = new RadioMenuItem("Global Density");
        globalDensityItem.setSelected(false);
        globalDensityItem.setToggleGroup(group);
        colorMenu.getItems().add(globalDensityItem);
        globalDensityItem.setOnAction(eventColor);

        /* add to context menu */
        contextMenu.getItems().add(colorMenu);

        // Initial selections follow globalNode, which is true at this point, so Globally starts
        // selected.
        applyNodeGate = new Menu("Apply Node Gate");
        ToggleGroup applyGroup = new ToggleGroup();
        RadioMenuItem globalItem = new RadioMenuItem("Globally");
        globalItem.setToggleGroup(applyGroup);
        globalItem.setSelected(globalNode);
        globalItem.setOnAction(eventColor);
        RadioMenuItem localItem = new RadioMenuItem("This plot only");
        localItem.setToggleGroup(applyGroup);
        localItem.setSelected(!globalNode);
        localItem.setOnAction(eventColor);

        applyNodeGate.getItems().addAll(globalItem, localItem);
        contextMenu.getItems().add(applyNodeGate);
    }

    /**
     * Both actions go to the engine; their enabled state is set each time the context menu opens.
     */
    private void createMergeMenu() {
        Menu mergeMenu = new Menu("Merge");
        mergeSelected = new MenuItem("Merge Selected");
        undoMerge = new MenuItem("Undo Merge");

        mergeSelected.setOnAction(e -> displayEngine.mergeSelectedClusters());
        mergeMenu.getItems().add(mergeSelected);

        undoMerge.setOnAction(e -> {
            displayEngine.undoMerge();
        });
        mergeMenu.getItems().add(undoMerge);
        contextMenu.getItems().add(mergeMenu);
    }

    /**
     * Each check item starts from the matching boolean field, and all of them share the event
     * handler, which tells them apart by label text.
     */
    private void addPlotOptionsItems() {
        CheckMenuItem showSelectedMenuItem = new CheckMenuItem("Show Unselected");
        showSelectedMenuItem.selectedProperty().set(showUnselected);
        showSelectedMenuItem.setOnAction(event);
        contextMenu.getItems().add(showSelectedMenuItem);

        CheckMenuItem fadeMenuItem = new CheckMenuItem("Fade");
        fadeMenuItem.selectedProperty().set(fade);
        contextMenu.getItems().add(fadeMenuItem);
        fadeMenuItem.setOnAction(event);

        gradientMenuItem = new CheckMenuItem("Gradient");
        gradientMenuItem.selectedProperty().set(density);
        contextMenu.getItems().add(gradientMenuItem);
        gradientMenuItem.setOnAction(event);

        logMenuItem = new CheckMenuItem("Log scale gradient");
        logMenuItem.selectedProperty().set(log);
        contextMenu.getItems().add(logMenuItem);
        logMenuItem.setOnAction(event);

        outliersMenuItem = new CheckMenuItem("Show Outliers");
        outliersMenuItem.selectedProperty().set(outliers);
        contextMenu.getItems().add(outliersMenuItem);
        outliersMenuItem.setOnAction(event);

        showZeroMenuItem = new CheckMenuItem("Show Zero");
        showZeroMenuItem.selectedProperty().set(show0);
        contextMenu.getItems().add(showZeroMenuItem);
        showZeroMenuItem.setOnAction(event);
    }

    /**
     * Set up the node selection menu in the plot title. Population nodes at
     * or below the top node are considered, skipping nodes named after a
     * cluster parameter.
     */
    private void createNodeTitleMenu() {
        // The menu title starts as the engine's current node name; refreshScene later replaces it
        // with the global or local node name.
        gateMenu = new Menu(displayEngine.getNode().getName());
        nodeGroup = new ToggleGroup();
        final PopNode topNode = displayEngine.getTopNode();
        AtomicInteger countWithChildren = new AtomicInteger(0);
        topNode.getActualChildren().collectPopNodes().forEach(pnode -> countWithChildren.getAndAdd(pnode.getActualChildren().size()));
        final boolean useTree = true;
        final AtomicBoolean isTopNode = new AtomicBoolean(true);
        AtomicBoolean processNode = new AtomicBoolean(true);

        // Nodes are taken from the membership-result keys, kept only if they are the top node or
        // below it, and skipped if their name contains any cluster parameter name.
        displayEngine.getClusterDataSets().get(displayEngine.getId()).getPopulationMembershipResult().keySet().stream()
                .filter((node) -> (node.isSameOrChild(topNode))).forEach((node) -> {
            processNode.set(true);
            Optional<Boolean> result = displayEngine.getApplication().getClusterParameters().stream()
                    .map((clusterPar) -> node.getName().contains(clusterPar)).filter(Boolean::booleanValue).findAny();
            if (result.isPresent() && result.get()) {
                processNode.set(false);
            }
            if (processNode.get()) {
                // isTopNode is shared across calls, so only the first node processed gets a menu
                // item; later nodes are only registered in lookupNode.
                addNodeToMenu(topNode, useTree, isTopNode, node);
            }
        });
        // On opening, the radio item whose text matches the local node name is selected. Other
        // items are disabled when the engine has no node popup available.
        gateMenu.setOnShowing(showEvent -> {
            if (showEvent.getTarget() instanceof Menu) {
                Menu menu = (Menu) showEvent.getTarget();
                String currentNode = localNode.getName();
                menu.getItems().forEach(item -> {
                    if (item instanceof RadioMenuItem) {
                        RadioMenuItem menuItem = (RadioMenuItem) item;
                        menuItem.setSelected(currentNode.equals(menuItem.getText()));
                    } else if (Objects.nonNull(item)) {
                        item.setDisable(!displayEngine.isNodePopupAvailable());
                    }
                });
            }
        });

        titleMenuBar.getMenus().add(gateMenu);
        titleMenuBar.setTooltip(new Tooltip("Select Population Node Menu"));
        titleMenuBar.setMaxWidth(0.8 * getWidth());
    }

    /**
     * Registers a node under a unique name. On the first call it also adds the node's radio item,
     * a separator and the "Select Node from Tree" item.
     */
    private void addNodeToMenu(final PopNode topNode, final boolean useTree, final AtomicBoolean isTopNode, PopNode node) {
        String name = node.getName();
        name = handleDuplicatName(name);

        RadioMenuItem gateTreeItem = new RadioMenuItem(name);

        // The name is made unique before this check, so a node already present is not stored a
        // second time under a primed name.
        if (!lookupNode.containsValue(node)) {
            lookupNode.put(name, node);
        }

        // Only the first node processed gets a radio item. It is selected when its unique name
        // equals the engine node's name.
        if (isTopNode.get()) {
            gateTreeItem.setSelected(name.equals(displayEngine.getNode().getName()));
            gateTreeItem.setToggleGroup(nodeGroup);
            gateTreeItem.setOnAction(gateNode);
            gateMenu.getItems().add(gateTreeItem);
            if (useTree) {
                gateMenu.getItems().add(new SeparatorMenuItem());
                MenuItem showTree = new MenuItem("Select Node from Tree");
                showTree.setOnAction(gateNode);
                gateMenu.getItems().add(showTree);
            }
            isTopNode.set(false);
        }
        if (node == topNode) {
            gateTreeItem.setSelected(true);
        }
    }

    /**
     * Appends apostrophes until the name is unused. If "CD4" and "CD4'" are both taken, "CD4''" is
     * returned.
     */
    private String handleDuplicatName(String name) {
        PopNode previousNode;
        do {
            previousNode = lookupNode.get(name);
            if (previousNode != null) {
                name += "'";
            }
        } while (previousNode != null);
        return name;
    }

    /**
     * Acts as a toggle. With no task running it starts one; otherwise it cancels the running task,
     * and the cancel handler restarts it with no fade, so the newest state is the one drawn.
     */
    public void startMapAndPaintClustersTask() {
        if (Objects.isNull(mapAndPaintClustersTask)) {
            mapAndPaintClustersTask = new MapAndPaintClustersTask();
            // Task handlers run on the FX thread, so refreshScene can touch scene nodes. The field
            // is cleared first so later calls start a new task.
            mapAndPaintClustersTask.setOnSucceeded(succeededEvent -> {
                mapAndPaintClustersTask = null;
                refreshScene();
            });
            try {
                mapAndPaintClustersTask.setOnFailed(failedEvent -> {
                    System.out.println(failedEvent.getSource().exceptionProperty().toString());
                    // A map begun before the scene had both its sizes fails; it is made again
                    // once the scene has them.
                    MapAndPaintClustersTask failed = (MapAndPaintClustersTask) failedEvent.getSource();
                    mapAndPaintClustersTask = null;
                    // A task built while the scene still had a zero width or height is tried again
                    // only once the scene has both sizes.
                    if ((failed.width == 0 || failed.height == 0) && scene.getWidth() > 0 && scene.getHeight() > 0) {
                        startMapAndPaintClustersTask();
                    }
                });

                // Restarting through runLater lets the cancelled task's state settle first. A fade
                // rate of NONE makes the replacement appear without animation.
                mapAndPaintClustersTask.setOnCancelled(cancelledEvent -> {
                    mapAndPaintClustersTask = null;
                    setFadeRate(Config.FADERATE.NONE);
                    Platform.runLater(this::startMapAndPaintClustersTask);
                });
            } catch (NullPointerException e) {
                mapAndPaintClustersTask = null;
            }
            if (Objects.nonNull(mapAndPaintClustersTask)) {
                // Submits only while the shared pool is still running; otherwise the task is
                // created but never executed.
                if (!ClusterExplorer.CACHED_THREAD_POOL.isTerminated()) {
                    ClusterExplorer.CACHED_THREAD_POOL.submit(mapAndPaintClustersTask);
                }
            }
        } else {
            // cancel(true) interrupts the worker; mapClustersFX checks the interrupt flag and
            // returns false.
            mapAndPaintClustersTask.cancel(true);
        }
    }

    /**
     * Alternate entry point for FX based methods (post initFX).
     */
    protected void newMapFX() {
        // Fades all three image layers from opaque to transparent together over 250 ms, then
        // starts the map task, which fades the new images back in.
        double time = 250.0;
        final FadeTransition out = new FadeTransition();
        out.setDuration(Duration.millis(time));
        out.setFromValue(1.0);
        out.setToValue(0);
        out.setNode(unselectedimageView);
        final FadeTransition out1 = new FadeTransition();
        out1.setDuration(Duration.millis(time));
        out1.setFromValue(1.0);
        out1.setToValue(0);
        out1.setNode(imageView);
        final FadeTransition out2 = new FadeTransition();
        out2.setDuration(Duration.millis(time));
        out2.setFromValue(1.0);
        out2.setToValue(0);
        out2.setNode(outlierimageView);
        ParallelTransition pt = new ParallelTransition(out, out1, out2);
        pt.setOnFinished(e -> startMapAndPaintClustersTask());
        pt.play();
    }

    /**
     * Converts a mouse position into a cluster index, or -1 when the point is outside the map or
     * no cluster lies near it.
     */
    public int getClusterIndexFromMap(MouseEvent e) {
        double width = this.scene.getWidth();
        double height = this.scene.getHeight();
        // The map fills the middle 75% of the scene, so rx is map cells per pixel. For example, a
        // 320-cell map in a 400-pixel-wide scene gives 320/300.
        double rx = this.densityMap.length / (width - 0.25 * width);
        double ry = this.densityMap[0].length / (height - 0.25 * height);

        // The 12.5% margin is subtracted before scaling. Because the canvas is flipped vertically,
        // its y coordinate already runs in the same direction as the map's rows.
        final int userX = (int) Math.floor((-0.125 * width + e.getX()) * rx);
        final int userY = (int) Math.floor((-0.125 * height + e.getY()) * ry);
        if (userX < 0 || userY < 0 || userX > this.densityMap.length - 1 || userY > this.densityMap[0].length - 1) {
            return -1;
        }

        // clusterMap stores cluster index + 1, so subtracting 1 gives -1 for empty cells and a
        // lower value for outlier cells.
        int currentIndex = this.clusterMap[userX][userY] - 1;

        // When the cell itself holds no inlier, the 7×7 block around it is scanned column by
        // column, and the first cluster found is returned.
        if (currentIndex < 0) {
            int wmax = this.clusterMap.length;
            int hmax = this.clusterMap[0].length;
            for (int i = -3; i < 4; i++) {
                int nx = i + userX;
                if (nx < 0 || nx >= wmax) {
                    continue;
                }
                for (int j = -3; j < 4; j++) {
                    int nearbyIndex;
                    int ny = j + userY;
                    if (ny < 0 || ny >= hmax) {
                        continue;
                    }
                    nearbyIndex = this.clusterMap[nx][ny] - 1;
                    if (nearbyIndex >= 0) {
                        return nearbyIndex;
                    }
                }
            }
        }
        return currentIndex;
    }

    /**
     * Runs on the FX thread after a successful map task. It resizes the canvas, places labels,
     * combo boxes, slider and legend, redraws ticks, swaps in the new images and starts the fade.
     */
    private void refreshScene() {
        final double width = this.scene.getWidth();
        final double height = this.scene.getHeight();
        // Margins are 12.5% of each scene side, matching the 0.75 scale of the image views, so the
        // data fills the middle 75%.
        final double xmargin = 0.125 * width;
        final double ymargin = 0.125 * height;
        final double ytop = height - ymargin;

        this.canvas.setHeight(height);
        this.canvas.setWidth(width);

        this.titleMenuBar.setMaxWidth(0.8 * width);

        /*
         * Setup resolution slider
         */
        resSlider.setVisible(displayEngine.isEnableResolution());

        if (displayEngine.isEnableResolution()) {
            // The slider sits in the right margin, and its height is two thirds of the data area's
            // height.
            resSlider.relocate(width - 4 * xmargin / 5.0, ymargin);
            resSlider.setStyle("-fx-pref-height: " + (int) (2.0 * (height - (ymargin * 2.0)) / 3.0) + PX);
        }

        if (!this.group.isVisible()) {
            this.group.setVisible(true);
        }

        this.setAxesMinMax();

        this.xComboBox.getButtonCell().getListView().getFocusModel().focus(xindex);
        this.xComboBox.getButtonCell().getListView().scrollTo(xindex);
        this.yComboBox.getButtonCell().getListView().getFocusModel().focus(yindex);
        this.yComboBox.getButtonCell().getListView().scrollTo(yindex);
        Bounds xBounds = this.xComboBox.getLayoutBounds();
        Bounds yBounds = this.yComboBox.getLayoutBounds();
        this.yComboBox.relocate(xmargin - 1.35 * yBounds.getHeight() - 14, height / 2.0 + yBounds.getWidth() / 2.0);
        this.xComboBox.relocate(width / 2.0 - xBounds.getWidth() / 2.0, ytop + 17);
        this.xlow.relocate(xmargin, ytop + 4);
        this.xhigh.relocate(width - (xmargin + this.xhigh.getLayoutBounds().getWidth()), ytop + 4);
        final double xoffset = xmargin - (yBounds.getHeight()) / 2.0 - 2.0;
        this.yhigh.relocate(xoffset, ymargin + this.yhigh.getLayoutBounds().getWidth() / 2.0);
        this.ylow.relocate(xoffset, ytop - this.ylow.getLayoutBounds().getWidth() / 2.0);

        this.gateMenu.setText(globalNode ? displayEngine.getNode().getName() : localNode.getName());

        // The intensity legend appears only in expression coloring mode; it is added to the group
        // once and removed in every other mode.
        if (this.colorIndex >= 0) {
            this.drawLegend(xmargin);
            if (!this.group.getChildren().contains(this.legendCanvas)) {
                this.group.getChildren().add(this.legendCanvas);
            }
            this.legendCanvas.relocate((this.scene.getWidth() - xmargin) + 4.0, this.scene.getHeight() - ymargin - this.legendCanvas.getHeight());
        } else {
            this.group.getChildren().remove(this.legendCanvas);
        }
        Bounds titleBounds = this.titleMenuBar.getLayoutBounds();
        this.titleMenuBar.relocate(width / 2.0 - titleBounds.getWidth() / 2.0, ymargin - titleBounds.getHeight());
        GraphicsContext gc = this.canvas.getGraphicsContext2D();
        // Ticks are redrawn from scratch on the cleared canvas after each map.
        gc.clearRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        this.drawXTics(gc, xmargin, ymargin);
        this.drawYTics(gc, xmargin, ymargin);
        this.dataRect.setX(xmargin);
        this.dataRect.setY(ymargin);
        this.dataRect.setWidth(this.scene.getWidth() - 2 * xmargin);
        this.dataRect.setHeight(this.scene.getHeight() - 2 * ymargin);

        // For FASTBLEND, the outgoing selected image is copied into `last` with the same scale and
        // flip, so the cross-fade lines up. The unselected layer keeps its old image in this case.
        if (this.fadeRate == Config.FADERATE.FASTBLEND) {
            this.last = new ImageView(this.imageView.getImage());
            this.last.setScaleX(0.75);
            this.last.setScaleY(-0.75);
            this.last.setFitWidth(width);
            this.last.setFitHeight(height);
            this.last.setBlendMode(BlendMode.SRC_OVER);
            this.stackPane.getChildren().add(this.last);
        } else {
            this.unselectedimageView.setImage(this.unselectedImageFX);
            this.unselectedimageView.setFitWidth(width);
            this.unselectedimageView.setFitHeight(height);
        }
        this.outlierimageView.setImage(this.outlierImageFX);
        this.outlierimageView.setFitWidth(width);
        this.outlierimageView.setFitHeight(height);

        this.imageView.setImage(this.nextImageFX);
        this.imageView.setFitWidth(width);
        this.imageView.setFitHeight(height);
        // handleTransition returns true only on the first-placement pass, when no transition is
        // played.
        if (!handleTransition(height, xmargin, yBounds)) {
            this.mapAndPaintClustersTask = null;
        }
    }

    /**
     * Builds and plays the fade for the freshly set images. FASTBLEND cross-fades the new and old
     * selected images; every other rate fades the layers in with durations picked by rate.
     */
    private boolean handleTransition(double height, double xmargin, Bounds yBounds) {
        ParallelTransition pt = new ParallelTransition();
        // Both halves last 500 ms, and `last` is removed from the stack pane when they finish.
        if (this.fadeRate == Config.FADERATE.FASTBLEND) {
            final FadeTransition in = new FadeTransition();
            in.setFromValue(0);
            in.setToValue(1);
            in.setDuration(Duration.millis(500));
            in.setNode(this.imageView);

            final FadeTransition out = new FadeTransition();
            out.setFromValue(1);
            out.setToValue(0);
            out.setDuration(Duration.millis(500));
            out.setNode(this.last);
            pt.getChildren().addAll(in, out);
            pt.setOnFinished((e) -> stackPane.getChildren().remove(this.last));
        } else {
            // The durations grow with the rate. For MEDIUM they are 100 ms for the unselected
            // layer, 200 ms for the selected layer and 250 ms for outliers.
            double time = 0.0;
            if (this.showUnselected) {
                FadeTransition fts = new FadeTransition();
                switch (this.fadeRate) {
                    case SLOW:
                        time = 200.0;
                        break;
                    case MEDIUM:
                        time = 100.0;
                        break;
                    case FAST:
                        time = 50.0;
                        break;
                    case FASTBLEND:
                        time = 33.0;
                        break;
                    case NONE:
                        time = 0.0;
                        break;
                }
                fts.setDuration(Duration.millis(time));
                fts.setFromValue((time == 33.0) ? 0.8 : 0);
                fts.setToValue(1.0);
                fts.setNode(this.unselectedimageView);
                pt.getChildren().add(fts);
            }
            // The very first transition only queues the y combo box placement and returns without
            // playing the fades. After redrawPlot, the first pass keeps ft's previous duration.
            if (first) {
                if (initScene) {
                    initObjectLocations(height, xmargin, yBounds);
                    first = false;
                    return true;
                }
                first = false;
            } else {
                switch (this.fadeRate) {
                    case SLOW:
                        time = 500.0;
                        break;
                    case MEDIUM:
                        time = 200.0;
                        break;
                    case FAST:
                        time = 100.0;
                        break;
                    case FASTBLEND:
                        time = 33.0;
                        break;
                    case NONE:
                        time = 0.0;
                        break;
                }
                ft.setDuration(Duration.millis(time));
            }
            // ft fades the selected-cluster image from 0 to 1.
            pt.getChildren().add(ft);

            // The outlier layer fades in only while outliers are shown; when they are hidden it
            // stays at the opacity its toggle left.
            if (this.outliers) {
                switch (this.fadeRate) {
                    case SLOW:
                        time = 500.0;
                        break;
                    case MEDIUM:
                        time = 250.0;
                        break;
                    case FAST:
                        time = 150.0;
                        break;
                    case FASTBLEND:
                        time = 50.0;
                        break;
                    case NONE:
                        time = 0.0;
                        break;
                }
                final FadeTransition fto = new FadeTransition();
                fto.setDuration(Duration.millis(time));
                fto.setFromValue(0.0);
                fto.setToValue(1);
                fto.setNode(this.outlierimageView);
                pt.getChildren().add(fto);
            }
        }
        pt.play();
        return false;
    }

    /**
     * The strip is 8 by 64 pixels and takes every second expression color. With 128 levels, level
     * 126 fills the top row and level 0 the bottom row.
     */
    private void drawLegend(double xmargin) {
        this.legendCanvas.setWidth(xmargin - 10);
        this.legendCanvas.setHeight(80);

        final WritableImage legend = new WritableImage(8, 64);
        final PixelWriter legendWriter = legend.getPixelWriter();

        // The loop runs iy from half the list size minus one down to 0, and each iy fills one
        // 8-pixel row at 63 - iy.
        int iy = displayEngine.getExpressionLevel().size() / 2;
        while (--iy >= 0) {
            // Expression colors are AWT colors, so each is converted to a JavaFX color through its
            // float RGBA components.
            Color fill = displayEngine.getExpressionLevel().get(2 * iy);
            float arr[] = new float[4];
            fill.getComponents(arr);
            javafx.scene.paint.Color fillfx = new javafx.scene.paint.Color(arr[0], arr[1], arr[2], arr[3]);
            int ix = 0;
            while (ix < 8) {
                legendWriter.setColor(ix++, 63 - iy, fillfx);
            }
        }
        final GraphicsContext gc = this.legendCanvas.getGraphicsContext2D();
        gc.setFill(javafx.scene.paint.Color.WHITE);
        gc.fillRect(0.0, 0.0, this.legendCanvas.getWidth(), this.legendCanvas.getHeight());
        gc.drawImage(legend, 4, 24);
        gc.setFont(Font.font("sans-serif", FontWeight.LIGHT, 8));
        gc.setFill(javafx.scene.paint.Color.BLACK);
        gc.fillText("Intensity", 2.5, 20.5);
        gc.fillText(Utilities.shorten(this.colorByIndexItems.get(this.colorIndex).getText()), 2.5, 10.5);
    }

    /**
     * Tick positions use the same mapping as the map pixels, 2 + channel value scaled by 75% of
     * the height over 4096. The canvas is flipped, so y is measured from the bottom.
     */
    private void drawYTics(GraphicsContext gc, double xmargin, double ymargin) {
        final double yscale = 0.75 * scene.getHeight() / 4096.0;
        gc.setLineWidth(0.5);
        ty.getAxisTickIterator().forEachRemaining((axisTick) -> {
            double vy ;
            double len;
            vy = ymargin + yscale * (2 + ty.scaleToChannel(axisTick.getScaleValue()));
            gc.beginPath();
            gc.moveTo(xmargin, vy);
            // Label ticks are 5 pixels long and others 3, drawn outward into the left margin from
            // the data edge.
            len = axisTick.isLabel() ? 5 : 3;
            gc.lineTo(xmargin - len, vy);
            gc.stroke();
        });
    }

    /**
     * Same channel-to-pixel mapping as drawYTics, along the width. Ticks hang below the data area
     * because the canvas is flipped.
     */
    private void drawXTics(GraphicsContext gc, double xmargin, double ymargin) {
        final double xscale;
        gc.setLineWidth(0.5);
        xscale = 0.75 * scene.getWidth() / 4096.0;
        tx.getAxisTickIterator().forEachRemaining((axisTick) -> {
            double vx;
            double len;
            vx = xmargin + xscale * (2 + tx.scaleToChannel(axisTick.getScaleValue()));
            gc.beginPath();
            gc.moveTo(vx, ymargin);
            len = axisTick.isLabel() ? 5 : 3;
            gc.lineTo(vx, ymargin - len);
            gc.stroke();
        });
    }

    /**
     * Move the y-axis combo box to its current location.
     *
     * @param height container height
     * @param xmargin margin of map
     * @param yBounds axis bounds
     */
    private void initObjectLocations(double height, final double xmargin, final Bounds yBounds) {
        this.initScene = false;
        // The move to (1, 1) comes before the final placement. The final spot differs from
        // refreshScene's by its missing 14-pixel offset.
        Platform.runLater(() -> {
            yComboBox.relocate(1.0, 1.0);
            yComboBox.relocate(xmargin - 1.35 * yBounds.getHeight(), height / 2.0 + yBounds.getWidth() / 2.0);
        });
    }

    /**
     * Create FX scene
     *
     * @param root parent for scene
     * @return the new scene.
     */
    private Scene createScene(final Parent root) {
        // Builds every scene node, hides it until the first refresh, and wraps the FXML map
        // container in a new Scene. tx and ty must be set beforehand.
        gray = displayEngine.getOffColor();
        this.titleMenuBar = new MenuBar();
        this.group = new Group();
        this.textGroup = new Group();

        this.xlow = new Text();
        this.xhigh = new Text();
        this.ylow = new Text();
        this.yhigh = new Text();

        this.xlow.setFont(Font.font("System", 11));

        this.xhigh.setFont(Font.font("System", 11));
        this.ylow.setFont(Font.font("System", 11));
        this.yhigh.setFont(Font.font("System", 11));

        this.ylow.getTransforms().add(new Rotate(-90.0));
        this.yhigh.getTransforms().add(new Rotate(-90.0));

        this.xlow.setY(20);
        this.xhigh.setY(20);
        this.ylow.setX(0);
        this.yhigh.setX(0);

        VBox container = (VBox) root.lookup("#mapContainer");

        this.stackPane = new StackPane();
        this.imageView = new ImageView();
        this.unselectedimageView = new ImageView();
        this.outlierimageView = new ImageView();

        // A blank 300 by 300 image fills the layers until the first map task supplies real images.
        WritableImage imageFX = new WritableImage(300, 300);
        this.unselectedimageView.setImage(imageFX);
        this.imageView.setImage(imageFX);
        // Scale 0.75 shrinks each image to the middle 75% of its fit size. The negative y scale
        // flips it, so map row 0 lies at the bottom.
        this.imageView.setScaleX(0.75);
        this.imageView.setScaleY(-0.75);
        this.unselectedimageView.setScaleX(0.75);
        this.unselectedimageView.setScaleY(-0.75);
        this.outlierimageView.setScaleX(0.75);
        this.outlierimageView.setScaleY(-0.75);

        this.stackPane.setScaleX(1.0);
        this.stackPane.setScaleY(1.0);

        // These margins use the panel's size at creation; refreshScene later resizes the rectangle
        // from the scene size.
        final double xmargin = 0.125 * getWidth();
        final double ymargin = 0.125 * getHeight();
        this.dataRect = new Rectangle(xmargin, ymargin, getWidth() - 2 * xmargin, getHeight() - 2 * ymargin);

        this.dataRect.setFill(javafx.scene.paint.Color.TRANSPARENT);
        this.dataRect.setStroke(javafx.scene.paint.Color.BLACK);
        this.dataRect.setStrokeWidth(0.5);
        /*
         * Create canvas for axes and other overlays.
         */
        this.createCanvas();

        /*
         * Create combo boxes and set default axes.
         */
        this.createAxesMenus();

        /*
         * x,y axes and set default min/max labels
         */
        this.setAxesMinMax();
        // The vertical flip makes canvas y grow upward, which matches the flipped images for tick
        // drawing and mouse hit tests.
        this.canvas.setScaleX(1.0);
        this.canvas.setScaleY(-1.0);

        // Stacking order is frame, unselected, selected, then outliers, so outlier pixels draw
        // over cluster pixels.
        this.stackPane.getChildren().addAll(this.dataRect, this.unselectedimageView, this.imageView, this.outlierimageView);
        // The range runs from 128 to 512 cells in steps of 64, and it starts at 320 to match the
        // initial range field.
        this.resSlider = new Slider(128, 512, 320);
        resSlider.setBlockIncrement(64);
        resSlider.setShowTickMarks(true);
        resSlider.setSnapToTicks(true);
        resSlider.setShowTickLabels(true);
        resSlider.setMajorTickUnit(64);
        resSlider.setMinorTickCount(4);
        resSlider.setOrientation(Orientation.VERTICAL);
        resSlider.relocate(300, 10);
        // Each slider move sets the map size and restarts or cancels the task; the task
        // constructor reads range only when resolution is enabled.
        resSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            this.range = newValue.doubleValue();
            startMapAndPaintClustersTask();
        });

        resSlider.setVisible(displayEngine.isEnableResolution());

        this.textGroup.getChildren().addAll(this.xlow, this.xhigh, this.ylow, this.yhigh, this.xComboBox, this.yComboBox, this.titleMenuBar);
        this.group.getChildren().addAll(this.stackPane, this.canvas, this.resSlider, this.textGroup);

        this.titleMenuBar.setPadding(new Insets(4.0, 4.0, 1.0, 4.0));
        this.titleMenuBar.setStyle("-fx-background-color: transparent;");
        this.titleMenuBar.setUseSystemMenuBar(false);
        this.titleMenuBar.setSnapToPixel(true);

        // ft starts at 333 ms; handleTransition changes its duration on every pass except a first
        // one.
        ft = new FadeTransition();
        ft.setFromValue(0);
        ft.setToValue(1.0);
        ft.setDuration(Duration.millis(333.0));
        ft.setNode(this.imageView);

        // hidden until the first refresh
        this.group.setVisible(false);
        // invalidateMap runs after the group is attached, so the first task always remaps.
        container.getChildren().add(this.group);
        this.invalidateMap();

        return new Scene(container);
    }

    /**
     * Create canvas and mouse events.
     */
    private void createCanvas() {
        // The 360 by 360 size is provisional; refreshScene sizes the canvas to the scene.
        this.canvas = new Canvas(360.0, 360.0);

        // A secondary click, or a primary click with Meta held, opens the context menu. Other
        // primary presses count only inside the data rectangle.
        this.canvas.setOnMousePressed(e -> {
            if (e.getButton() == MouseButton.SECONDARY || (e.getButton() == MouseButton.PRIMARY && e.isMetaDown())) {
                handleRightClick(e);
            } else if (e.getButton() == MouseButton.PRIMARY && this.dataRect.contains(new Point2D(e.getX(), e.getY()))) {
                if (e.getClickCount() == 1) {
                    handleSingleClick(e);
                } else {
                    handleDoubleClick(e);
                }
            }
        });
        // A right click on the legend opens the expression range menu instead of the main context
        // menu.
        this.legendCanvas = new Canvas(50, 90);
        this.legendCanvas.setOnContextMenuRequested(e -> this.modeMenu.show(this.legendCanvas, e.getScreenX(), e.getScreenY()));
        // On hover the legend moves up and left by one pixel and gains a drop shadow; exiting
        // undoes both.
        this.legendCanvas.setOnMouseEntered((e) -> {
            this.legendCanvas.setLayoutX(this.legendCanvas.getLayoutX() - 1);
            this.legendCanvas.setLayoutY(this.legendCanvas.getLayoutY() - 1);
            DropShadow s = new DropShadow();
            s.setOffsetX(2.0);
            s.setOffsetY(2.0);
            this.legendCanvas.setEffect(s);
            this.legendCanvas.requestFocus();
        });
        this.legendCanvas.setOnMouseExited(e -> {
            this.legendCanvas.setLayoutX(this.legendCanvas.getLayoutX() + 1);
            this.legendCanvas.setLayoutY(this.legendCanvas.getLayoutY() + 1);
            this.legendCanvas.setEffect(null);
        });
    }

    /**
     * handle right click Menu display
     *
     * @param e mouse event
     */
    private void handleRightClick(MouseEvent e) {
        // Menu items are adjusted just before showing. Log needs Gradient, Show Zero needs a
        // biexponential axis, and both gradient items apply only to cluster or global density
        // coloring.
        this.logMenuItem.setDisable(!this.gradientMenuItem.isSelected());
        boolean biexp = tx.isBiex() | ty.isBiex();
        this.showZeroMenuItem.setVisible(biexp);
        this.outliersMenuItem.setVisible(haveOutliers.get());
        this.gradientMenuItem.setVisible(colorIndex < 0);
        this.logMenuItem.setVisible(colorIndex < 0);
        this.contextMenu.show(this.canvas, e.getScreenX(), e.getScreenY());
    }

    /**
     * Cluster lookup and selection run on the shared pool. The result is handled on the FX thread
     * when the task succeeds.
     */
    private void handleSingleClick(MouseEvent e) {
        FindClusterTask findCluster = new FindClusterTask(e);
        findCluster.setOnSucceeded(workerEvent -> {
            try {
                setFadeRate(Config.FADERATE.FAST);
                int selectedIndex = findCluster.get();
                Point p = getLocationOnScreen();
                // A miss clears all selections on a multi-click. On a single click it asks to
                // clear gates when the set is gated, otherwise it unselects the clusters.
                if (selectedIndex < 0) {
                    if (e.getClickCount() > 1) {
                        SwingUtilities.invokeLater(displayEngine::clearSelections);
                    } else if (e.getClickCount() == 1) {
                        if (displayEngine.isGated()) {
                            showClearGatesAlert(selectedIndex, p);
                        } else {
                            SwingUtilities.invokeLater(displayEngine::unselectClusters);
                        }
                    }
                } else if (displayEngine.isGated()) {
                    // The hit cluster has already been toggled by the task, so the alert appears
                    // only when the gated selection does not include it.
                    if (displayEngine.getSelectedIndexList().stream().noneMatch(index -> index == findCluster.selectedClusterIndex)) {
                        showClearGatesAlert(selectedIndex, p);
                    }
                }
            } catch (InterruptedException | ExecutionException interruptedException) {
                interruptedException.printStackTrace();
            }
            // The engine re-checks the selection state after every click, whether a cluster was
            // hit or not.
            displayEngine.checkSelectionState();
        });
        ClusterExplorer.CACHED_THREAD_POOL.submit(findCluster);
    }

    /**
     * Shows a confirmation on the FX thread at the panel's screen position. OK clears all
     * selections and repaints the maps on the Swing thread.
     */
    private void showClearGatesAlert(int selectedIndex, Point p) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setHeaderText("Cluster Set is gated.");
            alert.setTitle("Gating conflict for Cluster " + selectedIndex);
            alert.setContentText(
                    "Profile plot gates take precedence over ad hoc selection.\n"
                            + "Clear gates to enable selection?.");
            alert.setX(p.getX());
            alert.setY(p.getY());
            /*
             * Clear gates and repaint maps
             */
            alert.showAndWait().ifPresent(button -> {
                // Cancel or closing the dialog leaves selections and gates unchanged.
                if (button == ButtonType.OK) {
                    SwingUtilities.invokeLater(() -> {
                        displayEngine.clearSelections();
                        displayEngine.repaintMaps(this, true, true);
                    });
                }
            });
        });
    }

    /**
     * With clusters selected, a double click on a cluster opens a color picker for it. With none
     * selected it selects all clusters, or clears selections if the set is gated.
     */
    private void handleDoubleClick(MouseEvent e) {
        if (displayEngine.getSelectedIndices().length > 0) {
            Task<Void> processDblClick = new Task<Void>() {
                @Override
                protected Void call() {
                    // The hit test runs off the FX thread, and the dialog is posted back to it,
                    // because showAndWait must run on the FX thread.
                    final int currentIndex = getClusterIndexFromMap(e);
                    if (currentIndex >= 0) {
                        Platform.runLater(() -> getChoose_color(currentIndex));
                    }
                    return null;
                }

                /**
                 * launch color picker with current color
                 *
                 * @param currentIndex cluster index
                 */
                private void getChoose_color(int currentIndex) {
                    // Recoloring targets the cluster's mapped index, while the dialog text shows
                    // the one-based cluster index.
                    final int mappedIndex = displayEngine.getClusters().get(currentIndex).getMappedIndex();
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setHeaderText("Choose Color");
                    alert.setContentText("Select a Color for Cluster " + (1 + currentIndex));
                    VBox box = new VBox();
                    Cluster cluster = displayEngine.getClusters().get(currentIndex);
                    java.awt.Color awtColor = cluster.getColor();
                    int r = awtColor.getRed();
                    int g = awtColor.getGreen();
                    int b = awtColor.getBlue();
                    int a = awtColor.getAlpha();
                    // AWT alpha 0 to 255 becomes JavaFX opacity 0 to 1; alpha 128 gives about
                    // 0.502.
                    double opacity = a / 255.0;

                    javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(r, g, b, opacity);

                    ColorPicker picker = new ColorPicker(fxColor);
                    // Each pick is applied at once through the engine, so the map previews the
                    // color before the dialog closes.
                    picker.setOnAction(actionEvent -> {
                        javafx.scene.paint.Color fx = picker.getValue();
                        java.awt.Color newColor = new java.awt.Color((float) fx.getRed(), (float) fx.getGreen(), (float) fx.getBlue(), (float) fx.getOpacity());
                        SwingUtilities.invokeLater(() -> {
                            displayEngine.updateColor(mappedIndex, newColor);
                        });
                    });
                    picker.getCustomColors().add(fxColor);
                    box.getChildren().add(picker);
                    alert.getDialogPane().setExpandableContent(box);
                    alert.getDialogPane().setExpanded(true);
                    Optional<ButtonType> result = alert.showAndWait();

                    // Cancel restores the color the cluster had when the dialog opened, undoing
                    // any previewed picks.
                    if (result.isPresent() && result.get() == ButtonType.CANCEL) {
                        /*
                         * Reset color
                         */
                        SwingUtilities.invokeLater(() -> displayEngine.updateColor(mappedIndex, awtColor));
                    }
                }
            };
            ClusterExplorer.CACHED_THREAD_POOL.submit(processDblClick);
        } else if (!displayEngine.isGated()) {
            displayEngine.selectAllClusters();
        } else {
            displayEngine.clearSelections();
        }
    }

    /**
     * Create combo boxes in FX
     */
    private void createAxesMenus() {
        // Both combo boxes list the same parameter names; each selection change updates the axis
        // index, name and transform, then redraws.
        ObservableList<String> items = DisplayEngine.getMapUtilities().getItemList();
        xComboBox = new PlotComboBox<>(items);
        xComboBox.setCentered(true);
        xComboBox.setPrefHeight(-1.0);
        xComboBox.setMaxHeight(-1.0);
        xComboBox.relocate(180, 20);
        this.namex = DisplayEngine.getMapUtilities().getParamName(xindex);
        xComboBox.setValue(this.namex);

        // The redraw is posted with runLater, so it runs after the selection change has finished.
        xComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            xindex = DisplayEngine.getMapUtilities().getParamIndex(newValue);
            this.namex = newValue;
            if (displayEngine != null) {
                tx = DisplayEngine.getParameterTransform(xindex);
            }
            Platform.runLater(this::redrawPlot);
        });

        yComboBox = new PlotComboBox<>(items);
        yComboBox.setPrefHeight(-1.0);
        yComboBox.setMaxHeight(-1.0);
        yComboBox.setCentered(true);
        yComboBox.relocate(-20, 180);
        // The y combo box is rotated to lie along the left edge, and its width is bound to the
        // data area's height.
        yComboBox.getTransforms().add(new Rotate(-90.0));
        this.namey = DisplayEngine.getMapUtilities().getParamName(yindex);
        yComboBox.setValue(this.namey);
        yComboBox.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    yindex = DisplayEngine.getMapUtilities().getParamIndex(newValue);
                    this.namey = newValue;
                    if (displayEngine != null) {
                        ty = DisplayEngine.getParameterTransform(yindex);
                    }
                    Platform.runLater(this::redrawPlot);
                });
        xComboBox.setPadding(new Insets(1.0, 4.0, 1.0, 4.0));
        xComboBox.prefWidthProperty().bind(this.dataRect.widthProperty());
        yComboBox.setPadding(new Insets(1.0, 4.0, 1.0, 4.0));
        yComboBox.prefWidthProperty().bind(this.dataRect.heightProperty());
    }

    /**
     * Forces a remap with a slow fade. Setting first again makes the next handleTransition keep
     * ft's last duration.
     */
    private void redrawPlot() {
        invalidateMap();
        this.first = true;
        this.setFadeRate(Config.FADERATE.SLOW);
        newMapFX();
    }

    /**
     * Update axes with min and max transformed ranges.
     */
    private void setAxesMinMax() {
        /*
         * Show axes labels with one decimal
         */
        this.xlow.setText(Config.df1.format(tx.getMin()));
        this.xhigh.setText(Config.df1.format(tx.getMax()));
        this.ylow.setText(Config.df1.format(ty.getMin()));
        this.yhigh.setText(Config.df1.format(ty.getMax()));
    }

    /**
     *
     * Generate map by mapping clusters task
     */
    public class MapAndPaintClustersTask extends Task<Boolean> {

        /**
         * Captured once when the task is built, so a resize during the run does not change this
         * task's array bounds.
         */
        final int width;
        final int height;
        /**
         * Pixels per channel unit; call replaces these for axes that show a cluster parameter.
         */
        final AtomicReference<Double> xscale;
        final AtomicReference<Double> yscale;
        /**
         * Snapshot of the cluster count, used for peaks and for cluster-parameter axis scaling.
         */
        final int nclusters;

        @SuppressWarnings("WeakerAccess")
        public MapAndPaintClustersTask() {
            // With resolution enabled the map is range by range cells. Otherwise it is 75% of the
            // scene; a 480 by 400 scene gives 360 by 300.
            if (displayEngine.isEnableResolution()) {
                width = (int) range;
                height = (int) range;
            } else {
                width = (int) (scene.getWidth() - 0.25 * scene.getWidth());
                height = (int) (scene.getHeight() - 0.25 * scene.getHeight());
            }
            // Channel values are treated as spanning 0 to 4096, so a 300-cell width gives a scale
            // of about 0.073.
            xscale = new AtomicReference<>(width / 4096.0);
            yscale = new AtomicReference<>(height / 4096.0);
            nclusters = displayEngine.getClusters().size();
        }

        /**
         * @see #startMapAndPaintClustersTask() sets up the task and performs
         * the initial mapping and paint if the map does not exist. It also
         * generates images to represent the possible overlays as FX
         * WritableImages.
         * @return true if the map could not be completed, false on success
         */
        @Override
        protected Boolean call() {
            /*
             * Axes showing a cluster parameter are scaled by the number of
             * clusters
             */
            if (displayEngine.getApplication().getClusterParameters().stream().anyMatch(namex::equals)) {
                // A cluster-parameter axis spreads cluster indices across the width. With 300
                // cells and 10 clusters, each cluster gets 30 cells.
                xscale.set((Double) (1.0 * width / nclusters));
            }
            if (displayEngine.getApplication().getClusterParameters().stream().anyMatch(namey::equals)) {
                yscale.set((Double) (1.0 * height / nclusters));
            }

            // The arrays are rebuilt only when the size changed or invalidateMap ran, but all
            // three images are rewritten on every successful run.
            if (mapClustersFX()) {
                try {
                    if (this.writeBitmapPixelsPalette()) {
                        return true;
                    }

                    // The size is recorded only after pixels are written, so a failed or
                    // interrupted run forces the next task to remap.
                    lasth = height;
                    lastw = width;
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.err.println("ArrayIndexOutOfBoundsException in writeBitmapPixelsPalette(), redrawing...");
                    return true;
                }
            } else {
                return true;
            }
            return false;
        }

        /**
         *
         * @return boolean false for a concurrency resize error, otherwise true
         */

        public boolean mapClustersFX() {

            // Holds for a new size or after invalidateMap. Otherwise the existing arrays are
            // reused and true is returned at once.
            if ((lasth != height) || (lastw != width)) {
                clusterMap = new int[width][height];
                densityMap = new int[width][height];
                peaks = new int[nclusters][2];
                globalMax = 0;

                // The membership bitset of the local node selects which events of each cluster are
                // drawn.
                final BitSet inNode = displayEngine.getClusterDataSets().get(displayEngine.getId()).getPopulationMembershipResult().get(localNode);

                try {
                    // Unselected clusters come first, then larger before smaller. Selected and
                    // smaller clusters map later and overwrite shared cells, so they end up on
                    // top.
                    displayEngine.getClusters().stream()
                            .filter((Cluster c) -> (c.getSize() > 0) && (!Thread.currentThread().isInterrupted()))
                            .sorted(Comparator.comparing(Cluster::isSelected).thenComparing(Comparator.comparingInt(Cluster::getSize).reversed()))
                            .forEach(cluster -> {
                                peaks[cluster.getIndex()] = mapCluster(xscale.get(), yscale.get(), cluster, inNode);
                                // globalMax tracks the largest shared density peak across all
                                // mapped clusters.
                                globalMax = Math.max(peaks[cluster.getIndex()][1], globalMax);
                                haveOutliers.set(haveOutliers.get() | cluster.isCleaned());
                            });
                    // An interrupt from cancel(true) ends the stream early, and the partly built
                    // map is reported as unusable.
                    return !Thread.currentThread().isInterrupted();
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.err.println("Caught array size error during dynamic resizing... redrawing.");
                    return false;
                }
            }
            return true;
        }

        /**
         * Draw line at x=0 and y=0
         */
        void drawZero(final double xscale, final double yscale) {
            int ix;
            // Draws a translucent gray line at channel 0 along each axis, using the same 2 + value
            // mapping as the events. The lines go into the selected image before clusters are
            // painted.
            final double yzero = yscale * (2 + ty.scaleToChannel(0.0));
            final int argb = new java.awt.Color(66, 66, 66, 66).getRGB();
            ix = width;
            while (--ix >= 0) {
                pixelWriter.setArgb(ix, (int) yzero, argb);
            }
            final double xzero = xscale * (2 + tx.scaleToChannel(0.0));
            int iy = height;
            while (--iy >= 0) {
                pixelWriter.setArgb((int) xzero, iy, argb);
            }
        }

        /**
         * Draw current map of clusters as overlays to bitmap. An array index
         * exception may be thrown if map is being resized during draw
         *
         * @return false for success
         * @throws java.lang.ArrayIndexOutOfBoundsException array size error
         * during map draw
         */
        boolean writeBitmapPixelsPalette() throws ArrayIndexOutOfBoundsException {
            // New images are created every run, so the views keep showing the old ones until
            // refreshScene swaps them in.
            nextImageFX = new WritableImage(width, height);
            pixelWriter = nextImageFX.getPixelWriter();
            unselectedImageFX = new WritableImage(width, height);
            outlierImageFX = new WritableImage(width, height);

            PixelWriter unselWriter = unselectedImageFX.getPixelWriter();
            PixelWriter outlierWriter = outlierImageFX.getPixelWriter();

            // The zero lines go in first, and selected-cluster pixels drawn afterward cover them.
            if (show0) {
                drawZero(xscale.get(), yscale.get());
            }
            // The highest shade index in the first palette row is used as the top of the gradient
            // for every cluster.
            final int maxShades = displayEngine.getClusterPalette().get(0).length - 1;
            Color color;
            int colorIndex;
            Color defcolor = new Color(255, 255, 255, 0);

            int maxVal = displayEngine.getClusters().size();

            // Columns run up to width - 2 and rows from height - 2 down to 0, so the last row and
            // column stay empty. mapCluster never writes there either.
            for (int xx = 0; xx < width - 1; xx++) {
                int yy = height - 1;
                int[] clusterMapY = clusterMap[xx];
                int[] densityMapY = densityMap[xx];
                while (yy-- > 0) {
                    // Converts the stored code back to a cluster index: -1 for empty cells and
                    // -(k+2) for outliers of cluster k.
                    int mappedIndex = clusterMapY[yy] - 1;
                    int nEvents = densityMapY[yy];
                    color = defcolor;
                    // Only cells with a positive value and a real cluster are colored. In
                    // expression mode a value of 0, meaning at or below the range minimum, is left
                    // blank.
                    if ((nEvents > 0) && (mappedIndex >= 0) && (mappedIndex < maxVal)) {
                        Cluster cluster = displayEngine.getClusters().get(mappedIndex);
                        int max;
                        int maxClusterLevel = peaks[mappedIndex][1];
                        colorIndex = -1;
                        // Selected clusters draw into the main image, and unselected ones into the
                        // unselected layer, only while that layer is shown.
                        if (cluster.isSelected()) {
                            if (MapPanel.this.colorIndex >= 0) {
                                // In expression mode the density value is already a level from 0
                                // to 127 and indexes the expression colors directly.
                                colorIndex = Math.max(0, Math.min(densityMapY[yy], 127));

                                color = displayEngine.getExpressionLevel().get(colorIndex);
                            } else if (MapPanel.this.colorIndex == -2) {
                                // Global density uses a log scale. For a count of 10 with
                                // globalMax 1000, 127 × ln 10 / ln 1000 is about 42.3, which gives
                                // color 42.
                                double norm = (127.0 * Math.log(densityMapY[yy])) / Math.log(globalMax);

                                colorIndex = (int) Math.min(127.0, norm);
                                color = displayEngine.getExpressionLevel().get(colorIndex);
                            } else if (density && (maxClusterLevel > 0)) {
                                max = peaks[mappedIndex][1];
                                try {
                                    Color[] colorArray = displayEngine.getClusterPalette().get(cluster.getMappedIndex());
                                    // With 31 shades, a cell with 8 events in a cluster whose peak
                                    // is 64 gets shade 1 + 15 = 16 on the log scale, and 1 + 3 = 4
                                    // on the linear scale.
                                    colorIndex = log ? Math.min(31, 1 + (int) (maxShades * Math.log(nEvents) / Math.log(max))) : Math.min(31, 1 + (int) ((double) maxShades * nEvents / max));

                                    if ((colorIndex >= 0) && (colorIndex < colorArray.length)) {
                                        color = colorArray[colorIndex];
                                    }
                                } catch (ArrayIndexOutOfBoundsException e) {
                                    System.err.println("nEvents " + nEvents + " level " + maxClusterLevel + " x " + xx + " y " + yy + " ci = " + colorIndex);
                                    e.printStackTrace();
                                }
                            } else {
                                // Without a gradient, every pixel of a selected cluster gets the
                                // cluster's own color.
                                color = cluster.getColor();
                            }
                            pixelWriter.setArgb(xx, yy, color.getRGB());
                        } else {
                            if (showUnselected) {
                                if (MapPanel.this.colorIndex == -2) {
                                    double norm = (127.0 * Math.log(densityMapY[yy])) / Math.log(globalMax);

                                    colorIndex = (int) Math.min(127.0, norm);
                                    Color base = displayEngine.getExpressionLevel().get(colorIndex).darker();
                                    color = new Color(base.getRed(), base.getGreen(), base.getBlue(), 32);
                                } else {
                                    // Fade draws each unselected cluster in its own off color;
                                    // otherwise all unselected clusters share the engine's gray.
                                    color = fade ? cluster.getOffColor() : gray;
                                }
                                unselWriter.setArgb(xx, yy, color.getRGB());
                            }
                        }
                    } else if (outliers) {
                        // Outlier codes decode back to the cluster index. For cluster 3 the stored
                        // -4 becomes -5 here and i = 3, and the pixel color follows that cluster's
                        // selection.
                        if (mappedIndex < -1) {
                            /*
                             * Separate layer for outliers
                             */
                            final int i = -(2 + mappedIndex);
                            outlierWriter.setArgb(xx, yy, displayEngine.getClusters().get(i).isSelected() ? MapPanelConstants.outlierRGB : MapPanelConstants.unoutlierRGB);
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Add to density map. Note this method does not clear existing data.
         *
         * @param xscale current scale in x dimension
         * @param yscale current scale in y dimension
         * @param cluster data set
         * @param inNode events in the current population node
         * @return cluster map peak and density peak
         */
        private int[] mapCluster(double xscale, double yscale, final Cluster cluster, final BitSet inNode) {
            // Draws one cluster's events into the shared maps and returns its peaks. Stored codes
            // are the cluster index plus 1, so 0 can mean empty.
            final int clusterIndex = cluster.getIndex();
            final double[][] events = cluster.getDataMatrix();

            final int index = 1 + clusterIndex;
            double level;
            double[] md;

            // For a cleaned cluster, events whose MD value is above the cleaning level count as
            // outliers. Uncleaned clusters use zeros against level 1, so all events are inliers.
            if (cluster.isCleaned()) {
                level = cluster.getMDLevel();
                md = cluster.getMD();
            } else {
                level = 1.0;
                md = new double[cluster.getSize()];
            }

            int x;
            int y;
            int max = 0;
            int clmax = 0;
            int[] clusterStat = new int[2];
            ClusterDataSet clusterDataSet = displayEngine.getClusterDataSets().get(displayEngine.getId());
            // The span of the chosen expression range, used to scale expression values to 0 to
            // 127. It is 0 outside expression mode, where it is never read.
            double scalez = (colorIndex >= 0) ? (byQuantile ? clusterDataSet.getExprRange()[colorIndex].getQmax() - clusterDataSet.getExprRange()[colorIndex].getQmin() : clusterDataSet.getExprRange()[colorIndex].getPmax() - clusterDataSet.getExprRange()[colorIndex].getPmin()) : 0.0;

            // This cluster's own count grid, used only to find clmax for the cluster.
            int[][] map = new int[width][height];

            final double[] ex = events[xindex];
            final double[] ey = events[yindex];

            //   Draw to map, keeping track of max value
            for (int i = 0; i < cluster.getEventID().size(); i++) {
                // Values are shifted by 2, scaled and rounded to the nearest cell.
                x = (int) (xscale * (2.0 + ex[i]) + 0.5);
                y = (int) (yscale * (2.0 + ey[i]) + 0.5);

                // Bounds of 1 and width - 3 keep the 3×3 and 2×2 stamps below inside the arrays.
                if (inNode.get(cluster.getEventID().get(i)) && x >= 1 && x < width - 2 && y >= 1 && y < height - 2) {
                    // Inliers overwrite a 3×3 block with this cluster's code, so later clusters
                    // win shared cells.
                    if (md[i] <= level) {
                        for (int xoff = -1; xoff <= 1; xoff++) {
                            for (int yoff = -1; yoff <= 1; yoff++) {
                                clusterMap[x + xoff][y + yoff] = index;
                            }
                        }

                        map[x][y]++;
                        if (map[x][y] > clmax) {
                            clmax = map[x][y];
                        }
                    } else {
                        // Outliers stamp a 2×2 block with the negative code only while outliers
                        // are shown, and later inlier stamps can overwrite them.
                        if (outliers) {
                            //  Negative index marks outlier pixels
                            clusterMap[x][y] = clusterMap[1 + x][y] = clusterMap[x][1 + y] = clusterMap[1 + x][1 + y] = -index;
                        }
                    }

                    // In expression mode the cell holds the last event's scaled value, not a
                    // count. For example, value 1 with min 0 and a span of 4 gives 31.
                    if (colorIndex >= 0) {
                        double min = byQuantile ? clusterDataSet.getExprRange()[colorIndex].getQmin() : clusterDataSet.getExprRange()[colorIndex].getPmin();
                        densityMap[x][y] = (int) (127.0 * (events[colorIndex][i] - min) / scalez);
                    } else {
                        // Counts add up across clusters in the shared grid, so max is the highest
                        // shared count among the cells this cluster touched.
                        densityMap[x][y]++;
                        if (densityMap[x][y] > max) {
                            max = densityMap[x][y];
                        }
                    }
                }
            }
            clusterStat[0] = clmax;
            clusterStat[1] = max;

            return clusterStat;
        }

        /**
         * print map to log
         */
        void dumpMap() {
            // Writes one line per map column, with cell codes separated by commas, to the logger
            // at config level.
            StringBuilder sb = new StringBuilder();
            for (int[] ints : clusterMap) {
                for (int j = 0; j < clusterMap[0].length; j++) {
                    sb.append(ints[j]).append(",");
                }
                sb.append("\n");
            }
            ClusterExplorer.logger.config(sb.toString());
        }
    }

    /**
     * Resolves a click to a cluster off the FX thread and toggles or sets the selection.
     * selectedClusterIndex is read back in handleSingleClick.
     */
    public class FindClusterTask extends Task<Integer> {

        final MouseEvent mouseEvent;
        /**
         * Stays -1 until call has run, and also when the click hit no cluster.
         */
        int selectedClusterIndex = -1;

        public FindClusterTask(MouseEvent e) {
            this.mouseEvent = e;
        }

        @Override
        protected Integer call() {
            // Reuses the shared map hit test, so it reads the arrays from the last completed map.
            selectedClusterIndex = getClusterIndexFromMap(this.mouseEvent);

            if (this.selectedClusterIndex >= 0) {
                AtomicBoolean removed = new AtomicBoolean(false);
                List<Integer> list = new ArrayList<>();
                // With Control or Meta held, the new selection is the current one minus the
                // clicked cluster. A cluster that was already selected is marked removed.
                if (this.mouseEvent.isControlDown() | this.mouseEvent.isMetaDown()) {
                    displayEngine.getSelectedIndexList().forEach(index -> {
                        if (selectedClusterIndex != index) {
                            list.add(index);
                        } else {
                            removed.set(true);
                        }
                    });
                }
                // A plain click selects the clicked cluster and repaints with only it in the list.
                // A modified click on a selected cluster deselects it.
                displayEngine.getClusters().get(this.selectedClusterIndex).setSelected(!removed.get());
                if (!removed.get()) {
                    list.add(this.selectedClusterIndex);
                }
                // Repainting is handed to the Swing thread with the resulting index list.
                SwingUtilities.invokeLater(() -> displayEngine.repaintSelectedClusters(null, list, true, true));
            }
            return this.selectedClusterIndex;
        }
    }
}
