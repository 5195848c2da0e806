/*
 * Builds a gray-level density image of one or two parameters of a sample population, together with
 * its gate list and a copy of the run options tuned for 1D or 2D registration. The data-based
 * constructors bin raw events, while the count-based ones take ready-made counts. Both then go
 * through initializeFromBinCounts, which takes one of three normalization paths, spreads sparse 2D
 * images, and records sumNormalized. The resulting row-major array, and an optional padded
 * ("extended") grid set later through protected setters, drive the index/value conversions, border
 * tests and the binary error scores against another plot's image.
 */
package com.selnolia.auto_adjust_gates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * Image layout throughout is row-major with row width numBins (or the extended width once padded):
 * a 2D bin (x, y) sits at y*numBins + x, and a 1D plot is a single row of numBins values.
 */
public class PlotModel {
	
	/**
	 * Fewer raw events than this produce an all-zero image instead of a binned one.
	 */
	private static final int MIN_NUM_DATA_POINTS = 20;
	/**
	 * Lower bound for numBins, and also the side length of the blocks used by normalizeLevels_2
	 * and filterNoise: numBins/8 blocks per side, each covering 8 bins, e.g. 256 bins give 32
	 * blocks of 8x8.
	 */
	public static final int MIN_NUM_BINS = 8;
	/**
	 * Number of bins in the histogram of bin counts built by normalizeLevels and
	 * normalizeLevels_1d, i.e. a histogram over count values, not over data values.
	 */
	private static final int BIN_COUNT_HIST_NUM_BINS = 350;
	private static final double MIN_SCALED_BIN_VALUE_2D = 0.5;
	/**
	 * Cut-off on the scaled cumulative count histogram in normalizeLevels_1d: bins whose count
	 * falls at or below the first histogram bin passing 0.4 are zeroed.
	 */
	private static final double MIN_SCALED_BIN_VALUE_1D = 0.4;
	
	private String sampleName = "";
	private String populationName;
	private List<GateModel> gateList = new ArrayList<GateModel>();
	private String xParam;
	private String yParam;
	private double[] xLim;
	private double[] yLim;
	private int numBins;
	/**
	 * Normalized image consumed by the comparison, border and conversion methods; stays null when
	 * a data or count constructor receives null or unusable input, otherwise sized numBins or
	 * numBins².
	 */
	private double[] binCountsNormalized;
	/**
	 * Held only for callers, through getMaskMtx and setMaskMtx.
	 */
	private double[] maskMtx = null;
	/**
	 * Axis limits of the padded grid; while null the getters fall back to xLim and yLim.
	 */
	private double[] extendedRange_X;
	private double[] extendedRange_Y;
	/**
	 * Zero means the image is not padded; getExtendedNumBins then reports numBins.
	 */
	private int extendedNumBins = 0;
	/**
	 * Sum of binCountsNormalized after initialization, zero for empty, too-small or all-zero
	 * input; the error methods use a positive value to decide whether this plot has any content.
	 */
	private double sumNormalized = 0;
	
	/**
	 * Built from the caller's options in the constructor and then given 1D- or 2D-specific
	 * bUnwarpJ settings.
	 */
	private AutoAdjustGatesModel options;
	
	/**
	 * Base constructor shared by all the others: validates the bin count, stores names and limits,
	 * and sets up the plot's options; it leaves binCountsNormalized null.
	 */
	public PlotModel(String populationName, String sampleName, 
			List<GateModel> gateList,  
			String xParam, String yParam,
			double[] xLim, double[] yLim,  
			int numBins, AutoAdjustGatesModel options, MessageList msgList) throws Exception {
		// Together with the power-of-2 check this makes numBins/8 an exact divisor, so the 8-bin
		// blocks of normalizeLevels_2 and filterNoise tile the image with no remainder.
		if (numBins < MIN_NUM_BINS) {
			throw new Exception("PlotModel constructor: The number of bins must be at least "+ MIN_NUM_BINS);
		}
		if (!isAPowerOf2(numBins)) {
			throw new Exception("PlotModel constructor: The number of bins must be a power of 2"); 
		}
		this.populationName = populationName;
		this.sampleName = sampleName;
		this.gateList = gateList;
		this.xParam = xParam;
		this.yParam = yParam;
		// Limits are copied into fresh arrays, so later changes to the caller's arrays do not move
		// the plot's axes.
		this.setxLim(xLim);
		this.setyLim(yLim);
		this.numBins = numBins;
		// The bUnwarpJ overrides below are made on the instance created here.
		this.options = new AutoAdjustGatesModel(options);
		
		// is1D() reads yParam, so the assignment of yParam above must come before these four
		// calls.
		this.options.getbUnwarpJ_options().divWeight = AutoAdjustGatesModel.getDefaultBunwarpJDivWeight(is1D());
		this.options.getbUnwarpJ_options().curlWeight = AutoAdjustGatesModel.getDefaultBunwarpJCurlWeight(is1D());
		this.options.getbUnwarpJ_options().min_scale_deformation = AutoAdjustGatesModel.getDefaultBunwarpJMinResolution(is1D());
		this.options.getbUnwarpJ_options().max_scale_deformation = AutoAdjustGatesModel.getDefaultBunwarpJMaxResolution(is1D());
		
	}
	
	/**
	 * Two-row input: aData[0] holds x values and aData[1] the matching y values, binned over
	 * xLim/yLim.
	 */
	public PlotModel(double[][] aData, String populationName, String sampleName, 
			List<GateModel> gateList,  
			String xParam, String yParam, 
			double[] xLim, double[] yLim,  
			int numBins, AutoAdjustGatesModel options, MessageList msgList) throws Exception {
		
		this(populationName, sampleName, gateList, xParam, yParam, xLim, yLim, numBins, options, msgList);
		
		// Null or empty input leaves binCountsNormalized null and sumNormalized at 0.
		if (aData == null || aData.length <= 0)
			return;
		
		// Create the histogram
		if (aData.length==1) {
            // A single row carries no y values; the error is reported and logged, and
            // binCountsNormalized stays null.
            String msgTxt = "The input data has less than 2 dimensions. Use the 1D PlotModel constructor instead.";
            msgList.addMessage(new Message(msgTxt, "error", "plot", this.getDescriptionString()));
            AutoAdjustGates.saveLogFileNoException(options.logFileName, options.debugOutputFolder, "PlotModel constructor: " + msgTxt, msgList, this.getFormattedDataString());
        } else if (aData.length==2) {
        	// Do we have enough values?
		    if (aData[0].length >= MIN_NUM_DATA_POINTS) {
		    	// Bin the data
		    	int[] binCounts = PlotModel.bin2Ddata(aData, this.xLim, this.yLim, this.getNumBins());
		    	
		    	// The raw counts are saved before initialization, because threshTop later clips
		    	// the same array in place.
		    	if (options.saveBinCountsAsCsv) {
		    		AutoAdjustGates.saveArrayToCsv(binCounts, this.getDescriptionForFilename() + "_BinCounts.csv", options.debugOutputFolder, msgList);
		    	}
		    	
		    	this.initializeFromBinCounts(binCounts, msgList);
		    	
		    } else {
		    	// Too few events: an all-zero numBins x numBins image, so no normalization or
		    	// sparse upsampling takes place.
		    	this.binCountsNormalized = new double[this.getNumBins()*this.getNumBins()];
		    	this.sumNormalized = 0.0;
		    }
        } else {
            // Three or more rows: reported as an error, with the image left null.
            String msgTxt = "The input data has an invalid number of dimensions.";
            msgList.addMessage(new Message(msgTxt, "error", "plot", this.getDescriptionString()));
            AutoAdjustGates.saveLogFileNoException(options.logFileName, options.debugOutputFolder, "PlotModel constructor: " + msgTxt, msgList, this.getFormattedDataString());
        }
		
			
	}
	
