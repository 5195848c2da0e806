package com.selnolia.auto_adjust_gates;

import bunwarpj.Param;
import bunwarpj.Transformation;

import java.io.FileWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The core of auto adjust gates: picks the training plot most like a target plot, registers the
 * training image onto the target image with bUnwarpJ, and moves gate vertices through the found
 * deformation. Coordinates are in the plots' axis units (channels); images are PlotModel gray
 * levels, numBins per side, row by row with y as the row.
 */
public class AutoAdjustGates {

	/**
	 * With automatic resolution, the coarsest deformation whose image error is within this factor
	 * of the best one is kept, so a finer grid must earn its extra freedom.
	 */
	private static final double AUTO_RESOLUTION_ERROR_TOLERANCE = 1.05;

	/**
	 * Returns the candidate whose occupied pixels differ least from the target's (the share of
	 * pixels occupied in one image and empty in the other). Empty candidates are chosen only when
	 * all are empty. Null, with an error message, when there are no candidates.
	 */
	public static PlotModel findBestTrainingPlot(PlotModel aTargetPlot, List<PlotModel> aCandidatePlots, MessageList aMsgList) {
		if (aCandidatePlots == null || aCandidatePlots.isEmpty()) {
			aMsgList.addMessage(new Message("There is no training plot to compare with", Message.LEVEL_ERROR,
					Message.CATEGORY_PLOT, aTargetPlot.getDescriptionString()));
			return null;
		}
		PlotModel bestPlot = null;
		double bestError = Double.POSITIVE_INFINITY;
		for (PlotModel curPlot : aCandidatePlots) {
			if (curPlot.getSumNormalized() <= 0 || curPlot.getBinCountsNormalized() == null) {
				continue;
			}
			double curError = aTargetPlot.calcPixelwiseBinaryError(curPlot.getBinCountsNormalized());
			if (curError < bestError) {
				bestError = curError;
				bestPlot = curPlot;
			}
		}
		return bestPlot == null ? aCandidatePlots.get(0) : bestPlot;
	}

	/**
	 * Registers the training image onto the target image. The bUnwarpJ settings are the training
	 * plot's; with automatic resolution ("first": once per training plot, "always": every time) the
	 * range of deformation scales is chosen by the image error. Returns null, with an error
	 * message, when the registration fails or its deformation folds the plot (Jacobian condition
	 * number above the model's threshold).
	 */
	public static Transformation calculateTransformation(PlotModel aTargetPlot, PlotModel aTrainPlot, MessageList aMsgList) {
		AutoAdjustGatesModel options = aTrainPlot.getOptions();
		if (aTargetPlot.getNumBins() != aTrainPlot.getNumBins() || aTargetPlot.is1D() != aTrainPlot.is1D()
				|| aTargetPlot.getBinCountsNormalized() == null || aTrainPlot.getBinCountsNormalized() == null) {
			aMsgList.addMessage(new Message("The training and target images do not match", Message.LEVEL_ERROR,
					Message.CATEGORY_TRANSFORMATION, aTargetPlot.getDescriptionString()));
			return null;
		}
		int width = aTrainPlot.getNumBins();
		int height = aTrainPlot.is1D() ? 1 : width;
		double[] sourceImage = aTrainPlot.getBinCountsNormalized();
		double[] targetImage = aTargetPlot.getBinCountsNormalized();

		double[] mask = null;
		if (options.isUseMatchingDataMask()) {
			mask = createMatchingDataMask(sourceImage, targetImage, width, height, options.getMaskBlurSize());
			aTrainPlot.setMaskMtx(mask);
		}

		if (options.isSaveImagesAsCsv()) {
			saveArrayToCsv(toGrayBytes(sourceImage), aTrainPlot.getDescriptionForFilename() + "_Train.csv", options.debugOutputFolder, aMsgList);
			saveArrayToCsv(toGrayBytes(targetImage), aTargetPlot.getDescriptionForFilename() + "_Target.csv", options.debugOutputFolder, aMsgList);
		}

		Transformation result;
		AutoAdjustGatesModel.AutoresolutionWhen autoResolution = options.getAutoResolution();
		if (autoResolution == AutoAdjustGatesModel.AutoresolutionWhen.always
				|| (autoResolution == AutoAdjustGatesModel.AutoresolutionWhen.first && !options.isTuned())) {
			result = registerWithAutoResolution(sourceImage, targetImage, mask, width, height, options);
			if (result != null) {
				options.setTuned(true);
			}
		} else {
			result = register(sourceImage, targetImage, mask, width, height, options.getbUnwarpJ_options());
		}

		if (result == null) {
			aMsgList.addMessage(new Message("The image registration failed", Message.LEVEL_ERROR,
					Message.CATEGORY_TRANSFORMATION, aTargetPlot.getDescriptionString()));
			if (options.saveLog) {
				saveLogFileNoException(options.logFileName, options.debugOutputFolder,
						"calculateTransformation: the image registration failed", aMsgList, aTrainPlot.getFormattedDataString());
			}
			return null;
		}
		double conditionNumber = result.getMaxConditionNumber();
		if (conditionNumber > options.getConditionNumberThresh()) {
			aMsgList.addMessage(new Message("The image registration folds the plot (condition number " + conditionNumber + ")",
					Message.LEVEL_ERROR, Message.CATEGORY_TRANSFORMATION, aTargetPlot.getDescriptionString()));
			return null;
		}
		if (options.isSaveWarpedTrainImages()) {
			saveArrayToCsv(toGrayBytes(result.getWarpedSourceImage()), aTrainPlot.getDescriptionForFilename()
					+ "_WarpedTo_" + aTargetPlot.getDescriptionForFilename() + ".csv", options.debugOutputFolder, aMsgList);
		}
		return result;
	}

