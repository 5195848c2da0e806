package com.selnolia.auto_adjust_gates;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A model containing all details needed to render a gate so that it overlaps
 * the original data plot in the same position as the gate is located.
 */
public class GateModel {

    public static final String[] QUADGATE_QUADRANTS = {"LL", "LR", "UL", "UR"};

    /**
     * isQuad compares with equals, so gate types must match these strings exactly, including case.
     */
    public static final String GATE_TYPE_QUAD = "quad";
    public static final String GATE_TYPE_RECT = "rectangle";
    public static final String GATE_TYPE_POLYGON = "polygon";
    public static final String GATE_TYPE_ELLIPSE = "ellipse";
    public static final String GATE_TYPE_HIST = "histogram-range";

    /** Gate name, starting with the root (e.g. "/Root/Cells", NOT just "Cells")*/
    private String name;
    /** Gate x parameter*/
    private String xName;
    /** Gate y parameter (null for 1D histogram-range gate) */
    private String yName;

    /** Vertices of gate coordinates. [x/y][value]
     * NOTE: The first dimension number ([0]or[1]) corresponds to whether it's an x (0) or y (1) value
     **/
    private double[][] coords;
    /** gate type (quad, rectangle, polygon, ellipse, histogram-range) */
    private String gateType;
    /** For quad gates, the sector of the quad (LL, LR, UL, UR) */
    private String quadSector;
    /** Location of gate label*/
    private Point labelPosition;

    /**
     * Starts as an empty list. A null passed to the constructor is ignored by setStatsList, so
     * this stays empty rather than null.
     */
    private List<StatInfo> statsList = new ArrayList<>();

    private boolean doAdjust;

    /** Fully qualified GateModel constructor
     *
     * @param name
     * @param xName
     * @param yName
     * @param coords
     * @param gateType
     * @param quadSector
     * @param labelPosition
     * @param doAdjust
     * @param statsList
     */
    public GateModel(String name, String xName, String yName, double[][] coords,
                     String gateType, String quadSector, Point labelPosition,
                     boolean doAdjust, List<StatInfo> statsList ) {
        // The three setters copy their input. Null coords or a null label leave the field null
        // after construction.
        this.name = name;
        this.xName = xName;
        this.yName = yName;
        this.setCoords(coords);
        this.gateType = gateType;
        this.quadSector = quadSector;
        this.setLabelPosition(labelPosition);
        this.doAdjust = doAdjust;
        this.setStatsList(statsList);
    }

    /** Simplified GateModel constructor, label set to (1,1),
     *  statsList left empty, doAdjust set to true
     */
    public GateModel(String name, String xName, String yName, double[][] coords,
                     String gateType) {
        // The null statsList is ignored by setStatsList, leaving an empty list. quadSector is the
        // empty string, not null.
        this(name, xName, yName, coords,
                gateType, "", new Point(1,1),
                true,null );
    }

    /** Copy Constructor
     *
     * @param input
     */
    public GateModel(GateModel input){
        // Passes through the same copying setters, so the copy shares no coords arrays or Point
        // with input. Each StatInfo is rebuilt through its copy constructor.
        this(input.name, input.xName, input.yName, input.coords,
                input.gateType, input.quadSector, input.labelPosition,
                input.doAdjust, input.statsList );
    }

    /** Check if current gate is histogram type (returns true)
     * or cytogram type (returns false)
     *
     * @return Boolean (true == histogram, false == cytogram)
     */
    public boolean isHistogram(){
        // Decided only by yName being null, not by gateType.
        return yName == null;
    }

    /** Check if current gate is quadrant type
     *
     * @return Boolean (true == quad gate)
     */
    public boolean isQuad(){
        // Throws NullPointerException if gateType is null.
        return gateType.equals(GATE_TYPE_QUAD);
    }

    /** Get a formatted string with the key gate parameters
     *
     * @return String
     */
    public String getAsFormattedString(){
        String outStr = "Gate name: " + getName() + "\n" +
                "Gate type: " + getGateType() + "\n" +
                "Vertices: \n";
        // Counts vertices from the x row. For cytogram gates the y row must be at least as long.
        // For histogram gates the y row is never read.
        for (int i=0;i<getCoords()[0].length;i++){
            if (isHistogram() == true){
                // histogram gate - ignore y coords and just use 0
                outStr += "(" + getCoords()[0][i] + ",0)\n";
            } else {
                // standard cytogram gate
                outStr += "(" + getCoords()[0][i] + "," + getCoords()[1][i] + ")\n";
            }

        }
        return outStr;
    }