	/**
	 * Passing null for yParam and yLim makes this plot 1D; fewer than MIN_NUM_DATA_POINTS values
	 * give an all-zero image of numBins bins.
	 */
	public PlotModel(double[] aData, String populationName, String sampleName, 
			List<GateModel> gateList,  
			String xParam,  
			double[] xLim, 
			int numBins, AutoAdjustGatesModel options, MessageList msgList) throws Exception {
		
		this(populationName, sampleName, gateList, xParam, null, xLim, null, numBins, options, msgList);
		
		if (aData == null || aData.length <= 0)
			return;
		
		// Create the histogram
		// Do we have enough values?
		if (aData.length >= MIN_NUM_DATA_POINTS) {
	    	// Bin the data
			int[] binCounts = PlotModel.bin1Ddata(aData, this.xLim, this.getNumBins());
			
			if (options.saveBinCountsAsCsv) {
	    		AutoAdjustGates.saveArrayToCsv(binCounts, this.getDescriptionForFilename()+ "_BinCounts.csv", options.debugOutputFolder, msgList);
	    	}
			
			this.initializeFromBinCounts(binCounts, msgList);
			
	    } else {
	    	this.binCountsNormalized = new double[this.getNumBins()];
	    	this.sumNormalized = 0.0;
	    }
		
			
	}
	
	public PlotModel(int[] aBinCounts, String populationName, String sampleName, 
			List<GateModel> gateList,  
			String xParam, String yParam, 
			int numBins, AutoAdjustGatesModel options, MessageList msgList) throws Exception {
		
		// Counts arrive already binned, so both axes span 0..numBins-1; valueToBinIdx and
		// binIdxToValue then map a bin index to itself, e.g. index 100 with 256 bins gives
		// 255*100/255 = 100.
		this(populationName, sampleName, gateList, xParam, yParam, new double[] {0, numBins-1}, new double[] {0, numBins-1}, numBins, options, msgList);
		
		// A null count array returns before initialization, leaving binCountsNormalized null.
		if (aBinCounts == null)
			return;
		
		if (options.saveBinCountsAsCsv) {
    		// Unlike the data constructors, the file name has no "_BinCounts" suffix.
    		AutoAdjustGates.saveArrayToCsv(aBinCounts, this.getDescriptionForFilename()+ ".csv", options.debugOutputFolder, msgList);
    	}
			
		this.initializeFromBinCounts(aBinCounts, msgList);
	}
	
	public PlotModel(int[] aBinCounts, String populationName, String sampleName, 
			List<GateModel> gateList,  
			String xParam, 
			int numBins, AutoAdjustGatesModel options, MessageList msgList) throws Exception {
		
		// yLim is still stored here, but the plot counts as 1D because is1D tests only yParam.
		this(populationName, sampleName, gateList, xParam, null, new double[] {0, numBins-1}, new double[] {0, numBins-1}, numBins, options, msgList);
		
		if (aBinCounts == null)
			return;
		
		if (options.saveBinCountsAsCsv) {
    		AutoAdjustGates.saveArrayToCsv(aBinCounts, this.getDescriptionForFilename()+ ".csv", options.debugOutputFolder, msgList);
    	}
			
		this.initializeFromBinCounts(aBinCounts, msgList);
	}
	

	// Check if an integer is a power of 2.
	private static boolean isAPowerOf2(int value) {
	    if (value <= 0) {
	        return false;
	    }
	    // Halves until reaching 1 and rejects any odd value on the way, e.g. 24 -> 12 -> 6 -> 3
	    // fails, while 32 -> 16 -> 8 -> 4 -> 2 -> 1 passes.
	    while(value != 1) {
	        if (value % 2 != 0) {
	            return false;
	        }
	        value = value / 2;
	    }
	    return true;
	}
	
	public String getDescriptionString() {
		return this.getDescriptionString(this.getSampleName(), this.getPopulationName(), this.getxParam(), this.getyParam());
	}
	
	public static String getDescriptionString(String aSampleName, String aPopulationName, String xParam, String yParam) {
		// Only the ".fcs" text is removed from the sample name; the Y part is added only for 2D
		// plots.
		String result = "Sample: " + aSampleName.replace(".fcs", "") + ", Population: " + aPopulationName + ", X: " + xParam;
		if (yParam != null) {
			result += ", Y: " + yParam;
		}
		return result;
	}
	
	/**
	 * Sample without ".fcs" plus population with path separators turned into dashes, e.g. "s1.fcs"
	 * and "root\T cells" become "s1_root-T cells".
	 */
	public String getDescriptionForFilename(){
    	//Remove .fcs extension
    	String curHistName = this.getSampleName().replace(".fcs", "");
    	
    	//Replace backslashes if present (for subpopulations, e.g. "root\T cells")
    	String popName = this.getPopulationName().replaceAll("\\\\","-");
        // The regex above matches a single backslash; forward slashes are mapped the same way so
        // the name cannot create sub-folders.
        popName = popName.replaceAll("/","-");
    	//Generate name for new histogram
	    curHistName = curHistName + "_" + popName;
	    return curHistName;
	}
	
	public boolean matchesOtherPlot(PlotModel otherPlotModel) {
		// The sample name is not compared, so plots of the same population and parameters from
		// different samples match.
		boolean result = this.getPopulationName().equals(otherPlotModel.getPopulationName()) && this.getxParam().equals(otherPlotModel.getxParam());
		// The y comparison is skipped when this plot is 1D, so only the population and x decide
		// the match in that case.
		if (this.getyParam() != null) {
			result = result && this.getyParam().equals(otherPlotModel.getyParam());
		}
		return result ;
	}
	
