package com.zaldaza.fensaza.core.gates;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.xml.SElement;

import java.awt.Point;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: a gate on one or two parameters, in scale values. Its
 * Gating-ML form names the parameters with data-type:fcs-dimension.
 */
public abstract class Gate {

    protected final PopNode parentPop;
    protected String primaryParameterName;
    protected String secondaryParameterName;
    private Point annoOffset = new Point();

    protected Gate(PopNode parentPop, String xName, String yName) {
        this.parentPop = parentPop;
        this.primaryParameterName = xName;
        this.secondaryParameterName = yName;
    }

    public String getPrimaryParameterName() {
        return primaryParameterName;
    }

    public String getSecondaryParameterName() {
        return secondaryParameterName;
    }

    public void setAnnoOffset(Point offset) {
        this.annoOffset = offset;
    }

    public Point getAnnoOffset() {
        return annoOffset;
    }

    public boolean isQuad() {
        return false;
    }

    /** The Gating-ML element name of the gate, e.g. gating:RectangleGate. */
    public abstract String getGateElementName();

    /** True when the point (scale values; y ignored by one-dimensional gates) is in the gate. */
    public abstract boolean contains(double x, double y);

    /** The events of the sample that are in the gate. */
    public BitSet evaluate(Sample sample) {
        GParameter px = sample.getParameter(primaryParameterName);
        GParameter py = secondaryParameterName == null ? null : sample.getParameter(secondaryParameterName);
        BitSet result = new BitSet(sample.getTotal());
        if (px == null || (secondaryParameterName != null && py == null)) {
            return result;
        }
        double[] xs = px.getData();
        double[] ys = py == null ? null : py.getData();
        for (int i = 0; i < sample.getTotal(); i++) {
            if (contains(xs[i], ys == null ? 0 : ys[i])) {
                result.set(i);
            }
        }
        return result;
    }

    /** The gate as Gating-ML. */
    public SElement getElement(boolean withDimensions) {
        SElement e = new SElement(getGateElementName());
        fillElement(e);
        return e;
    }

    protected abstract void fillElement(SElement e);

    protected static SElement dimension(String parameter, Double min, Double max) {
        SElement dim = new SElement("gating:dimension");
        if (min != null) {
            dim.setDouble("gating:min", min);
        }
        if (max != null) {
            dim.setDouble("gating:max", max);
        }
        SElement fcs = new SElement("data-type:fcs-dimension");
        fcs.setString("data-type:name", parameter);
        dim.addContent(fcs);
        return dim;
    }

    static Double bound(double v) {
        return Double.isInfinite(v) ? null : v;
    }

    /** The quadrant of a quad gate this gate is (0-3); -1 when it is not part of a quad. */
    public int getQuadID() {
        return -1;
    }

    /** Names of the parameters the gate is drawn on, x first. */
    public ArrayList<String> getParameters() {
        ArrayList<String> params = new ArrayList<>();
        params.add(primaryParameterName);
        if (secondaryParameterName != null) {
            params.add(secondaryParameterName);
        }
        return params;
    }

    /**
     * The gate's points as text, one "{x, y}" group per vertex (the corners for a rectangle, the
     * ends of the range for a range gate, whose y is 0). Open sides are left out.
     */
    public String getGateCoordinates(boolean scaleValues) {
        SElement e = getElement(true);
        List<String> groups = new ArrayList<>();
        List<SElement> vertices = e.getChildren("gating:vertex");
        if (!vertices.isEmpty()) {
            for (SElement v : vertices) {
                List<SElement> c = v.getChildren("gating:coordinate");
                groups.add("{" + c.get(0).getDouble("data-type:value") + ", " + c.get(1).getDouble("data-type:value") + "}");
            }
        } else {
            List<SElement> dims = e.getChildren("gating:dimension");
            String[] bounds = {"gating:min", "gating:max"};
            if (dims.size() == 1) {
                for (String b : bounds) {
                    if (dims.get(0).hasAttribute(b)) {
                        groups.add("{" + dims.get(0).getDouble(b) + ", 0.0}");
                    }
                }
            } else if (dims.size() == 2) {
                for (String bx : bounds) {
                    for (String by : bounds) {
                        if (dims.get(0).hasAttribute(bx) && dims.get(1).hasAttribute(by)) {
                            groups.add("{" + dims.get(0).getDouble(bx) + ", " + dims.get(1).getDouble(by) + "}");
                        }
                    }
                }
            }
        }
        return String.join(" ", groups);
    }
}
