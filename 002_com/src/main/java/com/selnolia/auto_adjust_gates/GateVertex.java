package com.selnolia.auto_adjust_gates;

/**
 * One gate vertex tracked through three stages. Final values are chosen per axis from either the
 * original or the transformed values.
 */
class GateVertex {
    /* Key: The difference between Orig, Transformed and Final:
    * Orig: The original vertex
    * Transformed: The transformed vertex, e.g. Orig + Tx (deformation)
    * Final: What is actually kept as the new vertex coordinates
    * */

    public boolean isInterpolation = false; // set to true if this is a coordinate from interpolating between vertices
    /**
     * Both flags default to false, so a new vertex counts as a real vertex that is kept.
     */
    public boolean exclude = false; // whether this should be excluded from final gate

    // Original polygon vertices
    public double origXValue;
    public double origYValue;
    public int origXBin;
    public int origYBin;

    /* Actual transformed position */
    public double transformedXValue;
    public double transformedYValue;
    public int transformedXBin;
    public int transformedYBin;

    /* Final position, either the original or the transformed values */
    public double finalXValue;
    public double finalYValue;
    public int finalXBin;
    public int finalYBin;

    /** Set FINAL x and y to values from ORIG*/
    void setFinalToOrig(){
        // Each value is copied together with its bin, so the value and bin of an axis always come
        // from the same stage.
        this.finalXValue = this.origXValue;
        this.finalXBin = this.origXBin;
        this.finalYValue = this.origYValue;
        this.finalYBin = this.origYBin;
    }

    /** Set FINAL x to value from ORIG*/
    void setFinalToOrig_X(){
        // The per-axis variants let one axis revert to the original while the other keeps its
        // transformed position.
        this.finalXValue = this.origXValue;
        this.finalXBin = this.origXBin;
    }

    /** Set FINAL y to value from ORIG*/
    void setFinalToOrig_Y(){
        this.finalYValue = this.origYValue;
        this.finalYBin = this.origYBin;
    }

    /** Set FINAL to TRANSFORMED values*/
    void setFinalToTransformed(){
        this.finalXValue = this.transformedXValue;
        this.finalXBin = this.transformedXBin;
        this.finalYValue = this.transformedYValue;
        this.finalYBin = this.transformedYBin;
    }

}
