package ij.gui;

import ij.util.FontUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * This class represents items that should be drawn onto a Plot.  It does
 * this by using a type that describes what the PlotObject should look like
 * and different values of the class to adjust that type.
 */
class PlotObject implements Cloneable, Serializable {
    static final long serialVersionUID = 1L;
    /**
     * Each type is a single bit, so sets of types can be tested with one mask.
     */
    public static final int XY_DATA = 1;
    public static final int ARROWS = 2;
    public static final int LINE = 4;
    public static final int NORMALIZED_LINE = 8;
    public static final int DOTTED_LINE = 16;
    public static final int LABEL = 32;
    public static final int NORMALIZED_LABEL = 64;
    public static final int LEGEND = 128;
    public static final int AXIS_LABEL = 256;
    public static final int FRAME = 512;
    public static final int SHAPES = 1024;

    /**
     * Type of this PlotObject.
     */
    public int type = XY_DATA;

    /**
     * The low four bits of flags hold the Font style. CONSTRUCTOR_DATA and HIDDEN sit above them,
     * so setFont never clears those.
     */
    static final int FONT_STYLE_MASK = 15;
    public static final int CONSTRUCTOR_DATA = 4096;
    /**
     * Flag to indicate that this object is hidden
     */
    public static final int HIDDEN = 8192;
    public int flags;
    public float[] xValues;
    public float[] yValues;
    public float[] xEValues;
    public float[] yEValues;
    public ArrayList shapeData;
    public String shapeType;
    public int shape;
    public float lineWidth;
    public Color color;
    public Color color2;
    public double x;
    public double y;
    public double xEnd;
    public double yEnd;
    public int step;
    public String label;
    public int justification;
    public String macroCode;
    /**
     * The Font is not serialized. fontFamily, fontSize and the style bits in flags are, and
     * getFont rebuilds the Font from them.
     */
    private transient Font font;
    private String fontFamily;
    private float fontSize;

    /**
     * Initialize PlotObject of "type"
     *
     * @param type Type to initialize this object to
     */
    PlotObject(int type) {
        this.type = type;
    }

    /**
     * Initialize a XY_DATA PlotObject
     * For further information on some of these arguments,
     * please consult the Plot class.
     *
     * @param xValues X-axis values for this plot
     * @param yValues Y-axis values for this plot
     * @param yErrorBars Error bar values for this plot
     * @param shape Shape description
     * @param lineWidth Line width
     * @param color Main color for this plot
     * @param color2 Color to draw symbols in
     * @param yLabel Label for Y axis (for this plot)
     */
    PlotObject(float[] xValues, float[] yValues, float[] yErrorBars, int shape, float lineWidth, Color color, Color color2, String yLabel) {
        // 1 is XY_DATA. For shape 9 the y label is also kept as macroCode.
        this.type = 1;
        this.xValues = xValues;
        this.yValues = yValues;
        yEValues = yErrorBars;
        this.shape = shape;
        this.lineWidth = lineWidth;
        this.color = color;
        this.color2 = color2;
        label = yLabel;
        if (shape == 9) {
            macroCode = yLabel;
        }
    }

    /**
     * Initialize a ARROWS PlotObject
     *
     * @param xStarts Array of X start values
     * @param yStarts Array of Y start values
     * @param xEnds Array of X end values
     * @param yEnds Array of Y end values
     * @param lineWidth Arrow line widths
     * @param lineColor Lines and arrowhead color
     */
    PlotObject(float[] xStarts, float[] yStarts, float[] xEnds, float[] yEnds, float lineWidth, Color lineColor) {
        // ARROWS reuses the data arrays: starts go in xValues/yValues, ends in xEValues/yEValues.
        this.type = 2;
        this.xValues = xStarts;
        this.yValues = yStarts;
        this.xEValues = xEnds;
        this.yEValues = yEnds;
        this.lineWidth = lineWidth;
        this.color = lineColor;
    }

    PlotObject(String shapeType, ArrayList shapeData, float lineWidth, Color color, Color color2) {
        // 1024 is SHAPES.
        this.type = 1024;
        this.shapeData = shapeData;
        this.shapeType = shapeType;
        this.lineWidth = lineWidth;
        this.color = color;
        this.color2 = color2;
    }

    /**
     * Initialize a line PlotObject of the given type
     *
     * @param x1 X start coordinate
     * @param y1 Y start coordinate
     * @param x2 X end coordinate
     * @param y2 Y end coordinate
     * @param lineWidth Width of line
     * @param lineType Step value
     * @param lineColor Line color
     * @param type Type of this object
     */
    PlotObject(double x1, double y1, double x2, double y2, float lineWidth, int lineType, Color lineColor, int type) {
        this.type = type;
        this.x = x1;
        this.y = y1;
        this.xEnd = x2;
        this.yEnd = y2;
        this.lineWidth = lineWidth;
        // The line type is kept in step.
        this.step = lineType;
        this.color = lineColor;
    }

    PlotObject(String label, double x, double y, int justification, Font font, Color color, int type) {
        this.type = type;
        this.label = label;
        this.x = x;
        this.y = y;
        this.justification = justification;
        this.setFont(font);
        this.color = color;
    }

