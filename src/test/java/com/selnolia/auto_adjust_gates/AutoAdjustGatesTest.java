/*
 * Tests, on seeded two-blob event data, that AutoAdjustGates picks the training plot nearest a
 * target, fits a registration between two plots, and carries gate vertices through it. Each plot
 * is built from synthetic Gaussian blobs over a channel range of 0 to 1023 on both axes. Every
 * blob in a target sits a fixed offset from its training blob, so expected gate positions are the
 * old ones plus that offset. The tolerance of 20 channels absorbs the blob noise. Errors are
 * gathered in a MessageList that the assertions read.
 */
package com.selnolia.auto_adjust_gates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bunwarpj.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class AutoAdjustGatesTest {

    /**
     * Shared axis limits; the edge check in the quad test compares coordinates against exactly
     * these two values.
     */
    static final double[] LIM = {0, 1023};

    /** Channel data of blobs (x, y centres), 1500 events each with spread 40. */
    static double[][] blobs(long seed, double... centres) {
        Random rnd = new Random(seed);
        // Centres come as x, y pairs, one pair per blob, so four numbers give two blobs of 1500
        // events, 3000 in all.
        int n = 1500 * centres.length / 2;
        double[][] data = new double[2][n];
        for (int i = 0; i < n; i++) {
            // Events are grouped by blob in order, e.g. i = 1600 falls in blob 1 and uses
            // centres[2] and centres[3].
            int b = i / 1500;
            data[0][i] = centres[2 * b] + 40 * rnd.nextGaussian();
            data[1][i] = centres[2 * b + 1] + 40 * rnd.nextGaussian();
        }
        return data;
    }

    static PlotModel plot(double[][] data, String sample, MessageList msgs) throws Exception {
        // Plots differ only in data and sample name; population, axis names, limits and the 256
        // argument are the same for all.
        return new PlotModel(data, "Root", sample, new ArrayList<>(), "X", "Y", LIM, LIM, 256, new AutoAdjustGatesModel(), msgs);
    }

    @Test
    void theBestTrainingPlotIsTheCandidateWhoseImageIsClosestAndNoneWithoutCandidates() throws Exception {
        MessageList msgs = new MessageList();
        PlotModel target = plot(blobs(1, 400, 400, 700, 300), "target", msgs);
        PlotModel far = plot(blobs(2, 700, 700, 300, 700), "far", msgs);
        PlotModel near = plot(blobs(3, 420, 410, 690, 310), "near", msgs);

        // Both list orders are tried so the result cannot come from position; near's blobs are
        // about 20 channels from the target's, far's several hundred.
        assertSame(near, AutoAdjustGates.findBestTrainingPlot(target, List.of(far, near), msgs));
        assertSame(near, AutoAdjustGates.findBestTrainingPlot(target, List.of(near, far), msgs));
        assertTrue(!msgs.hasErrors());

        // With no candidates the result is null and an error lands in msgs, which held none
        // before.
        assertNull(AutoAdjustGates.findBestTrainingPlot(target, List.of(), msgs));
        assertTrue(msgs.hasErrors());
    }

    @Test
    void gateVerticesFollowTheImagesQuadsKeepTheirPointsAndEdgesRectanglesStayRectangles() throws Exception {
        MessageList msgs = new MessageList();
        PlotModel train = plot(blobs(1, 300, 300, 700, 650), "train", msgs);
        PlotModel target = plot(blobs(2, 360, 340, 760, 690), "target", msgs);
        // Training blobs (300, 300) and (700, 650) move by (+60, +40) to the target's (360, 340)
        // and (760, 690).
        Transformation t = AutoAdjustGates.calculateTransformation(target, train, msgs);
        assertNotNull(t, msgs.getDisplayText());
        AutoAdjustGatesModel options = new AutoAdjustGatesModel();

        // quads: same number of points in the same order, the centre moved with the populations,
        // the line ends on the plot's edge stay on it
        AAGQuadGate quad = new AAGQuadGate(5, LIM, LIM, 500, 480);
        double[][] before = quad.getAllPoints();
        double[][] after = AutoAdjustGates.transformGateVertices(t, before, target, options, msgs, "Q", GateModel.GATE_TYPE_QUAD);
        assertEquals(before[0].length, after[0].length);
        // The quad's centre is its last point.
        int centre = before[0].length - 1;
        // The centre (500, 480) shifted by (+60, +40) gives the expected (560, 520).
        assertEquals(560, after[0][centre], 20);
        assertEquals(520, after[1][centre], 20);
        for (int i = 0; i < before[0].length; i++) {
            for (int axis = 0; axis < 2; axis++) {
                // Only coordinates lying exactly on a limit are checked; the others may move.
                if (before[axis][i] == 0 || before[axis][i] == 1023) {
                    assertEquals(before[axis][i], after[axis][i], 1e-9, "point " + i + " stays on the edge");
                }
            }
        }
        quad.setAllPoints(after);
        assertEquals(560, quad.calculateBestCenterPoint()[0], 20);

        // a rectangle (top-left, top-right, bottom-right, bottom-left) around A stays axis-parallel
        double[][] rect = {{220, 380, 380, 220}, {380, 380, 220, 220}};
        double[][] movedRect = AutoAdjustGates.transformGateVertices(t, rect, target, options, msgs, "R", GateModel.GATE_TYPE_RECT);
        assertEquals(movedRect[0][0], movedRect[0][3], 1e-9);
        assertEquals(movedRect[0][1], movedRect[0][2], 1e-9);
        assertEquals(movedRect[1][0], movedRect[1][1], 1e-9);
        assertEquals(movedRect[1][2], movedRect[1][3], 1e-9);
        // Left edge 220 + 60 = 280 and bottom edge 220 + 40 = 260.
        assertEquals(280, movedRect[0][0], 20);
        assertEquals(260, movedRect[1][2], 20);

        // a polygon gets vertices between its corners when interpolation is on
        options.setInterpolate(true);
        double[][] movedPoly = AutoAdjustGates.transformGateVertices(t, rect, target, options, msgs, "P", GateModel.GATE_TYPE_POLYGON);
        assertTrue(movedPoly[0].length > 4);
    }

    @Test
    void histogramGatesMoveAlongXOnly() throws Exception {
        MessageList msgs = new MessageList();
        // Only row 0 (x) is used; centres of 0 for y just fill the pairs.
        double[][] train = blobs(1, 300, 0, 700, 0);
        double[][] target = blobs(2, 380, 0, 770, 0);
        PlotModel trainPlot = new PlotModel(train[0], "Root", "train", new ArrayList<>(), "X", LIM, 256, new AutoAdjustGatesModel(), msgs);
        PlotModel targetPlot = new PlotModel(target[0], "Root", "target", new ArrayList<>(), "X", LIM, 256, new AutoAdjustGatesModel(), msgs);
        Transformation t = AutoAdjustGates.calculateTransformation(targetPlot, trainPlot, msgs);
        assertNotNull(t, msgs.getDisplayText());

        double[][] range = AutoAdjustGates.transformGateVertices(t, new double[][] {{200, 400}, {0, 0}}, targetPlot,
                new AutoAdjustGatesModel(), msgs, "H", GateModel.GATE_TYPE_HIST);
        // Training blobs at 300 and 700 move to 380 and 770, so 200 becomes about 280 and 400
        // about 480.
        assertEquals(280, range[0][0], 20);
        assertEquals(480, range[0][1], 20);
        // The y row must stay exactly 0, not merely close.
        assertEquals(0, range[1][0]);
        assertEquals(0, range[1][1]);
    }

    @Test
    void imagesOfDifferentShapesGiveNoTransformationAndAnError() throws Exception {
        MessageList msgs = new MessageList();
        PlotModel plot2D = plot(blobs(1, 300, 300), "a", msgs);
        PlotModel plot1D = new PlotModel(blobs(2, 300, 0)[0], "Root", "b", new ArrayList<>(), "X", LIM, 256, new AutoAdjustGatesModel(), msgs);

        // A one-dimensional and a two-dimensional image give null plus an error.
        assertNull(AutoAdjustGates.calculateTransformation(plot1D, plot2D, msgs));
        assertTrue(msgs.hasErrors());
    }
}