	private static Transformation register(double[] aSource, double[] aTarget, double[] aMask, int aWidth, int aHeight, Param aParam) {
		Transformation transformation = new Transformation(aSource, aTarget, aMask, aWidth, aHeight, aParam);
		return transformation.doRegistration() ? transformation : null;
	}

	/**
	 * Tries the deformation scale ranges that getResolutionStartEndParam allows to move (the end
	 * only, or both ends) around the model's own, keeps the coarsest one whose image error is close
	 * to the best, and stores its scales in the model.
	 */
	private static Transformation registerWithAutoResolution(double[] aSource, double[] aTarget, double[] aMask,
			int aWidth, int aHeight, AutoAdjustGatesModel aOptions) {
		Param baseParam = aOptions.getbUnwarpJ_options();
		boolean is1D = aHeight == 1;
		Transformation.AutoresolutionDirection direction = AutoAdjustGatesModel.getResolutionStartEndParam(is1D);
		int maxEnd = AutoAdjustGatesModel.getDefaultBunwarpJMaxResolution(is1D) + 1;
		List<int[]> ranges = new ArrayList<>();
		int[] starts = direction == Transformation.AutoresolutionDirection.both
				? new int[] {0, 1} : new int[] {baseParam.min_scale_deformation};
		for (int start : starts) {
			for (int end = start; end <= maxEnd; end++) {
				ranges.add(new int[] {start, end});
			}
		}
		List<Transformation> results = new ArrayList<>();
		List<Double> errors = new ArrayList<>();
		double bestError = Double.POSITIVE_INFINITY;
		for (int[] range : ranges) {
			Param curParam = new Param(baseParam);
			curParam.min_scale_deformation = range[0];
			curParam.max_scale_deformation = range[1];
			Transformation curResult = register(aSource, aTarget, aMask, aWidth, aHeight, curParam);
			results.add(curResult);
			errors.add(curResult == null ? Double.POSITIVE_INFINITY : curResult.getImageError());
			bestError = Math.min(bestError, errors.get(errors.size() - 1));
		}
		if (Double.isInfinite(bestError)) {
			return null;
		}
		// ranges run from coarse to fine, so the first one close to the best is the coarsest
		for (int i = 0; i < ranges.size(); i++) {
			if (errors.get(i) <= bestError * AUTO_RESOLUTION_ERROR_TOLERANCE) {
				aOptions.setbUnwarpJ_options_fromArgs(ranges.get(i)[0], ranges.get(i)[1], baseParam.divWeight, baseParam.curlWeight);
				return results.get(i);
			}
		}
		return null;
	}

	/**
	 * 1 for the training pixels that have target data within aOffset pixels, 0 for the others, so
	 * populations with no counterpart in the target do not pull the deformation.
	 */
	private static double[] createMatchingDataMask(double[] aSource, double[] aTarget, int aWidth, int aHeight, int aOffset) {
		double[] near = new double[aTarget.length];
		for (int i = 0; i < aTarget.length; i++) {
			near[i] = aTarget[i] > 0 ? 1 : 0;
		}
		// maximum filter along x, then along y
		double[] tmp = new double[near.length];
		for (int y = 0; y < aHeight; y++) {
			for (int x = 0; x < aWidth; x++) {
				double v = 0;
				for (int d = Math.max(0, x - aOffset); d <= Math.min(aWidth - 1, x + aOffset) && v == 0; d++) {
					v = near[convertXYToArrayIdx(d, y, aWidth)];
				}
				tmp[convertXYToArrayIdx(x, y, aWidth)] = v;
			}
		}
		for (int y = 0; y < aHeight; y++) {
			for (int x = 0; x < aWidth; x++) {
				double v = 0;
				for (int d = Math.max(0, y - aOffset); d <= Math.min(aHeight - 1, y + aOffset) && v == 0; d++) {
					v = tmp[convertXYToArrayIdx(x, d, aWidth)];
				}
				near[convertXYToArrayIdx(x, y, aWidth)] = v;
			}
		}
		double[] mask = new double[aSource.length];
		for (int i = 0; i < aSource.length; i++) {
			mask[i] = (aSource[i] <= 0 || near[i] > 0) ? 1 : 0;
		}
		return mask;
	}

