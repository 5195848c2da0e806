package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.Gate;
import com.zaldaza.fensaza.core.gates.PolyGate;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.gates.RectGate;
import com.zaldaza.fensaza.core.gates.ScalePolygon;
import com.zaldaza.fensaza.core.nodes.AndNode;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.NotGateNode;
import com.zaldaza.fensaza.core.nodes.OrNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.fjml.types.DisplayType;
import com.zaldaza.lib.fjml.types.ScalePoint;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Maps gates between FensaZa and Diva. A Diva gate is
 * <pre>
 * &lt;gate type="Region_Classifier" fullname="All Events\P1"&gt;
 *   &lt;name&gt;P1&lt;/name&gt; &lt;parent&gt;All Events&lt;/parent&gt; &lt;visible&gt;true&lt;/visible&gt;
 *   &lt;region name="P1" type="POLYGON_REGION" xparm="FITC-A" yparm="PE-A"&gt;
 *     &lt;points&gt;&lt;point x="100" y="200"/&gt;...&lt;/points&gt;
 *   &lt;/region&gt;
 * &lt;/gate&gt;
 * </pre>
 * with region types POLYGON_REGION, RECTANGLE_REGION (its corners) and INTERVAL_REGION (a
 * histogram range: two points, no yparm); points are in the parameters' data values. A quadrant
 * gate is a Composite_Classifier whose QUADRANT_REGION holds the crossing point, followed by its
 * four quadrants (Region_Classifier, RECTANGLE_REGION; Diva numbers them Q1 upper left, Q2 upper
 * right, Q3 lower left, Q4 lower right). AND_Classifier, OR_Classifier and NOT_Classifier gates
 * name their input populations by full name in &lt;input&gt; children. With the scatter
 * correction, coordinates on FSC-H, FSC-W, SSC-H and SSC-W are scaled between the Diva scale (its
 * max) and the FensaZa parameter's range.
 */
public class FJtoDivaGateMapper {

    public static final String ROOT_NAME = "All Events";
    /** FensaZa quad IDs: the quadrant names of GateCoordinateExtractor, LL, LR, UL, UR. */
    private static final int QUAD_LL = 0, QUAD_LR = 1, QUAD_UL = 2, QUAD_UR = 3;
    /** Diva's Q1..Q4 as FensaZa quad IDs. */
    private static final int[] DIVA_QUAD_ORDER = {QUAD_UL, QUAD_UR, QUAD_LL, QUAD_LR};

    /** True when the population's gate is on one parameter. */
    public static Boolean IsHistogram(PopNode aPop) {
        if (aPop.getGate() != null) {
            return aPop.getGate().getSecondaryParameterName() == null;
        } else {
            return false;
        }
    }

    /* Diva to FensaZa */

