/*
 * Stores points as two parallel lists, x and y, where index i of each forms point i. add and
 * addAll append to both lists together, and the array getters turn the boxed values into primitive
 * arrays. reverse and setXYFromSubarrays build new lists rather than changing the current ones in
 * place.
 */
package com.selnolia.auto_adjust_gates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

// This is used to hold and manipulate points (x-y locations). They may or
// may not be contained within a polygon. I define the class as it saves time 
// re-creating code in other locations (populating lists.. etc)
public class PointList {

    /**
     * Only add and addAll keep the two lists the same length. setX and setY replace them
     * independently.
     */
    private List<Double> x = new ArrayList<>();
    private List<Double> y = new ArrayList<>();

    public void add(double x, double y) {
        this.x.add(x);
        this.y.add(y);
    }

    public void addAll(PointList pList) {
        this.x.addAll(pList.getX());
        this.y.addAll(pList.getY());
    }

    public double[] get(int index) {
        return new double[]{x.get(index), y.get(index)};
    }

    /**
     * Counts only the x list and relies on x and y having equal length.
     */
    public int size() {
        return x.size();
    }

    public double[] getXAsArray() {
        return x.stream().mapToDouble(d -> d).toArray();
    }

    public double[] getYAsArray() {
        return y.stream().mapToDouble(d -> d).toArray();
    }

    
    /**
     * Row 0 holds x and row 1 holds y. The rows allocated here are replaced by fresh arrays.
     */
    public double[][] getAs2DArray() {
        double[][] result = new double[2][size()];
        result[0] = getXAsArray();
        result[1] = getYAsArray();
        return result;
    }
    
    /**
     * Returns the live list, so callers can change the points directly.
     */
    public List<Double> getX() {
        return x;
    }

    public List<Double> getY() {
        return y;
    }

    public void setX(List<Double> x) {
        this.x = x;
    }

    public void setY(List<Double> y) {
        this.y = y;
    }

    /**
     * Copies both lists before reversing them, so this list keeps its order.
     */
    public PointList reverse() {
        PointList result = new PointList();
        result.x.addAll(this.x);
        result.y.addAll(this.y);
        Collections.reverse(result.x);
        Collections.reverse(result.y);
        return result;
    }

    /**
     * Keeps the current size and copies that many values starting at startIdx. For example, with
     * size 3 and startIdx 5, it takes indices 5 to 7. Arrays.copyOfRange pads with 0.0 past the
     * end of the input.
     */
    public void setXYFromSubarrays(double[] inputX, double[] inputY, int startIdx) {
        double[] tmp = Arrays.copyOfRange(inputX, startIdx, startIdx + this.size());
        this.setX(DoubleStream.of(tmp).boxed().collect(Collectors.toList()));

        tmp = Arrays.copyOfRange(inputY, startIdx, startIdx + this.size());
        this.setY(DoubleStream.of(tmp).boxed().collect(Collectors.toList()));

    }
}
