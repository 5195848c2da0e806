/*
 * Builds the explorer's Swing menu bar, with Clusters, Options and Help menus whose handlers act
 * on a DisplayEngine. The constructor stores that engine in a static field before initMenu runs,
 * because every listener reads it from there. Handlers that open JavaFX dialogs are posted with
 * Platform.runLater. Swing state changed from JavaFX callbacks goes back through
 * SwingUtilities.invokeLater. The outlier radio items all route to actionPerformed, which passes
 * the clicked label on; pmap lets a label be turned into its percentile fraction. Option flags are
 * exposed through static getters or pushed into the engine.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.lib.gui.FJFrame;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Menu bar for the cluster explorer. Most fields are static, so each new instance overwrites the
 * engine and menu items that all handlers share; the merge menu's items belong to each bar.
 */
public class ExplorerMenuBar extends JMenuBar implements ActionListener {
    /**
     * Filled by createRemoveOutlierMenu with label to fraction, for example "99 %ile" to 0.99 and
     * "None" to 0; building another bar puts the same pairs again.
     */
    protected static final HashMap<String, Double> pmap = new HashMap<>();
    /**
     * Parallel to percentiles: the menu loop reads percentiles at each label's position, so both
     * must keep the same length and order or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static final ArrayList<String> itemList = new ArrayList<>(Arrays.asList("None", "95 %ile", "97.5 %ile", "99 %ile", "99.5 %ile", "99.9 %ile", "99.99 %ile", "99.999 %ile", "99.9999 %ile"));
    private static final double[] percentiles = new double[]{0, .95, .975, .99, .995, .999, .9999, .99999, .999999};

    private static final String CLUSTER_EXPLORER_HELP = "Cluster Explorer Help";
    private static final String ABOUT = "About";
    private static final String CLUSTERS = "Clusters";
    private static final String USE_ROBUST_MAHALANOBIS = "Use Robust Mahalanobis";
    private static final String USE_MAP_PARAMETERS = "Use map parameters";
    private static final String ANTIALIAS_PROFILE_PLOT = "Antialias Profile Plot";
    private static final String ROBUST_MAHALANOBIS_DISTANCE_COVMCD = "Use Robust Mahalanobis Distance (covmcd)";
    private static final String INCLUDE_MAP_PARAMETERS_IN_MAHALANOBIS_CO_V_MATRIX = "Include Map parameters in Mahalanobis CoV Matrix";
    private static final String EXPORT = "Export";
    private static final String NEWSET = "New Cluster Set";
    private static final String MODIFIED = "Modified Selected Clusters";
    private static final String EXPORT_SELECTED_CLEANED_CLUSTER_S_TO_FLOW_JO_WORKSPACE = "Export selected cleaned cluster(s) to FensaZa workspace";
    private static final String OPTIONS = "Options";
    private static final String ADJUST_MAP_RESOLUTION = "Adjust Map Resolution";
    private static final String HELP = "Help";
    private static final String EXPLORER_HELP = "Cluster Explorer Help";
    private static final String REMOVE_OUTLIERS = "Remove outliers";
    private static final String SELECT_CLUSTERS = "Select";
    protected static final String TRACK_CLUSTERS = "Track Clusters";
    protected static final String SHOW_TICS = "Show Profile Plot Axes Ticks";
    protected static final String SWITCHING_CLUSTER_RESULTS_HUNGARIAN_ALGORITHM = "Track Selected Populations when switching Cluster Results (Hungarian Algorithm).";

    /**
     * Shared by all handlers of every bar, so the most recently constructed bar's engine is the
     * one all of them use.
     */
    private static DisplayEngine displayEngine;
    private static AboutView aboutView;
    private static HelpView helpView;
    private static JMenu exportMenu;
    private static JMenuItem exportAllItem, exportModifiedItem, helpMenuItem, aboutMenuItem;
    private static JCheckBoxMenuItem robustMD, includeMap, antiAlias, fastRobustMCD, trackClusters, showAxes;
    /**
     * Kept across clicks so a new Select can close a dialog that is still showing before opening
     * another.
     */
    private static MergeClusters mergeDialog;