    PlotObject(float lineWidth, Font font, Color color, int flags) {
        // 128 is LEGEND. flags is assigned after setFont, so it replaces the style bits setFont
        // wrote.
        this.type = 128;
        this.lineWidth = lineWidth;
        this.setFont(font);
        this.color = color;
        this.flags = flags;
    }

    PlotObject(float lineWidth) {
        // 512 is FRAME, drawn in black.
        this.type = 512;
        this.color = Color.black;
        this.lineWidth = lineWidth;
    }

    /**
     * @param what Flag to check
     *
     * @return True if this object has the flag set
     */
    boolean hasFlag(int what) {
        return (this.flags & what) != 0;
    }

    /**
     * @param what Flag to set
     */
    void setFlag(int what) {
        this.flags |= what;
    }

    /**
     * @param what Flag to unset
     */
    void unsetFlag(int what) {
        this.flags &= ~what;
    }

    /**
     * @return True if this object will draw a curve
     */
    boolean hasCurve() {
        // Only XY_DATA objects report a curve or marker; shape 7 counts as both.
        return this.type == 1 && (this.shape == 2 || this.shape == 7 || this.shape == 10);
    }

    boolean hasMarker() {
        return this.type == 1 && (this.shape == 0 || this.shape == 1 || this.shape == 3 || this.shape == 4 || this.shape == 5 || this.shape == 8 || this.shape == 6 || this.shape == 7 || this.shape == 9);
    }

    boolean hasFilledMarker() {
        return this.type == 1 && this.color2 != null && (this.shape == 0 || this.shape == 3 || this.shape == 4 || this.shape == 8 || this.shape == 7);
    }

    int getMarkerSize() {
        return (double)this.lineWidth <= 1.0D ? 5 : 7;
    }

    /**
     * @param font New font
     */
    void setFont(Font font) {
        // Compared by reference, so passing the same Font again changes nothing. A null font
        // clears the family but leaves fontSize and the style bits as they were.
        if (font != this.font) {
            this.font = font;
            if (font == null) {
                this.fontFamily = null;
            } else {
                this.fontFamily = font.getFamily();
                // -16 is ~15: this keeps every flag except the style bits, then adds the style.
                // Flags HIDDEN (8192) with a bold font (style 1) become 8193.
                this.flags = this.flags & -16 | font.getStyle();
                this.fontSize = font.getSize2D();
            }

        }
    }

    /**
     * @return The current font
     */
    Font getFont() {
        if (this.font == null && this.fontFamily != null) {
            // Rebuilt after deserialization and cached in the transient field.
            this.font = FontUtil.getFont(this.fontFamily, this.flags & 15, this.fontSize);
        }

        return this.font;
    }

    float[][] getAllDataValues() {
        // Returns the live arrays, not copies, in the order x, y, x-end or error, y-end or error;
        // any may be null.
        return new float[][]{this.xValues, this.yValues, this.xEValues, this.yEValues};
    }

    /**
     * @return Shallow clone of this PlotObject
     */
    @Override
    public PlotObject clone() {
        try {
            // Cannot fail because the class implements Cloneable, so the null return is not
            // reached. Arrays, lists and colors stay shared.
            return (PlotObject)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public PlotObject deepClone() {
        // Copies the four value arrays and shapeData so array edits on the copy do not reach this
        // object. Colors, strings and the font stay shared.
        PlotObject po2 = clone();
        if (this.xValues != null) {
            po2.xValues = this.xValues.clone();
        }

        if (this.yValues != null) {
            po2.yValues = this.yValues.clone();
        }

        if (this.xEValues != null) {
            po2.xEValues = this.xEValues.clone();
        }

        if (this.yEValues != null) {
            po2.yEValues = this.yEValues.clone();
        }

        if (this.shapeData != null) {
            po2.shapeData = this.cloneArrayList(this.shapeData);
        }

        return po2;
    }

    private ArrayList cloneArrayList(ArrayList src) {
        ArrayList dest = (ArrayList) src.clone();
        Class[] noClasses = new Class[0];
        Object[] noObjects = new Object[0];

        for(int i = 0; i < dest.size(); ++i) {
            Object o = dest.get(i);
            if (o != null) {
                try {
                    // getMethod finds only public clone methods, and never clone on array classes,
                    // so such elements stay shared. Errors are ignored and the original element is
                    // kept.
                    Method cloneMethod = o.getClass().getMethod("clone", noClasses);
                    dest.set(i, cloneMethod.invoke(o, noObjects));
                } catch (Exception e) {
                }
            }
        }

        return dest;
    }

    void updateType() {
        // Turns a type index into its bit: 3 becomes 8 (NORMALIZED_LINE). A second call shifts the
        // bit itself, so call this only while type holds an index.
        this.type = 1 << this.type;
    }

    /**
     * @return A String representation of this object
     */
    @Override
    public String toString() {
        String s = "PlotObject type=" + this.type + " flags=" + this.flags + " xV:" + (this.xValues == null ? "-" : this.xValues.length) + " yV:" + (this.yValues == null ? "-" : this.yValues.length) + " label=" + this.label + " col=" + this.color + " fSize=" + this.fontSize + " ff=" + this.fontFamily;
        return s;
    }
}
