package com.selnolia.auto_adjust_gates;

import java.util.ArrayList;
import java.util.List;

// This class has methods for dealing with, interpolating, and filtering points
// that are manipulated using auto_adjust_gates. It also helps navigating 
// the points and retrieving information in a consistent manner. 
class GateVertexList {

    /**
     * Holds original and interpolated vertices together in gate order; interpolate() inserts new
     * vertices between the originals.
     */
    protected List<GateVertex> gvList = new ArrayList<GateVertex>();
    protected List<GateVertex> gvListInterpolated = new ArrayList<GateVertex>();

    protected GateVertexList(int length) {
        for (int i = 0; i < length; i++) {
            gvList.add(new GateVertex());
        }
    }
    
    /**
     * Row 0 holds x values and row 1 holds y values. The count comes from row 0, so row 1 must be
     * at least as long.
     */
    protected GateVertexList(double[][] aOrigGateCoords) {
        for (int i = 0; i < aOrigGateCoords[0].length; i++) {
            GateVertex tmp = new GateVertex();
            tmp.origXValue = aOrigGateCoords[0][i];
            tmp.origYValue = aOrigGateCoords[1][i];
            gvList.add(tmp);
        }
    }

    int size() {
        return gvList.size();
    }

    // Return the number of vertices that are not excluded.
    int numValidVertices() {
        int result = 0;
        for (GateVertex gv : gvList) {
            if (!gv.exclude) {
                result++;
            }
        }
        return result;
    }

    // Return a list with all of the valid GateVertex objects
    List<GateVertex> getValidVtxList() {
        List<GateVertex> result = new ArrayList<GateVertex>();
        for (GateVertex gv : gvList) {
            if (!gv.exclude) {
                result.add(gv);
            }
        }
        return result;
    }

    /**
     * Both indices are inclusive. endIdx is clamped to the last index, but startIdx is not
     * checked. Excluded vertices are skipped.
     */
    List<GateVertex> getValidVtxSubList(int startIdx, int endIdx) {
        // Make sure the endpoint is not past the end of the list.
        if (endIdx >= gvList.size()) {
            endIdx = gvList.size() - 1;
        }

        List<GateVertex> result = new ArrayList<GateVertex>();
        for (int i = startIdx; i <= endIdx; i++) {
            if (!gvList.get(i).exclude) {
                result.add(gvList.get(i));
            }
        }
        return result;
    }

    // Returns the list of gate vertices (GateVertex objects) that correspond to the points
    // provided by the original gate. This is used because interpolated points are added to the 
    // gate vertex list.
    List<GateVertex> getOriginalVtxList() {
        List<GateVertex> result = new ArrayList<GateVertex>();
        for (GateVertex gv : gvList) {
            if (!gv.isInterpolation) {
                result.add(gv);
            }
        }
        return result;
    }

    // List index of the original vertices.
    List<Integer> getOriginalVtxIdxList() {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            if (!gvList.get(i).isInterpolation) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * A null array or a length that differs from size() (interpolated vertices included) is
     * ignored and leaves every vertex unchanged.
     */
    protected void setOriginalBin_X(int[] xBin) {
        // Check lengths of input, if match, then fill the bin
        if (xBin == null || xBin.length != size()) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            gvList.get(i).origXBin = xBin[i];
        }
    }

    protected void setOriginalBin_Y(int[] yBin) {
        if (yBin == null || yBin.length != size()) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            gvList.get(i).origYBin = yBin[i];
        }
    }

    protected double[] getOrigXValues() {

        double[] result = new double[size()];
        for (int i = 0; i < size(); i++) {
            result[i] = gvList.get(i).origXValue;
        }

        return result;
    }

    protected double[] getOrigYValues() {

        double[] result = new double[size()];
        for (int i = 0; i < size(); i++) {
            result[i] = gvList.get(i).origYValue;
        }

        return result;
    }

    protected double[] getFinalXBin() {

        double[] result = new double[size()];
        for (int i = 0; i < size(); i++) {
            result[i] = gvList.get(i).finalXBin;
        }

        return result;
    }

    protected double[] getFinalYBin() {

        double[] result = new double[size()];
        for (int i = 0; i < size(); i++) {
            result[i] = gvList.get(i).finalYBin;
        }

        return result;
    }

    // Interpolate so that points lie roughly intervalLength apart. It finds the vector
    // between consecutive original vertices and adds new points along the way by scaling the
    // vector. This assumes the original gate vertices are ordered.
    protected void interpolate(double intervalLength, PlotModel aPlotModel) {

        // Copy the gate vertices I'll work with over.
        List<GateVertex> originals = new ArrayList<GateVertex>();
        // Snapshot of the vertices, because gvList grows inside the loop below. Iterating gvList
        // itself would revisit inserted points.
        for (GateVertex gv : gvList) {
            originals.add(gv);
        }

        int numVertices = originals.size();

        // For each pair of points, insert new points along the vector between. If the vector between 
        // them has a length that is larger than the interval length, then add more points along the 
        // vectors, making sure the new points fall along the vector.
        int curIdx = 0;  // Index of the gate vertices that I am working with.
        // The last vertex pairs with the first through the modulo, so the closing edge is filled
        // in too.
        for (int i = 0; i < numVertices; i++) {
            // Grab the original set of points. Note points are inserted one at a time directly
            // after the current original vertex (and not at the end of the gate vertex list).
            curIdx++;
            int curX = originals.get(i).origXBin;
            int curY = originals.get(i).origYBin;
            int nextIdx = (i + 1) % numVertices;
            int nextX = originals.get(nextIdx).origXBin;
            int nextY = originals.get(nextIdx).origYBin;

            double vecX = nextX - curX;  // Vector between x-points
            double vecY = nextY - curY;

            double vecNorm = Math.sqrt(Math.pow(vecX, 2) + Math.pow(vecY, 2));
            // intervalLength must be positive, since zero makes the step zero and the loop never
            // ends. Coincident vertices give an infinite or NaN step, so nothing is inserted.
            // Example: edge (6,8) has norm 10, and interval 3 gives scales 0.3, 0.6, 0.9.
            double vectorInterval = intervalLength / vecNorm;

            // Step along the vector by vectorInterval until the scale of the 
            // vector reaches 1. This gives points that are roughly interval length apart.
            for (double curScale = vectorInterval; curScale < 1.0; curScale += vectorInterval) {
                // Rounded to whole bins. For edge (6,8) the offsets are (2,2), (4,5), (5,7), so
                // close vertices can land on the same bin.
                int pntX = curX + (int) Math.round(vecX * curScale);
                int pntY = curY + (int) Math.round(vecY * curScale);

                // Add the points to the gate objects.
                GateVertex newVtx = new GateVertex();
                newVtx.isInterpolation = true;
                newVtx.origXBin = pntX;
                newVtx.origYBin = pntY;
                // Converts the bin back to a data value through the plot model so both
                // representations stay consistent.
                newVtx.origXValue = aPlotModel.binIdxToValue(pntX, "x", true);
                newVtx.origYValue = aPlotModel.binIdxToValue(pntY, "y", true);

                // Insert after the previous point of this interval.
                gvList.add(curIdx, newVtx);
                curIdx++;
            }
        }
    }
}
