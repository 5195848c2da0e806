/*
 * Coordinates the views of the cluster data sets for one population node. It holds the index of
 * the current data set, the color tables and palettes, and the open views: the profile panel, the
 * heatmap, the size chart and the 2D plot windows. It keeps these views repainted when the
 * selection or the data changes. Construction runs setDisplayData, which builds the color tables,
 * maps display parameter names to sample parameters, pairs the plot axes, builds the draw list,
 * assigns cluster colors and computes per-cluster statistics on worker threads. Merge, undo, node
 * switching and export run as JavaFX Tasks on the application's cached thread pool, and their
 * success handlers return to the FX or Swing thread to refresh views. Cluster cycling and staged
 * plot creation are driven by java.util.Timer tasks.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.gui.FJFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Several fields are static (node, mapParIndex, paused, timerstate, showAxes, mapUtilities), so
 * each new instance overwrites values that the static accessors return to other classes.
 */
public class DisplayEngine {

    public static final String BIAXIAL_PLOT = "2D Plot";
    public static final String CLUSTER_SIZES = "Cluster Sizes";
    public static final String HEATMAP = "Heatmap";
    /**
     * Horizontal offset for new 2D plot windows; createHeatPanel replaces it with the heat panel's
     * scaled width.
     */
    protected int heatPanelWidth = 940;
    /**
     * The constructor overwrites this with a 256 or 352 pixel square, depending on screen width.
     */
    protected static Dimension defaultPlotsize = new Dimension(352, 352);
    protected static final String TOO_MANY_CLUSTERS_SELECTED_AT_ONCE = "Too many clusters selected at once.";
    protected static final String MERGE_WARNING = "Merge Warning";
    public static final String CYCLE_CLUSTERS = "cycleClusters";
    public static final String RESUME_CLUSTERS = "resumeClusters";
    /**
     * Processor count, used to cap the number of statistics worker threads.
     */
    public static int cores;
    /**
     * Current population node; setGlobalNode replaces it and reloads the statistics for its
     * membership.
     */
    public static PopNode node;
    /**
     * Maps a display parameter index (a position in parameterNames) to a sample parameter index.
     * addNewPlot opens no window for an axis that has no entry here.
     */
    public static  ConcurrentHashMap<Integer, Integer> mapParIndex;
    public static boolean useScale = true;
    public static ClusterExplorer application;
    /**
     * Set true by the cycle task when it selects its first cluster and false when the cycle
     * finishes; cycleClusters and cancelCycle cancel the old task only while it is true.
     */
    static boolean timerstate = false;
    static boolean paused = false;
    static boolean antiAlias = true;
    public static boolean showAxes = true;

    private final ClusterCleanUtilities clusterCleanUtilities;
    private final PopNode topNode;
    private final List<ClusterDataSet> clusterDataSets;
    private final ClusterProfilePanel clusterProfilePanel;
    private static MapUtilities mapUtilities;
    private final List<MapPanel> plotStages;
    private final ClusterFrame clusterFrame;
    /**
     * Position in cycleList of the next cluster to show; pauseClusters leaves it unchanged so that
     * resumeClusters continues from the same place.
     */
    private final AtomicInteger cindex = new AtomicInteger(0);
    /**
     * Number of default plots still to open; Init2DPlotsTimerTask decrements it, and addNewPlot
     * uses it to stagger window positions.
     */
    private final AtomicInteger countPlots = new AtomicInteger(0);
    private final List<String> selectedPlotMapList;
    /**
     * Each map holds up to two name-to-index entries, in insertion order, forming one x/y axis
     * pair.
     */
    private final ArrayList<Map<String, Integer>> PlotMapList;
    /**
     * Parameter indices used for cluster statistics and the profile tiles; updateOrder replaces
     * the list.
     */
    private List<Integer> drawList;
    private HeatMapFX heatPanel;
    private Color offColor;
    private boolean useRobust = false;
    private CopyOnWriteArrayList<Color> expressionLevel;
    private ClusterSizeChart barChart;
    private List<String> parameterNames;
    private CycleClustersTimerTask taskCycleClusters;
    private int id;
    private CopyOnWriteArrayList<Color[]> clusterPalette;
    private ArrayList<Color> colorTable;
    private ArrayList<Color> offTable;
    private HashMap<Integer, Integer> currentColorIndexMap;
    private Timer timer = null;
    private List<Cluster> cycleList;
    private boolean enableResolution;
    /**
     * When true, the next repaintFX from a caller other than the heat panel rebuilds the heat
     * table instead of only refreshing it.
     */
    private boolean recreateHeatMap = true;
    private boolean trackClusters = false;
    /**
     * -1 means unset while setMapIndicesAndDrawList runs; the constructor then clamps the values
     * to at least 0 and 1.
     */
    private int mapx = -1;
    private int mapy = -1;

    public DisplayEngine(ClusterExplorer app,
                         ClusterFrame clusterFrame,
                         PopNode node,
                         final List<ClusterDataSet> clusterDataSets,
                         List<String> selectedPlotMapList,
                         List<String> names) {
        // The static fields are set first because setDisplayData, via createMapHashMap, reads node
        // and fills mapParIndex.
        application = app;
        DisplayEngine.node = node;
        mapUtilities = new MapUtilities(this);
        cores = Runtime.getRuntime().availableProcessors();
        mapParIndex = new ConcurrentHashMap<>();

        // Screens narrower than 1920 pixels get a scale of 0.7, so the profile panel becomes
        // (int)504.0 by (int)246.4, which is 504 by 246.
        double scale = ClusterExplorer.screenSize.getWidth() < 1920.0 ? 0.7 : 1.0;
        Dimension size = new Dimension((int) (720.0 * scale), (int) (352.0 * scale));

        int psize = ClusterExplorer.screenSize.getWidth() < 1920.0 ? 256 : 352;
        defaultPlotsize = new Dimension(psize, psize);

        this.clusterCleanUtilities = new ClusterCleanUtilities(this);
        this.id = 0;
        this.clusterDataSets = clusterDataSets;
        this.topNode = node;
        this.clusterFrame = clusterFrame;

        this.selectedPlotMapList = new ArrayList<>(selectedPlotMapList);
        this.plotStages = Collections.synchronizedList(new ArrayList<>());
        this.PlotMapList = new ArrayList<>();

        // Needs clusterDataSets, selectedPlotMapList and PlotMapList, which are assigned above.
        // The profile panel is created afterwards.
        this.setDisplayData(names);
        this.clusterProfilePanel = new ClusterProfilePanel(this);
        this.clusterProfilePanel.setPreferredSize(size);
        this.clusterProfilePanel.setMinimumSize(new Dimension(200, 132));

        // If no selected name matched a parameter, mapx and mapy are still -1 and become 0 and 1,
        // the same axes that addNewPlot() uses.
        mapx = Math.max(0, mapx);
        mapy = Math.max(1, mapy);

        this.enableResolution = false;
    }