	/**
	 * Moves gate vertices (row 0 x, row 1 y, in the plot's axis units) from the training plot into
	 * the target plot through the deformation. Polygons may get interpolated vertices first (when
	 * the model says so); quads keep their points and their order (AAGQuadGate.getAllPoints).
	 * Vertices on the plot's edge keep that edge coordinate when lockVerticesToPlotEdge is set,
	 * rectangles stay axis-parallel when the gate type is preserved, and vertices that leave the
	 * plot are put back on its edge with a warning. Histogram gates move along x only.
	 */
	public static double[][] transformGateVertices(Transformation aTransformation, double[][] aGateCoords,
			PlotModel aTargetPlot, AutoAdjustGatesModel aOptions, MessageList aMsgList, String aGateName, String aGateType) {
		boolean is1D = aTargetPlot.is1D();
		double[][] coords = aGateCoords;
		if (coords.length < 2 || coords[1] == null) {
			// histogram gates may come with their x values only
			coords = new double[][] {aGateCoords[0], new double[aGateCoords[0].length]};
		}
		GateVertexList vertexList = new GateVertexList(coords);
		vertexList.setOriginalBin_X(aTargetPlot.valueToBinIdx(vertexList.getOrigXValues(), "x", true));
		vertexList.setOriginalBin_Y(aTargetPlot.valueToBinIdx(vertexList.getOrigYValues(), "y", true));

		if (GateModel.GATE_TYPE_POLYGON.equals(aGateType) && Boolean.TRUE.equals(aOptions.getInterpolate())
				&& aOptions.getInterpolationInterval() > 0) {
			vertexList.interpolate(aOptions.getInterpolationInterval(), aTargetPlot);
		}

		boolean clamped = false;
		for (GateVertex curVertex : vertexList.gvList) {
			double xPos = valueToBinPosition(aTargetPlot, curVertex.origXValue, "x");
			double yPos = is1D ? 0 : valueToBinPosition(aTargetPlot, curVertex.origYValue, "y");
			double[] newPos = aTransformation.transform(xPos, yPos);

			curVertex.transformedXValue = aTargetPlot.binIdxToValue(newPos[0], "x", true);
			curVertex.transformedXBin = (int) Math.round(newPos[0]);
			if (is1D) {
				curVertex.transformedYValue = curVertex.origYValue;
				curVertex.transformedYBin = curVertex.origYBin;
			} else {
				curVertex.transformedYValue = aTargetPlot.binIdxToValue(newPos[1], "y", true);
				curVertex.transformedYBin = (int) Math.round(newPos[1]);
			}
			curVertex.setFinalToTransformed();

			if (aOptions.isLockVerticesToPlotEdge()) {
				if (aTargetPlot.isBinOnPlotBorder(curVertex.origXBin, aOptions.getEdgeMargin())) {
					curVertex.setFinalToOrig_X();
				}
				if (!is1D && aTargetPlot.isBinOnPlotBorder(curVertex.origYBin, aOptions.getEdgeMargin())) {
					curVertex.setFinalToOrig_Y();
				}
			}

			if (aTargetPlot.isXCoordOutsideOfPlot(curVertex.finalXValue)) {
				curVertex.finalXValue = Math.max(aTargetPlot.getxLim()[0], Math.min(aTargetPlot.getxLim()[1], curVertex.finalXValue));
				clamped = true;
			}
			if (aTargetPlot.isYCoordOutsideOfPlot(curVertex.finalYValue)) {
				curVertex.finalYValue = Math.max(aTargetPlot.getyLim()[0], Math.min(aTargetPlot.getyLim()[1], curVertex.finalYValue));
				clamped = true;
			}
		}
		if (clamped) {
			aMsgList.addMessage(new Message("Vertices of gate " + aGateName + " moved outside the plot and were put on its edge",
					Message.LEVEL_WARNING, Message.CATEGORY_GATE, aGateName));
		}

		List<GateVertex> validVertices = vertexList.getValidVtxList();
		double[][] result = new double[2][validVertices.size()];
		for (int i = 0; i < validVertices.size(); i++) {
			result[0][i] = roundToDecimals(validVertices.get(i).finalXValue, aOptions.getDecimalRounding());
			result[1][i] = roundToDecimals(validVertices.get(i).finalYValue, aOptions.getDecimalRounding());
		}

		if (GateModel.GATE_TYPE_RECT.equals(aGateType) && aOptions.isPreserveGateType() && result[0].length == 4) {
			result = makeAxisParallelRectangle(result);
		}
		return result;
	}

