/*
 * Runs as a JavaFX task that cleans outliers from each selected cluster in turn, updating a Swing
 * label and progress bar. It then refreshes plot statistics and invalidates every plot stage's
 * map. It returns the number of selected clusters, or stops early when cancelled or when a clean
 * fails.
 */
package com.fensaza.plugin.clusterexplorer;

import java.util.List;

import javafx.concurrent.Task;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

class RemoveOutliersTask extends Task<Integer> {
    public static final String CLEANING_CLUSTER1 = "Cleaning cluster ";
    final DisplayEngine displayEngine;
    final JProgressBar progress;
    final JLabel label;
    final String level;
    final boolean useRobust;

    public RemoveOutliersTask(DisplayEngine displayEngine, JProgressBar pb, JLabel label, String level) {
        this.displayEngine = displayEngine;
        this.progress = pb;
        this.label = label;
        this.level = level;
        // Read once here, so changing the menu setting during a run does not affect this task.
        this.useRobust = ExplorerMenuBar.isUseRobust();
    }

    @Override
    protected Integer call() {
        List<Integer> selectedList = displayEngine.getSelectedIndexList();
        for (Integer integer : selectedList) {
            int index = integer;
            Cluster cluster = (Cluster) displayEngine.getClusters().get(index);
            label.setText(CLEANING_CLUSTER1 + (cluster.getIndex() + 1));
            // Clusters of size one or less are not cleaned but still advance the bar.
            if (cluster.getSize() > 1) {
                boolean cleaned = displayEngine.getClusterCleanUtilities().cleanOutliers(cluster, level, useRobust, true);
                // An early exit returns the cluster index plus one, not a count: index 4 returns
                // 5.
                if (isCancelled() || !cleaned) return index + 1;
            }
            // The bar shows the cluster index plus one, so selecting clusters 4 and 9 shows 5,
            // then 10.
            progress.setValue(index + 1);
        }
        try {
            displayEngine.updatePlotStats(null);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag after logging; the map invalidation below still runs.
            Thread.currentThread().interrupt();
        }
        displayEngine.getPlotStages().forEach(MapPanel::invalidateMap);

        return selectedList.size();
    }

}
