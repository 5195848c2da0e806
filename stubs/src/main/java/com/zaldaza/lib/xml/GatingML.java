package com.zaldaza.lib.xml;

import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.gates.Gate;
import com.zaldaza.fensaza.core.gates.PolyGate;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.gates.RectGate;
import com.zaldaza.fensaza.core.gates.ScalePolygon;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.fjml.types.ScalePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host program FensaZa: Gating-ML element names, and the reading of a plug-in's
 * Gating-ML into populations (rectangle gates on one dimension become range gates; gating:parent_id
 * nests a gate under another).
 */
public class GatingML {

    public static final String RectangleGate = "gating:RectangleGate";
    public static final String PolygonGate = "gating:PolygonGate";
    public static final String ellipsoidGate = "gating:EllipsoidGate";

    private GatingML() {
    }

    /** Adds the gates of the Gating-ML text as populations under the node; returns them. */
    public static List<PopNode> addGates(String gatingML, PopNode under) {
        SElement root = SElement.parse(gatingML);
        Map<String, PopNode> byId = new HashMap<>();
        List<PopNode> created = new ArrayList<>();
        List<SElement> pending = new ArrayList<>(root.getChildren());
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (SElement g : new ArrayList<>(pending)) {
                String parentId = g.getString("gating:parent_id", null);
                PopNode parent = parentId == null ? under : byId.get(parentId);
                if (parent == null) {
                    continue;
                }
                pending.remove(g);
                progress = true;
                Gate gate = toGate(g, parent);
                if (gate == null) {
                    continue;
                }
                String id = g.getString("gating:id", "Gate " + (created.size() + 1));
                PopNode node = new PopNode(id, gate, new GraphSpec(gate.getPrimaryParameterName(),
                        gate.getSecondaryParameterName(), null), parent.getWorkspace(), parent.getSample());
                parent.addAnalysisNode(node);
                byId.put(id, node);
                created.add(node);
            }
        }
        return created;
    }

    /** The gate an element stands for, or null for a kind the stand-in doesn't read. */
    public static Gate toGate(SElement g, PopNode parent) {
        List<SElement> dims = g.getChildren("gating:dimension");
        List<String> names = new ArrayList<>();
        for (SElement d : dims) {
            SElement fcs = d.getChild("data-type:fcs-dimension");
            names.add(fcs == null ? "" : fcs.getString("data-type:name"));
        }
        if (g.getName().equals(RectangleGate) && dims.size() == 1) {
            RangeGate r = new RangeGate(parent, names.get(0));
            r.setMin(dims.get(0).getDouble("gating:min", Double.NEGATIVE_INFINITY));
            r.setMax(dims.get(0).getDouble("gating:max", Double.POSITIVE_INFINITY));
            return r;
        }
        if (g.getName().equals(RectangleGate) && dims.size() == 2) {
            RectGate r = new RectGate(parent, names.get(0), names.get(1));
            r.setBounds(dims.get(0).getDouble("gating:min", Double.NEGATIVE_INFINITY),
                    dims.get(0).getDouble("gating:max", Double.POSITIVE_INFINITY),
                    dims.get(1).getDouble("gating:min", Double.NEGATIVE_INFINITY),
                    dims.get(1).getDouble("gating:max", Double.POSITIVE_INFINITY));
            if (g.hasAttribute("quadID")) {
                r.setQuadID(g.getInt("quadID"));
            }
            return r;
        }
        if (g.getName().equals(PolygonGate) && dims.size() == 2) {
            PolyGate p = new PolyGate(parent, names.get(0), names.get(1));
            ScalePolygon poly = new ScalePolygon();
            for (SElement v : g.getChildren("gating:vertex")) {
                List<SElement> c = v.getChildren("gating:coordinate");
                poly.addpoint(new ScalePoint(c.get(0).getDouble("data-type:value"), c.get(1).getDouble("data-type:value")));
            }
            p.setPolygon(poly);
            return p;
        }
        return null;
    }
}
