/*
 * Shows a JavaFX contingency table, embedded in a Swing panel, that compares the clusters of a row
 * data set with those of a column data set. The constructor captures the event-count and F-measure
 * matrices and the cluster counts. It then loads the FXML layout, builds a 64-step colour palette
 * and the column order (column clusters sorted by Jaccard index, highest first), and assembles the
 * scene, columns and rows. Each row is a ClusterItem whose value lists are indexed by table column
 * number, so cells and the Copy Data export read them by that number. Radio buttons choose whether
 * cells show events, Jaccard index or F-measure, and a check box outlines each row's
 * Hungarian-matched column. Cell colour comes from the Jaccard index through the palette, which
 * the side legend draws from low at the bottom to high at the top.
 */
package com.fensaza.plugin.clusterexplorer;

import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TableColumnHeader;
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

import javax.swing.SwingUtilities;

public class CompareClustersPanelFX extends JFXPanel {
    protected static final String TABLE_CSS = "table.css";
    protected static final String SHOW_MUTUAL_EVENTS_IN_CLUSTER_INTERSECT = "Show Mutual Events in Cluster Intersect";
    protected static final String SHOW_JACCARD_INDEX_INTERSECTION_UNION = "Show Jaccard Index (Intersection/Union)";
    protected static final String SHOW_F_MEASURE = "Show F Measure";
    protected static final String EVENTS_BUTTON = "#eventsButton";
    protected static final String JACCARD_BUTTON = "#jaccardButton";
    protected static final String FM_BUTTON = "#fmButton";
    protected static final String RESET = "#reset";
    protected static final String HUNGARIAN_REF = "Highlight Matched Clusters - by Hungarian Algorithm as in:\nSamusik N, Good Z, Spitzer MH, Davis KL, Nolan GP.\nAutomated mapping of phenotype space with single-cell data.\nNat Methods 2016: 1-4.";
    protected static final String MATCHED_CHECK_BOX = "#matchedCheckBox";
    protected static final String BEST_JACCARD = "Best Jaccard";
    protected static final String CLUSTER = "Cluster";
    protected static final String SYSTEM = "System";
    protected static final String INTERSECT = "Intersect";
    protected static final String MAX = "Max";
    protected static final String MENU_BUTTON = "#menuButton";
    protected static final String COPY_IMAGE = "Copy Image";
    protected static final String COPY_DATA = "Copy Data";
    protected static final String TABLE_VBOX = "#tableVbox";
    protected static final String LEGEND_VBOX = "#legendVBox";
    protected static final String LEGEND_CANVAS = "#legendCanvas";
    protected static final String TABLE_LABEL = "#tableLabel";
    protected static final String CONTINGENCY_TABLE = "Contingency Table: ";
    protected static final String VS = " vs ";
    protected static final String JACCARD_SIMILARITY_MEASURE = ", Jaccard Similarity Measure ";
    protected static final String TABLE = "Table";
    protected static final String TABLE_HEADER_ROW = "TableHeaderRow";

    private static final String titleToolTip = "Jaccard similarity measure is the average of Jaccard Indices between results.\nCluster order ranked by nearest Jaccard distance (1.0 - Jaccard Index), closest to farthest.";

    /**
     * Number of palette steps, and the divisor for each step's legend height: (132 - 4) / 64 = 2
     * pixels.
     */
    private static final int PALETTE_SIZE = 64;

    /**
     * Used for the initial scene height and again for the maximum table height set on the first
     * mouse entry.
     */
    private static final double rowHeight = 18.0;
    /**
     * These controls are static, so each new panel replaces the references, and the cells of any
     * panel read whichever controls were looked up last.
     */
    static RadioButton eventsButton;
    static RadioButton jaccardButton;
    static RadioButton fmButton;
    static CheckBox matchedCheckBox;

    /**
     * Static and rebuilt in every initFX; cells and the legend index into it by Jaccard ratio.
     */
    private static Color[] PALETTE;
    private static MenuButton menuButton;
    private static HBox hBox;
    private static Canvas legendCanvas;

    private final DisplayEngine displayEngine;
    private final CompareClusters compareClusters;
    /**
     * Event counts indexed [row cluster][column cluster] in the original column order; the table
     * reaches a column through colList's source indices.
     */
    private final double[][] matrix;
    private final double[][] fmmatrix;
    private final int dataRows;
    /**
     * The table has dataColumns + 2 columns: the id column, one per column cluster, and the hidden
     * Best Jaccard column.
     */
    private final int dataColumns;