    /**
     * Makes the FensaZa gate of a Diva region gate under the parent population. A gate without a
     * region gives an error and a gate no event falls in.
     */
    public static Gate createFJGateFromDivaGateNode(Element aDivaGateNode, PopNode aParentPop, DivaParamSettingList aParamList,
            Boolean aCorrectScatterParams, DivaExporterErrorHandler aErrMessages) {
        String gateName = XMLHelper.getChildNodeText(aDivaGateNode, "name");
        Element region = aDivaGateNode.getChild("region");
        if (region == null) {
            aErrMessages.addError("The Diva gate " + gateName + " has no region");
            return new PolyGate(aParentPop, "", "");
        }
        Sample sample = aParentPop.getSample();
        String xDivaName = region.getAttributeValue("xparm", "");
        String yDivaName = region.getAttributeValue("yparm", "");
        String xName = findFJParamName(sample, xDivaName, gateName, aErrMessages);
        String yName = yDivaName.isEmpty() ? null : findFJParamName(sample, yDivaName, gateName, aErrMessages);
        List<double[]> points = readPoints(region);
        double xFactor = scatterFactor(sample, xName, xDivaName, aParamList, aCorrectScatterParams);
        double yFactor = yName == null ? 1 : scatterFactor(sample, yName, yDivaName, aParamList, aCorrectScatterParams);
        for (double[] p : points) {
            p[0] *= xFactor;
            p[1] *= yFactor;
        }
        if (points.isEmpty()) {
            aErrMessages.addError("The Diva gate " + gateName + " has no points");
        }

        String regionType = region.getAttributeValue("type", "");
        if (yName == null || regionType.equals("INTERVAL_REGION")) {
            RangeGate range = new RangeGate(aParentPop, xName);
            range.setMin(points.stream().mapToDouble(p -> p[0]).min().orElse(0));
            range.setMax(points.stream().mapToDouble(p -> p[0]).max().orElse(0));
            return range;
        }
        if (regionType.equals("RECTANGLE_REGION")) {
            RectGate rect = new RectGate(aParentPop, xName, yName);
            rect.setBounds(points.stream().mapToDouble(p -> p[0]).min().orElse(0),
                    points.stream().mapToDouble(p -> p[0]).max().orElse(0),
                    points.stream().mapToDouble(p -> p[1]).min().orElse(0),
                    points.stream().mapToDouble(p -> p[1]).max().orElse(0));
            return rect;
        }
        if (!regionType.equals("POLYGON_REGION")) {
            aErrMessages.addMessage("Warning: the region " + regionType + " of the Diva gate " + gateName + " is imported as a polygon");
        }
        PolyGate poly = new PolyGate(aParentPop, xName, yName);
        ScalePolygon polygon = new ScalePolygon();
        for (double[] p : points) {
            polygon.addpoint(new ScalePoint(p[0], p[1]));
        }
        poly.setPolygon(polygon);
        return poly;
    }

    /**
     * Adds the four quadrant populations of a Diva quadrant gate (the composite gate and the four
     * gates after it) under the parent population, crossing where the composite's region says.
     * Returns the quadrant populations added, so gates drawn inside them can find their parent.
     */
    public static List<PopNode> addQuadGateNodesWithCoords(Element aCompositeGateNode, PopNode aParentPop, DivaParamSettingList aParamList,
            Boolean aCorrectScatterParams, DivaExporterErrorHandler aErrMessages) {
        String gateName = XMLHelper.getChildNodeText(aCompositeGateNode, "name");
        Element region = aCompositeGateNode.getChild("region");
        List<double[]> centre = region == null ? new ArrayList<>() : readPoints(region);
        List<PopNode> quadrants = new ArrayList<>();
        if (centre.isEmpty()) {
            aErrMessages.addError("The Diva quadrant gate " + gateName + " has no crossing point");
            return quadrants;
        }
        Sample sample = aParentPop.getSample();
        String xDivaName = region.getAttributeValue("xparm", "");
        String yDivaName = region.getAttributeValue("yparm", "");
        String xName = findFJParamName(sample, xDivaName, gateName, aErrMessages);
        String yName = findFJParamName(sample, yDivaName, gateName, aErrMessages);
        double cx = centre.get(0)[0] * scatterFactor(sample, xName, xDivaName, aParamList, aCorrectScatterParams);
        double cy = centre.get(0)[1] * scatterFactor(sample, yName, yDivaName, aParamList, aCorrectScatterParams);
        double divaCx = centre.get(0)[0], divaCy = centre.get(0)[1];

        List<Element> siblings = aCompositeGateNode.getParentElement().getChildren("gate");
        int compositeIdx = siblings.indexOf(aCompositeGateNode);
        for (int k = 1; k <= 4; k++) {
            if (compositeIdx + k >= siblings.size()) {
                aErrMessages.addError("The Diva quadrant gate " + gateName + " has only " + (k - 1) + " quadrants");
                return quadrants;
            }
            Element quadrantNode = siblings.get(compositeIdx + k);
            String quadrantName = XMLHelper.getChildNodeText(quadrantNode, "name");
            int quadID = DIVA_QUAD_ORDER[k - 1];
            Element quadrantRegion = quadrantNode.getChild("region");
            List<double[]> corners = quadrantRegion == null ? new ArrayList<>() : readPoints(quadrantRegion);
            if (!corners.isEmpty()) {
                double mx = corners.stream().mapToDouble(p -> p[0]).average().getAsDouble();
                double my = corners.stream().mapToDouble(p -> p[1]).average().getAsDouble();
                quadID = mx < divaCx ? (my < divaCy ? QUAD_LL : QUAD_UL) : (my < divaCy ? QUAD_LR : QUAD_UR);
            }
            RectGate quadrant = new RectGate(aParentPop, xName, yName);
            quadrant.quadFromPoint(cx, cy, quadID);
            PopNode quadrantPop = new PopNode(quadrantName, quadrant, new GraphSpec(xName, yName, DisplayType.Pseudocolor),
                    aParentPop.getWorkspace(), sample);
            aParentPop.addAnalysisNode(quadrantPop);
            quadrants.add(quadrantPop);
        }
        return quadrants;
    }

