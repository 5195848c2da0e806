/*
 * Exercises the cluster-viewing plug-in end to end on shared Swing and JavaFX state. Session
 * starts the plug-in on its own thread, because PluginRunner.runPopulationPlugin does not return
 * until the plug-in's window closes or an export ends the run. The test thread then drives the
 * views through SwingUtilities.invokeAndWait for Swing parts and onFx for JavaFX parts. Many views
 * update on other threads, so tests poll with waitFor, up to 30 s, instead of asserting at once.
 * Static state persists across tests, such as ClusterFrame.getDisplayEngine() and
 * ControlPanelFX.compareList, so a session's engine is told apart from the previous one.
 * @AfterEach closes any run a test left open. The closing rule tests call HungarianAlgorithm,
 * MergeClustersTask and the Mahalanobis cleaning directly.
 */
package com.fensaza.plugin.clusterexplorer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.TestHost;

/**
 * ClusterExplorer run the way the host runs it (PluginRunner, options dialog answered), on a
 * sample of six groups of events with two clusterings of them (six clusters and five, the last
 * two groups joined) and a UMAP-like map; then each job through the plug-in's own views and menus.
 */
class ClusterExplorerTest {

    /** Group centres on CD3, CD4, CD8, CD19, CD56 and the map position. */
    private static final double[][] CENTRES = {
            {800, 700, 100, 80, 100, -6, 5},
            {800, 100, 650, 80, 120, -6, -5},
            {100, 90, 100, 750, 90, 6, 5},
            {150, 120, 150, 100, 700, 6, -5},
            {500, 400, 400, 400, 400, 0, 0},
            {300, 650, 600, 200, 250, 0, 8},
    };
    /**
     * Nine columns: five compensated markers, two map coordinates, then the fine and coarse
     * cluster labels that row() appends to each event.
     */
    private static final String HEADER = "Comp-FITC-A :: CD3,Comp-PE-A :: CD4,Comp-APC-A :: CD8,"
            + "Comp-BV421-A :: CD19,Comp-PerCP-A :: CD56,UMAP_1,UMAP_2,Clusters_fine,Clusters_coarse";
    /**
     * Counts below derive from this. For example, the sample has 6 × 100 + 4 = 604 events, and
     * fine cluster 1 has 104.
     */
    private static final int PER_GROUP = 100;
    /** Events of group 1 placed far from it (CD56 at 900), still labelled cluster 1. */
    private static final int PLANTED = 4;

    @TempDir
    File dir;

    private Session session;