    /** Get gate name, starting with the root (e.g. "/Root/Cells", NOT just "Cells").
     *
     * */
    public String getName() {
        return name;
    }

    /** Set the name of the gate, starting with the root (e.g. "/Root/Cells", NOT just "Cells").
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /** Get x dimension param name */
    public String getxName() {
        return xName;
    }

    /** Set x dimension param name */
    public void setxName(String xName) {
        this.xName = xName;
    }

    /** Get y dimension param name */
    public String getyName() {
        return yName;
    }

    /** Set y dimension param name */
    public void setyName(String yName) {
        this.yName = yName;
    }

    /** Get coords */
    public double[][] getCoords() {
        // Returns the internal array, so edits by the caller bypass the copy made in setCoords.
        return coords;
    }

    /** Set coords */
    public void setCoords(double[][] coords) {
        // A null argument leaves the existing coords unchanged.
        if (coords == null){
            return;
        }

        // Both rows are sized from the x row. If the input y row is null, y stays all zeros, so 3
        // x values give y of {0,0,0}. The input must have at least two rows, or coords[1] throws.
        this.coords = new double[2][coords[0] == null ? 0 : coords[0].length];
        // The coords array should always have 2 dims (x and y);
        // copy each one that is present.
        if (coords[0]!=null){
            this.coords[0] = coords[0].clone();
        }
        if (coords[1]!=null) {
            this.coords[1] = coords[1].clone();
        }
    }

    /** Get quad sector, as "LL", "LR", "UL", or "UR" */
    public String getQuadSector() {
        return quadSector;
    }

    /** Set quad sector, as "LL", "LR", "UL", or "UR" */
    public void setQuadSector(String quadSector) {
        this.quadSector = quadSector;
    }

    /** Get short name of gate (i.e. strip off any path) */
    public String getShortGateName() {
        // Remove any parent paths from the name
        String[] gatePathSplit = getName().split("/");
        // "/Root/Cells" gives "Cells", and a name with no slash is returned whole. A null name
        // throws.
        String shortName = gatePathSplit[gatePathSplit.length - 1];
        return shortName;
    }

    /** Get gate type (quad, rectangle, polygon, ellipse, histogram-range)*/
    public String getGateType() {
        return gateType;
    }

    /** Set gate type (quad, rectangle, polygon, ellipse, histogram-range)*/
    public void setGateType(String gateType) {
        this.gateType = gateType;
    }

    /** Get location of gate label */
    public Point getLabelPosition() {
        // Returns the internal Point, which is mutable.
        return labelPosition;
    }

    /** Set location of gate label */
    public void setLabelPosition(Point labelPosition) {
        // A null argument is ignored and keeps the previous position.
        if (labelPosition != null){
            this.labelPosition = new Point(labelPosition);
        }

    }

    /** Get status of doAdjust flag for this gate */
    public boolean getDoAdjust(){
        return this.doAdjust;
    }

    /** Set status of doAdjust flag for this gate */
    public void setDoAdjust(boolean doAdjust){
        this.doAdjust = doAdjust;
    }

    /** Get status of doAdjust flag for this gate */
    public boolean isDoAdjust() {
        // Reads the same field as getDoAdjust.
        return doAdjust;
    }

    /** Getter for statsList */
    public List<StatInfo> getStatsList() {
        // Returns the internal list, so changes by the caller affect this gate.
        return statsList;
    }

    /** Setter for statslist */
    public void setStatsList(List<StatInfo> statsList) {
        // A null argument leaves the current list in place. Otherwise the list is replaced by
        // copies, so later changes to the argument list do not reach this gate.
        if (statsList == null){
            return;
        }

        this.statsList = new ArrayList<>();

        for (StatInfo stat:statsList){
            this.statsList.add(new StatInfo(stat));
        }
    }
}