	public boolean isDisplayingThisPlot(String populationName, String xParam, String yParam) {
		boolean result = this.getPopulationName().equals(populationName) && this.getxParam().equals(xParam);
		// As in matchesOtherPlot, yParam is compared only when this plot has one.
		if (this.getyParam() != null) {
			result = result && this.getyParam().equals(yParam);
		}
		return result ;
	}
	
	public String getPlotName() {
		// Unlike getDescriptionString, the name leaves out the sample.
		return PlotModel.getPlotName(this.getPopulationName(), this.getxParam(), this.getyParam());
	}
	
	public static String getPlotName(String aPopulationName, String aXParam, String aYParam) {
		String result = aPopulationName + ", X: " + aXParam;
		if (aYParam != null) {
			result += ", Y: " + aYParam;
		}
		return result;
	}
	
	//For saving log files
	public String getFormattedDataString() {
		// Used as the data block of saved log files, describing names, bin counts, padding and
		// gates.
		String outStr = "PlotModel: \n" + this.getDescriptionString();
	
		outStr += "\nNumber of bins: " + this.getNumBins();
		outStr += "\nImage is padded: " + this.isExtended() + "\n";
		if (this.isExtended()) {
			outStr += "Extended (padded) image num bins: " + this.getExtendedNumBins();
		}
		outStr += "\n" + AutoAdjustGates.getGateListAsLogText(this.getGateList());
		return outStr;
	}
	
	/**
	 * Every path leaves binCountsNormalized non-null with the right length, so later methods can
	 * index it; only the successful path depends on the options' density mode.
	 */
	private void initializeFromBinCounts(int[] aBinCounts, MessageList msgList) {
		
		// Null counts give a zero image of 1D or 2D size after an error is reported and logged.
		if (aBinCounts==null) {
			String msgTxt = "The input bin counts are null";
            msgList.addMessage(new Message(msgTxt, "error", "plot", this.getDescriptionString()));
            AutoAdjustGates.saveLogFileNoException(options.logFileName, options.debugOutputFolder, "PlotModel.initializeFromBinCounts: " + msgTxt, msgList, this.getFormattedDataString());
            if (this.is1D()) {
				this.binCountsNormalized = new double[this.numBins];
			} else {
				this.binCountsNormalized = new double[this.numBins*this.numBins];
			}
            return;
		}
		
		// The integer sum is below Double.MIN_VALUE only when it is zero or less, so this catches
		// all-zero counts; a warning is logged only when saveLog is set.
		if (Arrays.stream(aBinCounts).sum() < Double.MIN_VALUE) {
			String msgTxt = "The input bin counts are all zeros";
            msgList.addMessage(new Message(msgTxt, "warning", "plot", this.getDescriptionString()));
            if (options.saveLog) {
            	AutoAdjustGates.saveLogFileNoException(options.logFileName, options.debugOutputFolder, "PlotModel.initializeFromBinCounts: " + msgTxt, msgList, this.getFormattedDataString());
            }
            if (this.is1D()) {
				this.binCountsNormalized = new double[this.numBins];
			} else {
				this.binCountsNormalized = new double[this.numBins*this.numBins];
			}
            return;
		}
		
		if (this.is1D()) {
			// The 1D path skips the noise filter and sparse handling that the 2D path uses.
			this.binCountsNormalized = PlotModel.normalizeLevels_1d(aBinCounts, this.getOptions());
		} else {
			// Quantize mode: thresh top percentile and map local density to gray levels
			if (options.getDensityMode()==-1) {
				// Density mode -1: clip the highest counts, then assign levels by how many bins
				// are occupied in each 8x8 block.
				aBinCounts = PlotModel.threshTop(aBinCounts, options.getHistUpperPercentileThresh());
				this.binCountsNormalized = this.normalizeLevels_2(aBinCounts, options);
			} else {
				// Otherwise levels come from the distribution of the count values themselves; the
				// noise filter then reworks low-occupancy blocks of that result.
				this.binCountsNormalized = PlotModel.normalizeLevels(aBinCounts, this.getOptions());
				if (options.isFilterNoise()) {
					this.binCountsNormalized = filterNoise(this.binCountsNormalized, options);
				}
			}
			// Runs after normalization so that the number of lit pixels reflects the final levels.
			this.handleSparsePlots();
		}
		
		// Computed last so it includes pixels added by upsamplePixels.
		this.sumNormalized = Arrays.stream(this.binCountsNormalized).sum();
	}
	
	/**
	 * Counts lit pixels, not their intensity; e.g. with 256 bins the threshold is 65536*0.02 =
	 * 1310.72, so images with 1310 or fewer lit pixels are upsampled.
	 */
	private void handleSparsePlots() {
		double imageBinarySum = 0.0;
		for (int i = 0; i < this.getBinCountsNormalized().length; i++) {
			if (this.getBinCountsNormalized()[i] > 0.) {
				imageBinarySum += 1.0;
			}
		}
		if (imageBinarySum < this.getSparseImageThreshold()) {
			this.upsamplePixels();
		}
	}
	
	/**
	 * Each value maps to bin (int)((numBins-1) * clamp((v - min)/range, 0, 1)); values below min
	 * go to bin 0 and above max to the last bin. E.g. limits [0, 100] with 256 bins put 50 in bin
	 * (int)127.5 = 127, and only values at or above 100 reach bin 255.
	 */
	public static int[] bin1Ddata(double[] aData, double[] aXLim, int aNumBins) {

     	double xRange = aXLim[1] - aXLim[0];

        int n = aData.length;
        int numBins = aNumBins;

        int[] binCounts = new int[numBins];

        for (int i=0; i < n; i++) {
            int curXBinIdx = (int) ((numBins-1) * Math.min(1.0, Math.max(0.0, (aData[i] - aXLim[0])) / xRange));
            binCounts[curXBinIdx]++;
        }

        return binCounts;
    }
	
	/**
	 * Same mapping as the double overload, for integer values.
	 */
	public static int[] bin1Ddata(int[] aData, double[] aXLim, int aNumBins) {

     	double xRange = aXLim[1] - aXLim[0];

        int n = aData.length;
        int numBins = aNumBins;

        int[] binCounts = new int[numBins];

        for (int i=0; i < n; i++) {
            int curXBinIdx = (int) ((numBins-1) * Math.min(1.0, Math.max(0.0, (aData[i] - aXLim[0])) / xRange));
            binCounts[curXBinIdx]++;
        }

        return binCounts;
    }
	