    @AfterEach
    void closeSession() throws Exception {
        // A run that already returned, through close or an export, is skipped.
        if (session != null && session.runner.isAlive()) {
            session.close();
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void runOpensTheProfilePlotAndControlPanelAndProfileGatesSelectClusters() throws Exception {
        session = Session.open(sample("run.csv"));
        DisplayEngine engine = session.engine;

        assertEquals(List.of("Clusters_fine", "Clusters_coarse"),
                engine.getClusterDataSets().stream().map(ClusterDataSet::getName).collect(Collectors.toList()));
        assertEquals(6, engine.getClusterDataSets().get(0).getClusters().size());
        // Coarse labels are min(g + 1, 5), so groups 5 and 6 share coarse cluster 5, leaving 5
        // clusters.
        assertEquals(5, engine.getClusterDataSets().get(1).getClusters().size());
        assertTrue(engine.getClusterProfilePanel().isShowing());
        assertTrue(ClusterFrame.getControlFrame().isShowing());
        // The combo box items are JavaFX state, so they are copied on the FX thread.
        assertEquals(List.of("Clusters_fine", "Clusters_coarse"), onFx(() -> new ArrayList<>(ControlPanelFX.clusterSet.getItems())));

        // every cluster's profile is drawn in its colour
        BufferedImage plot = paint(engine.getClusterProfilePanel());
        for (Cluster cluster : engine.getClusters()) {
            assertTrue(countNear(plot, cluster.getColor(), 40) > 20, "profile of cluster " + cluster.getLabel());
        }

        // the run info: cluster, size and the profile values, one row per non-empty cluster
        File runInfo = new File(dir, "ClusterExplorer/ClusterExplorer_Node_run.csv_runInfo.csv");
        // The file appears some time after the window opens, so the test waits for it to exist and
        // then for all its lines.
        waitFor(runInfo::exists, "run info file");
        // Twelve lines equal one header plus one row for each of the 6 fine and 5 coarse clusters.
        waitFor(() -> lines(runInfo).size() == 12, "run info rows");
        List<String> info = lines(runInfo);
        assertTrue(info.get(0).startsWith("Cluster, Size,Comp-FITC-A"));
        // The first data row is cluster 1, sized 100 + 4 planted = 104.
        assertTrue(info.get(1).startsWith("1," + (PER_GROUP + PLANTED) + ","));

        // an AND gate over the top of the CD3 column (clusters 1 and 2 have CD3 at 800)
        dragGate(engine.getClusterProfilePanel(), 0, 0.02, 0.2);
        waitFor(() -> engine.getSelectedIndexList().equals(List.of(0, 1)), "clusters 1 and 2 gated");
        assertTrue(engine.isGated());
        // Both calls run on the Swing event thread, in one step, so no repaint sees gates cleared
        // while the selection is still partial.
        SwingUtilities.invokeAndWait(() -> {
            engine.getClusterProfilePanel().clearUserGates();
            engine.selectAllClusters();
        });
        assertEquals(6, engine.getSelectedIndexList().size());
        // This puts back the gate list that was just cleared, which must select the same two
        // clusters again.
        SwingUtilities.invokeAndWait(() -> engine.getClusterProfilePanel().restoreLastGateList());
        waitFor(() -> engine.getSelectedIndexList().equals(List.of(0, 1)), "gate restored");

        // No export was made, so the plug-in node must be gone from the sample node once the run
        // returns.
        ExternalPopNode node = session.close();
        assertFalse(node.getSample().getSampleNode().getChildren().contains(node), "closed without an export, the node goes");
        SElement saved = node.getPluginElement();
        assertEquals(2, saved.getChild("ClusterSets").getChildren().size());
        // There are two cluster label parameters and two map parameters, UMAP_1 and UMAP_2.
        assertEquals(2, saved.getChild("DRParams").getChildren().size());
    }

    @Test
    void mapPlotsDrawTheClustersOfTheMapAndOfNewAxes() throws Exception {
        session = Session.open(sample("map.csv"));
        DisplayEngine engine = session.engine;
        // The map plot opens by itself. Its axis names stay null until its scene is built, so both
        // conditions are awaited.
        waitFor(() -> engine.getPlotStages().size() == 1 && engine.getPlotStages().get(0).namex != null, "the map plot of the map parameters");
        MapPanel map = engine.getPlotStages().get(0);
        assertEquals("UMAP_1", map.namex);
        assertEquals("UMAP_2", map.namey);

        // The button belongs to JavaFX and must be fired on the FX thread.
        Platform.runLater(() -> ControlPanelFX.newPlot.fire());
        // the plot joins plotStages when its window opens; its axes are named once its scene is built
        waitFor(() -> engine.getPlotStages().size() == 2 && engine.getPlotStages().get(1).namex != null, "a new 2D plot");
        MapPanel plot = engine.getPlotStages().get(1);
        assertEquals("CD3", plot.namex);
        assertEquals("CD4", plot.namey);

        for (MapPanel panel : List.of(map, plot)) {
            // A plot counts as drawn when more than 300 pixels are clearly coloured, not grey,
            // white or black.
            waitFor(() -> colouredPixels(paint(panel)) > 300, "events drawn in " + panel.namex);
        }
    }

    @Test
    void heatMapCopiesItsTableAsCommaSeparatedText() throws Exception {
        session = Session.open(sample("heat.csv"));
        HeatMapFX heat = session.engine.getHeatPanel();
        onFx(() -> {
            // Clearing first keeps stale clipboard text from passing the test.
            Clipboard.getSystemClipboard().clear();
            MenuButton menu = (MenuButton) heat.getScene().lookup("#menuButton");
            // The copy item is found by its label constant. orElseThrow fails the test if it is
            // missing.
            menu.getItems().stream().filter(item -> item.getText().equals(HeatMapFX.COPY_CONTENT))
                    .findFirst().map(item -> {
                        item.fire();
                        return item;
                    }).orElseThrow();
            return null;
        });
        String text = onFx(() -> Clipboard.getSystemClipboard().getString());
        // Expected rows: the set name, a column header, and one row per cluster, so 2 + 6 = 8.
        List<String> rows = Arrays.asList(text.split("\n"));

        assertTrue(rows.get(0).contains("Clusters_fine"), rows.get(0));
        assertEquals("Cluster,CD3,CD4,CD8,CD19,CD56", rows.get(1));
        assertEquals(2 + CENTRES.length, rows.size());
        // Cluster 1 is skipped. Its four planted events, at CD56 900–930, pull its CD56 mean up by
        // about 4 × 815 / 104 ≈ 31, beyond the tolerance of 15.
        for (int k = 1; k < CENTRES.length; k++) {
            // Row 2 + k holds cluster k + 1. Quotes are stripped before splitting on commas.
            String[] cells = rows.get(2 + k).replace("\"", "").split(",");
            assertEquals(Integer.toString(k + 1), cells[0]);
            for (int p = 0; p < 5; p++) {
                assertEquals(CENTRES[k][p], Double.parseDouble(cells[1 + p]), 15, "cluster " + (k + 1) + " column " + p);
            }
        }
    }

    @Test
    void clusterSizeChartShowsEachClusterAsPercentOfTheNode() throws Exception {
        session = Session.open(sample("sizes.csv"));
        ClusterSizeChart chart = session.engine.getBarChart();
        // 604 events. The first bar should be 104 / 604 ≈ 17.22 % and each other bar 100 / 604 ≈
        // 16.56 %.
        int total = CENTRES.length * PER_GROUP + PLANTED;
        List<Double> heights = onFx(() -> {
            // The chart and its first series are looked up on the FX thread, by node id.
            StackedBarChart<?, ?> bars = (StackedBarChart<?, ?>) chart.getScene().lookup("#stackedBarChart");
            return ((XYChart.Series<?, ?>) bars.getData().get(0)).getData().stream()
                    .map(d -> ((Number) d.getYValue()).doubleValue()).collect(Collectors.toList());
        });
        assertEquals(CENTRES.length, heights.size());
        assertEquals(100.0 * (PER_GROUP + PLANTED) / total, heights.get(0), 1e-9);
        for (int k = 1; k < CENTRES.length; k++) {
            assertEquals(100.0 * PER_GROUP / total, heights.get(k), 1e-9);
        }
    }

    @Test
    void compareClustersMatchesTheTwoSetsByJaccard() throws Exception {
        session = Session.open(sample("compare.csv"));
        // compareList is static and may already hold comparisons from earlier tests. Its size is
        // noted so the new entry can be picked as the last one.
        int before = ControlPanelFX.compareList.size();
        Platform.runLater(() -> ControlPanelFX.compareClusters.fire());
        // the choice of the second set; its first entry is the other cluster set
        waitFor(() -> onFxQuiet(() -> dialogPane() != null), "the set choice");
        onFx(() -> {
            ((javafx.scene.control.Button) dialogPane().lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // The entry is added before its panel exists, so both must be present before it is read.
        waitFor(() -> ControlPanelFX.compareList.size() > before
                && ControlPanelFX.compareList.get(ControlPanelFX.compareList.size() - 1).getComparePanel() != null,
                "the contingency table");
        CompareClusters compare = ControlPanelFX.compareList.get(ControlPanelFX.compareList.size() - 1);
        waitFor(() -> compare.getFrame().isShowing(), "the contingency window");

        assertEquals("Clusters_fine", compare.getRowDataSet().getName());
        assertEquals("Clusters_coarse", compare.getColDataSet().getName());
        double[][] shared = compare.getAdjMatrix();
        // The matrix is indexed [fine][coarse]. Fine 1 and coarse 1 share all 104 events. Fine
        // clusters 5 and 6 each put their 100 events into coarse cluster 5.
        assertEquals(PER_GROUP + PLANTED, shared[0][0]);
        assertEquals(PER_GROUP, shared[4][4]);
        assertEquals(PER_GROUP, shared[5][4]);
        assertEquals(0, shared[4][3]);
        // Fine clusters 5 and 6 each cover half of coarse cluster 5: 100 / (100 + 200 − 100) =
        // 0.5.
        assertArrayEquals(new double[]{1, 1, 1, 1, 0.5, 0.5},
                compare.getRowJaccards().stream().mapToDouble(Double::doubleValue).toArray(), 1e-9);
        // one to one: the first four pairs, and one of the two halves of coarse cluster 5
        List<Integer> match = IntStream.range(0, 6).mapToObj(compare.getMatchingClusters()::get).collect(Collectors.toList());
        assertEquals(List.of(0, 1, 2, 3), match.subList(0, 4));
        // Which of the two tied halves gets coarse cluster 5 is not fixed, so only the pair {4,
        // -1} is checked.
        assertTrue(match.subList(4, 6).containsAll(List.of(4, -1)), match.toString());
        String title = onFx(() -> ((Label) compare.getComparePanel().getScene().lookup("#tableLabel")).getText());
        // 0.833 is 5/6, the mean of the six row values above.
        assertTrue(title.endsWith("Jaccard Similarity Measure 0.833"), title);
    }

    @Test
    void mergeTwoSelectedClustersAndUndoTheMerge() throws Exception {
        session = Session.open(sample("merge.csv"));
        DisplayEngine engine = session.engine;
        // The lists are copied now so they can be compared with the clusters restored after the
        // undo.
        List<Integer> fifth = new ArrayList<>(engine.getClusters().get(4).getEventID());
        List<Integer> sixth = new ArrayList<>(engine.getClusters().get(5).getEventID());

        // Indices 4 and 5 are clusters 5 and 6.
        select(engine, 4, 5);
        SwingUtilities.invokeAndWait(() -> ClusterFrame.getExplorerMenuBar().mergeSelected.doClick());
        // The cluster list and the recorded merge event can change at different times, so the test
        // waits for both.
        waitFor(() -> engine.getClusters().size() == 5 && engine.getClusterDataSets().get(0).getMergeEvents().size() == 1, "merged");
        Cluster merged = engine.getClusters().get(4);
        assertTrue(merged.isMerged());
        // The merged cluster has 100 + 100 = 200 events.
        assertEquals(2 * PER_GROUP, merged.getSize());
        List<Integer> union = new ArrayList<>(fifth);
        union.addAll(sixth);
        // The merged cluster lists its event IDs in ascending order, so the expected union is
        // sorted too.
        union.sort(null);
        assertEquals(union, merged.getEventID());
        // The heat map table is rebuilt on the FX thread. onFxQuiet turns an exception into false,
        // so polling just continues.
        waitFor(() -> onFxQuiet(() -> engine.getHeatPanel().getTableView().getItems().size() == 5), "heat map rows");

        // the Clusters menu offers Undo Merge when it opens
        SwingUtilities.invokeAndWait(() -> {
            // Selecting and then deselecting the menu fires its menu listeners, which offer Undo
            // Merge before the item is looked up.
            JMenu clusters = (JMenu) menuItem(engine, "Clusters");
            clusters.setSelected(true);
            clusters.setSelected(false);
            menuItem(engine, "Clusters", "Merge", "Undo Merge").doClick();
        });
        waitFor(() -> engine.getClusters().size() == 6 && engine.getClusterDataSets().get(0).getMergeEvents().isEmpty(), "merge undone");
        assertEquals(fifth, engine.getClusters().get(4).getEventID());
        assertEquals(sixth, engine.getClusters().get(5).getEventID());
        // After the undo, labels again run 1–6 in index order.
        assertEquals(List.of("1", "2", "3", "4", "5", "6"),
                engine.getClusters().stream().map(Cluster::getLabel).collect(Collectors.toList()));
        waitFor(() -> onFxQuiet(() -> engine.getHeatPanel().getTableView().getItems().size() == 6), "heat map rows back");
    }

    @Test
    void removeOutliersAt99PercentMarksTheEventsFarFromTheirCluster() throws Exception {
        session = Session.open(sample("clean.csv"));
        DisplayEngine engine = session.engine;
        Cluster first = engine.getClusters().get(0);
        select(engine, 0);
        SwingUtilities.invokeAndWait(() -> menuItem(engine, "Clusters", "Remove outliers", "99 %ile").doClick());
        waitFor(first::isCleaned, "cluster 1 cleaned");
        // Export becomes available once the cleaning has finished.
        waitFor(() -> ClusterFrame.getExplorerMenuBar().getExportAllItem().isEnabled(), "export offered");

        // seven dimensions: five drawn parameters and the two map parameters
        assertEquals(Math.sqrt(new ChiSquaredDistribution(7).inverseCumulativeProbability(0.99)), first.getMDLevel(), 1e-3);
        List<Integer> planted = plantedEvents(engine);
        double[] md = first.getMD();
        // getMD() lines up index by index with getEventID(), so each distance belongs to the event
        // at the same position.
        for (int i = 0; i < first.getEventID().size(); i++) {
            boolean isPlanted = planted.contains(first.getEventID().get(i));
            if (isPlanted) {
                assertTrue(md[i] > first.getMDLevel(), "planted event " + first.getEventID().get(i));
            }
        }
        long kept = Arrays.stream(md).filter(d -> d <= first.getMDLevel()).count();
        // The clean size is the number of events whose distance is within the cut-off.
        assertEquals(kept, first.getCleanSize());
        // the robust estimate comes from random subsets, so the count of the group's own events
        // beyond the cut-off varies a little from run to run
        assertTrue(kept >= 0.8 * PER_GROUP, "most of the group's own events are kept: " + kept);
        assertFalse(engine.getClusters().get(1).isCleaned(), "unselected clusters are not cleaned");
    }

    @Test
    void helpAndAboutShowTheirPages() throws Exception {
        session = Session.open(sample("help.csv"));
        SwingUtilities.invokeAndWait(() -> menuItem(session.engine, "Help", "Cluster Explorer Help").doClick());
        SwingUtilities.invokeAndWait(() -> menuItem(session.engine, "Help", "About").doClick());
        // Both windows are opened first and then awaited, since each page loads on its own.
        JFrame help = waitForFrame("Cluster Explorer Help");
        JFrame about = waitForFrame("ClusterExplorer");

        for (JFrame frame : List.of(help, about)) {
            javafx.embed.swing.JFXPanel panel = TestHost.find(frame.getContentPane(), javafx.embed.swing.JFXPanel.class);
            // A page counts as loaded once its WebView reports a title. Until then the scene or
            // title may be null.
            waitFor(() -> onFxQuiet(() -> panel.getScene() != null
                    && ((WebView) panel.getScene().lookup(".web-view")).getEngine().getTitle() != null), "page of " + frame.getTitle());
        }
        javafx.embed.swing.JFXPanel helpPanel = TestHost.find(help.getContentPane(), javafx.embed.swing.JFXPanel.class);
        javafx.embed.swing.JFXPanel aboutPanel = TestHost.find(about.getContentPane(), javafx.embed.swing.JFXPanel.class);
        assertEquals("ClusterExplorer Help", onFx(() -> ((WebView) helpPanel.getScene().lookup(".web-view")).getEngine().getTitle()));
        assertEquals("About ClusterExplorer", onFx(() -> ((WebView) aboutPanel.getScene().lookup(".web-view")).getEngine().getTitle()));
        assertEquals("About ClusterExplorer Version 1.7.4", onFx(() -> ((Label) aboutPanel.getScene().lookup("#version")).getText()));
        SwingUtilities.invokeAndWait(() -> {
            // The windows are Swing frames, so they are disposed on the event thread.
            help.dispose();
            about.dispose();
        });
    }

    @Test
    void exportingANewClusterSetAddsADerivedParameterAndOneGatePerClusterOnEveryRun() throws Exception {
        // One sample serves all runs, so each run starts from the parameters and nodes the earlier
        // runs left.
        Sample sample = sample("export.csv");
        for (int run = 1; run <= 2; run++) {
            session = Session.open(sample);
            DisplayEngine engine = session.engine;
            // Merging clusters 5 and 6 leaves five clusters and makes export available.
            select(engine, 4, 5);
            SwingUtilities.invokeAndWait(() -> ClusterFrame.getExplorerMenuBar().mergeSelected.doClick());
            waitFor(() -> ClusterFrame.getExplorerMenuBar().getExportAllItem().isEnabled(), "export offered after the merge");
            // Names are taken before the export, so the one parameter it adds can be found by
            // difference.
            List<String> before = derivedNames(sample);
            SwingUtilities.invokeAndWait(() -> ClusterFrame.getExplorerMenuBar().getExportAllItem().doClick());
            // The export ends the run, so the runner thread should return without the window being
            // closed.
            session.runner.join(30_000);
            assertFalse(session.runner.isAlive(), "run " + run + " returns with the export");
            ExternalPopNode node = session.node.get();

            List<String> added = derivedNames(sample);
            added.removeAll(before);
            assertEquals(1, added.size(), "run " + run);
            String name = added.get(0);
            assertTrue(name.startsWith("CE_Set_"), name);
            double[] values = sample.getParameter(name).getData();
            // The node's population children named after the new parameter, one per exported
            // cluster.
            List<PopNode> gates = node.getChildren().stream().filter(AppNode::isPopNode).map(PopNode.class::cast)
                    .filter(p -> p.getName().startsWith(name)).collect(Collectors.toList());
            assertEquals(5, gates.size(), "one gate per cluster, run " + run);
            for (int k = 1; k <= 5; k++) {
                int cluster = k;
                long events = Arrays.stream(values).filter(v -> v == cluster).count();
                // Parameter values are cluster numbers 1–5. Cluster 1 has 104 events, the merged
                // cluster 5 has 200, and the rest have 100.
                assertEquals(k == 5 ? 2 * PER_GROUP : k == 1 ? PER_GROUP + PLANTED : PER_GROUP, events);
                assertEquals(events, gates.get(k - 1).getCount());
                assertEquals(name + "_" + k, gates.get(k - 1).getName());
            }
            // The run has already returned, so only the window is closed. close() would wait on
            // the finished thread again.
            session.closeWindowOnly();
            assertTrue(sample.getSampleNode().getChildren().contains(node), "the exported gates stay, run " + run);
        }
        // a later run closed without an export removes its own node, not an earlier one
        session = Session.open(sample);
        ExternalPopNode empty = session.close();
        assertFalse(sample.getSampleNode().getChildren().contains(empty));
        // Only the two exported nodes remain. The third run's node was removed when its window
        // closed.
        assertEquals(2, sample.getSampleNode().getChildren().stream().filter(ExternalPopNode.class::isInstance).count());
    }

    // ---------------------------------------------------------------- rules

    @Test
    void hungarianMatchingGivesTheAssignmentOfLeastTotalCost() {
        // Seeded, so the same 40 random matrices, each 1–6 by 1–6, are tried on every run.
        Random rnd = new Random(3);
        for (int trial = 0; trial < 40; trial++) {
            int rows = 1 + rnd.nextInt(6), cols = 1 + rnd.nextInt(6);
            double[][] cost = new double[rows][cols];
            for (double[] row : cost) {
                for (int j = 0; j < cols; j++) {
                    // About a quarter of the entries are exactly 1.0, which creates ties in cost.
                    row[j] = rnd.nextInt(4) == 0 ? 1.0 : rnd.nextDouble();
                }
            }
            int[] assignment = new HungarianAlgorithm(cost).execute();
            assertEquals(rows, assignment.length);
            double total = 0;
            boolean[] used = new boolean[cols];
            int assigned = 0;
            for (int i = 0; i < rows; i++) {
                if (assignment[i] >= 0) {
                    assertFalse(used[assignment[i]], "a column is matched once");
                    used[assignment[i]] = true;
                    total += cost[i][assignment[i]];
                    assigned++;
                }
            }
            assertEquals(Math.min(rows, cols), assigned, "every row is matched while columns last");
            // The brute-force minimum over all valid assignments must equal the algorithm's total.
            assertEquals(bestCost(cost, 0, new boolean[cols]), total, 1e-9);
        }
        // the diagonal of a Jaccard distance matrix of identical sets
        assertArrayEquals(new int[]{2, 0, 1}, new HungarianAlgorithm(new double[][]{
                {1, 1, 0}, {0, 1, 1}, {1, 0, 1}}).execute());
    }

    @Test
    void mahalanobisCutOffIsTheChiSquareQuantileAndNoneUndoesTheCleaning() throws Exception {
        session = Session.open(sample("mahalanobis.csv"));
        DisplayEngine engine = session.engine;
        Cluster cluster = engine.getClusters().get(0);
        ClusterCleanUtilities cleaner = engine.getClusterCleanUtilities();
        assertTrue(cleaner.cleanOutliers(cluster, "97.5 %ile", false, true));

        // distances from the cluster's own mean and (population) covariance over the drawn and map
        // parameters
        List<Integer> rows = new ArrayList<>(engine.getDrawList());
        rows.add(engine.getMapx());
        rows.add(engine.getMapy());
        double[][] data = new double[cluster.getSize()][rows.size()];
        for (int i = 0; i < cluster.getSize(); i++) {
            for (int p = 0; p < rows.size(); p++) {
                // The data matrix is indexed [parameter][event]. Here it is transposed to one row
                // per event.
                data[i][p] = cluster.getDataMatrix()[rows.get(p)][i];
            }
        }
        // Passing false to Covariance turns off bias correction, giving the population covariance
        // (divide by n). It is inverted through an LU decomposition.
        RealMatrix inverse = new LUDecomposition(new Covariance(data, false).getCovarianceMatrix()).getSolver().getInverse();
        double[] mean = IntStream.range(0, rows.size()).mapToDouble(p -> Arrays.stream(data).mapToDouble(r -> r[p]).average().orElse(0)).toArray();
        // Root of the 0.975 chi-square quantile, with degrees of freedom equal to the number of
        // parameters used.
        double level = Math.sqrt(new ChiSquaredDistribution(rows.size()).inverseCumulativeProbability(0.975));
        assertEquals(level, cluster.getMDLevel(), 1e-3);
        int kept = 0;
        for (int i = 0; i < cluster.getSize(); i++) {
            double[] d = new double[rows.size()];
            for (int p = 0; p < d.length; p++) {
                d[p] = data[i][p] - mean[p];
            }
            // Distance = √(dᵀ Σ⁻¹ d), where d is the event minus the cluster mean.
            double md = Math.sqrt(MatrixUtils.createRealVector(d).dotProduct(inverse.operate(MatrixUtils.createRealVector(d))));
            // The tolerance is 1e-6 relative for large distances and 1e-6 absolute below 1.
            assertEquals(md, cluster.getMD()[i], 1e-6 * Math.max(1, md));
            kept += md <= level ? 1 : 0;
        }
        assertEquals(kept, cluster.getCleanSize());
        assertTrue(cluster.isCleaned());

        // The "None" level must undo the cleaning, making the clean size the full size again.
        assertTrue(cleaner.cleanOutliers(cluster, "None", false, true));
        assertFalse(cluster.isCleaned());
        assertEquals(cluster.getSize(), cluster.getCleanSize());
    }

    @Test
    void mergeJoinsTheEventsInIndexOrderAndRenumbersTheClusters() {
        List<Cluster> clusters = new java.util.concurrent.CopyOnWriteArrayList<>();
        for (int k = 0; k < 4; k++) {
            int c = k;
            // Rows are parameters and columns are events. Cluster c holds the values 10c and 10c +
            // 1 on the first parameter, and 100c and 100c + 1 on the second.
            double[][] matrix = {{10 * c, 10 * c + 1}, {100 * c, 100 * c + 1}};
            Cluster cluster = new Cluster(k, "Clusters_" + (k + 1), matrix);
            // Cluster c owns event IDs c and 10 + c. For example, the second cluster owns 1 and
            // 11, the fourth 3 and 13.
            cluster.setEventID(new ArrayList<>(List.of(c, 10 + c)));
            cluster.setColors(k, new Color(10 * k, 0, 0), Color.gray);
            clusters.add(cluster);
        }
        Cluster second = clusters.get(1), fourth = clusters.get(3);
        // listed out of index order: the first listed gives the colour, the lower index comes first
        MergeEvent event = new MergeEvent(List.of(fourth, second));
        // Runs the task directly on the test thread. It changes the given cluster list in place.
        Cluster merged = new MergeClustersTask(clusters, new ArrayList<>(List.of(fourth, second)), null).call();

        // Four clusters, minus the two merged, plus the merged one, gives 3. The merged cluster is
        // placed last.
        assertEquals(3, clusters.size());
        assertEquals(merged, clusters.get(2));
        assertEquals(List.of(0, 1, 2), clusters.stream().map(Cluster::getIndex).collect(Collectors.toList()));
        assertEquals(List.of("1", "2", "3"), clusters.stream().map(Cluster::getLabel).collect(Collectors.toList()));
        assertEquals("Merged_2_4_as_3", merged.getPopName());
        // Events are joined in ID order, 1, 3, 11, 13, and the data columns follow: 10, 30, 11,
        // 31.
        assertEquals(List.of(1, 3, 11, 13), merged.getEventID());
        assertArrayEquals(new double[]{10, 30, 11, 31}, merged.getDataMatrix()[0]);
        assertArrayEquals(new double[]{100, 300, 101, 301}, merged.getDataMatrix()[1]);
        assertEquals(fourth.getColor(), merged.getColor());
        assertTrue(merged.isMerged() && merged.isSelected());
        // The merge event keeps the clusters in the order they were listed.
        assertEquals(List.of(fourth, second), new ArrayList<>(event.getClusterQue()));
    }

    // ---------------------------------------------------------------- helpers

    /** Six groups; group 1 has PLANTED extra events far away on CD56 but is still cluster 1. */
    private Sample sample(String name) throws Exception {
        // Same seed each time, so every test gets identical events and clusters.
        Random rnd = new Random(11);
        List<double[]> rows = new ArrayList<>();
        for (int g = 0; g < CENTRES.length; g++) {
            for (double[] r : TestHost.cluster(rnd, PER_GROUP, 30, CENTRES[g])) {
                // Map coordinates are replaced with a tight spread of 0.8 around the group's map
                // position.
                r[5] = CENTRES[g][5] + rnd.nextGaussian() * 0.8;
                r[6] = CENTRES[g][6] + rnd.nextGaussian() * 0.8;
                rows.add(row(r, g + 1, Math.min(g + 1, 5)));
            }
        }
        for (int k = 0; k < PLANTED; k++) {
            // A planted event is the exact group 1 centre with CD56 set to 900, 910, 920 or 930.
            // It keeps label 1 in both sets.
            double[] r = CENTRES[0].clone();
            r[4] = 900 + 10 * k;
            rows.add(row(r, 1, 1));
        }
        return TestHost.openSample(dir, name, HEADER, rows);
    }

    private static double[] row(double[] values, int fine, int coarse) {
        // Appends the fine and coarse labels after the data columns.
        double[] r = Arrays.copyOf(values, values.length + 2);
        r[values.length] = fine;
        r[values.length + 1] = coarse;
        return r;
    }

    /** Sample event indices of the planted events (CD56 of 900 and more). */
    private static List<Integer> plantedEvents(DisplayEngine engine) {
        double[] cd56 = engine.getNode().getSample().getParameter("Comp-PerCP-A").getData();
        // Events with CD56 of 900 or more are counted as planted.
        return IntStream.range(0, cd56.length).filter(i -> cd56[i] >= 900).boxed().collect(Collectors.toList());
    }

    private static List<String> derivedNames(Sample sample) {
        return sample.getDerivedParameters().stream().map(GParameter::getName).collect(Collectors.toList());
    }

    private static void select(DisplayEngine engine, Integer... indices) throws Exception {
        SwingUtilities.invokeAndWait(() -> engine.repaintSelectedClusters(null, List.of(indices), true, true));
        // Waits until the engine reports exactly these indices, in this order, as selected.
        waitFor(() -> engine.getSelectedIndexList().equals(List.of(indices)), "selection " + List.of(indices));
    }

    private static JMenuItem menuItem(DisplayEngine engine, String... path) {
        JMenuBar bar = engine.getClusterFrame().getJMenuBar();
        JMenuItem item = null;
        // Only the first top-level menu with a matching text is taken.
        for (int i = 0; i < bar.getMenuCount() && item == null; i++) {
            if (bar.getMenu(i) != null && bar.getMenu(i).getText().equals(path[0])) {
                item = bar.getMenu(i);
            }
        }
        for (int k = 1; k < path.length; k++) {
            JMenu menu = (JMenu) item;
            item = null;
            // getMenuComponents also returns non-item components, hence the type check. If texts
            // repeat, the last match wins.
            for (Component c : menu.getMenuComponents()) {
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(path[k])) {
                    item = (JMenuItem) c;
                }
            }
            assertNotNull(item, "menu item " + path[k]);
        }
        return item;
    }

    /**
     * Drags a gate in the profile plot's column over the part of the plot from top to bottom
     * (fractions of the plot height from its top).
     */
    private static void dragGate(ClusterProfilePanel panel, int column, double top, double bottom) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            int tiles = panel.tiles.size();
            java.awt.Rectangle plot = panel.plotRect;
            // Horizontal centre of the column. For example, a plot at x 50, 700 wide with 7 tiles,
            // puts column 0 at 50 + 0.5 × 100 = 100.
            int x = (int) (plot.x + (column + 0.5) * plot.width / tiles);
            int y0 = (int) (plot.y + top * plot.height), y1 = (int) (plot.y + bottom * plot.height);
            long t = System.currentTimeMillis();
            // Press 5 px left of the centre, drag through the middle to the bottom, 5 px right,
            // then release. This makes a 10 px wide drag spanning the chosen heights.
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, x - 5, y0, 1, false, MouseEvent.BUTTON1));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, t + 10, MouseEvent.BUTTON1_DOWN_MASK, x + 5, (y0 + y1) / 2, 0, false, 0));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, t + 20, MouseEvent.BUTTON1_DOWN_MASK, x + 5, y1, 0, false, 0));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, t + 30, 0, x + 5, y1, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Exhaustive search for the least total cost when each column may be used at most once.
     */
    private static double bestCost(double[][] cost, int row, boolean[] used) {
        if (row == cost.length) {
            return 0;
        }
        int free = 0;
        for (boolean u : used) {
            free += u ? 0 : 1;
        }
        // a row may stay unmatched only when there are more rows left than free columns
        double best = cost.length - row > free ? bestCost(cost, row + 1, used) : Double.POSITIVE_INFINITY;
        for (int j = 0; j < used.length; j++) {
            if (!used[j]) {
                used[j] = true;
                best = Math.min(best, cost[row][j] + bestCost(cost, row + 1, used));
                used[j] = false;
            }
        }
        return best;
    }

    private static BufferedImage paint(Component c) {
        AtomicReference<BufferedImage> image = new AtomicReference<>();
        onEdt(() -> {
            // BufferedImage needs a positive size, and a component not laid out yet has width or
            // height 0.
            BufferedImage img = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            // Paints onto a white background on the event thread, so unpainted areas read as
            // white.
            c.paint(g);
            g.dispose();
            image.set(img);
        });
        return image.get();
    }

    private static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int countNear(BufferedImage img, Color color, int tolerance) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                Color p = new Color(img.getRGB(x, y));
                // A pixel matches when the summed absolute RGB difference is within the tolerance.
                if (Math.abs(p.getRed() - color.getRed()) + Math.abs(p.getGreen() - color.getGreen())
                        + Math.abs(p.getBlue() - color.getBlue()) <= tolerance) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int colouredPixels(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                Color p = new Color(img.getRGB(x, y));
                int spread = Math.max(p.getRed(), Math.max(p.getGreen(), p.getBlue()))
                        - Math.min(p.getRed(), Math.min(p.getGreen(), p.getBlue()));
                // Greys, white and black have a spread of 0. Only clearly coloured pixels count.
                n += spread > 40 ? 1 : 0;
            }
        }
        return n;
    }

    private static List<String> lines(File f) {
        try {
            return Files.readAllLines(f.toPath());
        } catch (Exception e) {
            // A missing or half-written file reads as empty, so waitFor keeps polling.
            return List.of();
        }
    }

    private static DialogPane dialogPane() {
        // Returns the first showing JavaFX window whose scene root is a dialog pane, or null.
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene() == null ? null : w.getScene().getRoot())
                .filter(root -> root instanceof DialogPane).map(DialogPane.class::cast)
                .findFirst().orElse(null);
    }

    private static JFrame waitForFrame(String title) throws Exception {
        AtomicReference<JFrame> found = new AtomicReference<>();
        waitFor(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JFrame && f.isShowing() && title.equals(f.getTitle())) {
                    // Scans every frame on each poll until a showing JFrame has the exact title.
                    found.set((JFrame) f);
                }
            }
            return found.get() != null;
        }, "window " + title);
        return found.get();
    }

    static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Runs the task on the FX thread. Any throwable is passed back and rethrown by
                // get, wrapped in an ExecutionException.
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Waits at most 20 s, and throws TimeoutException if the FX thread does not get to the
        // task in time.
        return result.get(20, TimeUnit.SECONDS);
    }

    static boolean onFxQuiet(Callable<Boolean> task) {
        try {
            return onFx(task);
        } catch (Exception e) {
            // Failures and timeouts read as false, so a polling condition simply tries again.
            return false;
        }
    }

    static void waitFor(BooleanSupplier condition, String what) throws Exception {
        // Polls every 100 ms for up to 30 s, then fails the test naming the awaited condition.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** One run of the plug-in from the options dialog to the closing of its window. */
    static final class Session {
        /**
         * This thread blocks in runPopulationPlugin until the plug-in's window closes or an export
         * ends the run.
         */
        final Thread runner;
        /**
         * Set when the run returns; null until then.
         */
        final AtomicReference<ExternalPopNode> node = new AtomicReference<>();
        /**
         * Holds any throwable from the run, so the test thread can fail on it.
         */
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        /**
         * Set by open once the new engine and its views are up.
         */
        DisplayEngine engine;

        private Session(Thread runner) {
            this.runner = runner;
        }

        /** Runs the plug-in as the host does, accepting the options dialog as it comes up. */
        static Session open(Sample sample) throws Exception {
            // The static engine may still belong to an earlier run, so only a different, non-null
            // engine counts as this run's.
            DisplayEngine previous = ClusterFrame.getDisplayEngine();
            // The handler must be registered before the thread starts, since the options dialog
            // can appear at once.
            TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.OK_OPTION));
            // The thread's task needs the Session, which is created after the thread. It is set
            // before start, so get() never sees null.
            AtomicReference<Session> self = new AtomicReference<>();
            Thread t = new Thread(() -> {
                try {
                    self.get().node.set(PluginRunner.runPopulationPlugin(new ClusterExplorer(), sample.getSampleNode(), null));
                } catch (Throwable e) {
                    self.get().failure.set(e);
                }
            }, "ClusterExplorer run");
            Session s = new Session(t);
            self.set(s);
            t.start();
            // Also stops waiting on a failure, so that the assertion below reports it.
            waitFor(() -> s.failure.get() != null || (ClusterFrame.getDisplayEngine() != previous
                    && ClusterFrame.getDisplayEngine() != null), "the ClusterExplorer window");
            assertNull(s.failure.get());
            s.engine = ClusterFrame.getDisplayEngine();
            DisplayEngine e = s.engine;
            // The views are built on different threads. The test waits for the frames, the heat
            // map table, the bar chart scene and the enabled compare button before the session is
            // used.
            waitFor(() -> e.getClusterFrame().isShowing() && ClusterFrame.getControlFrame().isShowing()
                    && e.getHeatPanel() != null && e.getBarChart() != null
                    && onFxQuiet(() -> e.getHeatPanel().getTableView() != null && e.getBarChart().getScene() != null
                    && !ControlPanelFX.compareClusters.isDisabled()), "the views of the run");
            return s;
        }

        /** Closes the window and waits for the run to return (and the plug-in node to go). */
        ExternalPopNode close() throws Exception {
            closeWindowOnly();
            // Waits up to 30 s for the run to return after its window closes.
            runner.join(30_000);
            assertFalse(runner.isAlive(), "the run returns when its window closes");
            return node.get();
        }

        void closeWindowOnly() throws Exception {
            JFrame frame = engine.getClusterFrame();
            // Sends the same closing event a user's close would, on the event thread.
            SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            // The frame stops being displayable once it is disposed.
            waitFor(() -> !frame.isDisplayable(), "the window closed");
            SwingUtilities.invokeAndWait(() -> { }); // after its closed handler, which may remove the node
        }
    }
}