    protected static final String MERGE = "Merge";
    protected static final String MERGE_SELECTED = "Merge Selected";
    protected static final String UNDO_MERGE = "Undo Merge";
    final JMenu mergeMenu = new JMenu(MERGE);
    final JMenuItem selectClusters = new JMenuItem(SELECT_CLUSTERS);
    final JMenuItem mergeSelected = new JMenuItem(MERGE_SELECTED);
    final JMenuItem undoMerge = new JMenuItem(UNDO_MERGE);

    /**
     * Both default to true to match the initial checked state of fastRobustMCD and robustMD.
     */
    private static boolean useFast = true, useRobust = true;

    public ExplorerMenuBar(DisplayEngine displayEngine) {
        ExplorerMenuBar.displayEngine = displayEngine;
        // These two items must exist before initMenu, which adds them to the Help menu and
        // attaches their listeners.
        helpMenuItem = new JMenuItem(CLUSTER_EXPLORER_HELP);
        aboutMenuItem = new JMenuItem(ABOUT);
        initMenu();
    }

    public static boolean isUseFast() {
        return useFast;
    }

    public static boolean isUseRobust() {
        return useRobust;
    }

    public static void setUseRobust(boolean useRobust) {
        ExplorerMenuBar.useRobust = useRobust;
    }