    private static List<double[]> readPoints(Element aRegion) {
        List<double[]> result = new ArrayList<>();
        Element points = aRegion.getChild("points");
        if (points == null) {
            return result;
        }
        for (Element point : points.getChildren("point")) {
            try {
                double x = Double.parseDouble(point.getAttributeValue("x", "0"));
                double y = Double.parseDouble(point.getAttributeValue("y", "0"));
                result.add(new double[] {x, y});
            } catch (NumberFormatException e) {
                // a point that is not a number is left out
            }
        }
        return result;
    }

    /**
     * The sample's parameter for a Diva parameter name: the same name, else the same name once
     * both are normalized. The Diva name, with an error, when the sample has none.
     */
    private static String findFJParamName(Sample aSample, String aDivaName, String aGateName, DivaExporterErrorHandler aErrMessages) {
        if (aSample.getParameter(aDivaName) != null) {
            return aSample.getParameter(aDivaName).getName();
        }
        String normalized = GParameter.normalizeName(aDivaName, true, null);
        for (GParameter p : aSample.getAllParameters()) {
            if (GParameter.normalizeName(p.getName(), true, null).equals(normalized)) {
                return p.getName();
            }
        }
        aErrMessages.addError("The sample " + aSample.getName() + " has no parameter " + aDivaName + " for the gate " + aGateName);
        return aDivaName;
    }

    private static boolean isHeightOrWidthScatter(String aName) {
        return aName != null && aName.matches("(FSC|SSC)-[HW]");
    }

    /**
     * Factor from Diva to FensaZa values of a parameter: with the scatter correction on, for
     * height and width scatter, the FensaZa range over the Diva one; else 1.
     */
    private static double scatterFactor(Sample aSample, String aFJName, String aDivaName, DivaParamSettingList aParamList,
            Boolean aCorrectScatterParams) {
        if (!Boolean.TRUE.equals(aCorrectScatterParams) || !isHeightOrWidthScatter(aDivaName) || aParamList == null) {
            return 1;
        }
        DivaParamSetting divaParam = aParamList.getParamInfoByName(aDivaName);
        GParameter fjParam = aSample.getParameter(aFJName);
        if (divaParam == null || fjParam == null || Double.isNaN(divaParam.getMax()) || divaParam.getMax() <= 0) {
            return 1;
        }
        return fjParam.getMax() / divaParam.getMax();
    }

    /* FensaZa to Diva */

    /** Diva's full name of a population: "All Events" and its gate path, joined by backslashes. */
    public static String getDivaFullName(PopNode aPop) {
        StringBuilder result = new StringBuilder(ROOT_NAME);
        for (String curName : aPop.getPath()) {
            result.append('\\').append(curName);
        }
        return result.toString();
    }

    /** The quadrants of the population's quad gate: its siblings with a quad gate on the same parameters. */
    public static List<PopNode> getQuadGroup(PopNode aQuadrantPop) {
        List<PopNode> result = new ArrayList<>();
        Gate gate = aQuadrantPop.getGate();
        for (AppNode sibling : aQuadrantPop.getParentPop().getChildren()) {
            if (sibling instanceof PopNode && ((PopNode) sibling).getGate() != null && ((PopNode) sibling).getGate().isQuad()) {
                Gate other = ((PopNode) sibling).getGate();
                if (other.getPrimaryParameterName().equals(gate.getPrimaryParameterName())
                        && other.getSecondaryParameterName().equals(gate.getSecondaryParameterName())) {
                    result.add((PopNode) sibling);
                }
            }
        }
        return result;
    }

