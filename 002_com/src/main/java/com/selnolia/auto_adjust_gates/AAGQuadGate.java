package com.selnolia.auto_adjust_gates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Helper Class for all the different possible components of the quad gate */
public class AAGQuadGate {
	// Locations of Quadrent Sectors
	public static String QUADSECTOR_UL = "UL";
	public static String QUADSECTOR_LL = "LL";
	public static String QUADSECTOR_UR = "UR";
	public static String QUADSECTOR_LR = "LR";
	
	// Small tolerance to deal with calculated doubles that are mathematically straight
	public static final double STRAIGHTLINE_TOL = 10e-9;
	
	/**
	 * Each gate line gets this many points. Zero or less still yields one point, the limit itself.
	 */
	int numInterpolationPntsPerLine;
	/**
	 * Index 0 is the minimum and index 1 the maximum. The arrays are kept as passed, so later
	 * changes by the caller move the polygon corners.
	 */
	double[] xLims, yLims;
	
	// Quad definition
	double[] center = new double[2];  // center of the quad gate (calculated)
	PointList top = new PointList(); // polygon points of the top gate line (calculated with interpolation of the line ends)
	PointList bottom = new PointList(); // polygon points of the bottom gate line (calculated with interpolation of the line ends)
	PointList left = new PointList(); // polygon points of the left gate line (calculated with interpolation of the line ends)
	PointList right = new PointList(); // polygon points of the right gate line (calculated with interpolation of the line ends)
	
	/** Constructs the quadgate object
	 * 
	 * @param numInterpolationPntsPerLine
	 * @param xLims
	 * @param yLims
	 * @param centerX
	 * @param centerY
	 */
	public AAGQuadGate(int numInterpolationPntsPerLine, double[] xLims, double[] yLims, double centerX, double centerY) {
		this.numInterpolationPntsPerLine = numInterpolationPntsPerLine;
		this.xLims = xLims;
		this.yLims = yLims;
		center[0]=centerX;
		center[1]=centerY;
		InterpolateQuadBoundaries();
	}
	
	/** 
	 *  Interpolates the points on the boundaries of the quad gate based on the centerpoint and value range of the data
	 * 	This populates the PointList objects that give a list of points along the gate boundaries.
	 */
	private void InterpolateQuadBoundaries() {
		double xMin = xLims[0];
		double xMax = xLims[1];
		double yMin = yLims[0];
		double yMax = yLims[1];
		
		// Each line is filled from the center outward: n-1 points spaced range/(n+1) apart, then
		// the limit, with the center itself left out. For n=3, a center y of 0 and a yMax of 8,
		// the top line is y = 2, 4, 8.
		double interval;
		
		// Top
		interval = (yMax-center[1])/(numInterpolationPntsPerLine+1);
		for(int i=1;i<=numInterpolationPntsPerLine-1;i++) {
			top.add(center[0], (center[1] + interval*i) );
		}
		top.add(center[0],yMax);
		
		// Bottom
		interval = (center[1]-yMin)/(numInterpolationPntsPerLine+1);
		for(int i=1;i<=numInterpolationPntsPerLine-1;i++) {
			bottom.add(center[0], (center[1] - interval*i) );
		}
		bottom.add(center[0],yMin);
		
		// Left
		interval = (center[0]-xMin)/(numInterpolationPntsPerLine+1);
		for(int i=1;i<=numInterpolationPntsPerLine-1;i++) {
			left.add( (center[0] - interval*i), center[1]);
		} 
		left.add(xMin,center[1]);
		
		// Right
		interval = (xMax-center[0])/(numInterpolationPntsPerLine+1);
		for(int i=1;i<=numInterpolationPntsPerLine-1;i++) {
			right.add( (center[0] + interval*i), center[1]);
		} 
		right.add(xMax,center[1]);
		
	}
	
