/*
 * Builds a JavaFX heat-map table of per-cluster parameter means for one DisplayEngine, with a
 * colour legend and an options menu for copying, palettes and extra node-frequency columns. The
 * constructor runs a palette task on the shared thread pool, and only when it succeeds is the FXML
 * layout loaded and the scene assembled (initFX → createScene → createTable and
 * createOptionsMenu). Rows are ClusterItem objects built from the engine's clusters in cluster
 * order and wrapped in a SortedList bound to the table's comparator. Because of this wrapping,
 * selections and edits convert between sorted view rows and source indices. Value indices follow
 * one scheme throughout: 0 is the cluster label, 1..dataColumns are drawn parameters, and higher
 * indices are node columns added later through addFreqColumns.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.nodes.PopNode;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TablePositionBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Heat-map panel whose rows mirror the display engine's clusters and whose selection is pushed
 * back to the engine on the Swing thread.
 */
public class HeatMapFX extends ClusterFXPanel {

    final public static String HEATMAP_FXML = "/Heatmap.fxml";
    final public static String TABLE_VBOX = "#tableVbox";
    final public static String LEGEND_VBOX = "#legendVBox";
    final public static String LEGEND_CANVAS = "#legendCanvas";
    final public static String MAP_LABEL = "#mapLabel";

    final public static String TABLE = "Table";
    final public static String TABLE_CSS = "table.css";
    final public static String COLUMN_HEADER_BACKGROUND = ".column-header-background";

    public final static String CLUSTER_HEATMAP_TABLE = "Cluster Heatmap Table - ";

    final public static String SYSTEM = "System";
    final public static String INTENSITY = "Intensity";
    final public static String MAX = "Max";

    final public static String MENU_BUTTON = "#menuButton";
    final public static String COPY_IMAGE = "Copy Image";
    final public static String COPY_CONTENT = "Copy Content";
    final public static String ADD_NODES_AS_COLUMNS = "Add Nodes as Columns";
    final public static String RESTART_PLUGIN_TO_INCLUDE_THEM = "One or more selected Node(s) not yet processed...\n" +
            "Please restart plugin to include them.";
    final public static String NODE = "Node ";
    final public static String ELIP = "...";
    final public static String LOADING_CLUSTER_DATA = "Loading Cluster data...";
    final public static String CLUSTER = "Cluster";
    final public static String FX_PADDING_0_0_EM_FX_BACKGROUND_INSETS_0_0_0_0 = "-fx-padding: 0.0em;  -fx-background-insets: 0 0 0 0;";
    final public static String STR = "';";
    final public static String FX_TEXT_FILL_BLACK_FX_BACKGROUND_COLOR = "-fx-text-fill: black; -fx-background-color: '";
    final protected static String LABEL = ".label";
    final protected static String COLUMN_HEADER = ".column-header";
    final public static String PALETTES = "Palettes";
    final public static String COOL_WARM = "Cool-Warm";
    final public static String GREEN_BLACK_RED = "Green Black Red";
    final public static String BLACK_RED = "Black Red";
    final public static String VIRIDIS = "Viridis";

    final public static String PARENT_NODE = "Parent Node: ";
    final public static String EXPRESSIONS_LEVELS = "Expressions Levels";
    final public static String DELETE_GATES_MESSAGE = "Delete ProfilePlot Gates?\n" +
            "Deleted gates may be restored later from the ProfilePLot context menu.";
    final public static String DELETE_GATES = "Delete Gates";
    public static final String LABEL1 = "label";

    /**
     * expressionLevels parents every parameter column. enumerationNodes stays hidden until the
     * first node columns are added, and then takes the parent node's name as its text.
     */
    final TableColumn<ClusterItem, ?> expressionLevels = new TableColumn<>("Expression Levels");
    final TableColumn<ClusterItem, ?> enumerationNodes = new TableColumn<>("Nodes");

    private Label mapLabel;

    /**
     * These are static, so all HeatMapFX instances share them; the copy handlers read them when
     * they run and therefore use the widgets of the most recently built panel.
     */
    private static MenuButton menuButton;
    private static HBox hBox;
    private static HBox panelBox;

    private Canvas legendCanvas = null;
    private final DisplayEngine displayEngine;
    /**
     * Fixed at construction from the draw-list size; every later index calculation (extra columns
     * start at dataColumns + 1) depends on this value.
     */
    private final int dataColumns;
    /**
     * Keyed from 1 upward, because nextraColumns is incremented before each put; createClusterItem
     * looks nodes up with extraCol + 1 to match.
     */
    private final HashMap<Integer, PopNode> extraColumnsMap;
    private SortedList<ClusterItem> sortedItems;

    /**
     * Count of node columns added so far; when it is above zero, drawLegend also paints the node
     * palette.
     */
    private int nextraColumns = 0;
    private ObservableList<NodeFrequencyGroup> nodeGroup;
    /**
     * Maps a column id to the value index its cells read; getTableContentAsText looks it up by
     * column text, which equals the id for every column created here.
     */
    private final HashMap<String, Integer> dataIndexMap = new HashMap<>();
    private TableView<ClusterItem> tableView;
    /**
     * Set back to true whenever columns change, so the header tooltips are rebuilt on the next
     * mouse entry.
     */
    boolean needTooltips = true;

