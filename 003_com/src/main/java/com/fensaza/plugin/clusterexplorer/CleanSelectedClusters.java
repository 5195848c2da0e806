/*
 * Runs outlier removal for the selected clusters behind a modal progress dialog. A
 * RemoveOutliersTask gets the progress bar and label so it can report progress, and it goes to
 * ClusterExplorer's shared pool only once the dialog window opens. On success the handler redraws
 * the maps, refreshes both export menu items and sets the data set's run-new-clean flag to false.
 * On cancel it redraws and sets that flag to true instead. Both handlers move to the Swing event
 * thread before they touch components, and both then hide and dispose the dialog.
 */
package com.fensaza.plugin.clusterexplorer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class CleanSelectedClusters {
    // remove outliers take info from the UI
    // next refresh map
    public static final String CLEAN_SELECTED_CLUSTERS = "Clean Selected Clusters";
    public static final String CLEANING_CLUSTER = "Cleaning cluster ...";
    public static final String STOP_CLEANING = "Stop Cleaning...";
    final DisplayEngine displayEngine;
    final String level;

    /**
     * The dialog is modal, so when this runs on the Swing event thread the constructor returns
     * only after a task handler has hidden the dialog.
     */
    public CleanSelectedClusters(DisplayEngine displayEngine, String level) {
        this.displayEngine = displayEngine;
        this.level = level;
        initClean();
    }

    void initClean() {
        // The profile panel's window is cast to JFrame, so the panel must sit in a JFrame, or in
        // no window at all, which gives a null owner.
        final JDialog dialog = new JDialog((JFrame)
                SwingUtilities.windowForComponent(displayEngine.getClusterProfilePanel()),
                CLEAN_SELECTED_CLUSTERS, true);
        dialog.setSize(new Dimension(110, 220));
        final JPanel jPanel = new JPanel(new BorderLayout());
        // The bar has one step per selected index; with an empty selection its range is 0 to 0.
        final JProgressBar progressBar = new JProgressBar(0,
                displayEngine.getSelectedIndexList().size());
        jPanel.add(progressBar, BorderLayout.CENTER);
        jPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        final JPanel bp = new JPanel(new BorderLayout());
        final JLabel cl = new JLabel(CLEANING_CLUSTER);
        final RemoveOutliersTask removeOutliersTask = new RemoveOutliersTask(
                displayEngine, progressBar, cl, level);
        removeOutliersTask.setOnSucceeded(event -> SwingUtilities.invokeLater(() -> {
            displayEngine.redrawMaps(true);
            ClusterFrame.getExplorerMenuBar().getExportAllItem().setEnabled(ClusterExplorer.canExport);
            ClusterFrame.getExplorerMenuBar().getExportModifiedItem().setEnabled(ClusterExplorer.canExport);
            // The data set is looked up by the engine's current id, and requireNonNull throws if
            // no entry is stored under it.
            Objects.requireNonNull(displayEngine.getClusterDataSets().get(
                    displayEngine.getId())).setRunNewClean(false);
            dialog.setVisible(false);
            dialog.dispose();
        }));
        removeOutliersTask.setOnCancelled(event -> SwingUtilities.invokeLater(() -> {
            displayEngine.redrawMaps(true);
            Objects.requireNonNull(displayEngine.getClusterDataSets().get(
                    displayEngine.getId())).setRunNewClean(true);
            dialog.setVisible(false);
            dialog.dispose();
        }));
        final JButton cancelButton = new JButton(STOP_CLEANING);
        // The button cancels without interrupting the worker thread, while closing the window
        // cancels with interruption.
        cancelButton.addActionListener(a -> {
            if (!removeOutliersTask.isDone()) {
                removeOutliersTask.cancel(false);
            }
        });
        bp.add(cancelButton, BorderLayout.SOUTH);
        bp.setBorder(new EmptyBorder(4, 4, 4, 4));
        jPanel.add(bp, BorderLayout.SOUTH);
        jPanel.add(cl, BorderLayout.NORTH);
        dialog.setContentPane(jPanel);
        // Closing the window only cancels the task; the cancel handler then hides and disposes the
        // dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                if (!removeOutliersTask.isDone()) {
                    removeOutliersTask.cancel(true);
                }
            }
            @Override
            public void windowOpened(WindowEvent we) {
                // Starting the task here ties the work to the dialog being on screen, so progress
                // updates reach components that are already shown.
                ClusterExplorer.CACHED_THREAD_POOL.submit(removeOutliersTask);
            }
        });
        dialog.setLocationRelativeTo(displayEngine.getClusterProfilePanel());
        dialog.pack();
        dialog.setVisible(true);
    }
}