   /**
    * Both axes use the clamped mapping of bin1Ddata and the counts are stored row-major at
    * y*numBins + x; n is taken from aData[0], so aData[1] must be at least as long.
    */
   public static int[] bin2Ddata(double[][] aData, double[] aXLim, double[] aYLim, int aNumBins) {

     	double xRange = aXLim[1] - aXLim[0];
     	double yRange = aYLim[1] - aYLim[0];

        int n = aData[0].length;
        int numBins = aNumBins;

        int[] binCounts = new int[numBins*numBins];

        for (int i=0; i < n; i++) {
            int curXBinIdx = (int) ((numBins-1) * Math.min(1.0, Math.max(0.0, (aData[0][i] - aXLim[0])) / xRange));
            int curYBinIdx = (int) ((numBins-1) * Math.min(1.0, Math.max(0.0, (aData[1][i] - aYLim[0])) / yRange));
            int arrIdx = (curYBinIdx * numBins) + curXBinIdx;
            binCounts[arrIdx]++;
        }

        return binCounts;
    }
    
    
    /**
     * Clips the array in place and returns the same array. The threshold is the given percentile
     * (0 to 100 scale) of the nonzero counts, using the R_8 estimation, truncated to int. E.g. a
     * threshold of 40 turns a count of 95 into 40. Nothing is clipped when there are two or fewer
     * nonzero bins or when the threshold truncates to 0. Zero and positive counts keep their sign,
     * so lit bins stay lit.
     */
    public static int[] threshTop(int[] aArray, double aPercentile) {

		List<Double> nonzeroValuesList = new ArrayList<Double>();

		for (int i = 0; i < aArray.length; i++) {
			if (aArray[i] > 0)
				nonzeroValuesList.add((double)aArray[i]);
		}
		if (nonzeroValuesList.size() > 2) {
			double[] arrayAsDouble = nonzeroValuesList.stream().mapToDouble(Double::doubleValue).toArray();		
			Percentile pCalculator = new Percentile().withEstimationType(Percentile.EstimationType.R_8);
			int countThresh = (int) pCalculator.evaluate(arrayAsDouble, aPercentile);
			if (countThresh > 0) {
				for (int i = 0; i < aArray.length; i++) {
					if (aArray[i] > countThresh)
						aArray[i] = countThresh;
				}
			}
		}

		return aArray;
	}
    
    /**
     * Each block's occupancy (number of lit bins, 0 to 64 for an 8x8 block) is scaled by the
     * largest occupancy and mapped to log-spaced levels from 0.4 to 1.0, which every lit bin of
     * that block receives. Unlit bins stay 0. Callers reach this only with a nonzero total, so
     * maxLevelCount is positive.
     */
    private double[] normalizeLevels_2(int[] aBinCounts, AutoAdjustGatesModel options) {
    	
    	//Reduce so that each downsized bin covers 8 bins per side
    	int newNumBinsX = this.numBins/MIN_NUM_BINS;
    	int newNumBinsY;
    	//Handle 1D plots with 1xn 2D bins
    	if (aBinCounts.length == this.numBins) {
    		newNumBinsY = 1;
    	} else {
    		newNumBinsY = newNumBinsX;
    	}
    	int binSubsectionSize = this.numBins/newNumBinsX;
    	
    	double[] downsizedBins = reduceBins(aBinCounts, newNumBinsX);
		
		int numLevels = options.getNumGrayLevelBins();
	    double maxLevelCount = Arrays.stream(downsizedBins).max().getAsDouble(); 
	    
	    double[] normalizedBins = new double[aBinCounts.length];
	    
	    // With one level, any lit bin becomes 1.0 and block occupancy is ignored.
	    if (numLevels == 1) {
	    	for (int i = 0; i < aBinCounts.length; i++) {
				if (aBinCounts[i] > 0) {
					normalizedBins[i] = 1.0;
				}
			}
	    } else {
	    
		    double minIntensityLevel = 0.4;
		    double[] intensityLevels = new double[numLevels];
		
		    for (int i=0;i<numLevels;i++){
		      // Levels rise as log10(i+1)/log10(numLevels); e.g. 4 levels give 0.4, 0.7, about
		      // 0.875 and 1.0.
		      intensityLevels[i] = minIntensityLevel + (1.0 - minIntensityLevel) * (Math.log10(i+1)/Math.log10(numLevels));
		    }
		    
		    for (int x = 0; x < newNumBinsX; x ++) {
				int startX = x * binSubsectionSize;
				int endX = startX + binSubsectionSize;
				for (int y = 0; y < newNumBinsY; y ++) {
					int startY = y * binSubsectionSize;
					int endY = startY + binSubsectionSize;
					int downsizedArrIdx = AutoAdjustGates.convertXYToArrayIdx(x, y, newNumBinsX);
					//Map to 0 to numLevels
					int binIdx = (int) ((numLevels - 1) * Math.min(1.0, Math.max(0, downsizedBins[downsizedArrIdx])/maxLevelCount));
					for (int x2 = startX; x2 < endX; x2 ++) {
						for (int y2 = startY; y2 < endY; y2 ++) {
							int arrIdx = AutoAdjustGates.convertXYToArrayIdx(x2, y2, this.numBins);
							if (aBinCounts[arrIdx] > 0) {
								//If the downsized bin is less than 2 counts set to 0
								if (downsizedBins[downsizedArrIdx] < 2) {
							      // A block with fewer than 2 lit bins is treated as an isolated
							      // speck and cleared; otherwise, e.g. with 4 levels, an occupancy
							      // of 32 out of a maximum of 64 gives index (int)(3*0.5) = 1,
							      // i.e. level 0.7.
							      normalizedBins[arrIdx] = 0.0;
							    } else {
									normalizedBins[arrIdx] = intensityLevels[binIdx];
							    }
							}
						}
					}
				}
			}
	    }
	    
		return normalizedBins;
    }
    
    /**
     * Counts the lit bins in each block rather than summing counts, so a block with 3 nonzero bins
     * scores 3.0 whatever their values.
     */
    private double[] reduceBins(int[] aInputArray, int aReducedNumBins) {
    	
    	//Reduce to the given number of bins per side
    	int newNumBinsX = aReducedNumBins;
    	int newNumBinsY;
    	//Handle 1D plots with 1xn 2D bins
    	if (aInputArray.length == this.numBins) {
    		newNumBinsY = 1;
    	} else {
    		newNumBinsY = newNumBinsX;
    	}
    	int binSubsectionSize = this.numBins/newNumBinsX;
    	
    	double[] downsizedBins = new double[newNumBinsX*newNumBinsY];
		
		for (int x = 0; x < newNumBinsX; x ++) {
			int startX = x * binSubsectionSize;
			int endX = startX + binSubsectionSize;
			for (int y = 0; y < newNumBinsY; y ++) {
				int startY = y * binSubsectionSize;
				int endY = startY + binSubsectionSize;
				int downsizedArrIdx = AutoAdjustGates.convertXYToArrayIdx(x, y, newNumBinsX);
				for (int x2 = startX; x2 < endX; x2 ++) {
					for (int y2 = startY; y2 < endY; y2 ++) {
						int arrIdx = AutoAdjustGates.convertXYToArrayIdx(x2, y2, this.numBins);
						if (aInputArray[arrIdx] > 0) {
							downsizedBins[downsizedArrIdx] += 1.0;
						}
					}
				}
			}
		}
	  
	    return downsizedBins;
    }
    
