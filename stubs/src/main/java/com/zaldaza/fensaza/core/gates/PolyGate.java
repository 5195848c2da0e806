package com.zaldaza.fensaza.core.gates;

import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.fjml.types.ScalePoint;
import com.zaldaza.lib.xml.SElement;

/** Stand-in for the host program FensaZa: a polygon gate on two parameters. */
public class PolyGate extends Gate {

    private ScalePolygon polygon = new ScalePolygon();

    public PolyGate(PopNode parentPop, String xName, String yName) {
        super(parentPop, xName, yName);
    }

    public void setPolygon(ScalePolygon polygon) {
        this.polygon = polygon;
    }

    public ScalePolygon getPolygon() {
        return polygon;
    }

    @Override
    public String getGateElementName() {
        return "gating:PolygonGate";
    }

    @Override
    public boolean contains(double x, double y) {
        return polygon.contains(x, y);
    }

    @Override
    protected void fillElement(SElement e) {
        e.addContent(dimension(primaryParameterName, null, null));
        e.addContent(dimension(secondaryParameterName, null, null));
        for (ScalePoint p : polygon.getPoints()) {
            SElement vertex = new SElement("gating:vertex");
            for (double v : new double[] {p.getX(), p.getY()}) {
                SElement c = new SElement("gating:coordinate");
                c.setDouble("data-type:value", v);
                vertex.addContent(c);
            }
            e.addContent(vertex);
        }
    }
}
