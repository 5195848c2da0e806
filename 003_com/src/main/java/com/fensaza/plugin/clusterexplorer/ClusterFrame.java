/*
 * Builds a cluster explorer window around the cluster profile panel of a new DisplayEngine, plus a
 * separate fixed-size control window that hosts a JavaFX ControlPanelFX. The constructor writes
 * the engine, control window, control panel and menu bar into static fields, so the static getters
 * return whatever the most recently built frame created. JavaFX setup runs on the FX thread, and
 * the control window is shown on the Swing thread only after that setup finishes. Closing the main
 * window sends closing events to its plots, heat map, bar chart, about window and compare frames.
 * When the last frame is gone, waiters on ClusterExplorer.synchedList are woken and the explorer
 * node is removed.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.gui.FJFrame;
import com.zaldaza.lib.gui.panels.FJPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;

import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

class ClusterFrame extends FJFrame {
    public static final String CONTROL_PANEL = "Control Panel";

    /**
     * These static fields are shared by every instance and are replaced on each construction, so
     * earlier frames lose their getter access to their own objects.
     */
    private static DisplayEngine displayEngine;
    private static FJFrame controlFrame;
    // control panel for plotting information
    private static ControlPanelFX controlPanelFX;
    private static ExplorerMenuBar menuBar;
    /**
     * Stays null until setFrameRef is called. The control-frame close handler acts only on the
     * frame registered here.
     */
    private static ClusterFrame clusterFrame;
    protected static FJFrame aboutFrame = null;

    public ClusterFrame(ClusterExplorer clusterExplorer, String title, PopNode popNode, List<ClusterDataSet> sets, List<String> maps,
                        ArrayList<String> params) {
        super(title);







        displayEngine = new DisplayEngine(clusterExplorer, this, popNode, sets, maps, params);
        FJPanel swingandFXcontainer = new FJPanel(new BorderLayout());
        swingandFXcontainer.add(displayEngine.getClusterProfilePanel(), BorderLayout.CENTER);
        menuBar = new ExplorerMenuBar(displayEngine);
        controlFrame = new FJFrame(CONTROL_PANEL);
        controlFrame.getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        controlPanelFX =  new ControlPanelFX(displayEngine);
        controlFrame.getContentPane().add(controlPanelFX);
        controlPanelFX.setPreferredSize(new Dimension(340, 430));
        controlFrame.setResizable(false);
        controlFrame.pack();
        controlFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        // The control window only hides itself, and it passes a closing event to the registered
        // cluster frame while that frame is visible, so closing the control window also closes the
        // explorer window.
        controlFrame.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(final java.awt.event.WindowEvent e) {
                super.windowClosing(e);
                if (clusterFrame != null && clusterFrame.isVisible()) {
                    clusterFrame.dispatchEvent(new WindowEvent(clusterFrame, WindowEvent.WINDOW_CLOSING));
                }
            }
        });

        // Init fxml
        Platform.runLater(() -> {
            // initFX must run on the FX thread, and the Swing call nested inside it makes the
            // control window appear only once its JavaFX content exists.
            controlPanelFX.initFX();
            //Keep Swing and JavaFX together with callback
            javax.swing.SwingUtilities.invokeLater(() -> {
                controlFrame.setVisible(true);
            }); 
        });

        getContentPane().add(swingandFXcontainer);
        setJMenuBar(menuBar);
        menuBar.setEnabled(true);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Captured into finals so this frame's listeners keep acting on its own engine and control
        // window after a later constructor overwrites the static fields.
        final DisplayEngine ownDisplayEngine = displayEngine;
        final FJFrame ownControlFrame = controlFrame;

        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(final java.awt.event.WindowEvent e) {
                super.windowClosing(e);
                // An open node popup is cancelled before the child windows are closed.
                if (Objects.nonNull(ControlPanelFX.nodePopup) && ControlPanelFX.nodePopup.isShowing()) {
                    ControlPanelFX.fireCancelOnPopup();
                }
                closeJFXPanelWindows();
            }

            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                super.windowClosed(e);
                ArrayList<ClusterFrame> frames = clusterExplorer.getClusterFrames();
                // This frame is removed from the explorer's list before the list is checked for
                // emptiness below.
                frames.remove(ClusterFrame.this);
                if (ControlPanelFX.compareList.size() > 0) {
                    // Each compare frame is closed by sending it the same closing event a user
                    // close would produce.
                    ControlPanelFX.compareList.forEach(e2->{
                    	e2.getFrame().dispatchEvent(new WindowEvent(e2.getFrame(), WindowEvent.WINDOW_CLOSING));
                    });
                }
                if (frames.size() == 0) {
                    // notifyAll must be called while holding the monitor of synchedList, or it
                    // throws IllegalMonitorStateException.
                    synchronized (ClusterExplorer.synchedList) {
                        ClusterExplorer.synchedList.notifyAll();
                    }
                	
                    ownDisplayEngine.getApplication().removeClusterExplorerNode();
                }
            }

            private void closeJFXPanelWindows() {
                //The 2DPlots
                List<MapPanel> plotsToClose = Collections.unmodifiableList(new ArrayList<>(ownDisplayEngine.getPlotStages()));
                plotsToClose.stream().filter(Objects::nonNull).forEach(mapPanel -> {
                    JFrame frame = (JFrame) SwingUtilities.windowForComponent(mapPanel);
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                });
                //The Heat Map
                if (Objects.nonNull(ownDisplayEngine.getHeatPanel())) {
                    JFrame hframe = (JFrame) SwingUtilities.windowForComponent(ownDisplayEngine.getHeatPanel());
                    hframe.dispatchEvent(new WindowEvent(hframe, WindowEvent.WINDOW_CLOSING));
                }
                //The Bar Chart
                if (Objects.nonNull(ownDisplayEngine.getBarChart())) {
                    JFrame bframe = (JFrame) SwingUtilities.windowForComponent(ownDisplayEngine.getBarChart());
                    bframe.dispatchEvent(new WindowEvent(bframe, WindowEvent.WINDOW_CLOSING));
                }
                //The about window
                if (Objects.nonNull(aboutFrame)) {
                    aboutFrame.dispatchEvent(new WindowEvent(aboutFrame, WindowEvent.WINDOW_CLOSING));
                }
                // The control window is only hidden here and not disposed.
                ownControlFrame.setVisible(false); //decide how to best present the control panel when returning to a view
            }
        });


        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(final java.awt.event.ComponentEvent e) {
                super.componentShown(e);

                // Each time the window is shown, the FX thread re-enables the heat map and bar
                // chart buttons, sets both progress controls to 0.3 and fires the heatMap and
                // clusterSizes controls, while the default 2D plots start on the Swing thread
                // without waiting for that work.
                Platform.runLater(()->{
                    ControlPanelFX.disableHeatmapButton(false);
                    ControlPanelFX.disableBarChartButton(false);
                    ControlPanelFX.progressBar.setVisible(true);
                    ControlPanelFX.progressBar.setProgress(0.3);
                    ControlPanelFX.progressIndicator.setVisible(true);
                    ControlPanelFX.progressIndicator.setProgress(0.3);
                    ControlPanelFX.heatMap.fire();
                    ControlPanelFX.clusterSizes.fire();
                });
                displayEngine.initDefault2DPlots();
            }
        });

        setMinimumSize(new Dimension(300, 500));
    }

    public static DisplayEngine getDisplayEngine() {
        return displayEngine;
    }

    /**
     * Only the frame passed here receives closing events forwarded from the control window.
     */
    public static void setFrameRef(ClusterFrame frame) {
        clusterFrame = frame;
    }


    public static FJFrame getControlFrame() {
        return controlFrame;
    }

    public static ExplorerMenuBar getExplorerMenuBar() {
        return menuBar;
    }

    public static ControlPanelFX getControlPanelFX() {
        return controlPanelFX;
    }

}