    /**
     * Same block occupancy count for an already normalized image, used by filterNoise.
     */
    private double[] reduceBins(double[] aInputArray, int aReducedNumBins) {
    	
    	//Reduce to the given number of bins per side
    	int newNumBinsX = aReducedNumBins;
    	int newNumBinsY;
    	//Handle 1D plots with 1xn 2D bins
    	if (aInputArray.length == this.numBins) {
    		newNumBinsY = 1;
    	} else {
    		newNumBinsY = newNumBinsX;
    	}
    	int binSubsectionSize = this.numBins/newNumBinsX;
    	
    	double[] downsizedBins = new double[newNumBinsX*newNumBinsY];
		
		for (int x = 0; x < newNumBinsX; x ++) {
			int startX = x * binSubsectionSize;
			int endX = startX + binSubsectionSize;
			for (int y = 0; y < newNumBinsY; y ++) {
				int startY = y * binSubsectionSize;
				int endY = startY + binSubsectionSize;
				int downsizedArrIdx = AutoAdjustGates.convertXYToArrayIdx(x, y, newNumBinsX);
				for (int x2 = startX; x2 < endX; x2 ++) {
					for (int y2 = startY; y2 < endY; y2 ++) {
						int arrIdx = AutoAdjustGates.convertXYToArrayIdx(x2, y2, this.numBins);
						if (aInputArray[arrIdx] > 0) {
							downsizedBins[downsizedArrIdx] += 1.0;
						}
					}
				}
			}
		}
	  
	    return downsizedBins;
    }
    
    /**
     * Writes into the given array and returns it. Blocks in the lowest occupancy level lose all
     * their lit bins, blocks in the next level are dimmed to 0.5, and the rest are left as
     * normalized. E.g. with 8 levels and a maximum occupancy of 64, a block with 5 lit bins gives
     * (int)(7*5/64) = 0 and is cleared, while one with 10 gives 1 and is dimmed.
     */
    private double[] filterNoise(double[] aBinCounts, AutoAdjustGatesModel options) {
		
		//Reduce so that each downsized bin covers 8 bins per side
    	int newNumBinsX = this.numBins/MIN_NUM_BINS;
    	int newNumBinsY;
    	//Handle 1D plots with 1xn 2D bins
    	if (aBinCounts.length == this.numBins) {
    		newNumBinsY = 1;
    	} else {
    		newNumBinsY = newNumBinsX;
    	}
    	int binSubsectionSize = this.numBins/newNumBinsX;
    	
    	double[] downsizedBins = reduceBins(aBinCounts, newNumBinsX);
		
		int numLevels = options.getNumGrayLevelBins();
	    double maxLevelCount = Arrays.stream(downsizedBins).max().getAsDouble(); 
	    double[] normalizedBins = aBinCounts;
	   
		for (int x = 0; x < newNumBinsX; x ++) {
			int startX = x * binSubsectionSize;
			int endX = startX + binSubsectionSize;
			for (int y = 0; y < newNumBinsY; y ++) {
				int startY = y * binSubsectionSize;
				int endY = startY + binSubsectionSize;
				int downsizedArrIdx = AutoAdjustGates.convertXYToArrayIdx(x, y, newNumBinsX);
				//Map to 0 to numLevels
				int binIdx = (int) ((numLevels - 1) * Math.min(1.0, Math.max(0, downsizedBins[downsizedArrIdx])/maxLevelCount));
				//Only need to adjust low density bins
				if (binIdx < 2) {
					for (int x2 = startX; x2 < endX; x2 ++) {
						for (int y2 = startY; y2 < endY; y2 ++) {
							int arrIdx = AutoAdjustGates.convertXYToArrayIdx(x2, y2, this.numBins);
							if (aBinCounts[arrIdx] > 0) {
								//Lowest density level is removed, the next one is dimmed
								if (binIdx == 0) {
							      normalizedBins[arrIdx] = 0.0;
							    } else if (binIdx == 1) {
									normalizedBins[arrIdx] = 0.5;
							    }
							}
						}
					}
				}	
			}
		}
	    
		return normalizedBins;
    }
    
    /**
     * Clips the top counts (in the caller's array), histograms the count values into 350 bins, and
     * splits the cumulative curve of that histogram into numLevels parts of equal area. Each lit
     * bin then takes the gray level of the part containing its count's histogram bin; levels are
     * evenly spaced from 0.5 to 1.0, e.g. 0.5, 0.75 and 1.0 for three levels.
     */
    public static double[] normalizeLevels(int[] aBinCounts, AutoAdjustGatesModel options) {
		
		aBinCounts = PlotModel.threshTop(aBinCounts, options.getHistUpperPercentileThresh());
		
		Histogram1D binCountHist = new Histogram1D(aBinCounts, BIN_COUNT_HIST_NUM_BINS, 0.);
		double[] binCountHistCSum = Histogram1D.cumulativeSum(binCountHist.getBinCounts());
		
		int numLevels = options.getNumGrayLevelBins();
	    
	    List<Integer> breakPoints = PlotModel.splitCurveByAUC(binCountHistCSum, numLevels);
	    double[] grayScales = new double[numLevels];

	    double interval = 0.5/(numLevels-1);
	    for (int i=0;i<numLevels;i++){
	      grayScales[i] = 0.5 + i*interval;
	    }
	    
	    double[] result_binCountsNormalized = new double[aBinCounts.length];
	    
	    int[] sumInEachLevel = new int[breakPoints.size()]; //just to test and look what happends
	    
	    for (int i = 0; i < aBinCounts.length; i ++) {
	    	int curIdx = binCountHist.getBinIdx()[i];
	    	// Bins with no count, or whose count has a negative histogram index, stay 0.
	    	if (aBinCounts[i] > 0 && curIdx >= 0) {
	    		boolean flag =true;
		        int curBreakPnt = 0;
		        // Find the first break point at or above the current histogram bin
		        while(flag && curBreakPnt<breakPoints.size()){
		          // splitCurveByAUC makes the last break point the final curve index, so a
		          // histogram index inside the curve stops this search before it runs past the
		          // list.
		          if (curIdx<=breakPoints.get(curBreakPnt)) flag = false;
		          else curBreakPnt++;
		        }
		        sumInEachLevel[curBreakPnt]++; // not needed, just to see when running with debuger
		        
		        result_binCountsNormalized[i] = grayScales[curBreakPnt];
	    	}
	    }
	    
		return result_binCountsNormalized;
	}
    
