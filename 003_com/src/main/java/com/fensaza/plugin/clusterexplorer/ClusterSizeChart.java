/*
 * Draws one stacked bar per cluster for the current node, a coloured population segment under a
 * red outlier segment, and lets the user select clusters by clicking bars. initFX builds the scene
 * from FXML, then createSeriesFromClusters fills both series and onUpdateSeriesFunctions binds
 * hover and press handlers to the bar nodes; the handlers go on data that must already exist, so
 * that order is required. updateClusters later recomputes heights, colours and tooltips from the
 * node's membership bitset. Clicks and clipboard copies run as Tasks on a shared pool, and their
 * results come back to the FX thread and then go to Swing through invokeLater.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.nodes.PopNode;

import java.awt.Color;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.Glow;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

public class ClusterSizeChart extends ClusterFXPanel {

    public static final String BARCHART_FXML = "/Barchart.fxml";
    /**
     * Gap in pixels between category bars, passed to setCategoryGap.
     */
    private static final double GAP = 3.5;
    public static final String EVENTS = "Events";
    public static final String BARCHART_CSS = "barchart.css";
    public static final String POPULATIONS = "Cluster Populations";
    public static final String OUTLIERS = "Outliers";
    /**
     * Prefix and suffix wrapped around a JavaFX colour's string form to build a bar-fill style
     * rule.
     */
    public static final String FX_BAR_FILL = "-fx-bar-fill: '";
    public static final String FX_BAR_END = "'; ";
    public static final String CLUSTER = "Cluster ";
    /**
     * Substring that updateSeries uses to tell the population series, named Cluster Populations,
     * from the outlier series.
     */
    public static final String POP = "Pop";

    public static final String COPY_TO_CLIPBOARD = "Copy Content";
    public static final String COPY_IMAGE_TO_CLIPBOARD = "Copy Image";
    private static final Glow glow = new Glow(0.8);
    protected static final String NODE = "Node: ";
    public static final String PCENT = " (%)";
    public static final String LPAREN = " (";
    public static final String RPAREN = ")";
    /**
     * Static, so every instance shares the last loaded FXML root; each initFX call overwrites it.
     */
    private static VBox root;
    private final DisplayEngine displayEngine;
    private XYChart.Series<String, Number> clusterSeries;
    private XYChart.Series<String, Number> outlierSeries;
    /**
     * Set at the end of initFX; until then updateClusters leaves the chart title untouched.
     */
    private boolean init = false;
    /**
     * When true, bar heights are percentages of the node's event count rather than raw event
     * counts; it starts true.
     */
    private boolean normalized;
    private StackedBarChart<String, Number> stackedBarChart = null;
    private ContextMenu menu;

    public ClusterSizeChart(DisplayEngine displayEngine) {
        this.displayEngine = displayEngine;
        this.setDisplayType(Config.FXDisplayType.BAR);
        this.normalized = true;
    }

    /**
     * Must run on the FX thread before any update call, because stackedBarChart and both series
     * stay null until it has run.
     */
    public void initFX() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(BARCHART_FXML));
        try {
            root = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }

        stackedBarChart = (StackedBarChart<String, Number>) root.lookup("#stackedBarChart");
        stackedBarChart.setCategoryGap(GAP);
        stackedBarChart.setLegendVisible(false);
        stackedBarChart.setTitle(NODE + displayEngine.getNode().getName() + LPAREN + displayEngine.getNode().getCount() + RPAREN);

        CheckBox normalize = (CheckBox) root.lookup("#normalizedCheckBox");
        normalize.setSelected(normalized);

        // Toggling the checkbox rebuilds both series at the new scale and rebinds handlers to the
        // fresh bar nodes, since the old nodes left with the old series. It then recolours the
        // bars and relabels the y axis.
        normalize.selectedProperty().addListener((observable, oldValue, newValue) -> {
            normalized = newValue;
            Platform.runLater(() -> {
                createSeriesFromClusters(displayEngine.getClusters());
                onUpdateSeriesFunctions();
                updateClusters(displayEngine.getNode(), displayEngine.getClusters());
                stackedBarChart.getYAxis().setLabel(normalized ? EVENTS + PCENT : EVENTS);
            });
        });

        final Scene scene = new Scene(root, 480, 400);
        final URL tableCSS = getClass().getClassLoader().getResource(BARCHART_CSS);
        // Spaces in the resource path are escaped as %20 so the stylesheet URL resolves; a missing
        // stylesheet throws here.
        scene.getStylesheets().add(Objects.requireNonNull(tableCSS).toExternalForm().replace(" ", "%20"));
        createSeriesFromClusters(displayEngine.getClusters());
        createPopupMenu();
        setScene(scene);

        // A right click opens the copy menu; any other press with more than one click selects all
        // clusters on the Swing thread.
        stackedBarChart.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                menu.show(stackedBarChart, mouseEvent.getScreenX(), mouseEvent.getScreenY());
            }
            // double click will select all clusters!
            else if (mouseEvent.getClickCount() > 1) {
                SwingUtilities.invokeLater(displayEngine::selectAllClusters);
            }
        });

        onUpdateSeriesFunctions();
        init = true;
    }


    // maps each cluster label to its index in the cluster series
    private final HashMap<String, Integer> clusterHashMap = new HashMap<>();

    /**
     * Rebuilds the label-to-index map in series order, so the first bar maps to 0, the second to 1
     * and so on. Each population bar gets a hover glow and a press handler that selects its
     * cluster, while outlier bars get only the glow. Must be called again whenever the series are
     * recreated.
     */
    public void onUpdateSeriesFunctions() {
        AtomicInteger i = new AtomicInteger(0);
        clusterHashMap.clear();
        clusterSeries.getData().forEach(d -> {
            Node n = d.getNode();    // need to look at data - not series.getNode
            updateChartNode(n);
            clusterHashMap.put((String) d.getXValue(), i.getAndIncrement());
            n.setOnMousePressed((MouseEvent e) -> handleMousePressed(d, e));
        });
        outlierSeries.getData().stream().map(XYChart.Data::getNode).forEach(this::updateChartNode);
    }

    private void updateChartNode(Node n) {
        // Clears any glow left over from an earlier binding.
        n.setEffect(null);
        n.setOnMouseEntered(event -> n.setEffect(glow));
        n.setOnMouseExited(event -> n.setEffect(null));
    }

    /**
     * Works out the new selection off the FX thread. On success, which runs on the FX thread, the
     * list is made read-only, the engine checks its selection state, and the repaint is sent to
     * Swing; on failure only a message is printed.
     */
    private void handleMousePressed(XYChart.Data<String, Number> data, MouseEvent e) {
        SeriesSelectionTask selectionTask = new SeriesSelectionTask(data, e);
        selectionTask.setOnSucceeded(event -> {
            List<Integer> list = Collections.unmodifiableList(selectionTask.getValue());
            displayEngine.checkSelectionState();
            SwingUtilities.invokeLater(() -> displayEngine.repaintSelectedClusters(this, list,true ,true));
        });
        selectionTask.setOnFailed(event -> System.out.println("Failed selection data " + data.getXValue() + " " + event.getTarget().getClass().getName() + " " + event));
        ClusterExplorer.CACHED_THREAD_POOL.submit(selectionTask);
    }

    /**
     * Replaces the chart's data with fresh population and outlier series, one point each per
     * cluster, in list order. Values are the total size and the size minus the clean size;
     * normalized, they become percentages of the node count. For example, size 250, clean size 200
     * and count 1000 give 25.0 and 5.0, or 250 and 50 when not normalized.
     */
    public void createSeriesFromClusters(List<Cluster> clusters) {
        ObservableList<XYChart.Series<String, Number>> seriesList = FXCollections.observableArrayList();
        clusterSeries = new XYChart.Series<>();
        clusterSeries.setName(POPULATIONS);
        outlierSeries = new XYChart.Series<>();
        outlierSeries.setName(OUTLIERS);

        PopNode node = displayEngine.getNode();
        clusters.forEach(cluster -> {
            double dvalue = normalized ? 100.0 * cluster.getSize() / node.getCount() : cluster.getSize();
            double ovalue = normalized ? 100.0 * (cluster.getSize() - cluster.getCleanSize()) / node.getCount() : cluster.getSize() - cluster.getCleanSize();
            clusterSeries.getData().add(new XYChart.Data(cluster.getLabel(), dvalue));
            outlierSeries.getData().add(new XYChart.Data(cluster.getLabel(), ovalue));
        });

        seriesList.add(clusterSeries);
        seriesList.add(outlierSeries);
        stackedBarChart.getData().clear();
        stackedBarChart.getData().setAll(seriesList);
    }

    /**
     * The title is refreshed only after initFX has run and when clusters is non-null; the series
     * are recomputed in every case.
     */
    public void updateClusters(PopNode node, List<Cluster> clusters) {
        if (init)
            if (Objects.nonNull(clusters))
                stackedBarChart.setTitle(NODE + node.getName() + LPAREN + node.getCount() + RPAREN);
        updateSeries(node, clusters);
    }


    /**
     * Recomputes each bar from the events that belong to the given node, pairing the i-th point of
     * every series with the i-th cluster; points beyond the cluster list are left unchanged.
     */
    private void updateSeries(PopNode node, List<Cluster> clusters) {
        // Bit n is set when event n is a member of node in this engine's data set.
        BitSet clrArray = displayEngine.getClusterDataSets().get(displayEngine.getId()).getPopulationMembershipResult().get(node);
        int count = displayEngine.getNode().getCount();
        stackedBarChart.getData().forEach(s -> {
            int index = 0;
            for (XYChart.Data<String, Number> d : s.getData()) {
                if (index < clusters.size()) {
                    Cluster cluster = clusters.get(index++);
                    double in = 0.0;
                    double out = 0.0;
                    // For cleaned clusters, each member event in the node counts as an outlier
                    // when its MD value exceeds the cluster's level, and as inside otherwise.
                    // Uncleaned clusters count every member in the node as inside and none as
                    // outliers.
                    if (cluster.isCleaned()) {
                        for (int i = 0; i < cluster.getEventID().size(); i++) {
                            if (clrArray.get(cluster.getEventID().get(i))) {
                                if (cluster.getMD()[i] > cluster.getMDLevel()) {
                                    out++;
                                } else
                                    in++;
                            }
                        }
                    } else {
                        in = cluster.getEventID().stream().mapToInt(v -> clrArray.get(v) ? 1 : 0).sum();
                    }
                    in = normalized ? 100.0 * in / count : in;
                    // Percentages use the engine's current node count: with count 1000, in 120
                    // becomes 12.0.
                    out = normalized ? 100.0 * out / count : out;
                    StringBuilder tip = new StringBuilder(CLUSTER + cluster.getLabel());
                    tip.append("::").append(cluster.getPopName());

                    d.setXValue(cluster.getLabel());
                    // Only the population series gets the in count and the cluster colour, or the
                    // off colour when unselected; AWT alpha 0 to 255 becomes JavaFX opacity 0 to
                    // 1, so 128 gives about 0.5.
                    if (s.getName().contains(POP)) {
                        Color awtColor = cluster.isSelected() ? cluster.getColor() : cluster.getOffColor();
                        int r = awtColor.getRed();
                        int g = awtColor.getGreen();
                        int b = awtColor.getBlue();
                        int a = awtColor.getAlpha();
                        double opacity = (double) a / 255.0;
                        javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(r, g, b, opacity);
                        d.setYValue(in);
                        d.getNode().setStyle(FX_BAR_FILL + fxColor + FX_BAR_END);
                    } else {
                        // Outlier segments are zero for uncleaned clusters and drawn in a fixed
                        // red, faded to 0.3 opacity when the cluster is not selected.
                        d.setYValue(cluster.isCleaned() ? out : 0.0);
                        javafx.scene.paint.Color fxColor = javafx.scene.paint.Color.rgb(252, 4, 16, cluster.isSelected() ? 1.0 : 0.3);
                        d.getNode().setStyle(FX_BAR_FILL + fxColor + FX_BAR_END);
                    }

                    // The tooltip reads Cluster, the label, ::, the population name, then the
                    // segment's value, with a percent sign when normalized.
                    String value = normalized ? Config.df2.format(d.getYValue()) + "%" : Config.df1.format(d.getYValue());
                    tip.append(",").append(" ").append(value);

                    tip.append(" ");
                    Tooltip t = new Tooltip(tip.toString());
                    Tooltip.install(d.getNode(), t);
                }
            }
        });
    }

    /**
     * Image copy is listed first, then content copy; both write to the system clipboard.
     */
    private void createPopupMenu() {
        menu = new ContextMenu();
        MenuItem copyItem = new MenuItem(COPY_TO_CLIPBOARD);
        final MenuItem copyImage = new MenuItem(COPY_IMAGE_TO_CLIPBOARD);
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        copyImage.setOnAction(event -> putImage(clipboard));
        copyItem.setOnAction(event -> putCSV(clipboard));
        menu.getItems().add(copyImage);
        menu.getItems().add(copyItem);
    }

    /**
     * Runs on the FX thread from the menu action and snapshots the chart as currently drawn.
     */
    private void putImage(Clipboard clipboard) {
        final ClipboardContent cc = new ClipboardContent();
        WritableImage image = stackedBarChart.snapshot(new SnapshotParameters(), null);
        cc.putImage(image);
        clipboard.setContent(cc);
    }

    /**
     * Builds the text on the pool and sets the clipboard in onSucceeded, which runs back on the FX
     * thread.
     */
    private void putCSV(Clipboard clipboard) {
        final GetCSVTask getCSV = new GetCSVTask();
        getCSV.setOnSucceeded(event -> {
            final ClipboardContent cc = new ClipboardContent();
            cc.putString(getCSV.getValue());
            clipboard.setContent(cc);
        });
        ClusterExplorer.CACHED_THREAD_POOL.submit(getCSV);
    }

    /**
     * Produces a node header row, a column header row, then one row per cluster with its size or
     * percentage and its outlier value. Rows pair the two series by index, which holds because
     * createSeriesFromClusters adds to both in step, and values are quoted so a formatted number
     * containing a comma stays one field.
     */
    class GetCSVTask extends Task<String> {
        @Override
        protected String call() {
            StringBuffer sb = new StringBuffer().append("Node:, ").append(displayEngine.getNode().getName()).append(" ").append(displayEngine.getNode().getCount()).append("\n");
            sb.append("Cluster, ").append(normalized ? "Fraction (%)" : "Size").append(", Outliers").append("\n");

            ObservableList<XYChart.Data<String, Number>> outlierList = outlierSeries.getData();
            ObservableList<XYChart.Data<String, Number>> clusterList = clusterSeries.getData();

            IntStream.range(0, clusterList.size()).forEach(i -> {
                sb.append(clusterList.get(i).getXValue()).append(",");
                String in, out;
                if (normalized) {
                    in = Config.df2.format(clusterList.get(i).getYValue());
                    out = Config.df2.format(outlierList.get(i).getYValue());
                } else {
                    in = Config.df1.format(clusterList.get(i).getYValue());
                    out = Config.df1.format(outlierList.get(i).getYValue());
                }
                sb.append("\"").append(in).append("\"").append(",");
                sb.append("\"").append(out).append("\"").append("\n");
            });
            return sb.toString();
        }
    }

    /**
     * Works out which cluster indexes are selected after a press on one bar, and sets the
     * clusters' selected flags to match.
     */
    private class SeriesSelectionTask extends Task<List<Integer>> {
        final XYChart.Data<String, Number> data;
        final MouseEvent e;

        SeriesSelectionTask(XYChart.Data<String, Number> data, MouseEvent e) {
            this.data = data;
            this.e = e;
        }

        @Override
        protected List<Integer> call() {
            // The index comes from the map built in onUpdateSeriesFunctions, keyed by the bar's
            // label.
            int selectedIndex = clusterHashMap.get(data.getXValue());
            List<Integer> list = new ArrayList<>();
            if (selectedIndex >= 0) {
                AtomicBoolean removed = new AtomicBoolean(false);
                // With Ctrl or Meta held, the click toggles: with [1, 3] selected, clicking 3
                // returns [1] and deselects cluster 3, while clicking 2 returns [1, 3, 2]. A plain
                // click deselects every cluster and returns only the clicked index, such as [2].
                if (e.isControlDown() | e.isMetaDown()) {
                    displayEngine.getSelectedIndexList().forEach(index -> {
                        if (selectedIndex != index)
                            list.add(index);
                        else
                            removed.set(true);
                    });
                } else {
                    displayEngine.getClusters().forEach(cluster -> cluster.setSelected(false));
                }
                displayEngine.getClusters().get(selectedIndex).setSelected(!removed.get());
                if (!removed.get())
                    list.add(selectedIndex);
            }
            return list;
        }
    }
}