    private void initMenu() {
        JMenu clusterMenu = new JMenu(CLUSTERS);
        clusterMenu.add(selectClusters);
        clusterMenu.add(createRemoveOutlierMenu());
        robustMD = new JCheckBoxMenuItem(USE_ROBUST_MAHALANOBIS, true);
        // Marks every cluster data set to run cleaning again before recording the new flag; unlike
        // the fast toggle, no redraw is requested here.
        robustMD.addActionListener(e -> {
            displayEngine.getClusterDataSets().forEach(dataSet -> dataSet.setRunNewClean(true));
            useRobust = robustMD.isSelected();
        });
        fastRobustMCD = new JCheckBoxMenuItem("Fast minimum covariance method", true);
        fastRobustMCD.addActionListener(e -> {
            displayEngine.getClusterDataSets().forEach(dataSet -> dataSet.setRunNewClean(true));
            useFast = fastRobustMCD.isSelected();
            displayEngine.redrawMaps(true);
        });
        // No listener is attached here; its checked state is read by others through getIncludeMap.
        includeMap = new JCheckBoxMenuItem(USE_MAP_PARAMETERS, false);
        antiAlias = new JCheckBoxMenuItem(ANTIALIAS_PROFILE_PLOT, true);
        antiAlias.addActionListener(e -> {
            // Writes the static flag on DisplayEngine, then repaints the profile panel so the
            // change shows at once.
            DisplayEngine.antiAlias = antiAlias.isSelected();
            displayEngine.getClusterProfilePanel().repaint();
        });
        trackClusters = new JCheckBoxMenuItem(TRACK_CLUSTERS, false);
        trackClusters.addActionListener(e -> displayEngine.setTrackClusters(trackClusters.isSelected()));
        // Enabled only if at least one cluster data set exists when the bar is built; nothing in
        // this class updates it later.
        trackClusters.setEnabled(displayEngine.getClusterDataSets().size() > 0);
        trackClusters.setToolTipText(SWITCHING_CLUSTER_RESULTS_HUNGARIAN_ALGORITHM);
        showAxes = new JCheckBoxMenuItem(SHOW_TICS, true);
        showAxes.addActionListener(e -> displayEngine.toggleShowAxes(showAxes.isSelected()));
        robustMD.setToolTipText(ROBUST_MAHALANOBIS_DISTANCE_COVMCD);
        includeMap.setToolTipText(INCLUDE_MAP_PARAMETERS_IN_MAHALANOBIS_CO_V_MATRIX);
        exportMenu = new JMenu(EXPORT);
        exportAllItem = new JMenuItem(NEWSET);
        exportAllItem.setToolTipText(EXPORT_SELECTED_CLEANED_CLUSTER_S_TO_FLOW_JO_WORKSPACE);
        // Runs on the JavaFX thread; true exports every cluster as a new set, false only the
        // selected cleaned or merged ones. Both items start disabled and are reached through their
        // getters.
        exportAllItem.addActionListener(e -> Platform.runLater(() -> displayEngine.exportClusters(true)));
        exportAllItem.setEnabled(false);
        exportMenu.add(exportAllItem);

        exportModifiedItem = new JMenuItem(MODIFIED);
        exportModifiedItem.setToolTipText(EXPORT_SELECTED_CLEANED_CLUSTER_S_TO_FLOW_JO_WORKSPACE);
        exportModifiedItem.addActionListener(e -> Platform.runLater(() -> displayEngine.exportClusters(false)));
        exportModifiedItem.setEnabled(false);
        exportMenu.add(exportModifiedItem);
        clusterMenu.add(exportMenu);
        // Opens MergeClusters on the JavaFX thread, first closing any dialog from an earlier click
        // that is still showing.
        selectClusters.addActionListener(e -> Platform.runLater(() -> {
            if (Objects.nonNull(mergeDialog) && mergeDialog.isShowing())
                mergeDialog.close();
            mergeDialog = new MergeClusters(displayEngine);
            mergeDialog.initOwner(ClusterFrame.getControlPanelFX().getScene().getWindow());
            // The item is re-enabled on the Swing thread when the dialog closes. It is disabled
            // just below while the dialog is open, so it cannot open a second one.
            mergeDialog.setOnCloseRequest(event -> SwingUtilities.invokeLater(() -> selectClusters.setEnabled(true)));
            SwingUtilities.invokeLater(() -> selectClusters.setEnabled(false));
            // showAndWait blocks this handler until the dialog closes; a merge runs only if the
            // returned list holds two or more entries, so an empty result or cancel does nothing.
            mergeDialog.showAndWait().ifPresent(list -> {
                System.out.println(list.size() + " selected");
                if (list.size() > 1) displayEngine.mergeSelectedClusters();
            });
        }));
        mergeSelected.addActionListener(e -> displayEngine.mergeSelectedClusters());
        // Precondition: the data set list must have an entry at getId(), or get throws while the
        // menu is being built.
        undoMerge.setEnabled(displayEngine.getClusterDataSets().get(displayEngine.getId()).getMergeEvents().size() > 0);
        undoMerge.addActionListener(e -> displayEngine.undoMerge());
        mergeMenu.add(mergeSelected);
        mergeMenu.add(undoMerge);
        clusterMenu.add(mergeMenu);
        clusterMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Enable states are recomputed each time the Clusters menu opens. Merge Selected
                // needs at least two selected clusters, and Undo Merge needs a recorded merge
                // event in the current data set.
                boolean haveClusters = displayEngine.getSelectedIndices().length > 1;
                boolean haveUnDo = displayEngine.getClusterDataSets().get(displayEngine.getId()).getMergeEvents().size() > 0;
                mergeSelected.setEnabled(haveClusters);
                undoMerge.setEnabled(haveUnDo);
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        JMenu optionMenu = new JMenu(OPTIONS);
        JCheckBoxMenuItem enableResolutionSlider = new JCheckBoxMenuItem(ADJUST_MAP_RESOLUTION);
        enableResolutionSlider.setSelected(displayEngine.isEnableResolution());
        // The engine update and map repaint are deferred to a later Swing event rather than run
        // inside the click.
        enableResolutionSlider.addActionListener(e -> SwingUtilities.invokeLater(() -> {
            displayEngine.setEnableResolution(enableResolutionSlider.isSelected());
            displayEngine.repaintMaps(null, true, true);
        }));
        optionMenu.add(robustMD);
        optionMenu.add(fastRobustMCD);
        optionMenu.add(trackClusters);
        optionMenu.add(includeMap);
        optionMenu.add(showAxes);
        optionMenu.add(antiAlias);
        optionMenu.add(enableResolutionSlider);
        add(clusterMenu);
        add(optionMenu);
        JMenu helpMenu = new JMenu(HELP);
        // The glue takes the spare width, pushing the Help menu to the right edge of the bar.
        add(Box.createHorizontalGlue());
        helpMenu.add(helpMenuItem);
        helpMenu.add(aboutMenuItem);
        add(helpMenu);
        // Each click builds a new frame and HelpView; earlier help frames stay open.
        helpMenuItem.addActionListener(e -> {
            FJFrame frame = new FJFrame();
            frame.setTitle(EXPLORER_HELP);
            helpView = new HelpView("/Help.html");
            frame.add(helpView);
            frame.setPreferredSize(new Dimension(965, 605));
            frame.pack();
            frame.setVisible(true);
        });
        aboutMenuItem.setIcon(ClusterExplorer.ceIcon);
        aboutMenuItem.addActionListener(e -> {
            // The frame is kept in ClusterFrame.aboutFrame, and each click replaces the previous
            // reference.
            ClusterFrame.aboutFrame = new FJFrame();
            ClusterFrame.aboutFrame.setTitle("ClusterExplorer");
            ClusterFrame.aboutFrame.setPreferredSize(new Dimension(820, 745));
            aboutView = new AboutView(displayEngine.getApplication().getVersion(), "/About.html");
            ClusterFrame.aboutFrame.add(aboutView);
            ClusterFrame.aboutFrame.pack();
            ClusterFrame.aboutFrame.setVisible(true);
            ClusterFrame.aboutFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    super.windowClosing(e);
                    // Clears the shared reference once the window is closing, so code checking
                    // ClusterFrame.aboutFrame sees null again.
                    SwingUtilities.invokeLater(() -> ClusterFrame.aboutFrame = null);
                }
            });
        });
    }

    public static MergeClusters getMergeDialog() {
        return mergeDialog;
    }

    /**
     * Builds one radio item per label, grouped so only one level is checked at a time, with "None"
     * checked at first; every item reports to this bar's actionPerformed.
     */
    private JMenu createRemoveOutlierMenu() {
        JMenu removeMenu = new JMenu(REMOVE_OUTLIERS);
        JMenuItem[] pLevel = new JRadioButtonMenuItem[itemList.size()];
        ButtonGroup outlierGroup = new ButtonGroup();
        int i = 0;
        for (String item : itemList) {
            pmap.put(item, percentiles[i]);
            pLevel[i] = new JRadioButtonMenuItem(item, i == 0);
            outlierGroup.add(pLevel[i]);
            removeMenu.add(pLevel[i]);
            // The counter advances here, after the current item gets its listener, keeping labels,
            // values and items aligned.
            pLevel[i++].addActionListener(this);
        }
        removeMenu.setToolTipText("<html>Remove outliers from selected clusters > n<sup>th</sup> percentile</html>");
        removeMenu.setEnabled(true);
        removeMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Warns when no cluster is selected, but the menu still opens. The panel's screen
                // position is read on the Swing thread before the JavaFX alert is built, and the
                // alert is placed there.
                if (displayEngine.getSelectedIndices().length == 0) {
                    Point p = displayEngine.getClusterProfilePanel().getLocationOnScreen();
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setHeaderText("No clusters currently selected.");
                        alert.setTitle("Remove Outliers Issue");
                        alert.setContentText("At least 1 cluster needs to be \nselected for outlier removal.");
                        alert.setX(p.getX());
                        alert.setY(p.getY());
                        alert.show();
                    });

                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {

            }

            @Override
            public void menuCanceled(MenuEvent e) {

            }
        });
        return removeMenu;
    }


    public JCheckBoxMenuItem getIncludeMap() {
        return includeMap;
    }

    public JCheckBoxMenuItem getAntiAliasp() {
        return antiAlias;
    }

    public JMenuItem getExportAllItem() {
        return exportAllItem;
    }

    public JMenuItem getExportModifiedItem() {
        return exportModifiedItem;
    }

    public JMenu getExportMenu() {
        return exportMenu;
    }

    public static HashMap<String, Double> getPmap() {
        return pmap;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The action command is the item's label, for example "99 %ile", which pmap maps to 0.99.
        // CleanSelectedClusters is built on a later Swing event, and no reference to it is kept.
        SwingUtilities.invokeLater(() -> new CleanSelectedClusters(displayEngine, e.getActionCommand()));
    }
}