    /**
     * Each lit bin receives the fraction of the count histogram's cumulative total reached at its
     * count's histogram bin. Bins at or below the first histogram bin where that fraction passes
     * 0.4 are zeroed, which removes the sparsest part of the 1D profile.
     */
    public static double[] normalizeLevels_1d(int[] aBinCounts, AutoAdjustGatesModel options) {
		
		aBinCounts = PlotModel.threshTop(aBinCounts, options.getHistUpperPercentileThresh());
		
		Histogram1D binCountHist = new Histogram1D(aBinCounts, BIN_COUNT_HIST_NUM_BINS, 0.);
		double[] binCountHistCSum = Histogram1D.cumulativeSum(binCountHist.getBinCounts());

		int lowDensityThreshBinIdx = -1;
		
		double minCSum = 0.;
		double maxCSum = binCountHistCSum[binCountHistCSum.length-1];
		double rangeCSum = maxCSum - minCSum;
		
		for (int i = 0; i < binCountHistCSum.length; i++) {
			// Divides by the final cumulative value, so the scaled curve ends at 1.0 and a bin
			// passing 0.4 is always found when the total is positive.
			binCountHistCSum[i] = (binCountHistCSum[i] - minCSum) / rangeCSum;
			if (binCountHistCSum[i] > MIN_SCALED_BIN_VALUE_1D) {
				if (lowDensityThreshBinIdx < 0) {
					lowDensityThreshBinIdx = i;
				}
			}
		}
		
		double[] result_binCountsNormalized = new double[aBinCounts.length];
	    
	    for (int i = 0; i < aBinCounts.length; i ++) {
	    	int curIdx = binCountHist.getBinIdx()[i];
	    	// Also catches any negative histogram index, since the threshold index is at least 0.
	    	if (curIdx <= lowDensityThreshBinIdx) {
	    		result_binCountsNormalized[i] = 0.;
	    	} else {
	    		if (aBinCounts[i] > 0) {
	    			result_binCountsNormalized[i] = binCountHistCSum[binCountHist.getBinIdx()[i]];
	    		}
	    	}
	    }
	    
		return result_binCountsNormalized;
	}
	
	/**
	 * Walks the curve adding values; when the running total exceeds total/numLevels, the previous
	 * index becomes a break point and the total restarts from the current value. E.g. [1, 2, 3, 4]
	 * with 2 levels: the target is 5, breaks are found at 1 and 2, and the last is forced to 3,
	 * giving levels over indices 0-1 and 2-3.
	 */
	private static List<Integer> splitCurveByAUC(double[] aCurve, int numLevels){

		double targetSum = Arrays.stream(aCurve).sum() / numLevels;
		double curSum = 0.0;

		List<Integer> breakPoints = new ArrayList<Integer>();

		for (int i = 0; i < aCurve.length; i ++) {
			curSum += aCurve[i];
		    if (curSum > targetSum){
		      curSum = aCurve[i];
		      breakPoints.add(i-1);
		    }
		}
		  
		//If there are too many values add them to the last bin
		while (breakPoints.size() > numLevels) {
			// Passing the Integer calls remove(Object), which drops the first equal element; break
			// points are added in increasing order, so that is the last one.
			breakPoints.remove(breakPoints.get(breakPoints.size()-1));
		}
		
		// Forces the top level to reach the end of the curve, so the largest counts always fall
		// inside a level.
		breakPoints.set(breakPoints.size()-1, aCurve.length-1);
		  
		return breakPoints;
	}
	
	/**
	 * For each lit pixel, three Gaussian-scattered points are drawn from a
	 * RandomGaussian2DGenerator centered on that pixel and lit with its value, which thickens
	 * sparse scatter images. The results go into a new array, so the scatter from one pixel never
	 * seeds further scatter.
	 */
	private void upsamplePixels() {
		int numExtraSamples = 3;
        // Row width for decoding pixel positions; during construction no padding is set, so this
        // equals numBins.
        int numBinsToUse = this.getExtendedNumBins();
        
		RandomGaussian2DGenerator dataGenerator = new RandomGaussian2DGenerator(5.0);
        
        double[] tmpBinCountsNormalized = new double[this.binCountsNormalized.length];
        
        for (int i = 0; i < this.binCountsNormalized.length; i++) {
        	if (this.binCountsNormalized[i] != 0) {
        		tmpBinCountsNormalized[i] = this.binCountsNormalized[i];
        		int curY = (int) Math.floor(i/(numBinsToUse));
                int curX = i % (numBinsToUse);
        		double[][] randPoints = dataGenerator.generateRandomValues(numExtraSamples, new double[] {curX, curY});
        		for (int k = 0; k < numExtraSamples; k++) {
        			int randX = (int)Math.round(randPoints[k][0]);
        			int randY = (int)Math.round(randPoints[k][1]);
        			// Points rounded to positions outside the grid are skipped.
        			if (randX >= numBinsToUse || randY >= numBinsToUse || randX < 0 || randY < 0) {
        				int i1 = 0;
        			} else {
        				int arrIdx = randY * (numBinsToUse) + randX;
        				
                		// Where several sources land on the same bin, the brightest value wins,
                		// and an already-lit bin is never dimmed.
                		tmpBinCountsNormalized[arrIdx] = Math.max(tmpBinCountsNormalized[arrIdx], this.binCountsNormalized[i]);
        			}
        			
        		}
        	}
        }
        
        this.binCountsNormalized = tmpBinCountsNormalized;
	}
	
	/**
	 * Scales values by 255 and truncates, e.g. 0.7 becomes (int)178.5 = 178. A 1D image becomes
	 * one row of dim values; a 2D array is decoded row-major, index i going to row i/dim and
	 * column i%dim, so its length must not exceed dim².
	 */
	public static int[][] convertTo2DByteValues(double[] array, int dim, boolean is1D) {
		if (is1D) {
			int[][] result = new int[1][dim];
			for (int i = 0; i < dim; i++) {
				result[0][i] = (int) (array[i] * 255);
			}
			return result;
		} else {
			int[][] result = new int[dim][dim];
			for (int i = 0; i < array.length; i++) {
				int curY = (int) Math.floor(i/dim);
				int curX = i % dim;
				result[curY][curX] = (int) (array[i] * 255);
			}
			return result;
		}
	}
	
	public int[][] convertTo2DByteValues(boolean useExtendedBins) {
		if (useExtendedBins) {
			// The padded layout is assumed here, so the normalized array must already have
			// extendedNumBins per side.
			return convertTo2DByteValues(this.getBinCountsNormalized(), this.getExtendedNumBins(), this.is1D());
		} else {
			return convertTo2DByteValues(this.getBinCountsNormalized(), this.getNumBins(), this.is1D());
		}
	}
	
