/*
 * Builds the cluster explorer control panel from an FXML layout and wires its widgets to a shared
 * DisplayEngine. Nearly all state is static: widget references, the play flag, the gate logic and
 * the open node popup. Other classes therefore reach the panel through static methods such as
 * setToPlay, updateNode and the disable helpers. Those methods rely on initFX having already
 * looked the widgets up; only the heat map and bar chart helpers check for null. Handlers run on
 * the JavaFX thread and pass engine work to the Swing event thread with
 * SwingUtilities.invokeLater, while map repaints go back through Platform.runLater.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.nodes.PopNode;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.swing.SwingUtilities;

public class ControlPanelFX extends ClusterFXPanel {

    /**
     * The images are loaded once per class from the classpath; requireNonNull makes a missing
     * resource fail class initialisation. The two shared ImageViews are swapped in and out as the
     * cycle button's graphic.
     */
    static final Image si = new Image(Objects.requireNonNull(ControlPanelFX.class.getClassLoader().getResourceAsStream("button_black_play.png")));
    static final ImageView siv = new ImageView(si);
    static final Image sip = new Image(Objects.requireNonNull(ControlPanelFX.class.getClassLoader().getResourceAsStream("button_black_pause.png")));
    static final ImageView sivp = new ImageView(sip);

    public static final String FX_BORDER_COLOR_DARKGREY = "-fx-border-color: darkgrey";
    public static final String STOP_CYCLE = "Stop Cycle";

    public static final String RANGE_0_25_TO_10_0_SEC = "Valid delay range 0.25 to 10.0 (sec).";
    public static final String OPEN_A_NEW_BIAXIAL_PLOT = "Open a new biaxial plot.";
    public static final String OPEN_A_NEW_HEATMAP_TABLE = "Open a new Heatmap table.";
    public static final String OPEN_A_NEW_BAR_CHART = "Open a new bar chart.";

    /**
     * True while the cycle button offers play or resume. Each valid press flips it, and setToPlay
     * resets it.
     */
    private static boolean play = true;
    protected static DisplayEngine displayEngine;
    protected static NodePopup nodePopup = null;
    private static final String playText = "Play Clusters  ";
    private static final String pauseText = "Pause Clusters";
    private static final String resumeText = "Resume Cycle";
    /**
     * Accepts an optional minus sign, digits and at most two decimals, so "1.25" passes and
     * "1.255" does not. The empty string also matches, so the delay range is checked later in
     * handleCycleButton.
     */
    private static final Pattern pattern = Pattern.compile("-?\\d*(\\.\\d{0,2})?");
    private static final String fxml = "/ControlPanel.fxml";
    /**
     * Current gate logic, set by the AND/NOT toggles and read through getGateLogic.
     */
    static GateLogic logic = GateLogic.AND;
    static ToggleGroup gateGroup;
    static ToggleButton and;
    static ToggleButton not;
    static ToggleGroup pointGroup;
    static RadioButton useMeans;
    static RadioButton useMedians;
    static ToggleGroup scaleGroup;
    static RadioButton useScale;
    static RadioButton useChannel;
    static Button clear;
    static Button restore;
    static Button newPlot;
    static Button heatMap;
    static Button clusterSizes;
    static Button cycleClusters;
    static Button compareClusters;
    static TextField delayField;
    static Button nodeNameButton;
    static Button cancelCycle;
    public static ProgressBar progressBar;
    public static ProgressIndicator progressIndicator;
    public static TextField events;
    public static ComboBox<String> clusterSet;
    /**
     * Every compare window opened from the compare button is appended here; this class never
     * removes entries.
     */
    public static final List<CompareClusters> compareList = new ArrayList<>();

    /**
     * The engine goes into a static field, so all static handlers use the engine of the most
     * recently constructed panel.
     */
    ControlPanelFX(DisplayEngine displayEngine) {
        ControlPanelFX.displayEngine = displayEngine;
        setDisplayType(Config.FXDisplayType.CONTROL);
    }

    @Override
    public void initFX() {
        var fxmlLoader = new FXMLLoader(getClass().getResource(fxml));
        try {
            Parent root = fxmlLoader.load();
            root.setStyle(FX_BORDER_COLOR_DARKGREY);
            clusterSet = (ComboBox<String>) root.lookup("#clusterSet");
            SingleSelectionModel<String> selectionModel = clusterSet.getSelectionModel();
            clusterSet.setSelectionModel(selectionModel);
            var names = FXCollections.observableArrayList(displayEngine.getClusterDataSets()
                    .stream().map(ClusterDataSet::getName).collect(Collectors.toList()));
            clusterSet.getItems().addAll(names);
            // The first name is selected before the listener is attached, so this initial
            // selection does not call setId. With an empty list, select(0) selects nothing.
            clusterSet.getSelectionModel().select(0);
            clusterSet.setDisable(true);
            clusterSet.getSelectionModel().selectedIndexProperty()
                    .addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
                            -> displayEngine.setId(newValue.intValue()));
            compareClusters = (Button) root.lookup("#compareButton");
            compareClusters.setDisable(true);
            // The compare button stays hidden when the engine supplied no cluster data set names,
            // and it starts disabled.
            compareClusters.setVisible(clusterSet.getItems().size() > 0);
            compareClusters.setOnAction(event -> {
                // The progress bar is reset on the JavaFX thread before the CompareClusters window
                // is built on the Swing thread.
                progressBar.setVisible(true);
                progressBar.setProgress(0);
                SwingUtilities.invokeLater(() -> {
                    var compareClusters = new CompareClusters(displayEngine);
                    compareList.add(compareClusters);
                });
            });
            initGateGroup(root);
            initButtonGroup(root);
            initPointOptions(root);
            initCycleClusters(root);
            createNodeTitleMenu(root);
            // The scene is set only after every widget has been looked up and wired. If loading
            // fails, the IOException is only printed and no scene is set.
            setScene(new Scene(root));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the play/pause button, the delay field, the stop button and the progress widgets. All
     * of them start disabled or hidden.
     */
    private static void initCycleClusters(Parent root) {
        cycleClusters = (Button) root.lookup("#cycleClusters");
        siv.setFitHeight(24.0);
        siv.setFitWidth(24.0);
        sivp.setFitHeight(24.0);
        sivp.setFitWidth(24.0);
        cycleClusters.setGraphic(siv);
        cycleClusters.setText(playText);
        cycleClusters.setDisable(true);
        cycleClusters.setOnAction(event -> handleCycleButton(event));
        delayField = (TextField) root.lookup("#delayField");
        // Returning null cancels any edit whose resulting text would not match the pattern, so the
        // field never holds text outside that form.
        UnaryOperator<TextFormatter.Change> delayText = change ->
                pattern.matcher(change.getControlNewText()).matches() ? change : null;
        delayField.setTextFormatter(new TextFormatter<>(delayText));
        delayField.setDisable(true);
        cancelCycle = (Button) root.lookup("#cancelCycle");
        Image sti = new Image(Objects.requireNonNull(ControlPanelFX.class.getClassLoader().getResourceAsStream("button_black_stop.png")));
        ImageView stiv = new ImageView(sti);
        stiv.setFitHeight(24.0);
        stiv.setFitWidth(24.0);
        cancelCycle.setGraphic(stiv);
        cancelCycle.setText(STOP_CYCLE);
        cancelCycle.setOnAction(event -> displayEngine.cancelCycle());
        cancelCycle.setDisable(true);
        progressBar = (ProgressBar) root.lookup("#cycleProgress");
        progressBar.setVisible(false);
        progressIndicator = (ProgressIndicator) root.lookup("#cycleIndicator");
        progressIndicator.setVisible(false);
    }

    /**
     * Parses the delay in seconds and accepts it only from 0.25 inclusive up to 10.0 exclusive.
     * The first valid press starts cycling; later presses pause or resume, depending on the
     * engine's paused flag.
     */
    private static void handleCycleButton(ActionEvent event) {
        double sec;
        try {
            sec = Double.parseDouble(delayField.getText());
        } catch (NumberFormatException e) {
            // incomplete input falls through to the range warning
            sec = -1;
        }
        // Text that parsed to -1, such as "", "-" or ".", fails this test and falls through to the
        // warning.
        if (sec >= 0.25 && sec < 10.0) {
            var button = (Button) event.getSource();
            // Seconds are converted to milliseconds and truncated, so "1.5" gives 1500 and "0.25"
            // gives 250.
            var period = Double.valueOf(sec * 1000).longValue();
            // After the first press, play is false, so the button shows the pause icon and "Pause
            // Clusters". The next press shows the play icon and "Resume Cycle".
            play = !play;
            button.setGraphic(play ? siv : sivp);
            button.setText(play ? resumeText : pauseText);
            cancelCycle.setDisable(false);
            // no cycle task yet, so start cluster cycling
            if (Objects.isNull(displayEngine.getTaskCycleClusters())) {
                progressBar.setProgress(0.0);
                progressBar.setVisible(true);
                cancelCycle.setVisible(true);
                progressIndicator.setProgress(0.0);
                progressIndicator.setVisible(true);
                SwingUtilities.invokeLater(() -> displayEngine.cycleClusters(period));
            } else {
                SwingUtilities.invokeLater(() -> {
                    // Whether to pause or resume is decided from DisplayEngine.isPaused on the
                    // Swing thread. The button label above is flipped separately on the JavaFX
                    // thread.
                    if (DisplayEngine.isPaused()) {
                        displayEngine.resumeClusters(period);
                    } else {
                        displayEngine.pauseClusters();
                    }
                });
            }
        } else {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setContentText(RANGE_0_25_TO_10_0_SEC);
            alert.show();
        }
    }

    /**
     * Returns the cycle widgets and the play flag to their initial state.
     */
    static void setToPlay() {
        play = true;
        progressBar.setVisible(false);
        progressIndicator.setVisible(false);
        cancelCycle.setDisable(true);
        cycleClusters.setGraphic(siv);
        cycleClusters.setText(playText);
    }

    /**
     * Builds two radio groups. Means versus medians sets the engine's robust flag, and scale
     * versus channel sets the static DisplayEngine.useScale. Each choice then redraws the maps on
     * the Swing thread.
     */
    private static void initPointOptions(Parent root) {
        pointGroup = new ToggleGroup();
        useMeans = (RadioButton) root.lookup("#useMeans");
        useMedians = (RadioButton) root.lookup("#useMedians");
        useMeans.setSelected(true);
        pointGroup.getToggles().addAll(useMeans, useMedians);
        useMeans.setOnAction(event -> SwingUtilities.invokeLater(() -> {
            displayEngine.setUseRobust(false);
            displayEngine.redrawMaps(false);
        }));
        useMedians.setOnAction(event -> SwingUtilities.invokeLater(() -> {
            displayEngine.setUseRobust(true);
            displayEngine.redrawMaps(false);
        }));
        scaleGroup = new ToggleGroup();
        useScale = (RadioButton) root.lookup("#useScale");
        useChannel = (RadioButton) root.lookup("#useChannel");
        useScale.setSelected(true);
        scaleGroup.getToggles().addAll(useScale, useChannel);
        useScale.setOnAction(event -> SwingUtilities.invokeLater(() -> {
            DisplayEngine.useScale = true;
            displayEngine.redrawMaps(false);
        }));
        useChannel.setOnAction(event -> SwingUtilities.invokeLater(() -> {
            DisplayEngine.useScale = false;
            displayEngine.redrawMaps(false);
        }));
    }

    /**
     * Sets up the plot, heat map and bar chart buttons. Each press of the plot button adds a plot.
     * The heat map and bar chart buttons create their panel only when the engine has none yet.
     */
    private static void initButtonGroup(Parent root) {
        newPlot = (Button) root.lookup("#newPlot");
        newPlot.setTooltip(new Tooltip(OPEN_A_NEW_BIAXIAL_PLOT));
        heatMap = (Button) root.lookup("#heatMap");
        heatMap.setTooltip(new Tooltip(OPEN_A_NEW_HEATMAP_TABLE));
        clusterSizes = (Button) root.lookup("#clusterSizes");
        clusterSizes.setTooltip(new Tooltip(OPEN_A_NEW_BAR_CHART));
        newPlot.setOnAction(event -> SwingUtilities.invokeLater(displayEngine::addNewPlot));
        heatMap.setOnAction(event -> {
            if (Objects.isNull(displayEngine.getHeatPanel())) {
                SwingUtilities.invokeLater(displayEngine::createHeatPanel);
            }
        });
        clusterSizes.setOnAction(event -> {
            if (Objects.isNull(displayEngine.getBarChart())) {
                SwingUtilities.invokeLater(displayEngine::createClusterSizes);
            }
        });
        // These stay disabled until disableHeatmapButton or disableBarChartButton enables them.
        heatMap.setDisable(true);
        clusterSizes.setDisable(true);
    }

    /**
     * Shows the node's name on the title button and its event count in the read-only events field.
     * This needs createNodeTitleMenu to have run.
     */
    public static void updateNode(PopNode node) {
        nodeNameButton.setText(node.getName());
        events.setText(String.valueOf(node.getCount()));
    }

    private void createNodeTitleMenu(Parent root) {
        nodeNameButton = (Button) root.lookup("#nodeNameButton");
        // This is an instance method because the handler passes this panel as the popup's owner
        // panel.
        nodeNameButton.setOnAction(event -> showPanelNodePopup(this));
        events = (TextField) root.lookup("#events");
        events.setEditable(false);
        updateNode(displayEngine.getNode());
    }

    /**
     * AND and NOT share a toggle group, so exactly one gate logic is selected, starting with AND.
     */
    private static void initGateGroup(Parent root) {
        gateGroup = new ToggleGroup();
        and = (ToggleButton) root.lookup("#andButton");
        not = (ToggleButton) root.lookup("#notButton");
        clear = (Button) root.lookup("#clearButton");
        restore = (Button) root.lookup("#restoreButton");
        and.setSelected(true);
        not.setSelected(false);
        and.setOnAction(event -> logic = GateLogic.AND);
        not.setOnAction(event -> logic = GateLogic.NOT);
        gateGroup.getToggles().addAll(and, not);
        // Clear and restore start disabled; setRestoreGateState later enables restore.
        clear.setDisable(true);
        clear.setOnAction(event ->
                SwingUtilities.invokeLater(() -> {
                    // Clearing the user gates is followed by selecting all clusters again.
                    displayEngine.getClusterProfilePanel().clearUserGates();
                    displayEngine.selectAllClusters();
                }));
        restore.setDisable(true);
        restore.setOnAction(event -> SwingUtilities.invokeLater(() -> displayEngine.getClusterProfilePanel().restoreLastGateList()));
    }

    /**
     * Cancels the open popup and then blocks the calling thread for 500 ms before dropping the
     * reference.
     */
    protected static void fireCancelOnPopup() {
        nodePopup.fireCancel();
        try {
            // give the popup time to close
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        nodePopup = null;
    }

    /**
     * Closes any existing popup, then opens a new one at the owner window's top-left corner and
     * blocks in showAndWait. A returned value is ignored. An empty result puts back the node that
     * was current when the popup opened.
     */
    public static void showPanelNodePopup(ClusterFXPanel jfxPanel) {
        if (Objects.nonNull(nodePopup)) {
            fireCancelOnPopup();
        }
        nodePopup = new NodePopup(displayEngine, jfxPanel);
        // An AtomicReference lets the start node be replaced for map panels and still be read
        // inside the lambda below.
        AtomicReference<PopNode> initNode = new AtomicReference<>(displayEngine.getTopNode());
        if (jfxPanel instanceof MapPanel) {
            initNode.set(((MapPanel) jfxPanel).getLocalNode());
        }
        nodePopup.initOwner(jfxPanel.getScene().getWindow());
        nodePopup.setX(jfxPanel.getScene().getWindow().getX());
        nodePopup.setY(jfxPanel.getScene().getWindow().getY());
        nodePopup.showAndWait().ifPresentOrElse(x -> {}, () -> {
            // On a plot panel, a global node goes to the engine. A local node is set on the panel,
            // and the map is then invalidated and repainted on the JavaFX thread.
            if (jfxPanel.getDisplayType() == Config.FXDisplayType.PLOT) {
                assert jfxPanel instanceof MapPanel;
                if (((MapPanel) jfxPanel).isGlobalNode()) {
                    displayEngine.setGlobalNode(initNode.get());
                } else {
                    ((MapPanel) jfxPanel).setLocalNode(initNode.get());
                    Platform.runLater(() -> {
                        ((MapPanel) jfxPanel).invalidateMap();
                        ((MapPanel) jfxPanel).startMapAndPaintClustersTask();
                    });
                }
            } else {
                displayEngine.setGlobalNode(initNode.get());
            }
        });
    }

    /**
     * Opens the node popup for the heat map, centred horizontally on the panel and 30 pixels above
     * its top edge. Any chosen nodes are added as frequency columns on the JavaFX thread.
     */
    public static void showHeatMapNodePopup() {
        if (Objects.nonNull(nodePopup)) {
            fireCancelOnPopup();
        }
        HeatMapFX heatPanel = displayEngine.getHeatPanel();
        nodePopup = new NodePopup(displayEngine, heatPanel);
        Point screen = heatPanel.getLocationOnScreen();
        nodePopup.setX(screen.x + (heatPanel.getWidth() / 2.0));
        nodePopup.setY(screen.y - 30);
        nodePopup.showAndWait().ifPresent(popNodes ->
                Platform.runLater(() -> heatPanel.addFreqColumns(popNodes)));
    }

    /**
     * The null check lets callers run this before initFX has looked up the button.
     */
    public static void disableHeatmapButton(boolean state) {
        if (heatMap != null) {
            heatMap.setDisable(state);
        }
    }

    public static void disableBarChartButton(boolean state) {
        if (Objects.nonNull(clusterSizes)) {
            clusterSizes.setDisable(state);
        }
    }

    /**
     * Passing true, for an empty gate list, disables restore. Unlike the helpers above, this has
     * no null check.
     */
    public static void setRestoreGateState(boolean emptyList) {
        restore.setDisable(emptyList);
    }

    public static GateLogic getGateLogic() {
        return logic;
    }
}