	/** Creates a List of GateModels containing the four quad gates
	 * 
	 * @param originalQuadGateModel
	 * @return
	 */
	public List<GateModel> CreateAllQuadrantPoygons(GateModel originalQuadGateModel){
		List<GateModel> result = new ArrayList<GateModel>();
		// The result always has four entries, in the order LL, LR, UL, UR.
		result.add(CreateQuadrantGateModel(originalQuadGateModel, QUADSECTOR_LL));
		result.add(CreateQuadrantGateModel(originalQuadGateModel, QUADSECTOR_LR));
		result.add(CreateQuadrantGateModel(originalQuadGateModel, QUADSECTOR_UL));
		result.add(CreateQuadrantGateModel(originalQuadGateModel, QUADSECTOR_UR));
		return result;
	}
	
	/**
	 * Copies the original model and turns it into a polygon named like "<name>_LL", with this
	 * quadrant's outline as its coordinates.
	 */
	private GateModel CreateQuadrantGateModel(GateModel originalQuadGateModel, String quadSector) {
		GateModel result = new GateModel(originalQuadGateModel);
		result.setGateType("polygon");
		result.setName(originalQuadGateModel.getName()+"_"+quadSector);
		result.setCoords(CreateQuadrentPolygon(quadSector).getAs2DArray());
		return result;
	}
	
	/** Create a polygon object for a given quadrant
	 * 
	 * @param quadrant : use quad sector string contants as values for this input
	 * @return polygon coordinates in a PointList class
	 */
	public PointList CreateQuadrentPolygon(String quadrant) {
		// Matching is by string content, so a null quadrant throws and any other unknown value
		// returns null.
		if(quadrant.equals(QUADSECTOR_LL)) {
			return CreateQuadrantPolygon_LowerLeft();
		}
		else if(quadrant.equals(QUADSECTOR_LR)) {
			return CreateQuadrantPolygon_LowerRight();
		}
		else if(quadrant.equals(QUADSECTOR_UL)) {
			return CreateQuadrantPolygon_UpperLeft();
		}
		else if(quadrant.equals(QUADSECTOR_UR)) {
			return CreateQuadrantPolygon_UpperRight();
		}
		return null;
	}
	
	/**
	 * Each outline walks around its boundary and inserts the shared gate lines. The lines are
	 * stored center-outward, so reverse() is used where the walk heads toward the center.
	 * Neighbouring quadrants reuse the same points, so their edges coincide.
	 */
	private PointList CreateQuadrantPolygon_LowerLeft() {
		PointList result = new PointList();
		result.add(xLims[0], yLims[0]);
		result.add(xLims[0], center[1]);
		result.addAll(left.reverse());
		result.add(center[0], center[1]);
		result.addAll(bottom);
		result.add(center[0], yLims[0]);
		return result;
	}
	
	private PointList CreateQuadrantPolygon_LowerRight() {
		PointList result = new PointList();
		result.add(center[0], yLims[0]);
		result.addAll(bottom.reverse());
		result.add(center[0], center[1]);
		result.addAll(right);
		result.add(xLims[1], center[1]);
		result.add(xLims[1], yLims[0]);
		return result;
	}
	
	private PointList CreateQuadrantPolygon_UpperLeft() {
		PointList result = new PointList();
		result.add(xLims[0], center[1]);
		result.add(xLims[0], yLims[1]);
		result.add(center[0], yLims[1]);
		result.addAll(top.reverse());
		result.add(center[0], center[1]);
		result.addAll(left);
		return result;
	}
	
	private PointList CreateQuadrantPolygon_UpperRight() {
		PointList result = new PointList();
		result.add(center[0], center[1]);
		result.addAll(top);
		result.add(center[0], yLims[1]);
		result.add(xLims[1], yLims[1]);
		result.add(xLims[1], center[1]);
		result.addAll(right.reverse());
		return result;
	}
	