	/**
	 * The corners come as top-left, top-right, bottom-right, bottom-left; each side goes to the
	 * mean of its two moved corners.
	 */
	private static double[][] makeAxisParallelRectangle(double[][] aCorners) {
		double left = (aCorners[0][0] + aCorners[0][3]) / 2;
		double right = (aCorners[0][1] + aCorners[0][2]) / 2;
		double top = (aCorners[1][0] + aCorners[1][1]) / 2;
		double bottom = (aCorners[1][2] + aCorners[1][3]) / 2;
		return new double[][] {{left, right, right, left}, {top, top, bottom, bottom}};
	}

	/** valueToBinIdx without the truncation: the position of a value in bins, as a fraction. */
	private static double valueToBinPosition(PlotModel aPlot, double aValue, String aAxis) {
		double[] lims = aAxis.equals("x") ? aPlot.getExtendedRange_X() : aPlot.getExtendedRange_Y();
		double range = lims[1] - lims[0];
		if (range <= 0) {
			return 0;
		}
		return (aPlot.getExtendedNumBins() - 1) * (aValue - lims[0]) / range;
	}

	private static double roundToDecimals(double aValue, int aDecimals) {
		if (aDecimals >= AutoAdjustGatesModel.MAX_DECIMALS_DOUBLE || Double.isNaN(aValue) || Double.isInfinite(aValue)) {
			return aValue;
		}
		return BigDecimal.valueOf(aValue).setScale(aDecimals, RoundingMode.HALF_UP).doubleValue();
	}

	private static int[] toGrayBytes(double[] aImage) {
		int[] result = new int[aImage.length];
		for (int i = 0; i < aImage.length; i++) {
			result[i] = (int) (Math.max(0, Math.min(1, aImage[i])) * 255);
		}
		return result;
	}

	/**
	 * Appends the text, the messages so far and the data description to the log file; any failure
	 * is only printed.
	 */
	public static void saveLogFileNoException(String aFileName, String aOutputFolder, String aText, MessageList aMsgList, String aDataText) {
		try {
			StringBuilder text = new StringBuilder(aText).append('\n');
			if (aMsgList != null && aMsgList.hasMessages()) {
				text.append("Messages:\n");
				for (Message curMessage : aMsgList.getMessageList()) {
					text.append(curMessage).append('\n');
				}
			}
			if (aDataText != null) {
				text.append(aDataText).append('\n');
			}
			AutoAdjustLog.saveLogFile(aFileName, aOutputFolder, text.toString());
		} catch (Exception e) {
			System.out.println("Could not save the log file " + aFileName + ": " + e.getMessage());
		}
	}

	/**
	 * Writes the values as CSV into the folder: a square array as an image (one row of the image
	 * per line), any other as one line. A failure becomes an error message.
	 */
	public static void saveArrayToCsv(int[] aArray, String aFileName, String aOutputFolder, MessageList aMsgList) {
		Path outPath = Paths.get("", aOutputFolder).resolve(aFileName);
		int rowLength = (int) Math.round(Math.sqrt(aArray.length));
		if (rowLength * rowLength != aArray.length || rowLength < 2) {
			rowLength = aArray.length;
		}
		try (FileWriter csvWriter = new FileWriter(outPath.toFile())) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < aArray.length; i++) {
				line.append(aArray[i]);
				line.append((i + 1) % rowLength == 0 ? "\n" : ",");
			}
			csvWriter.append(line);
		} catch (Exception e) {
			aMsgList.addMessage(new Message("Could not write csv file: " + e.getMessage(), Message.LEVEL_ERROR,
					Message.CATEGORY_FILE, outPath.toString()));
		}
	}

	public static String getGateListAsLogText(List<GateModel> aGateList) {
		if (aGateList == null || aGateList.isEmpty()) {
			return "Gates: none";
		}
		StringBuilder result = new StringBuilder("Gates:\n");
		for (GateModel curGate : aGateList) {
			result.append(curGate.getAsFormattedString());
		}
		return result.toString();
	}

	/** Index of pixel (x, y) in an image stored row by row. */
	public static int convertXYToArrayIdx(int x, int y, int width) {
		return y * width + x;
	}
}