    /**
     * drawMap records each parameter column's initial position by name. orderMap is rebuilt on
     * every reorder, in current visual order, with those original positions as values.
     */
    private final Map<String, Integer> orderMap = new LinkedHashMap<>();
    private final Map<String, Integer> drawMap = new LinkedHashMap<>();
    private TableViewSkin<?> tableSkin;
    /**
     * Captured after the first layout pass; makeAnySelectedVisible does nothing while this is
     * still null.
     */
    private VirtualFlow<?> virtualFlow;

    /**
     * Create a JavaFX based HeatMap display panel
     * @param display the current display engine
     */

    public HeatMapFX(DisplayEngine display) {
        // The draw list is read once here, so the column count stays fixed for the life of the
        // panel.
        displayEngine = display;
        dataColumns = displayEngine.getDrawList().size();
        extraColumnsMap = new HashMap<>();
        setDisplayType(Config.FXDisplayType.HEAT);
        // The palette task's success handler runs on the FX thread, so initFX builds the table
        // only after the palettes exist. The heat-map button is then disabled so a second panel is
        // not opened.
        Platform.runLater(() -> {
            CreatePalettesTask createPalettesTask = new CreatePalettesTask(1);
            createPalettesTask.setOnSucceeded(event -> {
                initFX();
                ControlPanelFX.disableHeatmapButton(true);
            });
            ClusterExplorer.CACHED_THREAD_POOL.submit(createPalettesTask);
        });
    }

    /**
     * Init the JavaFX interface by loading from FXML
     */