	/**
	 * Maps axis values to bin indices of the plain or padded grid by truncation, without the
	 * clamping of bin1Ddata, so values outside the limits give indices outside 0..n-1. E.g. limits
	 * [0, 100] with 256 bins map 50 to 127. For "y" on a 1D plot the values are simply truncated;
	 * an unknown axis name returns null, and a zero or negative range gives all zeros.
	 */
	public int[] valueToBinIdx(double[] aValues, String aAxis, boolean aUseExtendedBins) {
		int numBinsToUse = aUseExtendedBins?this.getExtendedNumBins():this.getNumBins();
		
		int n = aValues.length;
		double[] axisLims;
		
		if (aAxis.equals("x")) {
			axisLims = aUseExtendedBins?this.getExtendedRange_X():this.getxLim();
		} else if (aAxis.equals("y")) {
			if (this.is1D()) {
				int[] tmp = new int[n];
				
				for (int i = 0; i < n; i++) {
					tmp[i] = (int)aValues[i];
				}
				
				return tmp;
			} else {
				axisLims = aUseExtendedBins?this.getExtendedRange_Y():this.getyLim();
			}
		} else {
			return null;
		}
		
		double range = axisLims[1] - axisLims[0];
		
		int[] result = new int[n];
		
		if (range > 0) {	
			for (int i = 0; i < n; i++) {
				result[i] = (int) ((numBinsToUse-1) * (aValues[i] - axisLims[0]) / range);
			}
		}
		
		return result;
	}
	
	/**
	 * Inverse of valueToBinIdx: min + index * range/(n-1), e.g. bin 127 over [0, 100] with 256
	 * bins gives about 49.80. On a 1D plot a "y" index is returned unchanged; an unknown axis
	 * gives NaN.
	 */
	public double binIdxToValue(double aBinIdx, String aAxis, boolean aUseExtendedBins) {
		int numBinsToUse = aUseExtendedBins?this.getExtendedNumBins():this.getNumBins();
		
		double[] axisLims;
		
		if (aAxis.equals("x")) {
			axisLims = aUseExtendedBins?this.getExtendedRange_X():this.getxLim();
		} else if (aAxis.equals("y")) {
			if (this.is1D()) {
				return aBinIdx;
			} else {
				axisLims = aUseExtendedBins?this.getExtendedRange_Y():this.getyLim();
			}
		} else {
			return Double.NaN;
		}
		
		return axisLims[0] + (aBinIdx * this.getBinStepSize(axisLims, numBinsToUse));
	}
	
	/**
	 * Uses n-1 intervals because the first bin sits on the lower limit and the last on the upper.
	 */
	private double getBinStepSize(double[] axisLims, int aNumBins) {
		double range = axisLims[1] - axisLims[0];
		return range / (((double)aNumBins) - 1d);
	}
	
	/**
	 * The padding is split evenly on both sides, e.g. 512 extended bins around 256 give start 128
	 * and end 383; without padding the image spans 0 to numBins-1.
	 */
	public int getImageStartIdx() {
		return (this.getExtendedNumBins() - this.getNumBins())/2;
	}
	
	public int getImageEndIdx() {
		int extendedBinsMarginSize = (this.getExtendedNumBins() - this.getNumBins())/2;
		return extendedBinsMarginSize + this.getNumBins() - 1;
	}
	
	/**
	 * Each edge band is inclusive and has the truncated width plus one bins, e.g. start 128, end
	 * 383 and width 2.7 give bins 128-130 and 381-383.
	 */
	public boolean isBinOnPlotBorder(int aBinIdx, double aBorderWidth) {
		int imgStartBinIdx = this.getImageStartIdx();
		int imgEndBinIdx = this.getImageEndIdx();
		int leftMarginBinIdx = imgStartBinIdx + (int)aBorderWidth;
		int rightMarginBinIdx = imgEndBinIdx - (int)aBorderWidth;
		
		boolean onMinEdge = (aBinIdx >= imgStartBinIdx && aBinIdx <= leftMarginBinIdx); 
		boolean onMaxEdge = (aBinIdx >= rightMarginBinIdx && aBinIdx <= imgEndBinIdx); 
		
		return onMinEdge || onMaxEdge;
	}
	
	public boolean isBinInsidePlotBorder(int aBinIdx, double aBorderWidth) {
		int leftMarginBinIdx = this.getImageStartIdx() + (int)aBorderWidth; 
		int rightMarginBinIdx = this.getImageEndIdx() - (int)aBorderWidth;
		
		// Strict comparisons make this the exact complement of isBinOnPlotBorder within the image,
		// e.g. 131-380 in the example above.
		return aBinIdx > leftMarginBinIdx && aBinIdx < rightMarginBinIdx;
	}
	
	public boolean isBinOutsidePlotArea(int aBinIdx) {
		int leftMarginBinIdx = this.getImageStartIdx(); 
		int rightMarginBinIdx = this.getImageEndIdx();
		
		// Unlike isBinOutsideOfInnerPlotArea, the first and last image bins themselves count as
		// outside here.
		return aBinIdx <= leftMarginBinIdx || aBinIdx >= rightMarginBinIdx;
	}
	
	/**
	 * Works on the unpadded layout with numBins per row. The low side compares against the width
	 * itself while the high side uses its truncation, e.g. 256 bins with width 2 count columns and
	 * rows 0-2 and 254-255.
	 */
	public int numberOfNonZeroBorderPixels(double aBorderWidth) {
		int maxMarginStartIdx = this.getNumBins()-(int)aBorderWidth;
		int sum = 0;
		for (int i = 0; i < this.getBinCountsNormalized().length; i++) {
			int y = (int)Math.floor(i / this.getNumBins());
			int x = i % this.getNumBins();
			if ((x <= aBorderWidth || y <= aBorderWidth || x >= maxMarginStartIdx || y >= maxMarginStartIdx) && this.getBinCountsNormalized()[i] > 0) {
				sum++;
			}
		}
		return sum;
	}
	
	public boolean isBinOutsideOfInnerPlotArea(int aBinIdx) {
		return (aBinIdx < this.getImageStartIdx() || aBinIdx > this.getImageEndIdx());
	}
	
	public boolean isBinOutsideBinRange(int aBinIdx) {
		// Valid indices run over the whole padded grid, 0 to extendedNumBins-1.
		return (aBinIdx < 0 || aBinIdx >= this.getExtendedNumBins());
	}
	
	public boolean isXCoordOutsideOfPlot(double aCoord) {
		// Limits are inclusive, so a value exactly on xLim counts as inside.
		return (aCoord < this.getxLim()[0] || aCoord > this.getxLim()[1]);
	}
	
	public boolean isYCoordOutsideOfPlot(double aCoord) {
		// A 1D plot has no y range, so no y coordinate is outside it.
		if (this.is1D()) {
			return false;
		} else {
			return (aCoord < this.getyLim()[0] || aCoord > this.getyLim()[1]);
		}
	}
	