    static boolean isPaused() {
        return paused;
    }

    void toggleShowAxes(boolean state) {
        showAxes = state;
        clusterProfilePanel.repaint();
    }

    boolean isShowAxes() {
        return showAxes;
    }

    /**
     * The index must have an entry in mapParIndex, since the Integer it returns is unboxed to
     * choose the parameter.
     */
    public static Transform getParameterTransform(int index) {
        return node.getSample().getParameter(mapParIndex.get(index)).getTransform();
    }

    public static MapUtilities getMapUtilities() {
        return mapUtilities;
    }

    /**
     * Copies population names from the current set to every other set. For each other set,
     * CompareClusters gives a map from current cluster indices to matching cluster indices in that
     * set. An exception is printed, and any sets not yet processed are skipped.
     */
    public void mapPopNames() {
        try {
            ClusterDataSet currentSet = clusterDataSets.get(id);
            clusterDataSets.stream()
                    .filter(set -> !currentSet.getName().equals(set.getName()))
                    .forEach(set -> {
                        HashMap<Integer, Integer> map = new CompareClusters(this, currentSet, set).getNewMatchingClusterMap();

                        currentSet.getClusters().stream()
                                .filter(cluster -> Objects.nonNull(cluster.getPopName()))
                                .mapToInt(Cluster::getIndex)
                                .forEach(idx -> set.getClusters().get(map.get(idx))
                                        .setPopName(currentSet.getClusters().get(idx).getPopName()));

                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tables are sized to the largest cluster count of any set, so every set's cluster indices
     * fall inside them. createClusterPalette must run after the tables exist because it iterates
     * colorTable.
     */
    public void mapClusterColors() {
        AtomicInteger maxColors = new AtomicInteger(0);
        clusterDataSets.stream()
                .filter(dataSet -> dataSet.getnClusters() > maxColors.get())
                .forEach(dataSet -> maxColors.set(dataSet.getnClusters()));

        colorTable = Utilities.createColorCodeTable(maxColors.get(), 252);
        offTable = Utilities.createColorCodeTable(maxColors.get(), 42);
        createClusterPalette();
    }

    /**
     * The palette has one gradient per colorTable entry at the same index. Each gradient runs from
     * the color darkened twice, through the color and a brighter version, to a translucent copy
     * with alpha 176. expressionLevel is a separate blue-green-yellow-red gradient.
     */
    private void createClusterPalette() {
        Color blue = new Color(0, 0, 248, 232);
        Color green = new Color(0, 248, 0, 232);
        Color yellow = new Color(252, 252, 0, 232);
        Color red = new Color(252, 8, 0, 248);

        Color[] exp = {blue, green, yellow, red};
        clusterPalette = new CopyOnWriteArrayList<>();
        expressionLevel = new CopyOnWriteArrayList<>(Arrays.asList(Gradient.createMultiGradient(exp, 128)));

        colorTable.forEach(color -> {
            Color[] in = {
                    color.darker().darker(),
                    color.darker(),
                    color,
                    color.brighter(),
                    new Color(color.getRed(),
                            color.getGreen(),
                            color.getBlue(), 176)};
            clusterPalette.add(Gradient.createMultiGradient(in, 32));
        });
    }

    /**
     * Replaces one color index everywhere: the on and off tables (the off color has alpha 42),
     * every cluster in every set with that color index, and the palette gradient. setId(id) then
     * reloads the current set; because the index equals id, the mapped list is null and the
     * current selection is kept.
     */
    protected void updateColor(int index, Color color) {
        colorTable.set(index, color);
        offTable.set(index, new Color(color.getRed(), color.getGreen(), color.getBlue(), 42));
        clusterDataSets.forEach(dataSet -> dataSet.getClusters().stream()
                .filter(cluster -> cluster.getColorIndex() == index)
                .forEach(cluster -> cluster.setColors(index,colorTable.get(index), offTable.get(index))));
        Color bb = new Color(color.getRed(), color.getGreen(), color.getBlue(), 176);
        Color[] in = {color.darker().darker(),
                color.darker(),
                color,
                color.brighter(),
                bb};
        Color[] carray = Gradient.createMultiGradient(in, 32);
        clusterPalette.set(index, carray);
        setId(id);
    }

    /**
     * Runs on the FX thread. At least 3 clusters must stay unselected. For example, with 10
     * clusters, selecting 8 leaves 2 and shows the warning, while selecting 7 leaves 3 and merges.
     */
    public void mergeSelectedClusters() {
        Platform.runLater(() -> {
            List<Cluster> mergeList = getClusters()
                    .stream()
                    .filter(Cluster::isSelected)
                    .collect(Collectors.toList());

            if (getClusters().size() - mergeList.size() < 3) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setContentText(TOO_MANY_CLUSTERS_SELECTED_AT_ONCE);
                alert.setTitle(MERGE_WARNING);
                alert.initOwner(ClusterFrame.getControlPanelFX().getScene().getWindow());
                alert.show();
            } else {
                MergeClustersTask mergeClustersTask = new MergeClustersTask(
                        getClusters(), mergeList, drawList);

                MergeEvent mergeEvent = new MergeEvent(mergeList);

                // On success, the merged cluster is stored in a MergeEvent and recorded for
                // undoMerge, and the set's cluster count is updated. The size chart and heat table
                // are rebuilt, and then Swing re-applies the selection and export menu state.
                mergeClustersTask.setOnSucceeded(event -> {
                    mergeEvent.setMergedCluster((Cluster)mergeClustersTask.getValue());
                    clusterDataSets.get(id).getMergeEvents().add(mergeEvent);
                    clusterDataSets.get(id).setnClusters(getClusters().size());

                    if (Objects.nonNull(barChart)) rebuildSizeChart();
                    if (Objects.nonNull(heatPanel)) heatPanel.recreateTable();

                    SwingUtilities.invokeLater(() -> {
                        List<Integer> selectionList = new ArrayList<>();

                        getClusters()
                                .stream()
                                .filter(Cluster::isSelected)
                                .forEach(cluster -> selectionList.add(cluster.getIndex()));

                        this.repaintSelectedClusters(heatPanel, selectionList,false,true);
                        ClusterFrame.getExplorerMenuBar().getExportAllItem().setEnabled(ClusterExplorer.canExport);
                        ClusterFrame.getExplorerMenuBar().getExportModifiedItem().setEnabled(ClusterExplorer.canExport);
                    });
                });

                // The merge dialog is closed right after the task is submitted, without waiting
                // for the merge to finish.
                this.application.CACHED_THREAD_POOL.submit(mergeClustersTask);

                if (ExplorerMenuBar.getMergeDialog() != null && ExplorerMenuBar.getMergeDialog().isShowing()) {
                    ExplorerMenuBar.getMergeDialog().close();
                }
            }
        });
    }

    public ClusterCleanUtilities getClusterCleanUtilities() {
        return clusterCleanUtilities;
    }

    /**
     * The synchronized lock only covers queuing the FX runnable; the work itself runs on the FX
     * thread and the pool. At least one merge event must be recorded for the current set, because
     * the last one is taken.
     */
    public synchronized void undoMerge() {
        Platform.runLater(() -> {
            MergeEvent mergeEvent = this.clusterDataSets.get(id).getMergeEvents().getLast();
            UndoMergeTask undoMerge = new UndoMergeTask(mergeEvent);

            undoMerge.setOnSucceeded(event1 -> {

                if (Objects.nonNull(barChart)) rebuildSizeChart();
                if (Objects.nonNull(heatPanel)) {
                    heatPanel.getTableView().getSelectionModel().clearSelection();
                    heatPanel.recreateTable();
                }
                // This repaint passes heatPanel as the caller, so repaintFX only refreshes it; the
                // flag stays set until a repaint from another caller rebuilds the table.
                recreateHeatMap = true;
                repaintSelectedClusters(heatPanel, undoMerge.getValue(), true, true);

                if (clusterProfilePanel.isVisible()) {
                    SwingUtilities.invokeLater(clusterProfilePanel::repaint);
                }

            });

            this.application.CACHED_THREAD_POOL.submit(undoMerge);
        });
    }

    /**
     * In the code shown it is called only on the FX thread: from success handlers or through
     * Platform.runLater.
     */
    private void rebuildSizeChart() {
        barChart.createSeriesFromClusters(getClusters());
        barChart.updateClusters(node, getClusters());
        barChart.onUpdateSeriesFunctions();
    }

    /**
     * Returns null when there is one set, when index equals id, or when the comparison throws.
     * Otherwise it returns the indices in set index that match the current selection, dropping
     * unmatched ones. For example, selection {0,2} with map {0->3, 1->1} gives [3].
     */
    public List<Integer> getMappedSelectedIndices(int index) {
        List<Integer> mappedList = null;

        try {
            if (clusterDataSets.size() > 1 && index != id) {
                HashMap<Integer, Integer> map = new CompareClusters(this, clusterDataSets.get(id), clusterDataSets.get(index)).getNewMatchingClusterMap();
                List<Integer> selected = getClusters().stream().filter(Cluster::isSelected).mapToInt(Cluster::getIndex).boxed().collect(Collectors.toList());
                mappedList = selected.stream().filter(map::containsKey).mapToInt(map::get).boxed().collect(Collectors.toList());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mappedList;
    }

    public void createClusterSizes() {
        FJFrame barFrame = new FJFrame();

        barChart = new ClusterSizeChart(this);
        barFrame.getContentPane().add(barChart);
        // At a scale of 0.7 the chart is 350 by 301 pixels. It opens 4 pixels to the right of the
        // control frame.
        double scale = ClusterExplorer.screenSize.getWidth() < 1920.0 ? 0.7 : 1.0;
        Dimension size = new Dimension((int) (500.0 * scale), (int) (430.0 * scale));
        barChart.setPreferredSize(size);
        Point loc = ClusterFrame.getControlFrame().getLocation();
        loc.x += ClusterFrame.getControlFrame().getWidth() + 4;
        barFrame.setLocation(loc);
        barFrame.pack();
        barFrame.setTitle(CLUSTER_SIZES);
        barFrame.setVisible(true);

        barFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                // Setting barChart to null makes repaintFX and the merge and undo handlers skip
                // the chart, and the button is re-enabled.
                barChart = null;
                Platform.runLater(() -> ControlPanelFX.disableBarChartButton(false));
            }
        });

        barFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // initFX runs on the FX thread after the frame has been shown. The button stays disabled
        // while the chart is open.
        Platform.runLater(() -> {
            this.barChart.initFX();
            ControlPanelFX.disableBarChartButton(true);
            this.barChart.updateClusters(node, getClusters());
        });
    }

    public void createHeatPanel() {
        FJFrame heatFrame = new FJFrame();
        heatPanel = new HeatMapFX(this);
        heatFrame.getContentPane().add(heatPanel, BorderLayout.CENTER);
        double scale = ClusterExplorer.screenSize.getWidth() < 1920.0 ? 0.7 : 1.0;
        Dimension hsize = new Dimension((int) (940.0 * scale), (int) (425.0 * scale));
        heatPanel.setPreferredSize(hsize);
        // Storing the scaled width moves where addNewPlot places later plot windows.
        heatPanelWidth = hsize.width;
        Point loc = clusterFrame.getLocationOnScreen();
        Dimension size = clusterFrame.getSize();
        // The heatmap opens directly below the cluster frame.
        loc.y += (int) size.getHeight();
        heatFrame.setLocation(loc);
        heatFrame.pack();
        heatFrame.setTitle(HEATMAP);

        heatFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                Platform.runLater(() -> ControlPanelFX.disableHeatmapButton(false));
            }

            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                // Setting heatPanel to null makes repaintFX and the task handlers skip the table.
                heatPanel = null;
            }
        });

        heatFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        heatFrame.setVisible(true);
        recreateHeatMap = false;
    }

    public void initDefault2DPlots() {
        Platform.runLater(() -> {
            ControlPanelFX.progressBar.setProgress(0.4);
            ControlPanelFX.progressIndicator.setProgress(0.4);
        });

        // The count starts at the number of axis pairs; each timer step then opens one plot.
        countPlots.set(this.PlotMapList.size());
        init2DFrames();
    }


    /**
     * Each call makes a one-shot Timer that runs Init2DPlotsTimerTask after 50 ms and cancels
     * itself in finally, so its thread ends. The task calls this method again, so plots open one
     * per 50 ms until the count runs out. The local timer variable shadows the cycling timer field
     * and leaves it untouched.
     */
    public void init2DFrames() {
        try {
            if (Objects.nonNull(PlotMapList)) {
                Init2DPlotsTimerTask init2DPlotsTimerTask = new Init2DPlotsTimerTask();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            init2DPlotsTimerTask.run();
                        } finally {
                            timer.cancel();
                        }
                    }
                }, 50);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public int[] getSelectedIndices() {
        return getClusters().stream().filter(Cluster::isSelected).mapToInt(Cluster::getIndex).toArray();
    }

    public List<Integer> getSelectedIndexList() {
        return Collections.unmodifiableList(getClusters().stream().filter(Cluster::isSelected).mapToInt(Cluster::getIndex).boxed().collect(Collectors.toList()));
    }

    /**
     * When gated, the list is ignored and the gate worker decides the selection. Otherwise exactly
     * the clusters whose index is in the list become selected, so the list must not be null.
     */
    public void repaintSelectedClusters(JFXPanel src, List<Integer> list, boolean quick, boolean include2D) {
        if (isGated()) {
            getClusterProfilePanel().startNewGateWorker();
        } else {
            getClusters().forEach(cluster -> cluster.setSelected(list.contains(cluster.getIndex())));
            this.repaintMaps(src, quick, include2D);
        }
    }

    /**
     * Takes a snapshot of the selected clusters as cycleList and restarts from the first one. Any
     * old timer is cancelled, and a new one selects the next cluster after 100 ms and then every
     * period ms.
     */
    protected void cycleClusters(long period) {

        cindex.set(0);
        cycleList = getClusters().stream()
                .filter(Cluster::isSelected)
                .collect(Collectors.toList());

        if (Objects.nonNull(taskCycleClusters) && timerstate) {
            taskCycleClusters.cancel();
        }

        paused = false;
        taskCycleClusters = new CycleClustersTimerTask();
        if (Objects.nonNull(timer)) timer.cancel();
        timer = new Timer(CYCLE_CLUSTERS);
        timer.scheduleAtFixedRate(taskCycleClusters, 100, period);
    }

    /**
     * Expects a running cycle, since timer and taskCycleClusters are dereferenced. cindex is kept
     * for resumeClusters.
     */
    protected void pauseClusters() {
        timer.cancel();
        timer = null;
        paused = true;
        taskCycleClusters.cancel();
    }

    /**
     * Starts at once (delay 0) from the current cindex over the same cycleList. The timer's name
     * includes that index.
     */
    protected void resumeClusters(long period) {
        timer = new Timer(RESUME_CLUSTERS + cindex.get());
        paused = false;
        taskCycleClusters = new CycleClustersTimerTask();
        timer.scheduleAtFixedRate(taskCycleClusters, 0, period);
    }

    private void endCycle(List<Cluster> list) {
        taskCycleClusters = null;
        // In the ungated branch, selectAllClusters then selects every cluster, replacing the
        // selection restored here from the list.
        getClusters().forEach(cluster -> cluster.setSelected(list.contains(cluster)));

        if (isGated()) {
            getClusterProfilePanel().startNewGateWorker();
        } else {
            this.selectAllClusters();
        }

        this.repaintMaps(null, false, true);
        Platform.runLater(ControlPanelFX::setToPlay);
    }

    /**
     * Acts only after the cycle has shown at least one cluster (timerstate). Cancelling and ending
     * run on the Swing thread.
     */
    protected void cancelCycle() {
        if (Objects.nonNull(taskCycleClusters) && timerstate) {
            SwingUtilities.invokeLater(() -> {
                taskCycleClusters.cancel();
                this.endCycle(cycleList);
            });
        }
    }

    public ClusterFrame getClusterFrame() {
        return clusterFrame;
    }

    public void setDataToNode(boolean newDataSet, List<Integer> list) {
        Platform.runLater(() -> {
            // A null list means keep the current selection; the snapshot is taken on the FX thread
            // before the task starts.
            List<Integer> selected = Objects.isNull(list) ? getClusters()
                    .stream()
                    .filter(Cluster::isSelected)
                    .mapToInt(Cluster::getIndex)
                    .boxed()
                    .collect(Collectors.toList()) : list;

            SetDataToNodeTask setDataToNodeTask = new SetDataToNodeTask(node, newDataSet);
            // After the task succeeds, the selection is re-applied and every view is repainted on
            // the Swing thread.
            setDataToNodeTask.setOnSucceeded(event -> SwingUtilities.invokeLater(() -> repaintSelectedClusters(heatPanel, selected,false, true)));
            this.application.CACHED_THREAD_POOL.submit(setDataToNodeTask);
        });
    }

    public boolean isNodePopupAvailable() {
        if (Objects.isNull(ControlPanelFX.nodePopup)) return true;
        return !ControlPanelFX.nodePopup.isShowing();
    }

    public boolean isEnableResolution() {
        return enableResolution;
    }

    public void setEnableResolution(boolean enableResolution) {
        this.enableResolution = enableResolution;
    }

    public void setRecreateHeatMap(boolean recreateHeatMap) {
        this.recreateHeatMap = recreateHeatMap;
    }

    public void addNewPlot() {
        addNewPlot(0, 1, defaultPlotsize);
    }

    /**
     * Windows open right of the heat panel width plus 8 and below the control frame, stepped 50
     * pixels per plot. With 3 pairs, the default plots get steps 3-2-1=0, 1 and 2. The count ends
     * at -1, so a later manual plot gets step 3, which is 150 pixels.
     */
    public void addNewPlot(int ix, int iy, Dimension size) {
        double x = clusterFrame.getX() + heatPanelWidth + 8;
        double y = clusterFrame.getY() + ClusterFrame.getControlFrame().getHeight();
        y += 50 * (PlotMapList.size() - countPlots.get() - 1);
        x += 50 * (PlotMapList.size() - countPlots.get() - 1);

        if (!(Objects.isNull(mapParIndex.get(ix)) || Objects.isNull(mapParIndex.get(iy)))) {
            MapPanel mapPanel = new MapPanel(this, ix, iy);
            FJFrame mapFrame = new FJFrame();
            mapFrame.getContentPane().add(mapPanel, BorderLayout.CENTER);
            mapFrame.setLocation((int) x, (int) y);
            mapFrame.setMinimumSize(new Dimension(250,260));
            mapPanel.setPreferredSize(size);
            mapFrame.pack();
            mapFrame.setTitle(BIAXIAL_PLOT);
            mapFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            // The panel joins plotStages only once its window has opened, so repaints reach it
            // from then on. It leaves plotStages when the window starts closing.
            mapFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    super.windowOpened(e);
                    mapPanel.setFadeRate(Config.FADERATE.SLOW);
                    Platform.runLater(mapPanel::initFX);
                    plotStages.add(mapPanel);
                }

                @Override
                public void windowClosing(WindowEvent e) {
                    super.windowClosing(e);
                    removingPlot(mapPanel);
                }
            });
            mapFrame.setVisible(true);
        }
    }

    public void removingPlot(MapPanel mapPanel) {
        // Locks the same object that the synchronized list uses internally.
        synchronized (plotStages) {
            plotStages.remove(mapPanel);
        }
    }

    public CopyOnWriteArrayList<Color[]> getClusterPalette() {
        return clusterPalette;
    }

    /**
     * Recomputes the statistics of every cluster in the current set on up to cores threads and
     * stores the overall min and max. A null bitSet keeps each cluster's existing membership. It
     * needs at least one cluster; with none, maxThreads is 0 and the division throws
     * ArithmeticException.
     */
    protected void updatePlotStats(BitSet bitSet) throws InterruptedException {
        // If no cluster has a size above zero, the stored min and max stay 5000.0 and -5000.0.
        AtomicReference<Double> gMin = new AtomicReference<>(5000.0);
        AtomicReference<Double> gMax = new AtomicReference<>(-5000.0);
        int maxThreads = Math.min(cores, getClusters().size());
        CountDownLatch doneLatch = new CountDownLatch(maxThreads);
        int[] startIndex = new int[maxThreads];
        int[] endIndex = new int[maxThreads];
        // The clusters are split into contiguous ranges, and the first `extras` ranges get one
        // more cluster. For example, 10 clusters on 4 threads gives div 2 and extras 2, so the
        // ranges are [0,3), [3,6), [6,8) and [8,10).
        int div = getClusters().size() / maxThreads;
        int extras = getClusters().size() % maxThreads;
        startIndex[0] = 0;
        endIndex[0] = div;
        if (extras > 0) {
            endIndex[0]++;
            extras--;
        }
        for (int i = 1; i < maxThreads; i++) {
            startIndex[i] = endIndex[i - 1];
            endIndex[i] = startIndex[i] + div;
            if (extras > 0) {
                endIndex[i]++;
                extras--;
            }
        }

        List<Thread> workers = IntStream.range(0, maxThreads)
                .mapToObj(threadIndex -> new Thread(new StatsWorkerRunnable(bitSet, doneLatch,
                        startIndex[threadIndex], endIndex[threadIndex], gMin, gMax)))
                .collect(Collectors.toList());

        workers.forEach(Thread::start);
        // Blocks the caller until every worker has counted down.
        doneLatch.await();
        clusterDataSets.get(id).setGlobalMin(gMin.get());
        clusterDataSets.get(id).setGlobalMax(gMax.get());
    }

    public ClusterExplorer getApplication() {
        return application;
    }

    public PopNode getNode() {
        return node;
    }

    /**
     * Does nothing for the same node. Otherwise it reloads the statistics for the new node's
     * membership while keeping the selection, and updates the control panel.
     */
    public void setGlobalNode(PopNode newNode) {
        if (newNode != node) {
            node = newNode;
            setDataToNode(false, null);
            Platform.runLater(() -> ControlPanelFX.updateNode(node));
        }
    }

    public List<Integer> getDrawList() {
        return drawList;
    }

    public int getId() {
        return id;
    }

    public void setId(int newClusterSetIndex) {
        Platform.runLater(() -> ClusterFrame.getControlPanelFX().getScene().setCursor(Cursor.WAIT));
        // Must run before id changes, because the mapping goes from the current set to the new
        // one.
        List<Integer> mappedList = getMappedSelectedIndices(newClusterSetIndex);
        this.id = newClusterSetIndex;
        this.offColor = new Color(176, 176, 176, 76);
        // Only clusters that have no color yet get one.
        setClusterColorsFromTables();
        this.recreateHeatMap = true;
        setDataToNode(true, mappedList);
        // Both cursor changes and the task submission are queued on the FX thread in order, so the
        // default cursor returns once the task has been submitted, not when it completes.
        Platform.runLater(()-> ClusterFrame.getControlPanelFX().getScene().setCursor(Cursor.DEFAULT));
    }

    public List<Cluster> getClusters() {
        return clusterDataSets.get(id).getClusters();
    }

    public List<String> getParameterNames() {
        return parameterNames;
    }

    public int getMapx() {
        return mapx;
    }

    public int getMapy() {
        return mapy;
    }

    public void selectAllClusters() {
        // Clears the user gates first, so the repaint below takes the ungated path.
        clearSelections();
        getClusters().forEach(cluster -> cluster.setSelected(true));
        if (Objects.nonNull(heatPanel)) {
            Platform.runLater(() -> {
                heatPanel.getTableView().getFocusModel().focus(0);
                heatPanel.getTableView().scrollTo(0);
                heatPanel.getTableView().getSelectionModel().clearSelection();
            });
        }
        this.repaintMaps(null, false, true);
        // The restore-gate control state depends on whether the last gate selection list is empty.
        boolean emptyList = this.getClusterProfilePanel().getLastgateSelectionList().size() == 0;
        Platform.runLater(()-> {
            ControlPanelFX.clear.setDisable(true);
            ControlPanelFX.setRestoreGateState(emptyList);
        });
    }

    public void unselectClusters() {
        getClusters().forEach(cluster -> cluster.setSelected(false));
        this.repaintMaps(null, true, true);
        checkSelectionState();

    }

    public boolean isGated() {
        return this.clusterProfilePanel.isGated();
    }

    public ClusterProfilePanel getClusterProfilePanel() {
        return clusterProfilePanel;
    }

    public void clearSelections() {
        this.clusterProfilePanel.clearUserGates();
        this.checkSelectionState();
    }

    public void checkSelectionState() {
        Platform.runLater(() -> {
            if (ExplorerMenuBar.getMergeDialog() != null && ExplorerMenuBar.getMergeDialog().isShowing()) {
                ExplorerMenuBar.getMergeDialog().unpdateListState();
            }
        });
    }

    /**
     * The profile panel repaints on the calling thread and the FX views on the FX thread. The
     * caller is passed so the panel that started the change only refreshes.
     */
    public void repaintMaps(JFXPanel caller, boolean quick, boolean include2D) {
        if (this.clusterProfilePanel.isVisible()) {
            this.clusterProfilePanel.repaint();
        }

        if (include2D) repaint2DMaps(quick);

        Platform.runLater(() -> repaintFX(caller));
    }

    private void repaintFX(JFXPanel caller) {
        if (Objects.nonNull(barChart)) {
            barChart.updateClusters(node, getClusters());
        }

        if (Objects.nonNull(heatPanel)) {
            // When the heat panel itself is the caller, it is only refreshed and recreateHeatMap
            // is left as it is.
            if (!Objects.equals(heatPanel, caller)) {
                if (recreateHeatMap) {
                    heatPanel.getTableView().getSelectionModel().clearSelection();
                    heatPanel.recreateTable();
                    recreateHeatMap = false;
                } else {
                    heatPanel.refresh();
                }
            } else {
                heatPanel.refresh();
            }
        }

        // Refreshes every comparison table that has a table view. A NullPointerException from the
        // list or a panel is logged instead of thrown.
        try {
            ControlPanelFX.compareList.stream()
                    .filter(compare -> Objects.nonNull(compare.getComparePanel().getTableView()))
                    .forEach(compare -> compare.getComparePanel().getTableView().refresh());
        }catch(NullPointerException e) {
            ClusterExplorer.logger.info("Null in list of Objects to repaint");
        }

    }

    private void repaint2DMaps(boolean quick) {
        plotStages.forEach(plotStage -> {
            plotStage.invalidateMap();
            // Gated and quick gives no fade, gated and not quick gives a fast fade, and ungated
            // gives a medium fade whatever the value of quick.
            plotStage.setFadeRate(isGated() ? (quick ? Config.FADERATE.NONE : Config.FADERATE.FAST) : Config.FADERATE.MEDIUM);
            plotStage.startMapAndPaintClustersTask();
        });
    }

    /**
     * Recomputes the statistics with the existing membership, forces a heat table rebuild and
     * re-applies the current selection.
     */
    public void redrawMaps(boolean include2D) {
        try {
            updatePlotStats(null);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        recreateHeatMap = true;
        repaintSelectedClusters(null, this.getSelectedIndexList(), false, include2D);
    }

    /**
     * The order matters: the color tables must exist before setClusterColorsFromTables, and
     * drawList must be built before updatePlotStats, whose workers pass it to each cluster.
     */
    private void setDisplayData(List<String> names) {
        parameterNames = names;
        mapClusterColors();
        offColor = new Color(176, 176, 176, 76);
        createMapHashMap();
        setMapIndicesAndDrawList();
        setClusterColorsFromTables();

        try {
            updatePlotStats(null);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks parameterNames in order and pairs the names listed in selectedPlotMapList into axis
     * maps. The first such name is mapx and opens the first map, and the second is mapy and
     * completes it. After that, a new map starts when every map is complete (size equals pairs),
     * and otherwise the name completes the last map. Selected names at indices 2, 5, 7, 9 and 11
     * give {2,5}, {7,9} and {11}.
     */
    private void setMapIndicesAndDrawList() {
        ArrayList<Integer> mapIndices = new ArrayList<>();
        int index = 0;
        int pairs = 0;
        drawList = new LinkedList<>();

        for (String name : parameterNames) {

            if (selectedPlotMapList.stream().anyMatch(name::equals)) {
                mapIndices.add(index);

                if (mapx < 0) {
                    Map<String, Integer> plotMap = Collections.synchronizedMap(new LinkedHashMap<>());
                    mapx = index;
                    plotMap.put(name, index);
                    PlotMapList.add(plotMap);
                } else {
                    if (mapy < 0) {
                        mapy = index;
                        Map<String, Integer> plotMap = PlotMapList.get(0);
                        plotMap.put(name, index);
                        pairs++;
                    } else {
                        int size = PlotMapList.size();

                        if (size == pairs) {
                            Map<String, Integer> map = Collections.synchronizedMap(new LinkedHashMap<>());
                            map.put(name, index);
                            PlotMapList.add(map);
                        } else {
                            Map<String, Integer> plotMap = PlotMapList.get(size - 1);
                            plotMap.put(name, index);
                            pairs++;
                        }
                    }
                }
            }

            int currentIndex = index;

            // The draw list gets every index that is not a plot axis and not a key of the cluster
            // set map.
            if (!mapIndices.contains(currentIndex)
                    && currentIndex != mapx
                    && currentIndex != mapy
                    && ClusterExplorer.getClusterSetHashMap().keySet()
                    .stream().noneMatch(i -> i == currentIndex)) {
                drawList.add(currentIndex);
            }

            ++index;
        }
    }

    public void updateOrder(Map<String, Integer> map) {
        // The new order is the map's value iteration order.
        drawList = new ArrayList<>(map.values());
        if (clusterProfilePanel.isVisible()) clusterProfilePanel.reorderTilesAndGates();
    }

    // Maps the index of each name in parameterNames to the index of the sample parameter whose long name contains it
    private void createMapHashMap() {
        Sample sample = node.getSample();

        for (int n = 0; n < sample.getNParms(); n++) {
            GParameter p = sample.getParameter(n);
            for (int j = 0; j < parameterNames.size(); ++j) {

                // The match uses contains, and later parameters overwrite earlier ones. So a name
                // such as "CD4" that also occurs inside another long name such as "CD45" maps to
                // whichever matching parameter comes last.
                if (p.getLongName().contains(parameterNames.get(j))) {
                    mapParIndex.put(j, n);
                }

            }
        }
    }

    /**
     * With one set, each cluster's color index equals its own index. With several sets, the
     * reference set is the one with the most clusters; the first such set wins ties because of the
     * strict comparison. Other sets take the color of their matching reference cluster. Only
     * clusters without a color change, and those become selected.
     */
    private void setClusterColorsFromTables() {
        if (clusterDataSets.size() == 1) {
            getClusters().stream().filter(cluster -> Objects.isNull(cluster.getColor()))
                    .forEach(cluster -> {
                        int index = cluster.getIndex();
                        cluster.setColors(index, colorTable.get(index), offTable.get(index));
                        cluster.setSelected(true);
                    });
        } else {
            AtomicInteger maxColors = new AtomicInteger(0);
            AtomicReference<ClusterDataSet> set = new AtomicReference<>(null);

            clusterDataSets.stream()
                    .filter(dataSet -> dataSet.getnClusters() > maxColors.get())
                    .forEach(dataSet -> {
                        set.set(dataSet);
                        maxColors.set(dataSet.getnClusters());
                    });

            clusterDataSets.forEach(dataSet -> setDataSetColors(set, dataSet));
        }
    }

    private void setDataSetColors(AtomicReference<ClusterDataSet> set, ClusterDataSet dataSet) {
        if (dataSet != set.get()) {
            // Every cluster index in dataSet needs an entry in this map, since the value is
            // unboxed to pick the color.
            currentColorIndexMap = new CompareClusters(this, dataSet, set.get()).getNewMatchingClusterMap();
            dataSet.getClusters().stream().filter(cluster -> Objects.isNull(cluster.getColor()))
                    .forEach(cluster -> {
                        int index = cluster.getIndex();
                        cluster.setColors(currentColorIndexMap.get(index), colorTable.get(currentColorIndexMap.get(index)), offTable.get(currentColorIndexMap.get(index)));
                        cluster.setSelected(true);
                        // The mapped index records the matching cluster in the reference set.
                        cluster.setMappedIndex(currentColorIndexMap.get(index));
                    });
        } else {
            set.get().getClusters().stream().filter(cluster -> Objects.isNull(cluster.getColor()))
                    .forEach(cluster -> {
                        int index = cluster.getIndex();
                        cluster.setColors(index, colorTable.get(index), offTable.get(index));
                        cluster.setSelected(true);
                    });
        }
    }

    public void exportClusters(boolean all) {
        // The set is flagged as merged if any of its clusters came from a merge, before the export
        // task reads it.
        Optional<Cluster> result = clusterDataSets.get(id).getClusters().stream().filter(Cluster::isMerged).findAny();
        clusterDataSets.get(id).setMerged(result.isPresent());

        ExportClusters exportClusters = new ExportClusters(clusterDataSets.get(id), all);

        exportClusters.setOnSucceeded(event -> finishExport(exportClusters));
        this.application.CACHED_THREAD_POOL.submit(exportClusters);
    }

    /**
     * Stores the export result in the current run's (last) slot of the shared list and wakes its
     * waiters; the list must already hold an element. Export is then disabled.
     */
    private void finishExport(ExportClusters exportClusters) {
        synchronized (ClusterExplorer.synchedList) {
            try {
                ClusterExplorer.synchedList.set(ClusterExplorer.synchedList.size() - 1, exportClusters.get());
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
            ClusterExplorer.synchedList.notifyAll();
        }

        // canExport is turned off after an export completes; mergeSelectedClusters reads it when
        // it resets the export menu items.
        this.application.canExport = false;

        SwingUtilities.invokeLater(() -> {
            ClusterFrame.getExplorerMenuBar().getExportAllItem().setEnabled(this.application.canExport);
            ClusterFrame.getExplorerMenuBar().getExportModifiedItem().setEnabled(this.application.canExport);
            ClusterFrame.getExplorerMenuBar().getExportMenu().setEnabled(this.application.canExport);
        });
    }

    /**
     * Computes statistics for a fixed range of the current clusters. The range is captured at
     * construction, on the thread that creates it. Empty clusters are skipped. The shared min and
     * max are combined atomically, so the threads can update them concurrently.
     */
    class StatsWorkerRunnable implements Runnable {

        private final List<Cluster> clusters;
        final AtomicReference<Double> gMin;
        final AtomicReference<Double> gMax;
        private final CountDownLatch doneLatch;
        private final BitSet bitSet;

        public StatsWorkerRunnable(BitSet bitSet, CountDownLatch doneLatch, int start,
                                   int end,
                                   AtomicReference<Double> gMin,
                                   AtomicReference<Double> gMax
        ) {
            this.bitSet = bitSet;
            this.doneLatch = doneLatch;
            this.gMin = gMin;
            this.gMax = gMax;
            clusters = IntStream.range(start, end)
                    .mapToObj(i -> getClusters().get(i))
                    .collect(Collectors.toList());
        }

        @Override
        public void run() {
            clusters.stream()
                    .filter(cluster -> cluster.getSize() > 0)
                    .forEach(cluster -> {
                        if (Objects.nonNull(this.bitSet)) cluster.setClusterMembershipArray(bitSet);
                        cluster.setUseRobust(useRobust);
                        cluster.updateClusterStats(drawList);
                        gMin.accumulateAndGet(cluster.getDmin(), Math::min);
                        gMax.accumulateAndGet(cluster.getDmax(), Math::max);
                    });

            // Counts down once its range is done, which lets updatePlotStats return when every
            // worker has finished.
            if (Objects.nonNull(doneLatch)) doneLatch.countDown();
        }
    }

    public CopyOnWriteArrayList<Color> getExpressionLevel() {
        return expressionLevel;
    }

    public ClusterSizeChart getBarChart() {
        return barChart;
    }

    public CycleClustersTimerTask getTaskCycleClusters() {
        return taskCycleClusters;
    }

    public HeatMapFX getHeatPanel() {
        return heatPanel;
    }

    public Color getOffColor() {
        return offColor;
    }

    public void setUseRobust(boolean useRobust) {
        this.useRobust = useRobust;
    }

    public List<MapPanel> getPlotStages() {
        return plotStages;
    }

    public List<ClusterDataSet> getClusterDataSets() {
        return clusterDataSets;
    }

    public PopNode getTopNode() {
        return topNode;
    }

    public boolean isTrackClusters() {
        return trackClusters;
    }

    public void setTrackClusters(boolean trackClusters) {
        this.trackClusters = trackClusters;
    }

    /**
     * Runs off the FX thread. It recomputes the statistics for this task's node membership; a null
     * membership result keeps the existing membership. A new data set reinitialises every plot's
     * clusters. Otherwise only plots that follow the global node are moved to the node. Chart and
     * table rebuilds are sent to the FX thread.
     */
    private class SetDataToNodeTask extends Task<PopNode> {

        final boolean newDataSet;
        final PopNode node;

        public SetDataToNodeTask(PopNode node, boolean newDataSet) {
            this.node = node;
            this.newDataSet = newDataSet;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected PopNode call() {
            try {
                updatePlotStats(clusterDataSets.get(id).getPopulationMembershipResult().get(node));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            plotStages.forEach(mapPanel -> {
                mapPanel.setFadeRate(Config.FADERATE.FAST);
                if (newDataSet)
                    mapPanel.initClusters();
                else {
                    if (mapPanel.isGlobalNode()) {
                        mapPanel.setLocalNode(node);
                    }
                }
            });
            if (Objects.nonNull(barChart)) {
                Platform.runLater(DisplayEngine.this::rebuildSizeChart);
            }

            if (Objects.nonNull(heatPanel)) {
                Platform.runLater(() -> DisplayEngine.this.heatPanel.recreateTable());
            }

            return node;
        }
    }

    /**
     * Reverses the last merge. It removes the merged cluster, puts the original clusters back at
     * their recorded indices in queue order, then renumbers every cluster from 0 and restores
     * colors and selection states. It returns the selected indices for the success handler to
     * repaint.
     */
    private class UndoMergeTask extends Task<List<Integer>> {
        final MergeEvent mergeEvent;

        public UndoMergeTask(MergeEvent mergeEvent) {
            this.mergeEvent = mergeEvent;
        }

        @Override
        protected List<Integer> call() {
            getClusters().remove(mergeEvent.getMergedCluster());

            mergeEvent.getClusterQue().forEach(cluster1 -> getClusters().add(cluster1.getIndex(), cluster1));

            for (int i = 0; i < getClusters().size(); i++) {
                Cluster cluster = getClusters().get(i);
                cluster.setIndexAndLabel(i);

                if (mergeEvent.getColorMap().containsKey(i)) {
                    // updateColor also calls setId(id), so each restored color queues a reload of
                    // the current set.
                    DisplayEngine.this.updateColor(i, cluster.getColor());
                }

                // An index with no recorded state becomes unselected.
                cluster.setSelected(mergeEvent.getStateMap().getOrDefault(i, false).booleanValue());
            }

            clusterDataSets.get(id).setnClusters(getClusters().size());
            clusterDataSets.get(id).getMergeEvents().remove(mergeEvent);
            return getClusters().stream().filter(Cluster::isSelected).mapToInt(Cluster::getIndex).boxed().collect(Collectors.toList());
        }
    }

    /**
     * Each tick selects only the next cluster in cycleList and repaints. Progress is (listIndex +
     * 1) / size, so the second of 4 clusters shows 0.5. Once the list is used up, the cycle ends
     * on the Swing thread, this task and the timer are cancelled, and the flags are reset. An
     * empty list ends on the first tick.
     */
    private class CycleClustersTimerTask extends TimerTask {

        @Override
        public void run() {
            int listIndex = cindex.getAndIncrement();

            if (listIndex < cycleList.size()) {
                int clusterIndex = cycleList.get(listIndex).getIndex();
                timerstate = true;

                getClusters().forEach(cluster -> cluster.setSelected(cluster.getIndex() == clusterIndex));

                SwingUtilities.invokeLater(() -> repaintMaps(null, false, true));

                Platform.runLater(() -> {
                    double prog = ((double) (1 + listIndex)) / cycleList.size();
                    ControlPanelFX.progressBar.setProgress(prog);
                    ControlPanelFX.progressIndicator.setProgress(prog);
                });
            } else {
                SwingUtilities.invokeLater(() -> endCycle(cycleList));
                cancel();
                Timer cycleTimer = timer;
                if (Objects.nonNull(cycleTimer)) cycleTimer.cancel();
                timerstate = false;
                paused = false;
            }
        }
    }

    /**
     * getAndDecrement checks the old count, and the new count is the map index, so the plots open
     * from the last pair to the first: a count of 3 gives indices 2, 1 and 0. The axes come from
     * the map's insertion order, with the first entry as x. A one-entry map leaves y at 0.
     */
    private class Init2DPlotsTimerTask extends TimerTask {

        @Override
        public void run() {
            if (Objects.nonNull(PlotMapList) && countPlots.getAndDecrement() > 0) {
                Map<String, Integer> plotMap = PlotMapList.get(countPlots.get());
                int[] axes = new int[2];
                AtomicInteger i = new AtomicInteger(0);
                plotMap.forEach((k, v)-> axes[i.getAndIncrement()] = v);
                addNewPlot(axes[0], axes[1], defaultPlotsize);
                // The next step is scheduled before the progress update. The final run takes the
                // else branch, which hides the progress bar and enables the controls.
                init2DFrames();
                double total = 4 + PlotMapList.size();
                // With 3 pairs the total is 7, and after the first plot the count is 2, so the
                // progress is 5/7, about 0.71. The bar starts at 0.4, set by initDefault2DPlots.
                double f = (4 + PlotMapList.size() - countPlots.get()) / total;

                Platform.runLater(() -> {
                    ControlPanelFX.progressBar.setProgress(f);
                    ControlPanelFX.progressIndicator.setProgress(f);
                });
            } else {
                Platform.runLater(() -> {
                    ControlPanelFX.progressBar.setVisible(false);
                    ControlPanelFX.progressIndicator.setVisible(false);
                    ControlPanelFX.cycleClusters.setDisable(false);
                    ControlPanelFX.delayField.setDisable(false);
                    ControlPanelFX.clusterSet.setDisable(false);
                    ControlPanelFX.compareClusters.setDisable(false);
                });
            }
        }
    }
}