    public void initFX() {
        // If loading throws, the stack trace is printed and createScene still runs with whatever
        // hBox currently holds.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(HEATMAP_FXML));
        try {
            hBox = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        createScene(hBox);

        // Logs the joined header texts of the sort columns, for example "{Cluster, CD4}", each
        // time the sort order changes.
        tableView.getSortOrder().addListener((InvalidationListener) o ->
                System.out.println("sort order: " +
                        tableView.getSortOrder().stream()
                                .map(TableColumnBase::getText)
                                .collect(Collectors.joining(", ", "{", "}"))));
    }

    /**
     * Create the heat map as a JavaFX scene
     * @param root element in FXML that is first created
     */

    private void createScene(HBox root) {
        // Each widget is found by its FXML id. The table is the first pane node whose id contains
        // "Table"; if none matches, setup stops and no scene is set.
        nodeGroup = FXCollections.observableArrayList();
        VBox tableBox = (VBox)root.lookup(TABLE_VBOX);
        VBox legendBox = (VBox)root.lookup(LEGEND_VBOX);
        legendCanvas = (Canvas) root.lookup(LEGEND_CANVAS);
        mapLabel = (Label) root.lookup(MAP_LABEL);
        panelBox = (HBox) root.lookup("#panelBox");

        List<Node> nodes = NodeUtils.paneNodes(tableBox);
        tableView = (TableView<ClusterItem>)nodes.stream().filter(node -> node.getId().contains(TABLE)).findFirst().orElse(null);
        if (Objects.isNull(tableView)) return;
        createTable();
        createOptionsMenu(root);

        HBox.setHgrow(tableBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        // The preferred height is max(2, rows) × 25 + 52. For example, 10 rows give 302 and an
        // empty table gives 102.
        tableView.prefHeightProperty().bind(Bindings.max(2, Bindings.size(tableView.getItems())).multiply(25).add(48).add(4));

        // Scene height grows 20 px per cluster, up to 25 clusters. Five clusters give 148, while
        // 40 clusters are capped at 548.
        double ysize = 48 + (Math.min(displayEngine.getClusters().size(), 25) * 20);
        final Scene scene = new Scene(root, 530, ysize);

        URL tableCSS = getClass().getClassLoader().getResource(TABLE_CSS);
        // Spaces in the resource URL are escaped as %20 so the stylesheet URL resolves. A missing
        // table.css throws a NullPointerException here.
        scene.getStylesheets().add(Objects.requireNonNull(tableCSS).toExternalForm().replace(" ", "%20"));

        root.prefHeightProperty().bind(scene.heightProperty());
        root.prefWidthProperty().bind(scene.widthProperty());

        if (legendBox != null) {
            // The second call overrides the first, so the legend box ends up 50 high.
            legendBox.setPrefHeight(160.);
            legendBox.setPrefHeight(50);
        }

        drawLegend();
        setTitle();
        // Header nodes exist only after the skin has been laid out, so tooltips are built lazily
        // on the first mouse entry and again after columns change.
        scene.setOnMouseEntered(event -> {
            if (needTooltips)
                applyHeaderToolTips();
            tableView.requestFocus();
        });
        this.setScene(scene);

        // Seeds drawMap with the initial parameter order. The listener below then reports every
        // drag-reorder of the parameter sub-columns to the engine.
        registerOrder(true);

        tableView.getColumns().stream().filter(headerCol -> headerCol.getText().contains("Level"))
                .forEach(headerCol -> headerCol.getColumns()
                .addListener((ListChangeListener<? super TableColumn<ClusterItem, ?>>)
                        change -> registerOrder(false)));

        resizeAndShowTable(sortedItems);

        // The skin may not exist yet during scene construction, so it is fetched on a later pulse.
        // Child 1 of the skin is taken to be the VirtualFlow used for scroll checks.
        Platform.runLater(() -> {
            tableSkin = (TableViewSkin<?>) tableView.getSkin();
            virtualFlow = (VirtualFlow<?>) tableSkin.getChildren().get(1);

        });
    }

    /**
     * Register the current column drag and reorder changes and tell the
     * display engine
     * @param init true if only initializing
     */

    private void registerOrder(boolean init) {
        // Only the column whose text contains "Levels" is processed. Its child names are mapped in
        // visual order to their drawMap positions. For example, with initial order A,B,C, dragging
        // C to the front yields {C:2, A:0, B:1}, which is passed to updateOrder.
        tableView.getColumns().forEach(col -> {
            if (col.getText().contains("Levels")) {
                orderMap.clear();
                AtomicInteger index = new AtomicInteger(0);
                col.getColumns().stream().map(TableColumnBase::getText).forEach(name -> {
                    // drawMap is written only during initialization, so the original positions
                    // survive all later reorders.
                    if (init) drawMap.put(name, index.getAndIncrement());
                    orderMap.put(name, drawMap.get(name));
                });
                // update the display engine
                displayEngine.updateOrder(orderMap);
            }
        });
    }

    /**
     * @return the JavaFX TableView element used to populate the table
     */

    public TableView<ClusterItem> getTableView() {
        return tableView;
    }

    private void applyHeaderToolTips() {
        // for all the column header create a tooltip with the text of the header
        tableView.applyCss();
        tableView.layout();
        tableView.lookupAll(COLUMN_HEADER).forEach(node -> {
            TableColumnHeader header = (TableColumnHeader) node;
            // The tooltip text is the header node's id. It is attached to the header's inner label
            // when one exists.
            Tooltip tooltip = new Tooltip(header.getId());
            if (Objects.nonNull(header.lookup(LABEL)))
                ((Control) header.lookup(LABEL)).setTooltip(tooltip);
        });
        needTooltips = false;
    }

    /**
     * Refresh HeatMapFX title and selected clusters within the table
     */

    public void refresh() {
        // The title is updated first, then the row selection is mirrored from cluster state, and
        // finally the cells are redrawn so their colours follow the new selection.
        setTitle();
        selectClusterRows();
        tableView.refresh();
    }

    private void selectClusterRows() {
        displayEngine.getClusters().forEach(cluster -> {
            // the cluster's row in the sorted view
            int rowIndex = sortedItems.getViewIndex(cluster.getIndex());
            if (cluster.isSelected()) {
                tableView.getSelectionModel().select(rowIndex);
            }
            else {
                tableView.getSelectionModel().clearSelection(rowIndex);
            }
        });
        makeAnySelectedVisible();
    }

    private void makeAnySelectedVisible() {
        if (virtualFlow != null) {
            // These are the indices of the first and last rows currently rendered by the
            // VirtualFlow.
            int first = virtualFlow.getFirstVisibleCell().getIndex();
            int last = virtualFlow.getLastVisibleCell().getIndex();
            List<Integer> selected = tableView.getSelectionModel().getSelectedIndices();
            if (selected.size() > 0) {
                // Scrolling happens only when no selected row is already visible, so a visible
                // selection is never scrolled away.
                int vis = selected.stream()
                        .filter(i -> i >= first && i <= last)
                        .findFirst()
                        .orElse(-1);
                if (vis < 0 && (selected.get(0) < first || selected.get(0) > last))
                    // scroll to an arbitrary selected row
                    tableView.scrollTo(selected.get(0));
            }
        }
    }

    private void setTitle() {
        // The label combines the active data set's name with the name of the engine's current
        // node.
        String dataSet = displayEngine.getClusterDataSets().get(displayEngine.getId()).getName();
        mapLabel.setText(CLUSTER_HEATMAP_TABLE + " " + dataSet + " - " + displayEngine.getNode().getName());
    }

    /**
     * Draw the heat map color scale keys into a JavaFX canvas
     */

    private void drawLegend() {
        // The legend image is 32×132. Palette colours are painted bottom-up inside a 12×128
        // outline at (2,20), with "Max" and "Intensity" drawn above it.
        legendCanvas.setHeight(150);

        WritableImage legend = new WritableImage(32, 132);
        colorLegendIntensity(legend, GradientFX.DIVERGENT_PALETTE);

        GraphicsContext gc = legendCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, legendCanvas.getWidth(), legendCanvas.getHeight());
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, legendCanvas.getWidth(), legendCanvas.getHeight());

        gc.drawImage(legend, 2, 20);

        gc.setStroke(Color.BLACK);
        gc.setFill(Color.BLACK);
        gc.setLineWidth(1);
        // Half-pixel offsets place the 1-px stroke on whole pixels so the outline is drawn crisp.
        gc.strokeRect(2.5, 20.5, 12, 128);
        gc.setFont(Font.font(SYSTEM, FontWeight.NORMAL, 8));
        gc.fillText(INTENSITY, 2.5, 16.5);
        gc.fillText(MAX, 2.5, 8.5);

        // A second legend at x = 24 shows the node palette, but only once node columns exist.
        if (nextraColumns > 0) {
            WritableImage nodeLegend = new WritableImage(32, 132);
            colorLegendIntensity(nodeLegend, GradientFX.NODE_PALETTE);
            gc.drawImage(nodeLegend, 24, 20);
            gc.strokeRect(24.5, 20.5, 12, 128);
        }


    }