    /**
     * The Diva gate nodes of a population: one for a region or Boolean gate, the composite and its
     * four quadrants for a quadrant of a quad gate. Empty, with an error, when a parameter of the
     * gate is missing from the Diva parameters or the gate kind has no Diva counterpart.
     */
    public static List<Element> createDivaGateNodes(PopNode aPop, DivaParamSettingList aParamList, DivaParamSettingList aBaseParamList,
            Boolean aCorrectScatterParams, boolean aVisible, DivaExporterErrorHandler aErrMessages) {
        List<Element> result = new ArrayList<>();
        if (aPop instanceof AndNode || aPop instanceof OrNode || aPop instanceof NotGateNode) {
            Element gateNode = newGateNode(aPop, aPop instanceof AndNode ? "AND_Classifier"
                    : aPop instanceof OrNode ? "OR_Classifier" : "NOT_Classifier", aVisible);
            List<AppNode> inputs = new ArrayList<>();
            if (aPop instanceof AndNode) {
                inputs.addAll(((AndNode) aPop).getInputs());
            } else if (aPop instanceof OrNode) {
                inputs.addAll(((OrNode) aPop).getInputs());
            } else {
                inputs.add(((NotGateNode) aPop).getSource());
            }
            for (AppNode input : inputs) {
                gateNode.addContent(new Element("input").setText(getDivaFullName((PopNode) input)));
            }
            result.add(gateNode);
            return result;
        }
        Gate gate = aPop.getGate();
        if (gate == null) {
            aErrMessages.addError("The population " + aPop.getName() + " has no gate that Diva can take");
            return result;
        }
        DivaParamSetting xParam = aParamList.getParamInfoX(aPop);
        DivaParamSetting yParam = aParamList.getParamInfoY(aPop);
        if (xParam == null || yParam == null) {
            aErrMessages.addError("The parameters of the gate " + aPop.getName() + " are not among the Diva parameters");
            return result;
        }
        Sample sample = aPop.getSample();
        GParameter fjX = sample.getParameter(gate.getPrimaryParameterName());
        GParameter fjY = gate.getSecondaryParameterName() == null ? null : sample.getParameter(gate.getSecondaryParameterName());
        double xFactor = 1 / scatterFactor(sample, gate.getPrimaryParameterName(), xParam.getName(), aBaseParamList, aCorrectScatterParams);
        double yFactor = fjY == null ? 1 : 1 / scatterFactor(sample, gate.getSecondaryParameterName(), yParam.getName(), aBaseParamList, aCorrectScatterParams);

        if (gate.isQuad()) {
            List<PopNode> quadrants = getQuadGroup(aPop);
            double[] b = ((RectGate) gate).getBounds();
            // the crossing point is the finite bound of each axis
            double cx = Double.isInfinite(b[0]) ? b[1] : b[0];
            double cy = Double.isInfinite(b[2]) ? b[3] : b[2];
            Element composite = newGateNode(aPop, "Composite_Classifier", aVisible);
            String compositeName = "Quad " + aPop.getName();
            composite.getChild("name").setText(compositeName);
            composite.setAttribute("fullname", getDivaFullName(aPop.getParentPop()) + "\\" + compositeName);
            composite.addContent(newRegion(compositeName, "QUADRANT_REGION", xParam, yParam,
                    new double[][] {{cx * xFactor, cy * yFactor}}));
            result.add(composite);
            // Diva's order: upper left, upper right, lower left, lower right
            for (int quadID : DIVA_QUAD_ORDER) {
                PopNode quadrantPop = null;
                for (PopNode q : quadrants) {
                    if (q.getGate().getQuadID() == quadID) {
                        quadrantPop = q;
                    }
                }
                if (quadrantPop == null) {
                    aErrMessages.addError("The quad gate of " + aPop.getName() + " lacks a quadrant");
                    result.clear();
                    return result;
                }
                double[] qb = ((RectGate) quadrantPop.getGate()).getBounds();
                double[][] corners = rectangleCorners(qb, fjX, fjY, xFactor, yFactor);
                Element quadrantNode = newGateNode(quadrantPop, "Region_Classifier", aVisible);
                quadrantNode.addContent(newRegion(quadrantPop.getName(), "RECTANGLE_REGION", xParam, yParam, corners));
                result.add(quadrantNode);
            }
            return result;
        }

        Element gateNode = newGateNode(aPop, "Region_Classifier", aVisible);
        if (gate instanceof PolyGate) {
            List<ScalePoint> vertices = ((PolyGate) gate).getPolygon().getPoints();
            double[][] points = new double[vertices.size()][];
            for (int i = 0; i < vertices.size(); i++) {
                points[i] = new double[] {vertices.get(i).getX() * xFactor, vertices.get(i).getY() * yFactor};
            }
            gateNode.addContent(newRegion(aPop.getName(), "POLYGON_REGION", xParam, yParam, points));
        } else if (gate instanceof RectGate) {
            double[][] corners = rectangleCorners(((RectGate) gate).getBounds(), fjX, fjY, xFactor, yFactor);
            gateNode.addContent(newRegion(aPop.getName(), "RECTANGLE_REGION", xParam, yParam, corners));
        } else if (gate instanceof RangeGate) {
            double min = Double.isInfinite(((RangeGate) gate).getMin()) ? fjX.getMin() : ((RangeGate) gate).getMin();
            double max = Double.isInfinite(((RangeGate) gate).getMax()) ? fjX.getMax() : ((RangeGate) gate).getMax();
            gateNode.addContent(newRegion(aPop.getName(), "INTERVAL_REGION", xParam, null,
                    new double[][] {{min * xFactor, 0}, {max * xFactor, 0}}));
        } else {
            aErrMessages.addError("The gate " + aPop.getName() + " is of a kind Diva cannot take");
            return result;
        }
        result.add(gateNode);
        return result;
    }