	/** Calculates the intercept of the two bisecting lines.
	 * 
	 * @return
	 */
	public double[] calculateBestCenterPoint() {
		// TODO : what about circular cells?  - leave those until later
		
		// Fit a linear model through the points of the horizontal line (left, center, right).
		
		// this is pairs of points: intercept, slope
		// in the form of y = intercept + slope*x
		
		double[] horizontalLineX = getHorizontalLinePointsX();
		double[] horizontalLineY = getHorizontalLinePointsY();
		double[] horizontalLineCoeffs = LinearRegressionModel.calculateCoefficients(horizontalLineX,horizontalLineY);
		double horizontalIntercept = horizontalLineCoeffs[0];
		double horizontalSlope = horizontalLineCoeffs[1];
		
		// Middle Vertical Line
		// Problem: vertical line are problematic: they are "perfectly predictable" but throw off the error 
		// in terms of determining the proper line as you rotate b/c the infinite slope line leads to infinite error.
		// without infinite error, this would be "perfectly predictable". 
		
		// Solution is to simply choose the line with the least error out of the two choices: either {y|x} 
		// or {x|y} linear regression.
		
		double[] verticalLineX = getVerticalLinePointsX();
		double[] verticalLineY = getVerticalLinePointsY();
		
		double verticalIntercept,verticalSlope;
		
		// Special Check for Perfect Vertical Line
		if(isLineStraightVertical(verticalLineX)) {
			
			// Hack:  just fudge it.  First get X, by getting the average of the X points.
			// Then get Y by getting Y value from the line equation from the horizontal line
			// just calculated.
			
			double intersectX = Arrays.stream(verticalLineX).average().getAsDouble();
			// The vertical x is the mean of its points, and y is the horizontal fit evaluated at
			// that x.
			double intersectY = intersectX*horizontalSlope + horizontalIntercept;
			
			// doubles: x, y
			return new double[]{intersectX,intersectY};
		}
		else {
			
			// Fits the vertical points both ways and keeps the fit with the smaller residual. A
			// tie keeps verticalLineCoeffs.
			double[] verticalLineCoeffs = LinearRegressionModel.calculateCoefficients(verticalLineX,verticalLineY);
			double[] verticalLineCoeffsInverse = LinearRegressionModel.calculateCoefficients(verticalLineY,verticalLineX);

			// Default to standard {x|y} linear regression coefficients
			
			// Determine which line fit has less error and choose that one.
			double lineErr1 = LinearRegressionModel.calculateResiduals(verticalLineX,verticalLineY,verticalLineCoeffs[0],verticalLineCoeffs[1]);
			double lineErr2 = LinearRegressionModel.calculateResiduals(verticalLineY,verticalLineX,verticalLineCoeffsInverse[0],verticalLineCoeffsInverse[1]);
			
			if(lineErr1>lineErr2) {
				verticalLineCoeffs = verticalLineCoeffsInverse; // take the alternate coefficients
				
				// need to normalize inverse coefficients, because they are {y|x} not {x|y}
				verticalIntercept = -verticalLineCoeffs[0]/verticalLineCoeffs[1];
				// Together with the intercept above, this turns x = c0 + c1*y into y = intercept +
				// slope*x. For example, x = 2 + 0.5y becomes y = -4 + 2x. A c1 of zero gives infinite
				// values.
				verticalSlope = 1/verticalLineCoeffs[1];
			}
			else {
				verticalIntercept = verticalLineCoeffs[0];
				verticalSlope = verticalLineCoeffs[1];
			}
			
			// Line intersection algorithm
			// Lines are:  y = slope*x + intercept
			// Rewrite 
			// 0 = -y + slope*x + intercept
			double a1 = -horizontalSlope;
			double b1 = 1;
			double c1 = -horizontalIntercept;
			double a2 = -verticalSlope;
			double b2 = 1;
			double c2 = -verticalIntercept;
			
			// Cramer's rule on a*x + b*y + c = 0. Equal slopes make the denominator zero, which
			// gives infinite or NaN coordinates rather than an exception. For example, y = 1 and y
			// = -4 + 2x meet at (2.5, 1).
			double intersectX = (b1*c2-b2*c1)/(a1*b2-a2*b1);
			double intersectY = (c1*a2-c2*a1)/(a1*b2-a2*b1);
			
			return new double[]{intersectX,intersectY};
		}
	}
	