    private Label title;
    /**
     * Header tooltips and the maximum height need laid-out headers, so they are set once, on the
     * first mouse entry.
     */
    private boolean needTooltips = true;
    /**
     * Both flags false means cells and export show event counts; they are set only by the toggle
     * listener.
     */
    private boolean fMeasure = false;
    private boolean jaccard = false;
    /**
     * Replaced on every createTable; cells map a displayed row back to its unsorted row through
     * it.
     */
    private SortedList<ClusterItem> sortedItemData;
    /**
     * Column Jaccard indices sorted high to low; getSourceIndex(k) gives the original column
     * cluster shown at data position k.
     */
    private SortedList<Double> colList;

    private TableView<ClusterItem> tableView;
    /**
     * Maps a row cluster index to its matched original column index; cells treat a negative value
     * as no match.
     */
    private HashMap<Integer, Integer> HungarianMap;
    private final ListChangeListener<TableColumn<ClusterItem, ?>> columnOrderListener = c -> System.out.println("Column order changed to: " + c.getList().stream().map(TableColumnBase::getText).collect(Collectors.toList()));

    /**
     * Every field that initFX and the cells read is filled before initFX runs, so these
     * assignments must come first.
     */
    public CompareClustersPanelFX(final DisplayEngine displayEngine, final CompareClusters compareClusters) {
        this.displayEngine = displayEngine;
        this.compareClusters = compareClusters;
        matrix = compareClusters.getAdjMatrix();
        fmmatrix = compareClusters.getFMeasureMatrix();
        dataRows = this.compareClusters.getRowDataSet().getnClusters();
        dataColumns = this.compareClusters.getColDataSet().getnClusters();
        initFX();
    }

    public static int getPaletteSize() {
        return PALETTE_SIZE;
    }

    /**
     * With a label, the text is the label, prefixed by "parent -> " when a parent is set, e.g. "A
     * -> B"; without one it is the id.
     */
    private static String getRowLabel(final ClusterItem cell) {
        int id = cell.getId();
        return cell.getUseLabel() ? Objects.isNull(cell.getParent()) ? cell.getLabel() : cell.getParent() + " -> " + cell.getLabel() : Integer.toString(id);
    }

