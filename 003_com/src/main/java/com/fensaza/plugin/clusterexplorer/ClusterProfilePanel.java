/*
 * Draws per-cluster profiles across marker columns in a Swing panel and turns vertical drags into
 * profile gates that set the cluster selection. Geometry is rebuilt on every paint: layoutPlot
 * sets plotRect and the tile bounds, and then layoutGate places each gate from its stored ratios.
 * The mouse handlers and attachGate read plotRect as it was at the last paint. Gate changes go
 * through startNewGateWorker, which computes the passing clusters on a SwingWorker, applies the
 * selection in done() and updates the JavaFX control panel buttons through Platform.runLater.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.lib.gui.panels.FJPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;

/**
 * The profile plot: one column (MarkerTile) per drawn parameter and, for every cluster, a line
 * through its mean or median channel value in each column; selected clusters in their colour,
 * the others grey. Dragging vertically in a column draws a profile gate with the control panel's
 * logic (AND, NOT); the clusters whose profile passes through every AND gate and through no NOT
 * gate become the selection. Gates can be moved, deleted, cleared and restored.
 */
public class ClusterProfilePanel extends FJPanel {

    protected static final String NO_PARAMETERS = "No measurement parameters to profile";
    protected static final String DELETE_GATE = "Delete Selected Gate";
    protected static final String CLEAR_GATES = "Clear Gates";
    protected static final String RESTORE_GATES = "Restore Gates";
    protected static final String SELECT_ALL = "Select All Clusters";
    protected static final String CHANNEL = "Channel";
    /**
     * Pixel margins around the plot; LEFT leaves room for the right-aligned tick labels and for
     * the rotated axis title drawn at x = 12.
     */
    private static final int LEFT = 56, RIGHT = 24, TOP = 30;
    /**
     * On release, a rubber band shorter than this many pixels is dropped rather than turned into a
     * gate; its width is not checked.
     */
    private static final int MIN_GATE_HEIGHT = 4;
    private static final Color AXIS = new Color(96, 96, 96);
    private static final Color GRID = new Color(210, 210, 216);
    /**
     * One-pixel dash of 4 on and 3 off, used only for the rubber band.
     */
    private static final Stroke DASHED = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{4, 3}, 0);

    private final DisplayEngine displayEngine;
    /**
     * Copy-on-write lists let paint, the mouse handlers and the worker's passes and findTile
     * iterate over snapshots while reorderTiles or a gate edit replaces the contents.
     */
    final List<MarkerTile> tiles = new CopyOnWriteArrayList<>();
    /**
     * Order matters: gateAt searches from the end, so the gate added last wins where gates
     * overlap.
     */
    private final List<ProfileGate> gates = new CopyOnWriteArrayList<>();
    /**
     * Holds the same gate objects that clearUserGates removed, not copies; restore does not empty
     * it, so a restore can be repeated after another clear.
     */
    private final List<ProfileGate> lastGateSelectionList = new CopyOnWriteArrayList<>();
    /**
     * Package-visible plot area, set by layoutPlot on each paint; it stays empty until the first
     * paint with tiles.
     */
    final Rectangle plotRect = new Rectangle();
    /**
     * At most one run is active: every new run and every clear cancels the previous one first.
     */
    private SwingWorker<List<Integer>, Void> gateWorker;
    private Rectangle2D.Double rubberBand;
    /**
     * Set by a left press on empty plot area; while it is non-null, drags draw the rubber band.
     */
    private Point dragStart;
    private Point lastDrag;
    /**
     * Set by a press on a gate; while it is non-null, drags move that gate rather than drawing a
     * new one.
     */
    private ProfileGate movingGate;

    public ClusterProfilePanel(DisplayEngine displayEngine) {
        this.displayEngine = displayEngine;
        setBackground(Color.white);
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        // Built here so the tiles exist before the first paint and before any gate is attached.
        reorderTiles();
        MouseAdapter mouse = new ProfileMouse();
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    public boolean isGated() {
        return !gates.isEmpty();
    }

    public List<ProfileGate> getLastgateSelectionList() {
        return lastGateSelectionList;
    }

    /**
     * Removes the gates, keeping them for restoreLastGateList. With no gates the kept list stays
     * as it is. The selection is left to the caller.
     */
    public void clearUserGates() {
        // Without this guard, a clear with no gates would empty the kept list and lose what
        // restore can bring back.
        if (!gates.isEmpty()) {
            lastGateSelectionList.clear();
            lastGateSelectionList.addAll(gates);
            gates.clear();
            // A run still going would otherwise apply the removed gates' selection after the
            // clear.
            cancelGateWorker();
            repaint();
            // The buttons belong to the JavaFX control panel, so their state is changed on the FX
            // thread.
            Platform.runLater(() -> setGateButtons(false));
        }
    }

    /**
     * Puts back the gates last cleared and selects the clusters they pass.
     */
    public void restoreLastGateList() {
        if (!lastGateSelectionList.isEmpty()) {
            gates.clear();
            gates.addAll(lastGateSelectionList);
            startNewGateWorker();
        }
    }

    /**
     * Recomputes the selection from the gates in the background, replacing a run still going, and
     * then repaints every view.
     */
    public void startNewGateWorker() {
        // Cancelling before the empty check also stops an old run when the last gate was removed.
        cancelGateWorker();
        if (gates.isEmpty()) {
            return;
        }
        // The worker reads this copy, so gates added, moved or deleted during the run do not
        // change its result.
        final List<ProfileGate> gateList = new ArrayList<>(gates);
        gateWorker = new SwingWorker<>() {
            @Override
            protected List<Integer> doInBackground() {
                return gatedClusters(gateList);
            }

            @Override
            protected void done() {
                // A cancelled run leaves the selection alone; the run that replaced it applies its
                // own.
                if (isCancelled()) {
                    return;
                }
                try {
                    List<Integer> selected = get();
                    // Each cluster is selected exactly when its index is in the result, so empty
                    // clusters, which gatedClusters skips, end up deselected.
                    displayEngine.getClusters().forEach(cluster -> cluster.setSelected(selected.contains(cluster.getIndex())));
                    displayEngine.repaintMaps(null, true, true);
                    displayEngine.checkSelectionState();
                    Platform.runLater(() -> setGateButtons(true));
                } catch (InterruptedException | ExecutionException e) {
                    // A failed run is only printed, and the selection stays as it was.
                    e.printStackTrace();
                }
            }
        };
        gateWorker.execute();
    }

    /**
     * Follows the display engine's draw order (the heat map's column order); each gate stays on
     * its marker's column.
     */
    public void reorderTilesAndGates() {
        // Gates refer to their marker by name, so layoutGate puts each one on its marker's new
        // column at the next paint; a gate whose marker is no longer drawn keeps its last
        // rectangle and passes no cluster.
        reorderTiles();
        repaint();
    }

    private void reorderTiles() {
        List<String> names = displayEngine.getParameterNames();
        tiles.clear();
        // The draw list holds parameter indices, one tile per entry, in the engine's order.
        tiles.addAll(displayEngine.getDrawList().stream()
                .map(index -> new MarkerTile(Utilities.shorten(markerName(names.get(index))), index))
                .collect(Collectors.toList()));
    }

    /**
     * "name :: stain" shows the stain, as the heat map columns do.
     */
    private static String markerName(String longName) {
        // For example, "CD3 :: FITC" becomes "FITC"; a name without "::" is only trimmed.
        return longName.contains("::") ? longName.split("::")[1].trim() : longName.trim();
    }

    private void cancelGateWorker() {
        // cancel(true) interrupts the background thread, and done() then sees isCancelled.
        if (Objects.nonNull(gateWorker) && !gateWorker.isDone()) {
            gateWorker.cancel(true);
        }
    }

    /**
     * The clear button follows whether gates are set; restore is offered once gates were cleared.
     */
    private void setGateButtons(boolean gated) {
        // The clear button may not exist yet when the FX control panel has not been built, and
        // then nothing is changed.
        if (Objects.nonNull(ControlPanelFX.clear)) {
            ControlPanelFX.clear.setDisable(!gated);
            ControlPanelFX.setRestoreGateState(gated || lastGateSelectionList.isEmpty());
        }
    }

    /**
     * The indices of the non-empty clusters whose profile passes through every AND gate, through
     * no NOT gate and, when OR gates are set, through at least one of them.
     */
    List<Integer> gatedClusters(List<ProfileGate> gateList) {
        List<Integer> selected = new ArrayList<>();
        // Without OR gates the "or" flag could never become true, so the OR condition is waived in
        // that case.
        boolean anyOr = gateList.stream().anyMatch(gate -> gate.getLogic() == GateLogic.OR);
        for (Cluster cluster : displayEngine.getClusters()) {
            if (cluster.getSize() == 0) {
                continue;
            }
            // Starting "and" at true means that with no AND gates there is no AND condition; for
            // example, an AND gate a cluster passes plus a NOT gate it also passes leaves and true
            // and not true, so it is rejected.
            boolean and = true, not = false, or = false;
            for (ProfileGate gate : gateList) {
                boolean in = passes(cluster, gate);
                switch (gate.getLogic()) {
                    case AND:
                        // Every gate is tested, with no early exit once the outcome is fixed.
                        and &= in;
                        break;
                    case NOT:
                        not |= in;
                        break;
                    case OR:
                        or |= in;
                        break;
                }
            }
            if (and && !not && (!anyOr || or)) {
                selected.add(cluster.getIndex());
            }
        }
        return selected;
    }

    /**
     * A gate covers a vertical stretch of its marker's column, stored as ratios of the plot
     * height from the top, so the test reads the cluster's value on the same scale.
     */
    private boolean passes(Cluster cluster, ProfileGate gate) {
        // findTile takes the first tile with the name, so if two markers shorten to the same name,
        // gates go to the leftmost one.
        MarkerTile tile = findTile(gate.getMarkerName());
        if (Objects.isNull(tile)) {
            return false;
        }
        double ratio = valueRatio(cluster.getParameterValues()[tile.getParameterIndex()]);
        // Both bounds are inclusive; for example, with a range of 0 to 1024, a value of 256 gives
        // ratio 0.75, which passes a gate at yLoc 0.7 with height 0.1.
        return ratio >= gate.getyLocRatio() && ratio <= gate.getyLocRatio() + gate.getHeightRatio();
    }

    private MarkerTile findTile(String name) {
        return tiles.stream().filter(tile -> tile.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Position of a channel value from the top of the plot (0) to its bottom (1), over the data
     * set's display range.
     */
    private double valueRatio(double value) {
        ClusterDataSet set = displayEngine.getClusterDataSets().get(displayEngine.getId());
        double min = set.getGlobalMin(), max = set.getGlobalMax();
        // The top of the plot is the highest value; a flat or inverted range puts every value in
        // the middle (0.5).
        return max > min ? (max - value) / (max - min) : 0.5;
    }

    private double yOf(double value) {
        return plotRect.y + valueRatio(value) * plotRect.height;
    }

    private MarkerTile nearestTile(double x) {
        return tiles.stream()
                .min(Comparator.comparingDouble(tile -> Math.abs(tile.getCenterX() - x)))
                .orElse(null);
    }

    /**
     * Places the gate on its marker's column at the height its ratios give.
     */
    private void layoutGate(ProfileGate gate) {
        MarkerTile tile = findTile(gate.getMarkerName());
        if (Objects.nonNull(tile)) {
            Rectangle2D.Double b = tile.getBounds();
            // The gate takes the middle 70% of its column; for example, a column at x 56 that is
            // 100 pixels wide gives a gate from x 71, 70 pixels wide.
            gate.getGraphRect().setRect(b.x + 0.15 * b.width, plotRect.y + gate.getyLocRatio() * plotRect.height,
                    0.7 * b.width, gate.getHeightRatio() * plotRect.height);
        }
    }

    /**
     * Moves the gate onto the column nearest its centre and stores its height as ratios of the
     * plot.
     */
    private void attachGate(ProfileGate gate) {
        Rectangle2D.Double r = gate.getGraphRect();
        MarkerTile tile = nearestTile(r.getCenterX());
        // Before the first paint plotRect has no height, and the ratios below would divide by
        // zero.
        if (Objects.isNull(tile) || plotRect.height <= 0) {
            return;
        }
        gate.setMarkerName(tile);
        // The gate is clipped to the plot; for example, with the plot at y 30 and 400 high, a
        // rectangle from y 10 to 130 stores yLoc 0 and height 0.25.
        double top = Math.max(plotRect.y, r.y);
        double bottom = Math.min(plotRect.getMaxY(), r.getMaxY());
        gate.setyLocRatio((top - plotRect.y) / plotRect.height);
        // A gate dragged entirely off the plot gets height 0.
        gate.setHeightRatio(Math.max(0, bottom - top) / plotRect.height);
        layoutGate(gate);
    }

    private ProfileGate gateAt(Point p) {
        // Searched from the end, so that among overlapping gates the one drawn last, and visible
        // on top, is hit.
        for (int i = gates.size() - 1; i >= 0; i--) {
            if (gates.get(i).getGraphRect().contains(p)) {
                return gates.get(i);
            }
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Hints and strokes are set on a copy, which is disposed in finally, so they do not leak
        // to other painting.
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    DisplayEngine.antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    DisplayEngine.antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            FontMetrics fm = g2d.getFontMetrics();
            drawTitle(g2d, fm);
            // With no tiles only the message is drawn, and plotRect keeps its previous bounds.
            if (tiles.isEmpty()) {
                g2d.drawString(NO_PARAMETERS, LEFT, TOP + 2 * fm.getHeight());
                return;
            }
            layoutPlot(fm);
            for (int k = 0; k < tiles.size(); k++) {
                // The flag alternates per column, starting true for the first.
                tiles.get(k).draw(g2d, k % 2 == 0);
            }
            if (displayEngine.isShowAxes()) {
                drawAxes(g2d, fm);
            }
            g2d.setColor(AXIS);
            g2d.draw(plotRect);
            // Profiles come before the gates and the rubber band, so those are drawn on top of the
            // lines.
            drawProfiles(g2d, fm);
            gates.forEach(gate -> {
                // Laid out on every paint so gates follow resizing and column reordering.
                layoutGate(gate);
                gate.draw(g2d, plotRect);
            });
            if (Objects.nonNull(rubberBand)) {
                g2d.setColor(Color.black);
                g2d.setStroke(DASHED);
                g2d.draw(rubberBand);
            }
        } finally {
            g2d.dispose();
        }
    }

    private void drawTitle(Graphics2D g2d, FontMetrics fm) {
        ClusterDataSet set = displayEngine.getClusterDataSets().get(displayEngine.getId());
        String title = set.getName() + " - " + displayEngine.getNode().getName() + " ("
                + displayEngine.getNode().getCount() + " events)";
        g2d.setColor(Color.black);
        g2d.drawString(title, LEFT, 4 + fm.getAscent());
    }

    /**
     * The bottom margin leaves room for the marker labels, turned when the columns are narrow.
     */
    private void layoutPlot(FontMetrics fm) {
        int widest = tiles.stream().mapToInt(tile -> fm.stringWidth(tile.getName())).max().orElse(0);
        double column = (double) Math.max(1, getWidth() - LEFT - RIGHT) / tiles.size();
        // For example, with 50-pixel columns, a widest label of 40 pixels fits flat and needs only
        // the font height plus 10, while one of 60 pixels is turned and needs 0.72 of its width
        // plus the font height plus 6.
        int bottom = widest <= column ? fm.getHeight() + 10 : (int) (widest * 0.72) + fm.getHeight() + 6;
        // The Math.max calls keep both sizes at least 1 when the panel is smaller than its
        // margins.
        plotRect.setBounds(LEFT, TOP, Math.max(1, getWidth() - LEFT - RIGHT), Math.max(1, getHeight() - TOP - bottom));
        for (int k = 0; k < tiles.size(); k++) {
            tiles.get(k).setBounds(plotRect.x + k * column, plotRect.y, column, plotRect.height);
        }
    }

    /**
     * Channel ticks every 512 (every 256 on short ranges) on the left, and a line down each
     * column's centre.
     */
    private void drawAxes(Graphics2D g2d, FontMetrics fm) {
        ClusterDataSet set = displayEngine.getClusterDataSets().get(displayEngine.getId());
        double min = set.getGlobalMin(), max = set.getGlobalMax();
        g2d.setColor(GRID);
        tiles.forEach(tile -> g2d.draw(new Line2D.Double(tile.getCenterX(), plotRect.y, tile.getCenterX(), plotRect.getMaxY())));
        if (!(max > min)) {
            return;
        }
        // For example, a range of 0 to 4096 is ticked at 0, 512 and so on up to 4096, while a
        // range of 1000 is ticked every 256.
        double step = (max - min) > 1536 ? 512 : 256;
        // Starts at the first multiple of the step at or above min; a min of -100 with step 256
        // starts at 0.
        for (double v = Math.ceil(min / step) * step; v <= max; v += step) {
            int y = (int) Math.round(yOf(v));
            g2d.setColor(AXIS);
            g2d.drawLine(plotRect.x - 5, y, plotRect.x, y);
            String label = Config.df0.format(v);
            g2d.drawString(label, plotRect.x - 8 - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
        }
        Graphics2D g = (Graphics2D) g2d.create();
        // Rotating about (12, plot centre) makes the title read bottom to top, centred on the
        // plot's height.
        g.rotate(-Math.PI / 2, 12, plotRect.getCenterY());
        g.drawString(CHANNEL, 12 - fm.stringWidth(CHANNEL) / 2f, (float) plotRect.getCenterY());
        g.dispose();
    }

    /**
     * Unselected clusters first so the selected ones are drawn over them; each profile's points
     * are kept on the cluster for other views.
     */
    private void drawProfiles(Graphics2D g2d, FontMetrics fm) {
        List<Cluster> clusters = displayEngine.getClusters().stream()
                .filter(cluster -> cluster.getSize() > 0)
                .collect(Collectors.toList());
        Stroke thin = new BasicStroke(1f);
        Stroke thick = new BasicStroke(Config.lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        // Two passes over the same clusters, first the unselected and then the selected.
        for (boolean selected : new boolean[]{false, true}) {
            for (Cluster cluster : clusters) {
                if (cluster.isSelected() != selected) {
                    continue;
                }
                List<Point2D.Double> points = cluster.getProfilePointList();
                // Cleared and refilled, so the stored points always match the layout of this
                // paint.
                points.clear();
                double[] values = cluster.getParameterValues();
                tiles.forEach(tile -> points.add(new Point2D.Double(tile.getCenterX(), yOf(values[tile.getParameterIndex()]))));
                Color color = selected ? cluster.getColor() : displayEngine.getOffColor();
                // A missing colour falls back to grey.
                g2d.setColor(Objects.isNull(color) ? Color.gray : color);
                g2d.setStroke(selected ? thick : thin);
                for (int k = 1; k < points.size(); k++) {
                    g2d.draw(new Line2D.Double(points.get(k - 1), points.get(k)));
                }
                if (selected) {
                    points.forEach(p -> g2d.fill(new Rectangle2D.Double(p.x - 2.5, p.y - 2.5, 5, 5)));
                    // This point exists because paint returns before this when there are no tiles,
                    // so every profile has at least one point.
                    Point2D.Double last = points.get(points.size() - 1);
                    g2d.drawString(cluster.getLabel(), (float) last.x + 6, (float) last.y + fm.getAscent() / 2f - 1);
                }
            }
        }
        // Puts the stroke back to thin after the thick one used for selected profiles.
        g2d.setStroke(thin);
    }

    /**
     * Press and drag in the plot draws a gate, press on a gate selects and moves it, a double
     * click selects all clusters and the right button opens the gate menu.
     */
    private class ProfileMouse extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            // The popup trigger is checked on both press and release because platforms differ on
            // which event carries it.
            if (e.isPopupTrigger()) {
                showMenu(e);
                return;
            }
            if (e.getButton() != MouseEvent.BUTTON1 || !plotRect.contains(e.getPoint())) {
                return;
            }
            ProfileGate hit = gateAt(e.getPoint());
            // Selects only the gate under the pointer; a press on empty area deselects all gates.
            gates.forEach(gate -> gate.setSelected(gate == hit));
            if (Objects.nonNull(hit)) {
                movingGate = hit;
                hit.setActivated(true);
                lastDrag = e.getPoint();
            } else if (e.getClickCount() > 1) {
                displayEngine.selectAllClusters();
            } else {
                dragStart = e.getPoint();
            }
            repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (Objects.nonNull(movingGate)) {
                // Moves by the distance since the last drag event; attachGate then snaps the gate
                // to the nearest column and clips it to the plot.
                movingGate.move(new Point2D.Double(e.getX() - lastDrag.x, e.getY() - lastDrag.y));
                lastDrag = e.getPoint();
                attachGate(movingGate);
                repaint();
            } else if (Objects.nonNull(dragStart)) {
                // Only y is clamped to the plot; x can leave it, and attachGate later picks the
                // nearest column.
                int y = Math.max(plotRect.y, Math.min(plotRect.y + plotRect.height, e.getY()));
                rubberBand = new Rectangle2D.Double(Math.min(dragStart.x, e.getX()), Math.min(dragStart.y, y),
                        Math.abs(e.getX() - dragStart.x), Math.abs(y - dragStart.y));
                repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                showMenu(e);
            }
            // The selection is recomputed after every press on a gate, even when it was not moved.
            if (Objects.nonNull(movingGate)) {
                movingGate.setActivated(false);
                attachGate(movingGate);
                movingGate = null;
                startNewGateWorker();
            } else if (Objects.nonNull(rubberBand) && rubberBand.height >= MIN_GATE_HEIGHT) {
                // The gate takes the logic set in the control panel at the moment it is created.
                ProfileGate gate = new ProfileGate(ControlPanelFX.getGateLogic(), rubberBand, "");
                attachGate(gate);
                gate.setSelected(true);
                // The new gate is not in the list yet, so it stays the only one selected.
                gates.forEach(other -> other.setSelected(false));
                gates.add(gate);
                startNewGateWorker();
            }
            rubberBand = null;
            dragStart = null;
            repaint();
        }

        private void showMenu(MouseEvent e) {
            JPopupMenu menu = new JPopupMenu();
            ProfileGate hit = gateAt(e.getPoint());
            JMenuItem delete = new JMenuItem(DELETE_GATE);
            // Enabled for the gate under the pointer or, failing that, for a selected gate.
            delete.setEnabled(Objects.nonNull(hit) || gates.stream().anyMatch(ProfileGate::isSelected));
            delete.addActionListener(a -> {
                ProfileGate gate = Objects.nonNull(hit) ? hit : gates.stream().filter(ProfileGate::isSelected).findFirst().orElse(null);
                // Removing the last gate goes through clearUserGates so it can be restored, then
                // selects all clusters, because startNewGateWorker does nothing when there are no
                // gates.
                if (gates.size() == 1) {
                    clearUserGates();
                    displayEngine.selectAllClusters();
                } else {
                    gates.remove(gate);
                    startNewGateWorker();
                }
                repaint();
            });
            JMenuItem clear = new JMenuItem(CLEAR_GATES);
            clear.setEnabled(isGated());
            clear.addActionListener(a -> {
                clearUserGates();
                displayEngine.selectAllClusters();
            });
            JMenuItem restore = new JMenuItem(RESTORE_GATES);
            // Restore is offered only when gates were cleared and none are set now.
            restore.setEnabled(!lastGateSelectionList.isEmpty() && !isGated());
            restore.addActionListener(a -> restoreLastGateList());
            JMenuItem all = new JMenuItem(SELECT_ALL);
            all.addActionListener(a -> displayEngine.selectAllClusters());
            menu.add(delete);
            menu.add(clear);
            menu.add(restore);
            menu.addSeparator();
            menu.add(all);
            menu.show(ClusterProfilePanel.this, e.getX(), e.getY());
        }
    }
}