	/**
	 * True when every value lies within STRAIGHTLINE_TOL (10e-9, that is 1e-8) of the mean. An
	 * empty array would throw, but the callers always include the center.
	 */
	private boolean isLineStraightVertical(double[] x) {
		double avgX = Arrays.stream(x).average().getAsDouble();
		for(double curX : x) {
			if(Math.abs(curX-avgX)>STRAIGHTLINE_TOL) {
				return false; // a point lies outside the tolerance
			}
		}
		return true;
	}
	
	/**
	 * These getters order a line from one end, through the center, to the other, so the X and Y
	 * arrays pair up by index. Keep the X and Y versions in step.
	 */
	private double[] getVerticalLinePointsX(){
		List<Double> verticalLineX = new ArrayList<Double>();
		verticalLineX.addAll(bottom.reverse().getX());
		verticalLineX.add(center[0]);
		verticalLineX.addAll(top.getX());
		return verticalLineX.stream().mapToDouble(d->d).toArray();
	}
	
	private double[] getVerticalLinePointsY(){
		List<Double> verticalLineY = new ArrayList<Double>();
		verticalLineY.addAll(bottom.reverse().getY());
		verticalLineY.add(center[1]);
		verticalLineY.addAll(top.getY());
		return verticalLineY.stream().mapToDouble(d->d).toArray();
	}
	
	private double[] getHorizontalLinePointsX(){
		List<Double> horizontalLineX = new ArrayList<Double>();
		horizontalLineX.addAll(left.reverse().getX());
		horizontalLineX.add(center[0]);
		horizontalLineX.addAll(right.getX());
		return horizontalLineX.stream().mapToDouble(d->d).toArray();
	}
	
	private double[] getHorizontalLinePointsY(){
		List<Double> horizontalLineY = new ArrayList<Double>();
		horizontalLineY.addAll(left.reverse().getY());
		horizontalLineY.add(center[1]);
		horizontalLineY.addAll(right.getY());
		return horizontalLineY.stream().mapToDouble(d->d).toArray();
	}
	
	/**  Returns a double[2][n] array of all of the points combined.
	 *  
	 * @return 
	 */
	public double[][] getAllPoints(){
		// The layout is left, right, top, bottom, with the center last. setAllPoints reads values
		// back in exactly this order, so change both together. The length is 4n+1 for n of at
		// least 1.
		List<Double> x = new ArrayList<Double>();
		x.addAll(left.getX());
		x.addAll(right.getX());
		x.addAll(top.getX());
		x.addAll(bottom.getX());
		x.add(center[0]);
		
		List<Double> y = new ArrayList<Double>();
		y.addAll(left.getY());
		y.addAll(right.getY());
		y.addAll(top.getY());
		y.addAll(bottom.getY());
		y.add(center[1]);
		
		double[][] result = new double[2][x.size()];
		result[0] = x.stream().mapToDouble(d->d).toArray();
		result[1] = y.stream().mapToDouble(d->d).toArray();
		return result;
	}
	
	// WARNING: you must know exactly how many points were added!!
	public void setAllPoints(double[][] input) {
		// Each line keeps its current size and takes the next slice. The input must be at least as
		// long as what getAllPoints returned. xLims and yLims are left unchanged.
		int startIdx = 0;
		
		left.setXYFromSubarrays(input[0], input[1], startIdx);
		startIdx+=left.size();
		
		right.setXYFromSubarrays(input[0], input[1], startIdx);
		startIdx+=right.size();
		
		top.setXYFromSubarrays(input[0], input[1], startIdx);
		startIdx+=top.size();
		
		bottom.setXYFromSubarrays(input[0], input[1], startIdx);
		startIdx+=bottom.size();
		
		center[0] = input[0][startIdx];
		center[1] = input[1][startIdx];
	}

	/**
	 * Returns the field itself, so writes to it move the center used by the polygons.
	 */
	public double[] getCenter() {
		return center;
	}
}