    /**
     * If the FXML load throws IOException, the trace is printed and the static hBox keeps its
     * previous value.
     */
    private void initFX() {

        try {
            hBox = (HBox) new FXMLLoader(getClass().getResource("/CompareClusters.fxml")).load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Blends dark grey through green to yellow, so low Jaccard ratios are dark and high ones
        // yellow.
        PALETTE = GradientFX.createMultiGradient(new Color[]{Color.DARKGRAY, Color.GREEN, Color.YELLOW}, PALETTE_SIZE);

        List<Double> params = compareClusters.getColJaccards();
        ObservableList<Double> data = FXCollections.observableArrayList(params);

        // Reversed comparison sorts descending: column Jaccards [0.2, 0.9, 0.5] become [0.9, 0.5,
        // 0.2] with source indices [1, 2, 0].
        Comparator<Double> cmpr = (o1, o2) -> Double.compare(o2, o1);
        colList = new SortedList<>(data, cmpr);

        HungarianMap = compareClusters.getMatchingClusters();
        createScene(hBox);
    }

    /**
     * Wires the FXML nodes, builds the table, controls and menu, sizes and styles the scene, then
     * shows it and starts the fade-in and the legend.
     */
    private void createScene(final HBox root) {

        VBox tableBox = (VBox) root.lookup(TABLE_VBOX);
        VBox legendBox = (VBox) root.lookup(LEGEND_VBOX);
        legendCanvas = (Canvas) root.lookup(LEGEND_CANVAS);
        title = (Label) root.lookup(TABLE_LABEL);
        title.setTooltip(new Tooltip(titleToolTip));

        // Mean of the row Jaccards, e.g. [0.5, 0.7, 0.9] gives 0.7; an empty list gives 0.0 / 0,
        // which is NaN.
        double similarity = compareClusters.getRowJaccards().stream().mapToDouble(Double::doubleValue).sum() / compareClusters.getRowJaccards().size();
        title.setText(CONTINGENCY_TABLE + compareClusters.getRowDataSet().getName() + VS + compareClusters.getColDataSet().getName() + JACCARD_SIMILARITY_MEASURE + Config.df3.format(similarity));
        List<Node> nodes = NodeUtils.paneNodes(tableBox);

        // Each matching node goes through createTable, which replaces tableView, so the last match
        // is the table sized and styled below.
        nodes.stream().filter(node -> node.getId().contains(TABLE)).forEach(this::createTable);

        createUIObjects(root);
        createOptionsMenu(root);
        HBox.setHgrow(tableBox, Priority.ALWAYS);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        // Preferred height is 25 per item with a floor of two rows, plus 52: 10 items give 302,
        // and 1 item gives 2 * 25 + 52 = 102.
        tableView.prefHeightProperty().bind(Bindings.max(2, Bindings.size(tableView.getItems())).multiply(25).add(48).add(4));

        // Scene height allows at most 25 rows of 18: 40 row clusters give 48 + 25 * 18 = 498.
        double ysize = 48.0 + (Math.min(matrix.length, 25) * rowHeight);
        Scene scene = new Scene(root, 530, ysize);
        scene.getStylesheets().clear();
        URL tableCSS = this.getClass().getClassLoader().getResource(TABLE_CSS);
        // requireNonNull fails fast when table.css is not on the class path; spaces are encoded so
        // the path stays a valid URL string.
        scene.getStylesheets().add(Objects.requireNonNull(tableCSS).toExternalForm().replace(" ", "%20"));

        root.prefHeightProperty().bind(scene.heightProperty());
        root.prefWidthProperty().bind(scene.widthProperty());
        if (Objects.nonNull(legendBox)) {
            legendBox.setPrefHeight(160);
            legendBox.setPrefHeight(50);
        }
        // applyCss and layout force the header nodes to exist before they are looked up.
        scene.setOnMouseEntered(event -> {
            if (needTooltips) {
                tableView.applyCss();
                tableView.layout();
                tableView.lookupAll(".column-header").forEach(node -> {
                    TableColumnHeader header = (TableColumnHeader) node;
                    Tooltip toolTip = new Tooltip(header.getId());
                    if (Objects.nonNull(header.lookup(".label"))) {
                        ((Control) header.lookup(".label")).setTooltip(toolTip);
                    }
                });
                needTooltips = false;

                // Caps the table at its content, e.g. a 24-pixel header and 10 rows give 24 + 4 +
                // 180 = 208.
                double headerheight = tableView.lookup(TABLE_HEADER_ROW).getBoundsInLocal().getHeight();
                tableView.setMaxHeight(headerheight + 4 + sortedItemData.size() * rowHeight);
            }
        });
        setScene(scene);
        // The fade-in and the legend wait until the embedded window is shown, when the canvas and
        // table are on screen; setScene may already have shown it.
        if (scene.getWindow().isShowing()) {
            fadeInTable();
            drawLegend();
        } else {
            scene.getWindow().setOnShown(event -> {
                fadeInTable();
                drawLegend();
            });
        }
    }

    /**
     * Raises the table from half to full opacity over 666 ms.
     */
    private void fadeInTable() {
        FadeTransition ft = new FadeTransition();
        ft.setFromValue(0.5);
        ft.setToValue(1.0);
        ft.setNode(tableView);
        ft.setDuration(Duration.millis(666));
        ft.play();
    }

    private void createUIObjects(final HBox root) {
        eventsButton = (RadioButton) root.lookup(EVENTS_BUTTON);
        jaccardButton = (RadioButton) root.lookup(JACCARD_BUTTON);
        fmButton = (RadioButton) root.lookup(FM_BUTTON);
        Button resetButton = (Button) root.lookup(RESET);
        // Reset rebuilds columns and items on the same table, which drops user sorting, reordering
        // and column visibility changes.
        resetButton.setOnAction(event -> createTable(tableView));
        // Events is selected to match jaccard and fMeasure both starting false.
        eventsButton.setSelected(true);
        eventsButton.setTooltip(new Tooltip(SHOW_MUTUAL_EVENTS_IN_CLUSTER_INTERSECT));
        jaccardButton.setSelected(false);
        jaccardButton.setTooltip(new Tooltip(SHOW_JACCARD_INDEX_INTERSECTION_UNION));
        fmButton.setSelected(false);
        fmButton.setTooltip(new Tooltip(SHOW_F_MEASURE));
        final ToggleGroup toggleGroup = new ToggleGroup();
        eventsButton.setToggleGroup(toggleGroup);
        jaccardButton.setToggleGroup(toggleGroup);
        fmButton.setToggleGroup(toggleGroup);
        // Button states are read after the toggle change settles. refresh re-runs updateItem so
        // cells switch between events, Jaccard and F-measure. The two flags drive the cells and the
        // Copy Data export.
        toggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            jaccard = ((RadioButton) root.lookup(JACCARD_BUTTON)).isSelected();
            fMeasure = ((RadioButton) root.lookup(FM_BUTTON)).isSelected();
            tableView.refresh();
        }));
        matchedCheckBox = (CheckBox) root.lookup(MATCHED_CHECK_BOX);
        // Matching highlight starts on; toggling it repaints the cells and redraws the legend.
        matchedCheckBox.setSelected(true);
        matchedCheckBox.setOnAction(event -> Platform.runLater(() -> {
            tableView.refresh();
            drawLegend();
        }));
        matchedCheckBox.setTooltip(new Tooltip(HUNGARIAN_REF));
    }

    /**
     * Used both at startup and by Reset, so every step replaces earlier state rather than adding
     * to it.
     */
    protected void createTable(final Node node) {
        tableView = (TableView<ClusterItem>) node;

        tableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        tableView.setEditable(false);

        tableView.setRowFactory(param -> {
            final TableRow<ClusterItem> row = new TableRow<>();
            // A double press on a row that holds an item selects every table row and asks
            // displayEngine, on the Swing thread, to select all clusters.
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (event.getClickCount() > 1) {
                    final int index = row.getIndex();
                    if (index >= 0 && index < tableView.getItems().size()) {
                        SwingUtilities.invokeLater(displayEngine::selectAllClusters);
                        tableView.getSelectionModel().selectAll();
                    }
                }
            });
            return row;
        });

        createTableColumns();
        setTableItems();
    }

    private void setTableItems() {
        ObservableList<ClusterItem> itemList = getClusterItemData();
        sortedItemData = new SortedList<>(itemList);
        // Binding the comparator makes header clicks re-sort the items.
        sortedItemData.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedItemData);
        // The initial sort order holds only the hidden Best Jaccard column, so rows start by best
        // Jaccard, highest first.
        tableView.sort();
    }

    private void createTableColumns() {
        tableView.getColumns().setAll(createColumns());
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Removing before adding keeps a single listener however often Reset runs.
        tableView.getColumns().removeListener(columnOrderListener);
        tableView.getColumns().addListener(columnOrderListener);
        tableView.sort();
    }

    private List<TableColumn<ClusterItem, ?>> createColumns() {
        // Transposed so cxr[k] lists column cluster k's counts across all row clusters.
        double[][] cxr = Algebra.DEFAULT.transpose(new DenseDoubleMatrix2D(matrix)).toArray();
        return IntStream.range(0, dataColumns + 2).mapToObj(c -> createColumn(c, cxr)).collect(Collectors.toList());
    }

    /**
     * Column 0 shows cluster ids, columns 1 to dataColumns show column clusters in colList order,
     * and the last column holds the row's best Jaccard.
     */
    private TableColumn<ClusterItem, ?> createColumn(final int c, final double[][] cxr) {
        String colName;
        TableColumn<ClusterItem, ?> clusterItemTableColumn;
        if (c == 0) {
            colName = CLUSTER;
            TableColumn<ClusterItem, Integer> col = new TableColumn<>();
            col.setSortable(true);
            col.setSortType(TableColumn.SortType.ASCENDING);
            col.setCellFactory(tableColumn -> new ClusterIDCell());
            col.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getId()));
            col.setReorderable(false);
            clusterItemTableColumn = col;
        } else {
            TableColumn<ClusterItem, Double> col = new TableColumn<>();
            col.setSortable(true);
            col.setSortType(TableColumn.SortType.DESCENDING);
            if (c == dataColumns + 1) {
                colName = BEST_JACCARD;
                col.setResizable(false);
                col.prefWidthProperty().setValue(36);
                col.setVisible(false);
                // Hidden but first in the sort order, so it sets the default row order.
                tableView.getSortOrder().add(col);
            } else {
                // Header is the 1-based original cluster number: with source indices [1, 2, 0],
                // data columns are named "2", "3", "1".
                colName = Integer.valueOf(1 + colList.getSourceIndex(c - 1)).toString();
                // A column stays hidden when the floored values in its column cluster's cxr row
                // sum to zero. Columns whose source index is at or beyond cxr.length keep the
                // default visibility.
                int srcCol = colList.getSourceIndex(c - 1);
                if (srcCol < cxr.length) {
                    // For example, counts 0.4 and 0.3 floor to 0 and 0, so the column hides, while
                    // 2.0 and 0.5 give 2, so it shows.
                    col.setVisible(DoubleStream.of(cxr[srcCol]).mapToInt(d -> (int) Math.floor(d)).sum() > 0);
                }
            }
            // Clicking a non-empty cell only logs it; cindex is the displayed position less the id
            // column, so after reordering it can differ from c.
            col.setCellFactory(tableColumn -> {
                final ClusterTableCell cell = new ClusterTableCell(c);
                cell.setOnMouseClicked(e -> {
                    if (!cell.isEmpty()) {
                        TableColumn<ClusterItem, Double> currentCol = (TableColumn<ClusterItem, Double>) cell.tableColumnProperty().getValue();
                        int colIndex = cell.getTableView().getColumns().indexOf(currentCol);
                        int cindex = colIndex - 1;
                        int row = cell.getTableRow().getIndex();
                        TablePosition<ClusterItem, ?> tablePosition = tableView.getSelectionModel().getSelectedCells().get(0);
                        System.out.println("Clicked on row " + row + " col " + cindex + " cell val " + cell.getItem() + " position " + tablePosition.toString());
                    }
                });
                return cell;
            });
            // Every value is read by the original number c, which matches the layout of the
            // ClusterItem lists.
            col.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().getValue(c)));
            clusterItemTableColumn = col;
        }
        clusterItemTableColumn.setText(colName);
        clusterItemTableColumn.setId(colName);
        // The user data keeps c after the user reorders columns; the export reads it to choose
        // what to write.
        clusterItemTableColumn.setUserData(c);
        return clusterItemTableColumn;
    } // createColumn

    /**
     * Debug dump of the transposed counts, floored, one 1-based line per column cluster.
     */
    private void printMatrix(final double[][] cxr) {
        StringBuilder sb = new StringBuilder("cxr matrix:\n");
        for (int i = 0; i < cxr.length; i++) {
            sb.append("col ").append(i + 1).append("::").append(" ");
            for (int j = 0; j < cxr[0].length; j++) {
                sb.append((int) Math.floor(cxr[i][j])).append(",");
            }
            sb.append("\n");
        }
        System.out.println(sb);
    }

    /**
     * Builds one ClusterItem per row cluster, with params, ratio and fmeasure lists whose position
     * c holds table column c's value.
     */
    private ObservableList<ClusterItem> getClusterItemData() {
        ObservableList<ClusterItem> clusterItemList = FXCollections.observableArrayList();
        // forEachOrdered adds items in row order, so list position equals row index, which cells
        // rely on through getSourceIndex.
        IntStream.range(0, this.dataRows).parallel().forEachOrdered(row -> {
            Cluster cluster = compareClusters.getRowDataSet().getClusters().get(row);
            ClusterItem clusterItem = new ClusterItem(cluster);
            if (Objects.nonNull(cluster.getPopName())) {
                // Label is set only when a population name exists, and is that name or the cluster
                // label depending on isUsePopName.
                clusterItem.setLabel(cluster.isUsePopName() ? cluster.getPopName() : cluster.getLabel());
            }
            clusterItem.setId(1 + row);
            // Cleared so position 0 of params is the id placeholder added below.
            clusterItem.getParams().clear();

            for (int colIndex = 0; colIndex < this.dataColumns + 2; colIndex++) {
                // Column 0 stores the 1-based row number, with zero placeholders in the ratio and
                // F-measure lists.
                if (colIndex == 0) {
                    int val = row + 1;
                    clusterItem.getParams().add((double) val);
                    clusterItem.getRatio().add(0.0);
                    clusterItem.getFmeasure().add(0.0);
                } else if (colIndex < this.dataColumns + 1) {
                    int ci = colList.getSourceIndex(colIndex - 1);
                    double events = matrix[row][ci];
                    // Jaccard index from distance, e.g. distance 0.25 gives ratio 0.75.
                    double ratio = 1.0 - compareClusters.getJaccardDistance()[row][ci];
                    clusterItem.getRatio().add(ratio);
                    clusterItem.getParams().add(events);
                    clusterItem.getFmeasure().add(this.fmmatrix[row][ci]);
                } else {
                    clusterItem.getParams().add(compareClusters.getRowJaccards().get(row));
                    clusterItem.setValue(compareClusters.getRowJaccards().get(row));
                    clusterItem.setRaw(compareClusters.getRowJaccards().get(row));
                }
            }
            clusterItemList.add(clusterItem);
        });
        return clusterItemList;
    }

    public SortedList<Double> getColList() {
        return colList;
    }

    public TableView<ClusterItem> getTableView() {
        return tableView;
    }

    public HashMap<Integer, Integer> getHungarianMap() {
        return HungarianMap;
    }

    /**
     * Clears the canvas to white, paints the palette strip at (2, 20), outlines it and labels it
     * Max at the top with Intersect below.
     */
    private void drawLegend() {
        legendCanvas.setHeight(150);
        GraphicsContext gc = legendCanvas.getGraphicsContext2D();
        gc.clearRect(0, 0, legendCanvas.getWidth(), legendCanvas.getHeight());
        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, legendCanvas.getWidth(), legendCanvas.getHeight());
        // 32 by 132 pixel strip; fillLegend paints only x 1 to 11 and y 0 to 127.
        gc.drawImage(fillLegend(new WritableImage(32, 132)), 2.0, 20.0);
        gc.setStroke(Color.BLACK);
        gc.setFill(Color.BLACK);
        gc.setLineWidth(1.0);
        // Half-pixel offsets place the 1-pixel outline on whole pixels around the 12 by 128
        // painted area.
        gc.strokeRect(2.5, 20.5, 12.0, 128.0);
        gc.setFont(Font.font("System", FontWeight.NORMAL, 8.0));
        gc.fillText(INTERSECT, 2.5, 16.5);
        gc.fillText(MAX, 2.5, 8.5);
    }

    private WritableImage fillLegend(final WritableImage legend) {
        final PixelWriter legendWriter = legend.getPixelWriter();
        int i = 0;
        // With 132 high and 64 steps, each colour is (132 - 4) / 64 = 2 pixels tall.
        int pixHeight = (int) (legend.getHeight() - 4.0) / PALETTE_SIZE;
        for (Color color : PALETTE) {
            for (int ix = 1; ix < 12; ix++) {
                // The i-th colour starts at y = 2 * (63 - i): colour 0 at y 126, colour 63 at y 0,
                // so high ratios are on top.
                int iy = pixHeight * Math.max(0, PALETTE_SIZE - 1 - i);
                for (int j = 0; j < pixHeight; j++) {
                    legendWriter.setColor(ix, iy + j, color);
                }
            }
            i++;
        }
        return legend;
    }

    /**
     * Adds the Copy Image and Copy Data items to the FXML menu button.
     */
    private void createOptionsMenu(final HBox root) {
        menuButton = (MenuButton) root.lookup(MENU_BUTTON);
        MenuItem copyItem = new MenuItem(COPY_IMAGE);
        copyItem.setOnAction(event -> {
            // The menu button is hidden during the snapshot so it is not in the copied image, then
            // shown again.
            root.lookup(MENU_BUTTON).setVisible(false);
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final WritableImage image = root.snapshot(new SnapshotParameters(), null);
            final ClipboardContent cc = new ClipboardContent();
            cc.putImage(image);
            clipboard.setContent(cc);
            root.lookup(MENU_BUTTON).setVisible(true);
        });
        menuButton.getItems().add(copyItem);
        MenuItem copyTextItem = new MenuItem(COPY_DATA);
        copyTextItem.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(getTableContentAsText());
            clipboard.setContent(content);
        });
        menuButton.getItems().add(copyTextItem);
    }

    private String getTableContentAsText() {
        StringBuilder sb = new StringBuilder(title.getText()).append("\n");
        // Only visible columns are exported; each value is read by the column's original number,
        // kept in its user data, so exportValue can branch on that number.
        List<Integer> visibleIndices = tableView.getVisibleLeafColumns().stream().map(column -> tableView.getColumns().indexOf(column)).collect(Collectors.toList());
        // Header line joins the ids of the visible columns with commas; with no visible columns it
        // is a single comma.
        sb.append(visibleIndices.stream().filter(Objects::nonNull).map(ind -> tableView.getColumns().get(ind).getId()).reduce((header1, header2) -> header1 + "," + header2).orElse(",")).append("\n");
        // Rows follow the table's current sort order, one comma-joined line per item.
        tableView.getItems().stream().filter(Objects::nonNull).forEach(item -> sb.append(visibleIndices.stream().map(index -> exportValue(item, (Integer) tableView.getColumns().get(index).getUserData())).reduce((cluster1, cluster2) -> cluster1 + "," + cluster2).orElse(",")).append("\n"));
        return sb.toString();
    }

    /**
     * Column 0 writes the row label or the 1-based index; other columns follow the selected mode:
     * Jaccard ratio or F-measure to three decimals, or events to one.
     */
    private String exportValue(final ClusterItem item, final int index) {

        // Each value is wrapped in double quotes, so labels with commas stay one field.
        final StringBuilder text = new StringBuilder("\"");
        if (index == 0) {
            text.append(item.getUseLabel() ? getRowLabel(item) : Config.df0.format(item.getIndex() + 1));
        } else if (index > this.dataColumns + 1) {
            text.append(Config.df3.format(item.getRaw()));
        } else if (jaccard) {
            text.append(Config.df3.format(item.getRatio(index)));
        } else if (fMeasure) {
            text.append(Config.df3.format(item.getFMeasure(index)));
        } else {
            text.append(Config.df1.format(item.getParam(index)));
        }
        text.append("\"");
        return text.toString();
    }

    /**
     * An inner class, so cells read the panel's current mode flags, sorted rows and Hungarian map
     * whenever they update.
     */
    public class ClusterTableCell extends TableCell<ClusterItem, Double> {
        protected static final String FX_PADDING = "-fx-padding: 0.0em;  -fx-background-insets: 0 0 0 0; ";
        protected static final String FX_ALIGNMENT_BESTJACCARD_CELL = "-fx-alignment: CENTER; -fx-background-color: derive(whitesmoke ,-3%); -fx-text-fill: black;";
        protected static final String INNER_COLOR_BLACK = "-fx-text-inner-color: black;";
        protected static final String INNER_COLOR_WHITE = "-fx-text-inner-color: white;";
        protected static final String CENTER_FX_BACKGROUND_COLOR = "-fx-alignment: CENTER; -fx-background-color: '";
        protected static final String ENDSTR = "';";
        protected static final String CELL_BORDER_HIGHLIGHT = "-fx-font-style:italic; -fx-font-weight: bold;-fx-border-color: red;-fx-table-cell-border-color:red;";
        protected static final String CELL_BORDER_COLOR_SIENNA = "-fx-font-style:italic; -fx-font-weight: bold;-fx-border-color: sienna;-fx-table-cell-border-color:sienna;";
        protected static final String MATCHED_1 = " matched to Col Cluster ";
        protected static final String MATCHING_ALGORITHM = " by Hungarian Maximum Matching Algorithm";
        protected static final String JACCARD_INDEX = " Jaccard Index ";
        protected static final String F_MEASURE = " F-Measure ";

        /**
         * The table column number c given by createColumn, used to index the ClusterItem lists.
         */
        private final int colIndex;

        public ClusterTableCell(final int index) {
            this.colIndex = index;
        }

        @Override
        protected void updateItem(final Double item, final boolean empty) {
            super.updateItem(item, empty);
            this.setGraphic(null);
            if (!empty && item != null) {
                try {
                    TableColumn<ClusterItem, Double> currentCol = (TableColumn<ClusterItem, Double>) this.tableColumnProperty().getValue();
                    // Translates the displayed row to the unsorted item position, which equals the
                    // row cluster index.
                    int sourceIndex = sortedItemData.getSourceIndex(getTableRow().getIndex());
                    int colData = colIndex - 1;
                    StringBuilder styleBuffer = new StringBuilder(FX_PADDING);
                    ClusterItem clusterItem = (ClusterItem) getTableRow().getItem();
                    // Data columns have colData from 0 to dataColumns - 1; otherwise this is the
                    // Best Jaccard column.
                    if (colData >= 0 && colData < dataColumns) {
                       try {
                           updateIntersectCol(sourceIndex, styleBuffer, clusterItem);
                       } catch (ArrayIndexOutOfBoundsException e) {
                           e.printStackTrace();
                       }
                    } else {
                        // right hand side column
                        styleBuffer.append(clusterItem.isHighLighted() ? CELL_BORDER_HIGHLIGHT : FX_ALIGNMENT_BESTJACCARD_CELL);
                        this.setText(Config.df3.format(compareClusters.getRowJaccards().get(sourceIndex)));
                        final Tooltip tooltip = new Tooltip(currentCol.getId() + JACCARD_INDEX + Config.df3.format(compareClusters.getRowJaccards().get(sourceIndex)));
                        this.setTooltip(tooltip);
                    }
                    // Style always starts with zero padding and insets, then adds colour and
                    // border parts.
                    this.setStyle(styleBuffer.toString());
                } catch (NullPointerException ignored) {
                }
            } else {
                // Empty rows clear text and tooltip so recycled cells show nothing stale.
                this.setText(null);
                this.setTooltip(null);
            }
        } // updateItem

        /**
         * Sets text by mode, colours the background by the Jaccard ratio whatever the mode, and
         * outlines the Hungarian match.
         */
        private void updateIntersectCol(final int sourceIndex, final StringBuilder styleBuffer, final ClusterItem clusterItem) {
            try {
                int dataIndex = colIndex - 1;
                // Truncates the ratio onto the palette: with 64 colours, 0.5 gives 31 and 1.0
                // gives 63.
                int colorIndex = (int) (clusterItem.getRatio(colIndex) * (PALETTE.length - 1));
                StringBuilder tt = new StringBuilder("Row Cluster ").append(sourceIndex + 1).append(" Node value ").append(Config.df3.format(clusterItem.getValue(colIndex)));
                if (jaccard) {
                    double value = clusterItem.getRatio(colIndex);
                    // Zero values show as blank so sparse tables stay readable.
                    this.setText(value > 0.0 ? Config.df3.format(value) : null);
                    tt.append(JACCARD_INDEX).append(Config.df3.format(value));
                } else if (fMeasure) {
                    double value = clusterItem.getFMeasure(colIndex);
                    this.setText(value > 0.0 ? Config.df3.format(value) : null);
                    tt.append(F_MEASURE).append(Config.df3.format(value));
                } else {
                    // Event counts show with one decimal and blank at zero; the tooltip then
                    // carries only the node value.
                    this.setText(clusterItem.getParam(colIndex) > 0.0 ? Config.df1.format(clusterItem.getParam(colIndex)) : null);
                }
                int colHI = HungarianMap.get(sourceIndex);
                // Highlights only when matching is on and this column's original cluster is the
                // row's matched cluster.
                if (matchedCheckBox.isSelected() && colHI >= 0 && colHI == colList.getSourceIndex(dataIndex)) {
                    tt.append(highlightCell(styleBuffer, dataIndex, colorIndex));
                } else {
                    // Unmatched cells get only the palette background; the colour's string form
                    // goes inside the quotes.
                    styleBuffer.append(CENTER_FX_BACKGROUND_COLOR).append(PALETTE[colorIndex]).append(ENDSTR);
                }
                Tooltip tooltip = new Tooltip(tt.toString());
                this.setTooltip(tooltip);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Adds the palette background, a sienna border, and black text on light colours
         * (brightness above 0.75) or white text otherwise; returns the tooltip suffix naming the
         * matched cluster.
         */
        private String highlightCell(final StringBuilder styleBuffer, final int dataIndex, final int colorIndex) {
            String textColor = GradientFX.brightness(PALETTE[colorIndex]) > 0.75 ? INNER_COLOR_BLACK : INNER_COLOR_WHITE;
            styleBuffer.append(CENTER_FX_BACKGROUND_COLOR).append(PALETTE[colorIndex]).append(ENDSTR).append(CELL_BORDER_COLOR_SIENNA).append(textColor);
            return MATCHED_1 + (1 + colList.getSourceIndex(dataIndex)) + MATCHING_ALGORITHM;
        }

    } // class ClusterTableCell

    /**
     * Static, since it reads only its row's ClusterItem and the static getRowLabel.
     */
    public static class ClusterIDCell extends TableCell<ClusterItem, Integer> {
        protected static final String FX_IDCELL_COLOR = "-fx-padding: 0.0em; -fx-background-insets: 0 0 0 0; -fx-alignment: CENTER; -fx-background-color: '";
        protected static final String FX_TEXT_FILL_BLACK = "'; -fx-text-fill: black;";

        @Override
        protected void updateItem(final Integer item, final boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                try {
                    ClusterItem cell = (ClusterItem) getTableRow().getItem();
                    // Shows the label when useLabel is set, else the numeric id; the tooltip adds
                    // the parent prefix.
                    this.setText(cell.getUseLabel() ? cell.getLabel() : Integer.toString(cell.getId()));
                    if (Objects.nonNull(cell.getLabel())) {
                        this.setTooltip(new Tooltip(getRowLabel(cell)));
                    }
                    this.setStyle(FX_IDCELL_COLOR + Color.GHOSTWHITE + FX_TEXT_FILL_BLACK);
                } catch (NullPointerException ignored) {
                }
            } else {
                // Clears empty or recycled cells, as ClusterTableCell does.
                this.setText(null);
                this.setTooltip(null);
            }
        }
    }
}