	public boolean hasGatesToFit() {
		// An empty list gives false.
		for (int i = 0; i < gateList.size(); i++) {
			if (gateList.get(i).isDoAdjust()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fraction of pixels where exactly one of the two images is lit, e.g. 1 of 4 pixels differing
	 * gives 0.25. The loop runs over otherPlot, so it must not be longer than this image. An empty
	 * plot scores the maximum of 1.
	 */
	double calcPixelwiseBinaryError(double[] otherPlot) {
		double totalError = 0;
		
		if (this.getSumNormalized() > 0) {
			for (int bCntr = 0; bCntr < otherPlot.length; bCntr++ ) {
				boolean thisIs1 = this.getBinCountsNormalized()[bCntr] > 0.;
				boolean otherIs1 = otherPlot[bCntr] > 0.;
				if ((thisIs1 & !otherIs1) || (!thisIs1 & otherIs1)) {
					totalError++;
				}
			}
			totalError /= (double)this.getBinCountsNormalized().length;
		} else {
			totalError = 1;
		}
		
		return totalError;
	}
	
	/**
	 * Fraction of this plot's lit pixels that are unlit in otherPlot, e.g. 4 lit pixels with 3
	 * covered gives 0.25; extra pixels lit only in otherPlot cost nothing. Lengths must match or
	 * the score is 1.
	 */
	double calcPixelBinaryError_2(double[] otherPlot) {
		if (this.getBinCountsNormalized().length != otherPlot.length) {
			System.out.println("Error, the input is a different length");
			return 1;
		}
		
		double totalError = 0;
		double numNonzeroPixels = 0;
		
		if (this.getSumNormalized() > 0) {
			for (int bCntr = 0; bCntr < otherPlot.length; bCntr++ ) {
				boolean thisIs1 = this.getBinCountsNormalized()[bCntr] > 0.;
				boolean otherIs1 = otherPlot[bCntr] > 0.;
				if (thisIs1 && !otherIs1) {
					totalError++;
				}
				if (thisIs1) {
					numNonzeroPixels++;
				}
			}
			totalError /= numNonzeroPixels;
		} else {
			// With an empty image here, any content in otherPlot counts as a full mismatch, while
			// two empty images score 0.
			double sumOther = Arrays.stream(otherPlot).sum();
			if (sumOther > 0) {
				totalError = 1;
			} else {
				totalError = 0;
			}
		}
		
		return totalError;
	}
	
	private static double[] scale01(double[] inputArray){
		double[] result = new double[inputArray.length];
		double min = Arrays.stream(inputArray).min().getAsDouble();
		double max = Arrays.stream(inputArray).max().getAsDouble();
		double range = max - min;
	    for (int i=0;i<inputArray.length;i++){
	      result[i] = (inputArray[i] - min) / range;
	    }
		return result;
	}
	
	public boolean is1D() {
		// Only yParam decides the dimension; a 1D plot may still hold a yLim.
		return yParam == null;
	}
	
	private double getSparseImageThreshold() {
		// Two percent of the plain 2D pixel count, used by handleSparsePlots.
		return this.numBins * this.numBins * 0.02;
	}
	
	public String getPopulationName() {
		return populationName;
	}

	public void setPopulationName(String populationName) {
		this.populationName = populationName;
	}

	public List<GateModel> getGateList() {
		return gateList;
	}

	public void setGateList(List<GateModel> gateList) {
		this.gateList = gateList;
	}

	public String getxParam() {
		return xParam;
	}

	private void setxParam(String xParam) {
		this.xParam = xParam;
	}

	public String getyParam() {
		return yParam;
	}

	private void setyParam(String yParam) {
		this.yParam = yParam;
	}

	public double[] getxLim() {
		// Returns the internal array, so changes by callers move the plot's x limits.
		return xLim;
	}

	/**
	 * Input longer than 2 makes arraycopy throw an IndexOutOfBoundsException; shorter input leaves
	 * the remaining entries 0.
	 */
	private void setxLim(double[] xLim) {
		this.xLim = new double[2];
		System.arraycopy(xLim, 0, this.xLim, 0, xLim.length);
	}

	public double[] getyLim() {
		return yLim;
	}

	private void setyLim(double[] yLim) {
		// A null yLim stays null, as for 1D plots built by the 1D data constructor.
		if (yLim != null) {
			this.yLim = new double[2];
			System.arraycopy(yLim, 0, this.yLim, 0, yLim.length);
		}
	}

	public int getNumBins() {
		return numBins;
	}

	private void setNumBins(int numBins) {
		this.numBins = numBins;
	}

	public double[] getBinCountsNormalized() {
		// Returns the live array, which may be null when a constructor received null or unusable
		// input.
		return binCountsNormalized;
	}

	private void setBinCountsNormalized(double[] binCountsNormalized) {
		this.binCountsNormalized = binCountsNormalized;
	}

	public double[] getMaskMtx() {
		return maskMtx;
	}

	protected void setMaskMtx(double[] maskMtx) {
		this.maskMtx = maskMtx;
	}
	
	public double[] getExtendedRange_X() {
		// Without padding the plain limits are returned, so callers can always ask for the
		// extended range.
		if (this.extendedRange_X != null) {
			return this.extendedRange_X;
		} else {
			return this.xLim;
		}
	}

	protected void setExtendedRange_X(double[] extendedRange_X) {
		this.extendedRange_X = extendedRange_X;
	}

	public double[] getExtendedRange_Y() {
		if (this.extendedRange_Y != null) {
			return this.extendedRange_Y;
		} else {
			return this.yLim;
		}
	}

	protected void setExtendedRange_Y(double[] extendedRange_Y) {
		this.extendedRange_Y = extendedRange_Y;
	}
	
	public int getExtendedNumBins() {
		if (this.extendedNumBins > 0) {
			return this.extendedNumBins;
		} else {
			return this.numBins;
		}
	}
	
	public boolean isExtended() {
		// Padding is marked only by a positive extended bin count; the extended ranges are tracked
		// separately.
		return this.extendedNumBins > 0;
	}
	
	/**
	 * A positive value moves getExtendedNumBins, the image start and end indices and the padded
	 * index conversions onto the padded grid.
	 */
	protected void setExtendedNumBins(int extendedNumBins) {
		this.extendedNumBins = extendedNumBins;
	}

	public double getSumNormalized() {
		// Reflects the last initialization, including pixels added by upsampling.
		return sumNormalized;
	}

	public String getSampleName() {
		return sampleName;
	}

	public AutoAdjustGatesModel getOptions() {
		return options;
	}

	public void setOptions(AutoAdjustGatesModel options) {
		// Stores the given object directly, without the copy and the 1D/2D bUnwarpJ settings
		// applied in the constructor.
		this.options = options;
	}
}