    /**
     * Palette entry i fills pixels 1..11 of row 127 − i, so entry 0 is at the bottom. Entries
     * beyond 127 are clamped to row 0; with 256 colours, entries 127..255 all write row 0 and the
     * last one wins.
     */
    private void colorLegendIntensity(WritableImage legend, Color[] palette) {
        PixelWriter legendWriter = legend.getPixelWriter();
        int i = 0;
        for (Color color : palette) {
            for (int p = 1; p < 12; p++)
                legendWriter.setColor(p, Math.max(0, 127 - i), color);
            i++;
        }
    }

    /**
     * Create an options menu containing items for copying the heat map image and for
     * creating additional columns in the heat map table.
     */

    private void createOptionsMenu(HBox root) {
        menuButton = (MenuButton) root.lookup(MENU_BUTTON);
        MenuItem copyItem = new MenuItem(COPY_IMAGE);
        // The menu button and panel box are hidden during the snapshot so they do not appear in
        // the copied image, then shown again.
        copyItem.setOnAction(event -> {
            menuButton.setVisible(false);
            panelBox.setVisible(false);
            Clipboard clipboard = Clipboard.getSystemClipboard();
            WritableImage image = (WritableImage) hBox.snapshot(new SnapshotParameters(), null);
            ClipboardContent cc = new ClipboardContent();
            cc.putImage(image);
            clipboard.setContent(cc);
            panelBox.setVisible(true);
            menuButton.setVisible(true);
        });
        menuButton.getItems().add(copyItem);

        MenuItem copyTextItem = new MenuItem(COPY_CONTENT);
        // Puts both the CSV-style text and an image of the panel on the clipboard, letting the
        // paste target choose a format.
        copyTextItem.setOnAction(event -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(getTableContentAsText());
            WritableImage image = (WritableImage) hBox.snapshot(new SnapshotParameters(), null);
            content.putImage(image);
            clipboard.setContent(content);
        });
        menuButton.getItems().add(copyTextItem);

        MenuItem nodeGroupItem = new MenuItem(ADD_NODES_AS_COLUMNS);
        nodeGroupItem.setOnAction(event -> {
            ControlPanelFX.showHeatMapNodePopup();
        });

        int gates = NodeUtils.countGateNodes(displayEngine);
        // Node columns need more than one gate node, so the item is disabled when there is one or
        // none.
        nodeGroupItem.setDisable(gates <= 1);
        menuButton.getItems().add(nodeGroupItem);

        final Menu palettes = new Menu(PALETTES);
        final RadioMenuItem bwr = new RadioMenuItem(COOL_WARM);
        final RadioMenuItem gbr = new RadioMenuItem(GREEN_BLACK_RED);
        final RadioMenuItem br = new RadioMenuItem(BLACK_RED);
        final RadioMenuItem cw = new RadioMenuItem(VIRIDIS);

        final ToggleGroup checkItems = new ToggleGroup();
        // Cool-Warm starts selected, matching palette code 1 used by the constructor. Each radio
        // item passes its code, 1 to 4, to updatePalettes.
        bwr.setSelected(true);
        checkItems.getToggles().addAll(bwr, gbr, br, cw);
        bwr.setOnAction(event -> updatePalettes(1));
        gbr.setOnAction(event -> updatePalettes(2));
        br.setOnAction(event -> updatePalettes(3));
        cw.setOnAction(event -> updatePalettes(4));
        palettes.getItems().addAll(bwr, gbr, br, cw);