    /** Corners of a rectangle (open sides at the parameter's range), clockwise from top left. */
    private static double[][] rectangleCorners(double[] aBounds, GParameter aX, GParameter aY, double aXFactor, double aYFactor) {
        double xMin = Double.isInfinite(aBounds[0]) ? aX.getMin() : aBounds[0];
        double xMax = Double.isInfinite(aBounds[1]) ? aX.getMax() : aBounds[1];
        double yMin = Double.isInfinite(aBounds[2]) ? aY.getMin() : aBounds[2];
        double yMax = Double.isInfinite(aBounds[3]) ? aY.getMax() : aBounds[3];
        return new double[][] {{xMin * aXFactor, yMax * aYFactor}, {xMax * aXFactor, yMax * aYFactor},
            {xMax * aXFactor, yMin * aYFactor}, {xMin * aXFactor, yMin * aYFactor}};
    }

    private static Element newGateNode(PopNode aPop, String aType, boolean aVisible) {
        Element gateNode = new Element("gate");
        gateNode.setAttribute("type", aType);
        gateNode.setAttribute("fullname", getDivaFullName(aPop));
        gateNode.addContent(new Element("name").setText(aPop.getName()));
        gateNode.addContent(new Element("parent").setText(getDivaFullName(aPop.getParentPop())));
        gateNode.addContent(new Element("visible").setText(Boolean.toString(aVisible)));
        return gateNode;
    }

    private static Element newRegion(String aName, String aType, DivaParamSetting aX, DivaParamSetting aY, double[][] aPoints) {
        Element region = new Element("region");
        region.setAttribute("name", aName);
        region.setAttribute("type", aType);
        region.setAttribute("xparm", aX.getName());
        if (aY != null && !aY.getName().isEmpty()) {
            region.setAttribute("yparm", aY.getName());
        }
        Element points = new Element("points");
        for (double[] p : aPoints) {
            points.addContent(new Element("point").setAttribute("x", Double.toString(p[0])).setAttribute("y", Double.toString(p[1])));
        }
        region.addContent(points);
        return region;
    }
}
