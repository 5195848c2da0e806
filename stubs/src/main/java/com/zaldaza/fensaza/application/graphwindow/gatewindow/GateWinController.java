package com.zaldaza.fensaza.application.graphwindow.gatewindow;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.nodes.PopNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Stand-in for the host program FensaZa: the graph window of a population. It draws the
 * histogram of the graph's x-axis parameter over the population's events (the transform's channel
 * values, 0 to Transform.CHANNELS - 1, in 256 bins); init places the window, eval counts the events.
 */
public class GateWinController {

    private static final int BINS = 256;

    private final PopNode node;
    private final GraphSpec spec;
    private final int[] counts = new int[BINS];
    private JFrame frame;

    public GateWinController(PopNode node, GraphSpec spec) {
        this.node = node;
        this.spec = spec;
    }

    /** Makes the window (not yet shown) with its top left corner at the point. */
    public void init(Point where) {
        frame = new JFrame(node.getPresentablePathString(true) + ": " + spec.getXAxisName());
        frame.add(new HistogramPanel());
        frame.pack();
        frame.setLocation(where);
    }

    /** Counts the population's events per bin of the x-axis parameter and repaints. */
    public void eval(boolean repaint) {
        Arrays.fill(counts, 0);
        GParameter p = node.getSample().getParameter(spec.getXAxisName());
        if (p != null) {
            for (double c : p.getParameterData(node, true)) {
                counts[(int) Math.max(0, Math.min(BINS - 1, c * BINS / Transform.CHANNELS))]++;
            }
        }
        if (repaint && frame != null) {
            frame.repaint();
        }
    }

    public JFrame getFrame() {
        return frame;
    }

    private final class HistogramPanel extends JPanel {

        HistogramPanel() {
            setPreferredSize(new Dimension(420, 300));
            setBackground(Color.WHITE);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            int max = 1;
            for (int c : counts) {
                max = Math.max(max, c);
            }
            int w = getWidth() - 20, h = getHeight() - 30;
            g.setColor(Color.DARK_GRAY);
            g.drawLine(10, 10 + h, 10 + w, 10 + h);
            g.setColor(new Color(40, 90, 200));
            for (int b = 0; b < BINS; b++) {
                int barH = (int) Math.round((double) counts[b] * h / max);
                int x0 = 10 + b * w / BINS, x1 = 10 + (b + 1) * w / BINS;
                g.fillRect(x0, 10 + h - barH, Math.max(1, x1 - x0), barH);
            }
            g.setColor(Color.BLACK);
            g.drawString(String.valueOf(spec.getXAxisName()), 10, getHeight() - 5);
        }
    }
}