        menuButton.getItems().add(palettes);
    }

    /**
     * Palettes are regenerated off the FX thread. The success handler then runs on the FX thread,
     * refreshing the cells and legend so they read the new colours.
     */
    private void updatePalettes(int code) {
        CreatePalettesTask createPalettes = new CreatePalettesTask(code);
        createPalettes.setOnSucceeded(event -> {
            tableView.refresh();
            drawLegend();
        });
        ClusterExplorer.CACHED_THREAD_POOL.submit(createPalettes);
    }

    /**
     * Create and add columns corresponding to the frequency of gate events under selected nodes according
     * to organization of the workspace.
     * @param nodeList -- list of nodes to be added as additional heatmap columns
     * @return true if all the nodes were processed
     */

    boolean addFreqColumns(List<PopNode> nodeList) {

        // Remember whether gates are set so they can be restored after updating
        boolean restore = displayEngine.isGated();

        // check and make sure all selected nodes processed
        AtomicBoolean haveMembership = new AtomicBoolean(true);
        // The list must be non-empty; the first node's parent name decides which parent column
        // receives the new columns.
        final String parentName = nodeList.get(0).getParentPop().getName();

        // Every node and its parent must already have a membership BitSet in the active data set.
        // One missing entry blocks the whole batch, shows an error alert and returns false.
        nodeList.forEach(node -> {
            // ensure that these nodes have a valid value
            BitSet parentNode = displayEngine.getClusterDataSets().get(displayEngine.getId())
                    .getPopulationMembershipResult().get(node.getParentPop());
            BitSet columnNode = displayEngine.getClusterDataSets().get(displayEngine.getId())
                    .getPopulationMembershipResult().get(node);
            if (Objects.isNull(parentNode) || Objects.isNull(columnNode))
                haveMembership.set(false);
        });

        if (haveMembership.get()) {
            final NodeFrequencyGroup nodeFrequencyGroup = new NodeFrequencyGroup(displayEngine, nodeList);
            nodeGroup.add(nodeFrequencyGroup);

            TableColumn<ClusterItem, ?> parentColumn = enumerationNodes;

            // The hidden enumerationNodes column is reused for the first parent. Nodes with the
            // same parent later join it, while a different parent gets a new top-level column.
            if (!enumerationNodes.isVisible()) {
                enumerationNodes.setVisible(true);
                enumerationNodes.setText(parentName);
                enumerationNodes.setId(PARENT_NODE + parentName);
            } else if (!enumerationNodes.getText().equals(parentName)) {
                parentColumn = new TableColumn<>(parentName);
                tableView.getColumns().add(parentColumn);
            }

            TableColumn<ClusterItem, ?> finalParentColumn = parentColumn;

            // Only nodes whose parent name equals that of the first node are added as columns.
            nodeList.stream().filter(node -> Objects.nonNull(node)
                        && node.getParentPop().getName().equals(parentName))
                    .forEach(node -> finalParentColumn.getColumns().add(getPopNodeColumn(node)));

            // Rows are rebuilt so each item carries values for the new indices. Tooltips are
            // flagged for rebuilding because the header set has changed.
            sortedItems = new SortedList<>(getClusterItemData());
            tableView.setItems(sortedItems);
            needTooltips = true;
            sortedItems.comparatorProperty().bind(tableView.comparatorProperty());
            // The engine is told to recreate the heat map and reselect all clusters. If gates were
            // active before, the last gate list is restored on the Swing thread.
            ClusterExplorer.CACHED_THREAD_POOL.submit(() -> {
                displayEngine.setRecreateHeatMap(true);
                displayEngine.selectAllClusters();
                if (restore) {
                    SwingUtilities.invokeLater(displayEngine.getClusterProfilePanel()::restoreLastGateList);
                }
            });
            // Deferred so the second legend appears now that nextraColumns is above zero.
            Platform.runLater(this::drawLegend);

        } else {
            final Alert alert = new Alert(Alert.AlertType.ERROR, RESTART_PLUGIN_TO_INCLUDE_THEM, new ButtonType[0]);
            alert.setHeaderText(NODE + parentName + ELIP);
            alert.initOwner(getScene().getWindow());
            alert.showAndWait();
        }
        return haveMembership.get();
    }

    private TableColumn<ClusterItem, Double> getPopNodeColumn(PopNode node) {
        TableColumn<ClusterItem, Double> col = new TableColumn<>(node.getName());

        // Joins the non-null path elements with " -> " for the log line; for example, the path
        // [All, Live, CD4] gives "All -> Live -> CD4".
        StringBuilder sb = new StringBuilder();
        AtomicInteger i = new AtomicInteger();
        node.getFullPath().stream().filter(Objects::nonNull).forEach(pathElement -> {
            sb.append(pathElement);
            if (i.incrementAndGet() < node.getFullPath().size())
                sb.append(" -> ");
        });

        col.setId(node.getName());
        // The index is counted from the end of the data columns. With 3 data columns, the first
        // node column reads index 4 and the second reads index 5.
        nextraColumns++;
        extraColumnsMap.put(nextraColumns, node);

        final int newIndex = dataColumns + nextraColumns;
        col.setCellFactory(tableColumn -> new NodeTableCell(newIndex));

        col.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getValue(newIndex)));
        // Node columns cannot be sorted; only the cluster and parameter columns have comparators.
        col.setSortable(false);

        dataIndexMap.put(col.getId(), newIndex);

        ClusterExplorer.logger.info(sb.toString());
        return col;
    }

    /**
     * Recreate the Heatmap table from the currently active list of clusters
     */

    protected void recreateTable() {
        // Update the node frequency groups before rebuilding the rows
        nodeGroup.forEach(nodeFrequencyGroup -> nodeFrequencyGroup.updateNodes(displayEngine));
        ObservableList<ClusterItem> itemList = getClusterItemData();
        sortedItems = new SortedList<>(itemList);
        sortedItems.comparatorProperty().bind(tableView.comparatorProperty());
        // The old selection is cleared before the items are swapped, then rebuilt from each
        // cluster's own selected flag.
        tableView.getSelectionModel().clearSelection();
        tableView.setItems(sortedItems);
        setTitle();
        selectClusterRows();
        resizeAndShowTable(sortedItems);
    }

    private void resizeAndShowTable(SortedList<ClusterItem> sortedItems) {
        // need to limit the size of the table after creation
        tableView.applyCss();
        tableView.layout();
        double headerheight = tableView.lookup(COLUMN_HEADER_BACKGROUND).getBoundsInLocal().getHeight();
        // The max height is the header height + 4 + 20 per row. For example, a 25-px header with
        // 10 rows gives 229.
        tableView.setMaxHeight(headerheight + 4 + (sortedItems.size() * 20));
        // The table fades from half to full opacity over 500 ms to mark the rebuild.
        FadeTransition ft = new FadeTransition();
        ft.setFromValue(0.5);
        ft.setToValue(1);
        ft.setNode(tableView);
        ft.setDuration(Duration.millis(500));
        ft.play();
    }

    /**
     * Create the cluster table as a JavaFX TableView
     */

    protected void createTable() {

        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tableView.setEditable(true);
        tableView.setPlaceholder(new Label(LOADING_CLUSTER_DATA));

        createTableColumns();

        // Gets the current rows where the cells are currently selected or highlighted
        final PseudoClass selectedRowPseudoClass = PseudoClass.getPseudoClass("selected-row");
        // Holds the rows of all selected cells. Each row's binding watches this set and its own
        // index, so recycled rows update their pseudo-class correctly.
        final ObservableSet<Integer> selectedRowIndexes = FXCollections.observableSet();

        tableView.getSelectionModel().getSelectedCells().addListener((ListChangeListener<TablePosition>)   (c) -> {
            selectedRowIndexes.clear();
            tableView.getSelectionModel().getSelectedCells().stream()
                    .map(TablePositionBase::getRow)
                    .forEach(selectedRowIndexes::add);
        });
        //Watch the row indexes (in the fx code above) to apply the row highlighting/colors on the rows.
        tableView.setRowFactory(table -> {
            TableRow<ClusterItem> row = new TableRow<>();
            //Returns  'true'  if cell is present in the set of selected cells or row index is being selected.
            BooleanBinding selectedRow = Bindings.createBooleanBinding(() ->
                    selectedRowIndexes.contains(row.getIndex()), row.indexProperty(), selectedRowIndexes
            );
            // add change listener that if condition has changed it add or removes it from the row. i.e if in selectedCells.
            selectedRow.addListener((observable, oldValue, newValue) ->
                    row.pseudoClassStateChanged(selectedRowPseudoClass, newValue)
            );
            // This filter replaces TableView's own click handling, and the event is consumed at
            // the end. Ctrl/Meta toggles a row, Shift extends the selection, a double click
            // selects all clusters, and a plain click selects only the clicked row.
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, mouseEvent -> {

                int rowIndex = row.getIndex();
                boolean forwardSelectionState = true;

                if (mouseEvent.isMetaDown() || mouseEvent.isControlDown()) {
                    // The bounds check keeps isSelected from running on empty filler rows below
                    // the last item.
                    if (rowIndex >= 0  && rowIndex < tableView.getItems().size()
                            && tableView.getSelectionModel().isSelected(rowIndex)) {
                        tableView.getSelectionModel().clearSelection(rowIndex);
                    } else
                        tableView.getSelectionModel().select(rowIndex);
                } else {
                    if (mouseEvent.isShiftDown()) {
                        ObservableList<Integer> selected = tableView.getSelectionModel().getSelectedIndices();
                        // The range runs from the first selected index down to the clicked row.
                        // With {2} selected, a shift-click on row 5 selects 2..5; a shift-click on
                        // row 1 adds nothing.
                        for (int ri = selected.isEmpty() ? rowIndex : selected.get(0); ri <= rowIndex; ri++)
                            tableView.getSelectionModel().select(ri);
                    } else {
                        if (mouseEvent.getClickCount() > 1) {
                            // Override default behavior to select all not matter what row is selected
                            forwardSelectionState = false;
                            // A double click is not forwarded, because selectAllClusters already
                            // repaints every cluster through the engine.
                            SwingUtilities.invokeLater(displayEngine::selectAllClusters);
                        } else {
                            tableView.getSelectionModel().clearAndSelect(rowIndex);
                        }
                    }
                }

                if (forwardSelectionState) {

                    // defer so the selection is highlighted first
                    Platform.runLater(() -> {
                        List<Integer> integerArrayList = new ArrayList<>();
                        tableView.getSelectionModel().getSelectedIndices()
                                .forEach(i -> integerArrayList.add(sortedItems.getSourceIndex(i)));
                        SwingUtilities.invokeLater(() -> {
                            // While gates are set, the user is asked whether to clear them before
                            // the new selection is repainted.
                            if (displayEngine.isGated()) {
                                int input = JOptionPane.showConfirmDialog(displayEngine.getClusterProfilePanel(),
                                        DELETE_GATES_MESSAGE, DELETE_GATES, JOptionPane.YES_NO_OPTION,
                                        JOptionPane.INFORMATION_MESSAGE);
                                if (input == JOptionPane.YES_OPTION) {
                                    displayEngine.getClusterProfilePanel().clearUserGates();
                                }
                            }
                            displayEngine.repaintSelectedClusters(this, integerArrayList, true, true);
                            displayEngine.checkSelectionState();
                        });
                    });
                }
            mouseEvent.consume();
            });
            return row ;
        });

        // Rows are built in cluster order and sorted through the table's comparator, so source
        // index i is always cluster i.
        ObservableList<ClusterItem> itemList = getClusterItemData();
        sortedItems =  new SortedList<>(itemList);
        sortedItems.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedItems);

        selectClusterRows();
    }

    private void createTableColumns() {
        final List<TableColumn<ClusterItem, ?>> columnList = createColumns();
        // Column 0 is the cluster label and stays at top level; every remaining column is nested
        // under the expression-level header.
        final TableColumn<ClusterItem, ?> clusters = columnList.get(0);
        columnList.remove(0);
        expressionLevels.setId(EXPRESSIONS_LEVELS);
        expressionLevels.getColumns().addAll(columnList);
        tableView.getColumns().setAll(clusters, expressionLevels, enumerationNodes);
        enumerationNodes.setVisible(false);
        // Constrained resizing keeps the total column width equal to the table width, so no
        // horizontal scroll bar appears.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private List<TableColumn<ClusterItem, ?>> createColumns() {
        return IntStream.range(0, dataColumns + 1).mapToObj(this::createColumn).collect(Collectors.toList());
    }

    private TableColumn<ClusterItem, ?> createColumn(int colIndex) {
        // colIndex is index into the table (dataIndex = colIndex - 1 since the cluster column is 0)
        int dataIndex = colIndex - 1;
        TableColumn<ClusterItem, ?> tc;
        boolean edit = false;

        if (colIndex > 0) {
            String longName = displayEngine.getParameterNames().get(displayEngine.getDrawList().get(dataIndex));
            // Only the part after the first "::" is kept, trimmed; a name without "::" is used
            // whole. For example, "FL1-A :: CD4" becomes "CD4".
            int ioff = longName.contains("::") ? 1 : 0;
            String colName = longName.split("::")[ioff].trim();
            TableColumn<ClusterItem, Double> col = new TableColumn<>(colName);

            col.setText(colName);
            col.setId(colName);
            col.setCellFactory(tableColumn -> {
                ClusterTableCell cell = new ClusterTableCell(colIndex);
                // A double click on a non-empty parameter cell selects all clusters through the
                // engine.
                cell.setOnMouseClicked(event -> {
                    if (!cell.isEmpty() && event.getClickCount() > 1) {
                        SwingUtilities.invokeLater(displayEngine::selectAllClusters);
                    }
                });
                return cell;
            });

            col.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getValue(colIndex)));
            // Sorting compares the cell values with Config.CellComparator.
            col.setSortable(true);
            col.setComparator(Config.CellComparator);
            tc = col;

        } else {
            String colName = CLUSTER;
            TableColumn<ClusterItem, String> col = new TableColumn<>(colName);
            // Only the cluster label column is editable; its text-field cells commit the new
            // label.
            edit = true;

            col.setText(colName);
            col.setId(colName);
            col.setCellFactory(TextFieldTableCell.forTableColumn());
            col.setOnEditCommit(event -> {
                // The visible row's item is updated directly. The cluster itself is found through
                // the source index, because the edited row number refers to the sorted view.
                event.getTableView().getItems().get(event.getTablePosition().getRow())
                        .setLabel(event.getNewValue());
                displayEngine.getClusters().get(sortedItems.getSourceIndex(event.getTablePosition().getRow()))
                        .setLabel(event.getNewValue());
                // The bar chart, if present, is rebuilt from the relabelled clusters on the FX
                // thread. Population names are remapped on the pool thread.
                Platform.runLater(() -> {
                    ClusterSizeChart chart = displayEngine.getBarChart();
                    if (Objects.nonNull(chart)) {
                        chart.createSeriesFromClusters(displayEngine.getClusters());
                        chart.updateClusters(displayEngine.getNode(), displayEngine.getClusters());
                        chart.onUpdateSeriesFunctions();
                    }
                });

                Task<Void> remapNames = new Task<>() {
                    @Override
                    protected Void call() {
                        displayEngine.mapPopNames();
                        return null;
                    }
                };
                ClusterExplorer.CACHED_THREAD_POOL.submit(remapNames);
            });

            // Values come from the ClusterItem's "label" property, read by reflection through
            // PropertyValueFactory.
            col.setCellValueFactory(new PropertyValueFactory<>(LABEL1));
            col.setSortable(true);
            col.setComparator(Config.StringOrIntComparator);
            tc = col;
        }
        tc.setEditable(edit);
        dataIndexMap.put(tc.getId(), colIndex);
        return tc;
    }

    private ObservableList<ClusterItem> getClusterItemData() {
        // The global range is narrowed by 149 at each end before normalizing. For example, with
        // min 0 and max 1298 the range becomes 149..1149, so a mean of 649 gives a signal of 0.5.
        double min = displayEngine.getClusterDataSets().get(displayEngine.getId()).getGlobalMin() + 149;
        double max = displayEngine.getClusterDataSets().get(displayEngine.getId()).getGlobalMax() - 149;
        final int totalColumns = dataColumns + 1 + nextraColumns;
        final ObservableList<ClusterItem> clusterItems = FXCollections.observableArrayList();
        // forEachOrdered keeps items in cluster order even though the stream is parallel;
        // selection mapping and label edits depend on that order.
        displayEngine.getClusters().parallelStream().forEachOrdered(cluster -> clusterItems.add(createClusterItem(min, max, totalColumns, cluster)));
        return clusterItems;
    }

    private ClusterItem createClusterItem(double min, double max, int totalColumns, Cluster cluster) {
        final ClusterItem clusterItem = new ClusterItem(cluster);
        final AtomicInteger extraCol = new AtomicInteger(0);
        double mean;
        double signal;

        // Both lists share one index scheme. params holds displayed values, while ratio holds the
        // 0..1 levels used for colouring and export.
        clusterItem.getParams().clear();
        clusterItem.getRatio().clear();

        for (int columnIndex = 0; columnIndex < totalColumns; columnIndex++) {
            if (columnIndex == 0) {
                // Column 0 stores the cluster id in both lists, so every later value sits at its
                // column index.
                clusterItem.getParams().add((double) clusterItem.getId());
                clusterItem.getRatio().add((double) clusterItem.getId());
            } else if (columnIndex < dataColumns + 1) {
                int dataIndex = columnIndex - 1;
                // Special case for clusters of size 0
                mean = cluster.getSize() > 0 ? cluster.getParameterValues()[dataIndex] : 0;
                signal = cluster.getSize() > 0 ? (mean - min) / (max - min) : 0;
                clusterItem.getRatio().add(signal);
                if (DisplayEngine.useScale)
                    mean = DisplayEngine.getParameterTransform(columnIndex - 1).channelToScale(mean);
                clusterItem.getParams().add(mean);
            } else {
                // Extra columns are looked up by their 1-based position. The available flag is
                // true only when the node's parent is the engine's current node.
                PopNode node = extraColumnsMap.get(extraCol.get() + 1);
                if (Objects.nonNull(node) && nodeGroup.size() > 0) {
                    clusterItem.setAvailable(Objects.equals(node.getParentPop(), displayEngine.getNode()));
                    nodeGroup.stream().filter(group -> group.contains(node))
                            .forEach(group -> {
                                double parent = group
                                        .parentMap.get(node)
                                        .get(cluster.getIndex()).intValue();
                                double events = group
                                        .nodeMap.get(node)
                                        .get(cluster.getIndex()).intValue();
                                // The level is the fraction of parent events that fall in the
                                // node, for example 50 of 200 gives 0.25. A parent count of 0
                                // gives 0 instead of dividing by zero.
                                double level = parent > 0 ? events/parent : 0;
                                clusterItem.getRatio().add(level);
                                clusterItem.getParams().add(events);
                            });
                }
                extraCol.getAndIncrement();
            }
        }
        return clusterItem;
    }

    /**
     * @return a String containing the current cluster table contents
     */

    private String getTableContentAsText() {
        // The output has three parts: the title line, a comma-joined header line of visible leaf
        // columns, and one line of quoted values per row, in the current sort order.
        StringBuffer sb = new StringBuffer(mapLabel.getText());
        sb.append("\n");

        // get visible columns used for writing out visible columns index
        sb.append(tableView.getVisibleLeafColumns().stream()
                .filter(Objects::nonNull)
                .map(TableColumnBase::getText)
                .reduce((header1, header2) -> (header1 + "," + header2))
                .orElse(","));

        sb.append("\n");
        // Each visible column is mapped to its value index through dataIndexMap, keyed by the
        // column's text.
        final List<Integer> visibleIndices = tableView.getVisibleLeafColumns()
                .stream()
                .filter(Objects::nonNull)
                .map(column -> dataIndexMap.get(column.getText()))
                .collect(Collectors.toList());

        tableView.getItems().forEach(item -> {
            sb.append(visibleIndices.stream()
                    .map(idx -> exportValue(item, idx))
                    .reduce((cluster1, cluster2) -> (cluster1 + "," + cluster2))
                    .orElse(","));
            sb.append("\n");
        });
        return sb.toString();
    }

    /**
     * Every value is wrapped in double quotes. Node columns export 100 × ratio with df2 (0.25
     * exports as the formatted 25), parameter columns export the displayed mean with df1, and NaN
     * leaves an empty pair of quotes.
     */
    private String exportValue(ClusterItem item, int index) {
        StringBuilder text = new StringBuilder("\"");
        try {
            if (index == 0) {
                text.append(item.getLabel());
            } else if (index >= dataColumns + 1) {
                if (!Double.isNaN(item.getParam(index)))
                    text.append(Config.df2.format(100 * item.getRatio(index)));
            } else {
                if (!Double.isNaN(item.getParam(index)))
                    text.append(Config.df1.format(item.getParam(index)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        text.append("\"");
        return text.toString();
    }

    /**
     * Worker task that creates color palettes for the heat map and updates the render
     */

    private static class CreatePalettesTask extends Task<Void> {
        /**
         * Palette code from 1 to 4, matching the order of the radio items in the Palettes menu.
         */
        final private int code;

        public CreatePalettesTask(int code) {
            this.code = code;
        }

        @Override
        protected Void call() {
            // Builds the palettes on a pool thread; callers update the UI in the success handler,
            // which runs on the FX thread.
            GradientFX.createFXPalettes(code);
            return null;
        }
    }
}
