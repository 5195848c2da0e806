package com.fensaza.plugin.elastigate;

import com.selnolia.auto_adjust_gates.GateModel;
import com.selnolia.auto_adjust_gates.Message;
import com.selnolia.auto_adjust_gates.MessageList;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.gates.Gate;
import com.zaldaza.fensaza.core.gates.PolyGate;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.gates.RectGate;
import com.zaldaza.fensaza.core.gates.ScalePolygon;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.fjml.types.ScalePoint;
import com.zaldaza.lib.xml.GatingML;
import com.zaldaza.lib.xml.SElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GateCoordinateExtractor {

  /**
   * These serve as open bounds for quadrant sides with no limit.
   */
  public static double MIN_VALUE = -Double.MAX_VALUE;
  public static double MAX_VALUE = Double.MAX_VALUE;

  /**
   * The index in this array is the quad ID used by findQuadSector and createFJQuadGate.
   */
  public static String[] QuadrantNames = {"LL","LR","UL","UR"};

  // convert from AAG gate definition into a Fensaza gate (range, quadrant or polygon)
  public static Gate createFJGateFromGateInfo(GateModel aGateInfo, PopNode aParentPopNode,MessageList theErrorHandler) {
    Gate result;
    // Histogram is checked first, so a histogram model becomes a range gate even if it is also
    // marked quad. The label offset is applied to every gate type.
    if (aGateInfo.isHistogram()) {
      result = createFJHistogramRangeGate(aGateInfo, aParentPopNode);
    } else if (aGateInfo.isQuad()) {
      result = createFJQuadGate(aGateInfo, aParentPopNode);
    } else {
      result = createFJPolygonGate(aGateInfo, aParentPopNode);
    }
    result.setAnnoOffset(aGateInfo.getLabelPosition());
    return result;
  }

  // Returns true if PopNode's gate has no secondary parameter (a histogram gate)
  public static Boolean IsHistogram(PopNode aPop) {
    // A node without a gate counts as not a histogram.
    if (aPop.getGate() != null) {
      return (aPop.getGate().getSecondaryParameterName() == null);
    } else {
      return false;
    }
  }

  public static Boolean isGateGroup(PopNode aPop) {
    return aPop.getGate().isQuad();
  }

  public static Boolean isBisectorGate(PopNode aPop) {
    // Both sides are always evaluated, so the node must have a gate.
    return (isGateGroup(aPop) & (IsHistogram(aPop)));
  }

  public static Boolean isQuadGate(PopNode aPop) {
    return (isGateGroup(aPop) & !(IsHistogram(aPop)));
  }

  // Returns 2 x n array of gate coordinates (row 0 x, row 1 y), selects correct code according to FensaZa gate type
  public static double[][] getGateCoordsFromFJPopNode(PopNode aFJGatePop, Boolean aScaleValues, MessageList theErrorHandler) {
    String fjGateType = aFJGatePop.getGate().getGateElementName();
    double[][] result;
    // Quad and bisector must be tested before the plain histogram branch, because a bisector gate
    // also has no secondary parameter. Result shapes are 2 x 1 for a quad, 1 x 2 for a histogram,
    // 2 x 4 for a rectangle, 2 x 20 for an ellipse, and 2 x n for a polygon.
    if (isQuadGate(aFJGatePop)) {
      // could be any of the four quadrants as they are all separate fensaza gates
      result = getCoordsForQuadGateGroup(aFJGatePop);
      if (aScaleValues) {
        result = rescalePoints(result, aFJGatePop);
      }
    } else if (isBisectorGate(aFJGatePop)) {
      result = getCoordsFromHistogramBisectorGate(aFJGatePop);
      if (aScaleValues) {
        // Histogram results have only an x row, so only the primary parameter's transform is
        // applied.
        result[0] = rescaleValues(result[0], aFJGatePop.getSample().
                getParameter(aFJGatePop.getGate().getPrimaryParameterName()));
      }
    } else if (IsHistogram(aFJGatePop)) {
      result = getCoordsFromHistogramRangeGate(aFJGatePop);
      if (aScaleValues) {
        result[0] = rescaleValues(result[0], aFJGatePop.getSample().
                getParameter(aFJGatePop.getGate().getPrimaryParameterName()));
      }
    } else if (fjGateType.equals(GatingML.RectangleGate)) {
      result = getCoordsFromRectangleGate(aFJGatePop);
      if (aScaleValues) {
        result = rescalePoints(result, aFJGatePop);
      }
    } else if (fjGateType.equals((GatingML.ellipsoidGate))) {
      // ellipse rescales its axis points itself before computing the perimeter
      result = getCoordsFromEllipseGate(aFJGatePop, aScaleValues);
    } else if (fjGateType.equals("gating:PolygonGate")) {
      result = getCoordsFromPolygonGate(aFJGatePop);
      if (aScaleValues) {
        result = rescalePoints(result, aFJGatePop);
      }
    } else {
      // currently unknown gate type
      theErrorHandler.addMessage(new Message("unsupported gate type", "error", "gate", fjGateType));
      // Callers get null for an unsupported type and must check the error handler.
      result = null;
    }
    return result;
  }

  // Returns String type of passed gate and adds to errorhandler if there is a problem
  public static String getGateTypeFromFJPopNode(PopNode aFJGatePop, MessageList theErrorHandler) {
    String fjGateType = aFJGatePop.getGate().getGateElementName();
    if (isQuadGate(aFJGatePop)) {
      // could be any of the four quadrants as they are all separate fensaza gates
      return "quad";
    } else if (isBisectorGate(aFJGatePop)) {
      return "histogram-range";
    } else if (IsHistogram(aFJGatePop)) {
      return "histogram-range";
    } else if (fjGateType.equals(GatingML.RectangleGate)) {
      return "rectangle";
    } else if (fjGateType.equals((GatingML.ellipsoidGate))) {
      return "ellipse";
    } else if (fjGateType.equals("gating:PolygonGate")) {
      return "polygon";
    } else {
      // currently unknown gate type
      theErrorHandler.addMessage(new Message("unsupported gate type", "error", "gate", fjGateType));
      return null;
    }
  }

  // Returns 4 corner coords for RectangleGate
  private static double[][] getCoordsFromRectangleGate(PopNode aFJGatePop) {
    List<SElement> gateDims = aFJGatePop.getGate().getElement(true).getChildren("gating:dimension");

    double minX, maxX, minY, maxY;
    // A missing bound becomes an open side at the extreme double value.
    minX = (gateDims.get(0).getAttributeValue("gating:min") != null ? Double.parseDouble(gateDims.get(0).getAttributeValue("gating:min")) : -Double.MAX_VALUE);
    maxX = (gateDims.get(0).getAttributeValue("gating:max") != null ? Double.parseDouble(gateDims.get(0).getAttributeValue("gating:max")) : Double.MAX_VALUE);
    minY = (gateDims.get(1).getAttributeValue("gating:min") != null ? Double.parseDouble(gateDims.get(1).getAttributeValue("gating:min")) : -Double.MAX_VALUE);
    maxY = (gateDims.get(1).getAttributeValue("gating:max") != null ? Double.parseDouble(gateDims.get(1).getAttributeValue("gating:max")) : Double.MAX_VALUE);

    // return points clockwise starting at top-left
    double[][] resultPoints = new double[2][4];
    // The order is top-left, top-right, bottom-right, bottom-left.
    resultPoints[0][0] = minX;
    resultPoints[1][0] = maxY;
    resultPoints[0][1] = maxX;
    resultPoints[1][1] = maxY;
    resultPoints[0][2] = maxX;
    resultPoints[1][2] = minY;
    resultPoints[0][3] = minX;
    resultPoints[1][3] = minY;
    return resultPoints;
  }

  // Extract 4 axis end points and compute 20 points along the ellipse perimeter
  private static double[][] getCoordsFromEllipseGate(PopNode aFJGatePop, Boolean aScaleValues) {
    // find the vertices inside each set of curly braces
    String gateCoordsString = aFJGatePop.getGate().getGateCoordinates(true);
    // Non-greedy so each {...} group is read on its own. Four groups are expected, in the order of
    // first axis end points, then second axis end points. The numbers inside a group must be
    // separated by a comma and a space.
    Pattern regex = Pattern.compile("\\{(.*?)\\}");
    Matcher regexMatcher = regex.matcher(gateCoordsString);
    double[][] axisCoords = new double[2][4];
    int curIdx = 0;
    while (regexMatcher.find()) {
      String groupString = regexMatcher.group(1);
      String[] curGateVertexString = groupString.split(", ");
      axisCoords[0][curIdx] = Double.parseDouble(curGateVertexString[0]);
      axisCoords[1][curIdx] = Double.parseDouble(curGateVertexString[1]);
      curIdx += 1;
    }

    // rescale if needed
    if (aScaleValues) {
      axisCoords = rescalePoints(axisCoords, aFJGatePop);
    }

    // compute the ellipse perimeter points from the axes
    return calcEllipsePointsFromAxes(axisCoords);
  }

  private static double[][] calcEllipsePointsFromAxes(double[][] aAxisEndPoints) {

        /*
         * Creates a set of vertices that defines the perimeter of an
         * ellipse with the given characteristic.
         *
         * The algorithm below uses the property of the ellipse which states that
         * the sum of the distance from two particular points, called the foci,
         * is a constant from any point on the ellipse.
         *
         * It finds the eccentricity of the ellipse and, using that, calculates
         * the distance from the centre for each vertex angle so that the distance
         * between it and the two foci will sum to 2a, where a is the height or
         * width of the ellipse (depending if it is wider or higher).
         */

    // convert axis end points to ellipse axis lengths haxis (first axis) and vaxis (second axis)
    // centre taken from the midpoint of the second axis
    double x1 = aAxisEndPoints[0][0];
    double y1 = aAxisEndPoints[1][0];
    double x2 = aAxisEndPoints[0][1];
    double y2 = aAxisEndPoints[1][1];

    // The longer axis sets the rotation theta. The centre comes only from the midpoint of the
    // second axis.
    double haxis = Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
    double theta = Math.atan2((y2 - y1), (x2 - x1));
    x1 = aAxisEndPoints[0][2];
    y1 = aAxisEndPoints[1][2];
    x2 = aAxisEndPoints[0][3];
    y2 = aAxisEndPoints[1][3];
    double vaxis = Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));

    double cX = (x1 + x2) / 2;
    double cY = (y1 + y2) / 2;

    int numVertices = 20;
    double[][] resultPoints = new double[2][numVertices];
    double a = haxis / 2.0;
    double b = vaxis / 2.0;

    if (haxis < vaxis) {
      theta = Math.atan2((y2 - y1), (x2 - x1));
      double tmp = a;
      a = b;
      b = tmp;
    }

    // A zero-length axis would divide by zero here. With e = 0 every r equals a, so a degenerate
    // ellipse collapses all 20 points onto the centre.
    double e = (a == 0) ? 0 : Math.sqrt(1 - ((b * b) / (a * a)));
    double esq = e * e;


    for (int idx = 0; idx < numVertices; idx++) {
      // Twenty angles spaced 18 degrees apart. Each angle is offset by theta in the next lines.
      double angle = ((double) idx / numVertices) * 2.0 * Math.PI;

      // This is the polar radius from the centre for an ellipse with semi-axes a >= b. For
      // example, a = 2 and b = 1 give esq = 0.75, so r = 2 at angle 0 and r = 1 at 90 degrees.
      double r = a
              * Math.sqrt((1 - esq)
              / (1 - (esq * Math.cos(angle) * Math.cos(angle))));

      double dx = r * Math.cos(angle + theta);
      double dy = r * Math.sin(angle + theta);

      resultPoints[0][idx] = cX + dx;
      resultPoints[1][idx] = cY + dy;

    }
    return resultPoints;
  }

  // Get min & max for 1st dim.
  private static double[][] getCoordsFromHistogramRangeGate(PopNode aFJGatePop) {
    List<SElement> gatePoints = aFJGatePop.getGate().getElement(true).getChildren("gating:dimension");
    // Both min and max must be present. Double.parseDouble throws on a null attribute.
    double minX = Double.parseDouble(gatePoints.get(0).getAttributeValue("gating:min"));
    double maxX = Double.parseDouble(gatePoints.get(0).getAttributeValue("gating:max"));
    double[][] resultPoints = new double[1][2];  // only 1 dimension x values
    resultPoints[0][0] = minX;
    resultPoints[0][1] = maxX;
    return resultPoints;
  }

  // missing min or max of the bisector side stays at the extreme double value
  private static double[][] getCoordsFromHistogramBisectorGate(PopNode aFJGatePop) {
    List<SElement> gateDims = aFJGatePop.getGate().getElement(true).getChildren("gating:dimension");
    double xMin = -Double.MAX_VALUE;
    double xMax = Double.MAX_VALUE;
    // Only one side is read, and max wins. When max is present, xMin stays at -Double.MAX_VALUE.
    if (gateDims.get(0).getAttributeValue("gating:max")!=null){
      xMax=Double.parseDouble(gateDims.get(0).getAttributeValue("gating:max"));
    } else if (gateDims.get(0).getAttributeValue("gating:min")!=null) {
      xMin=Double.parseDouble(gateDims.get(0).getAttributeValue("gating:min"));
    }
    double[][] resultPoints = new double[1][2];
    resultPoints[0][0] = xMin;
    resultPoints[0][1] = xMax;
    return resultPoints;
  }

  private static double[][] getCoordsFromPolygonGate(PopNode aFJGatePop) {
    List<SElement> gatePoints = aFJGatePop.getGate().getElement(true).getChildren("gating:vertex");
    double[][] result = new double[2][gatePoints.size()];
    for (int idx = 0; idx < gatePoints.size(); idx++) {
      // Each vertex's first child is x and its second is y.
      result[0][idx] = Double.parseDouble(((SElement) gatePoints.get(idx).getChildren().get(0)).getAttributeValue("data-type:value"));
      result[1][idx] = Double.parseDouble(((SElement) gatePoints.get(idx).getChildren().get(1)).getAttributeValue("data-type:value"));
    }
    return result;
  }

  // Expect that min and max values of dimensions may be known
  private static double[][] getCoordsFromQuadGateQuadrant(PopNode aFJGatePop) {
    List<SElement> gateDims = aFJGatePop.getGate().getElement(true).getChildren("gating:dimension");
    // optional dimension descriptors
    double xMin = MIN_VALUE;
    double xMax = MAX_VALUE;
    double yMin = MIN_VALUE;
    double yMax = MAX_VALUE;
    // Each dimension holds a single bound. Max is preferred, and the unread side stays at the
    // extreme value.
    if (gateDims.get(0).getAttributeValue("gating:max")!=null){
      xMax=Double.parseDouble(gateDims.get(0).getAttributeValue("gating:max"));
    } else if (gateDims.get(0).getAttributeValue("gating:min")!=null){
        xMin=Double.parseDouble(gateDims.get(0).getAttributeValue("gating:min"));
      }
    if (gateDims.get(1).getAttributeValue("gating:max")!=null){
      yMax=Double.parseDouble(gateDims.get(1).getAttributeValue("gating:max"));
    } else if (gateDims.get(1).getAttributeValue("gating:min")!=null){
      yMin=Double.parseDouble(gateDims.get(1).getAttributeValue("gating:min"));
    }
    double[][] resultPoints = new double[2][4];
    // return points clockwise starting at top-left
    resultPoints[0][0] = xMin;
    resultPoints[1][0] = yMax;
    resultPoints[0][1] = xMax;
    resultPoints[1][1] = yMax;
    resultPoints[0][2] = xMax;
    resultPoints[1][2] = yMin;
    resultPoints[0][3] = xMin;
    resultPoints[1][3] = yMin;
    return resultPoints;
  }

  // Return empty string if not a quad gate
  public static String findQuadSector(PopNode aFJGatePop) {
    if (isQuadGate(aFJGatePop)) {
      // The quad ID must be 0 to 3. QuadrantNames order defines the mapping, and createFJQuadGate
      // uses the same order.
      return QuadrantNames[aFJGatePop.getGate().getQuadID()];
    } else {
      return "";
    }
  }

  // Returns the quad gate's crossing point as a 2 x 1 array
  public static double[][] getCoordsForQuadGateGroup(PopNode aFJGatePop) {
    List<SElement> gateDims = aFJGatePop.getGate().getElement(true).getChildren("gating:dimension");
    double xCoord = 0.0;
    double yCoord = 0.0;
    // The crossing point is whichever bound is present, with max preferred. If neither bound is
    // present, the coordinate stays 0.0.
    if (gateDims.get(0).getAttributeValue("gating:max")!=null){
      xCoord = Double.parseDouble(gateDims.get(0).getAttributeValue("gating:max"));
    } else if (gateDims.get(0).getAttributeValue("gating:min")!=null){
      xCoord = Double.parseDouble(gateDims.get(0).getAttributeValue("gating:min"));
    }
    if (gateDims.get(1).getAttributeValue("gating:max")!=null){
      yCoord = Double.parseDouble(gateDims.get(1).getAttributeValue("gating:max"));
    } else if (gateDims.get(1).getAttributeValue("gating:min")!=null){
      yCoord = Double.parseDouble(gateDims.get(1).getAttributeValue("gating:min"));
    }

    double[][] resultPoints = new double[2][1];
    resultPoints[0][0] = xCoord;
    resultPoints[1][0] = yCoord;
    return resultPoints;
  }

  // Apply each axis parameter's transform to the points
  private static double[][] rescalePoints(double[][] aUnscaledPoints, PopNode aPopNode) {
    double[][] result = new double[2][aUnscaledPoints.length];
    double[][] tmpPoints = aUnscaledPoints;
    result[0] = rescaleValues(tmpPoints[0], aPopNode.getSample().getParameter(aPopNode.getGate().getPrimaryParameterName()));
    result[1] = rescaleValues(tmpPoints[1], aPopNode.getSample().getParameter(aPopNode.getGate().getSecondaryParameterName()));
    return result;
  }

  // map values to channel space using the parameter's transform
  private static double[] rescaleValues(double[] aValues, GParameter aGParam) {
    Transform colTransform = aGParam.getTransform();
    double[] result = new double[aValues.length];
    for (int cntr = 0; cntr < aValues.length; cntr++) {
      // Values map from scale space to channel space. unscaleValues reverses this with
      // channelToScale.
      result[cntr] = colTransform.scaleToChannel(aValues[cntr]);
    }
    return result;
  }


  // Undo each axis parameter's transform on an array of points; y is skipped when aYName is null
  public static double[][] unscalePoints(double[][] aScaledPoints, PopNode aPopNode, String aXName, String aYName) {
    double[][] result = new double[2][aScaledPoints[0].length];
    // Row 0 sets the result length. When aYName is null, row 1 stays all zeros of that length.
    result[0] = unscaleValues(aScaledPoints[0], aPopNode.getSample().getParameter(aXName));
    if (aYName != null) {
      result[1] = unscaleValues(aScaledPoints[1], aPopNode.getSample().getParameter(aYName));
    }
    return result;
  }


  // map channel values back to scale space using the parameter's transform
  private static double[] unscaleValues(double[] aValues, GParameter aGParam) {
    Transform colTransform = aGParam.getTransform();
    double[] result = new double[aValues.length];
    for (int cntr = 0; cntr < aValues.length; cntr++) {
      result[cntr] = colTransform.channelToScale(aValues[cntr]);
    }
    return result;
  }


  // make a Fensaza Poly gate from the gate model's points
  private static Gate createFJPolygonGate(GateModel aGateInfo, PopNode aParentPopNode) {
    PolyGate pGate = new PolyGate(aParentPopNode, aGateInfo.getxName(), aGateInfo.getyName());
    ScalePolygon scalePoly = new ScalePolygon();
    // Rows 0 and 1 must be the same length. Vertex order is kept.
    for (int i = 0; i < aGateInfo.getCoords()[0].length; i++) {
      scalePoly.addpoint(new ScalePoint(aGateInfo.getCoords()[0][i], aGateInfo.getCoords()[1][i]));
    }
    pGate.setPolygon(scalePoly);
    Gate results = pGate;
    return results;
  }

  // make a Fensaza Quadrant Gate from the gate model's crossing point and quad sector
  private static Gate createFJQuadGate(GateModel aGateInfo, PopNode aParentPopNode) {
    List aAvailQuads = Arrays.asList(QuadrantNames);
    // A sector name not in QuadrantNames gives -1, which is passed on unchanged.
    int quadIdx = aAvailQuads.indexOf(aGateInfo.getQuadSector());
    RectGate qGate = new RectGate(aParentPopNode, aGateInfo.getxName(), aGateInfo.getyName());
    // Only the first column of coords is used, as the crossing point.
    qGate.quadFromPoint(aGateInfo.getCoords()[0][0], aGateInfo.getCoords()[1][0], quadIdx);
    qGate.setQuadID(quadIdx);

    Gate result = qGate;
    return result;
  }


  // make a Fensaza range gate for given data
  private static Gate createFJHistogramRangeGate(GateModel aGateInfo, PopNode aParentPopNode) {
    RangeGate rangeGate = new RangeGate(aParentPopNode, aGateInfo.getxName());
    // Row 0 of coords must hold min then max.
    rangeGate.setMin(aGateInfo.getCoords()[0][0]);
    rangeGate.setMax(aGateInfo.getCoords()[0][1]);
    // The value 1.2 places the range bar at 120% of the histogram height.
    rangeGate.setYLevelRatio(1.2);  //  set level to 120% height
    Gate results = rangeGate;
    return results;
  }

  // create a vector of interpolated vertices around the origin vertices
  public static double[][] interpolateVertices(double[][] aPnts, double aInterpolateDist) {
    int nV = aPnts[0].length;
    List<Double> newX = new ArrayList<Double>();
    List<Double> newY = new ArrayList<Double>();
    // loop through the vertices of the current poly
    for (int i = 0; i < nV; i++) {
      double v1_X = aPnts[0][i];
      double v1_Y = aPnts[1][i];
      // These default to vertex 0, so the last vertex's edge closes the polygon back to the start.
      double v2_X = aPnts[0][0];
      double v2_Y = aPnts[1][0];
      if (i < nV - 1) {
        v2_X = aPnts[0][i + 1];
        v2_Y = aPnts[1][i + 1];
      }
      double vDist = Math.sqrt(Math.pow((v1_X - v2_X), 2) + Math.pow((v1_Y - v2_Y), 2));
      // A zero-length edge (a duplicate vertex) gives 0 interpolations and a step of 1, so only v1
      // is kept.
      double numInterpolations = Math.ceil(vDist / aInterpolateDist);

      // we want the vectors from v1 to v2, between point v1 and v2 we need to add the following amounts to v1
      double vec_X = (v2_X - v1_X);
      double vec_Y = (v2_Y - v1_Y);
      // Points are placed at fractions 0, step, 2*step, ... below 1, so v2 itself is never
      // emitted; it starts the next edge. For example, edge length 10 with distance 4 gives ceil =
      // 3 and step 0.25, which yields 4 points.
      double scaleStep = (1 / (numInterpolations + 1));
      double curScale = 0.0;
      double curVec_X, curVec_Y;
      while (curScale < 1.0) {
        curVec_X = vec_X * curScale;
        curVec_Y = vec_Y * curScale;
        newX.add((double) (v1_X + curVec_X));
        newY.add((double) (v1_Y + curVec_Y));
        curScale = curScale + scaleStep;
      }
    }
    double[][] result = new double[2][newX.size()];
    for (int i = 0; i < newX.size(); i++) {
      result[0][i] = newX.get(i);
      result[1][i] = newY.get(i);
    }
    return result;
  }

  public static double getPerimeterLength(double[][] aPnts) {
    int nV = aPnts[0].length;
    double totalLength = 0.0;
    for (int i = 0; i < nV; i++) {
      double v1_X = aPnts[0][i];
      double v1_Y = aPnts[1][i];
      // These default to vertex 0, so the closing edge from the last vertex to the first is
      // counted. A 2 x 2 square gives 8.
      double v2_X = aPnts[0][0];
      double v2_Y = aPnts[1][0];
      if (i < nV - 1) {
        v2_X = aPnts[0][i + 1];
        v2_Y = aPnts[1][i + 1];
      }
      double vDist = Math.sqrt(Math.pow((v1_X - v2_X), 2) + Math.pow((v1_Y - v2_Y), 2));
      totalLength += vDist;
    }
    return totalLength;
  }
}
