package com.selnolia.auto_adjust_gates;

import bunwarpj.Param;
import bunwarpj.Transformation;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds the tuning settings and debug output flags for one auto adjust run. A new setting must be
 * added to the full constructor, the clone constructor and, where it applies, propertiesList.
 * Otherwise a cloned model silently falls back to the field default.
 */
public class AutoAdjustGatesModel {
    /** Maximum decimal places of double to include when converting to string */
    public static final int MAX_DECIMALS_DOUBLE = 16;

    // BUnwarpJ Param defaults
    /** Default divergence weight */
    public static final double DEFAULT_DIV_WEIGHT_2D = .2;
    /** Default curl weight */
    public static final double DEFAULT_CURL_WEIGHT_2D = .4;
    /** Default divergence weight for 1D gate */
    public static final double DEFAULT_DIV_WEIGHT_1D = 0;
    /** Default curl weight for 1D gate */
    public static final double DEFAULT_CURL_WEIGHT_1D = 0.1;
    /** Default minimum scale deformation consideration resolution */
    public static final int DEFAULT_MIN_RESOLUTION_2D = 0;
    /** Default maximum scale deformation consideration resolution */
    public static final int DEFAULT_MAX_RESOLUTION_2D = 2;
    /** Default minimum scale deformation consideration resolution for 1D gates */
    public static final int DEFAULT_MIN_RESOLUTION_1D = 0;
    /** Default maximum scale deformation consideration resolution for 1D gates */
    public static final int DEFAULT_MAX_RESOLUTION_1D = 4;

    // Auto adjust gates debug defaults
    public static final String DEFAULT_LOG_FILE_NAME = "alligater_jlib.log";
    public static final String DEFAULT_DEBUG_FOLDER = "C:\\temp\\";

    /** The maximum size to allow the log file to become before writing a new log file */
    public static final double MAX_LOG_SIZE_MB = 2.0;

    /** When bunwarpj performs autoresolution */
    public enum AutoresolutionWhen {
        /**
         * The autoResolution field defaults to values()[0]. Reordering these constants therefore
         * changes the default strategy, which is currently never.
         */
        never , first, always
    }

    /**
     * This is separate from Transformation.AutoresolutionDirection in bunwarpj, which is the type
     * getResolutionStartEndParam returns.
     */
    public enum AutoresolutionDirection {
        start, end, both
    }

    /** Perform interpolation points on polygon gates*/
    private Boolean interpolate = false;
    /** Interval size for interpolating polygon gates*/
    private int interpolationInterval = 20;
    /** Determines whether, and how frequently, bunwarpj will perform autoresolution
     * NOTE: This is stored as the String name of an AutoresolutionWhen value */
    private String autoResolution = AutoresolutionWhen.values()[0].name();

    /** Whether the model has been trained yet*/
    private boolean tuned = false;
    /** Whether to use a pixel-to-pixel match mask in the main plot analysis*/
    private boolean useMatchingDataMask = false;
    /** The size in pixels of the Gaussian kernel used for blurring masking
     *  and histogram images */
    private int maskBlurSize = 30;
    /** Density mode for getting data mask and image histogram*/
    private int densityMode = 1;
    /** Number of bins in grayscale heatmap */
    private int numGrayLevelBins = 4;
    /** bUnwarpJ option to lock mapping vertices to plot edges.
     *  This should generally be true for warping small images, false for larger ones. */
    private boolean lockVerticesToPlotEdge = true;
    /** The number of pixels to leave blank at outer edge of plot.
     * Used with bUnwarpJ option lockVerticesToPlotEdge */
    private int edgeMargin = 10;
    /** If the matrix condition number for the model equation is above this value
     *  stop the auto adjust algorithm*/
    private double conditionNumberThresh = 1e10;
    /** Parameters for using b-unwarpj to translate the panel 1 data to a match
     *  with the target (user modified gate) image.
     */
    private Param bUnwarpJ_options =
            new Param(
                    2, // min_scale_image
                    0, // max_scale_image
                    0, // min_scale_deformation
                    2, // max_scale_deformation, Note: for 1D alignment of fcs data, choose 4
                    .2, // div_weight
                    .4, // curl_weight
                    0,  // landmark_weight
                    1, // image_weight
                    10, // consistency_weight
                    0.01, // stop_threshold
                    .5// saturate_weight
            );

    /** Whether the algorithm should use transforms that preserve gate type during operation*/
    private boolean preserveGateType = true;
    /** Whether to use a filter to reduce noise in images and masks */
    private boolean filterNoise = false;
    /** The size of kernel used for a mean spatial filter for image noise */
    private int maskNoiseFilterSize = 6;

    /** The number of digits after the decimal point to include in the final polygon transforms */
    private int decimalRounding = MAX_DECIMALS_DOUBLE;

    /** The level of difference between pixel greyscale values to consider different */
    private double pixelDiffThresh = 1.0;

    /** Flag to save log file to default location*/
    public boolean saveLog = false;
    /** The name of the log file to save */
    public String logFileName = DEFAULT_LOG_FILE_NAME;

    /** Flag to save plot images in PNG format*/
    public boolean saveImagesAsPng = false;
    /** Flag to save binary matrices as CSV*/
    public boolean saveImagesAsCsv = false;
    /** Flag to save bin counts as CSV*/
    public boolean saveBinCountsAsCsv = false;
    /** Flag to save the warped images from b-unwarpj*/
    public boolean saveWarpedTrainImages = false;
    /** Flag to save plots of the train data graphics  */
    public boolean saveTrainDataPlots = false;
    /** Flag to save plots with autoadjusted polygon  */
    public boolean saveGateImages = false;
    /** Flag to save the mask images */
    public boolean saveMaskImages = false;
    /** Folder for saving debug information*/
    public String debugOutputFolder = DEFAULT_DEBUG_FOLDER;

    /** Simple no-args constructor for extracted configs*/
    public AutoAdjustGatesModel (){}

    /** Full constructor
     *
     * @param interpolate
     * @param interpolationInterval
     * @param autoResolution
     * @param useMatchingDataMask
     * @param maskBlurSize
     * @param densityMode
     * @param numGrayLevelBins
     * @param maskNoiseFilterSize
     * @param edgeMargin
     * @param conditionNumberThresh
     * @param bUnwarpJ_options
     * @param preserveGateType
     * @param filterNoise
     * @param lockVerticesToPlotEdge
     * @param pixelDiffThresh
     */

    public AutoAdjustGatesModel(
            Boolean interpolate, int interpolationInterval, String autoResolution,
            boolean useMatchingDataMask, int maskBlurSize, int densityMode, int numGrayLevelBins,
            int maskNoiseFilterSize, int edgeMargin, double conditionNumberThresh,
            Param bUnwarpJ_options, boolean preserveGateType, boolean filterNoise,
            boolean lockVerticesToPlotEdge, double pixelDiffThresh){
        // autoResolution is stored here without validation. A string that is not exactly a
        // constant name of AutoresolutionWhen is accepted now but makes getAutoResolution throw
        // later.
        this.interpolate=interpolate;
        this.interpolationInterval=interpolationInterval;
        this.autoResolution=autoResolution;
        this.useMatchingDataMask=useMatchingDataMask;
        this.maskBlurSize=maskBlurSize;
        this.densityMode=densityMode;
        this.numGrayLevelBins=numGrayLevelBins;
        this.maskNoiseFilterSize=maskNoiseFilterSize;
        this.edgeMargin=edgeMargin;
        this.conditionNumberThresh=conditionNumberThresh;
        // A new Param instance is built from the argument. Later field writes through
        // setbUnwarpJ_options_fromArgs therefore change this instance, not the one passed in.
        this.bUnwarpJ_options=new Param(bUnwarpJ_options);
        this.preserveGateType=preserveGateType;
        this.filterNoise=filterNoise;
        this.lockVerticesToPlotEdge=lockVerticesToPlotEdge;
        // pixelDiffThresh is stored without the 0 to 1 clamp that setPixelDiffThresh applies.
        this.pixelDiffThresh=pixelDiffThresh;
    }

    /** Clone constructor
     *
     * @param modelToClone The model to copy
     */
    public AutoAdjustGatesModel (AutoAdjustGatesModel modelToClone){
        // The full constructor covers only the model settings. tuned, the debug flags, logFileName
        // and decimalRounding are not constructor parameters, so they are copied field by field
        // afterwards. decimalRounding bypasses the range check in its setter.
        this(modelToClone.interpolate, modelToClone.interpolationInterval, modelToClone.autoResolution,
                modelToClone.useMatchingDataMask, modelToClone.maskBlurSize, modelToClone.densityMode,
                modelToClone.numGrayLevelBins, modelToClone.maskNoiseFilterSize,
                modelToClone.edgeMargin, modelToClone.conditionNumberThresh,
                modelToClone.bUnwarpJ_options,
                modelToClone.preserveGateType, modelToClone.filterNoise,
                modelToClone.lockVerticesToPlotEdge, modelToClone.pixelDiffThresh);
        this.tuned = modelToClone.tuned;
        this.saveLog = modelToClone.saveLog;
        this.logFileName = modelToClone.logFileName;
        this.debugOutputFolder = modelToClone.debugOutputFolder;
        this.saveImagesAsPng = modelToClone.saveImagesAsPng;
        this.saveImagesAsCsv = modelToClone.saveImagesAsCsv;
        this.saveBinCountsAsCsv = modelToClone.saveBinCountsAsCsv;
        this.saveTrainDataPlots = modelToClone.saveTrainDataPlots;
        this.saveWarpedTrainImages = modelToClone.saveWarpedTrainImages;
        this.saveMaskImages = modelToClone.saveMaskImages;
        this.saveGateImages = modelToClone.saveGateImages;
        this.decimalRounding = modelToClone.decimalRounding;
    }

    /** Return a map of the main model properties so they can be automatically extracted/updated*/
    public HashMap<String, String> propertiesList(){
        // Keys are field names and values are type names, for automatic extraction and update.
        // Only settings listed here take part, so a new model setting needs an entry with the
        // exact field spelling.
        HashMap<String, String> propertyList = new HashMap<>();
        propertyList.put("interpolate", "boolean");
        propertyList.put("interpolationInterval", "int");
        propertyList.put("autoResolution", "String");
        propertyList.put("tuned", "boolean");
        propertyList.put("useMatchingDataMask", "boolean");
        propertyList.put("maskBlurSize", "int");
        propertyList.put("densityMode", "int");
        propertyList.put("numGrayLevelBins", "int");
        propertyList.put("lockVerticesToPlotEdge", "boolean");
        propertyList.put("edgeMargin", "int");
        propertyList.put("conditionNumberThresh", "double");
        propertyList.put("bUnwarpJ_options", "Param");
        propertyList.put("preserveGateType", "boolean");
        propertyList.put("filterNoise", "boolean");
        propertyList.put("maskNoiseFilterSize", "int");
        propertyList.put("pixelDiffThresh", "double");
        return propertyList;
    }

    /** Return a map of the debugging properties so they can be automatically extracted/updated*/
    public HashMap<String, String> propertiesList_debugging(){
        // Debug output settings are listed apart from the model settings in propertiesList.
        HashMap<String, String> propertyList = new HashMap<>();
        propertyList.put("saveImagesAsPng", "boolean");
        propertyList.put("saveImagesAsCsv", "boolean");
        propertyList.put("saveBinCountsAsCsv", "boolean");
        propertyList.put("saveWarpedTrainImages", "boolean");
        propertyList.put("saveTrainDataPlots", "boolean");
        propertyList.put("saveGateImages", "boolean");
        propertyList.put("saveMaskImages", "boolean");
        propertyList.put("debugOutputFolder", "String");
        return propertyList;
    }

    /* Static methods */
    /** Return an array with the valid types of auto resolution
     *
     * @return Array of string with auto resolution names
     */
    public static String[] autoResolutionTypes(){
        // Names come back in declaration order. They are the only strings getAutoResolution can
        // turn back into a constant.
        return Arrays.stream(AutoresolutionWhen.values())
                .map(Enum::name)
                .toArray(String[]::new);
    }

    /** Get autoresolution direction based on 1D status
     *
     * @param aIs1D
     * @return The appropriate bunwarpj AutoresolutionDirection
     */
    public static Transformation.AutoresolutionDirection getResolutionStartEndParam(boolean aIs1D){
        if (aIs1D){
            // use both directions for 1D gates
            return Transformation.AutoresolutionDirection.both;
        } else {
            // 2D gates resolve toward the end only.
            return Transformation.AutoresolutionDirection.end;
        }
    }

    /** Get default bUnwarpJ divergence weight
     *
     * @param aIs1D
     * @return bUnwarpJ divergence weight default
     */
    public static double getDefaultBunwarpJDivWeight (boolean aIs1D){
        // The 2D defaults of 0.2 and 0.4 and the 2D resolutions of 0 and 2 equal the literals in
        // the bUnwarpJ_options field default. That field does not reference these constants, so
        // both must change together.
        if (!aIs1D){
            return DEFAULT_DIV_WEIGHT_2D;
        } else {
            return DEFAULT_DIV_WEIGHT_1D;
        }
    }

    /** Get default bUnwarpJ curl weight
     *
     * @param aIs1D
     * @return bUnwarpJ curl weight default
     */
    public static double getDefaultBunwarpJCurlWeight (boolean aIs1D){
        if (!aIs1D){
            return DEFAULT_CURL_WEIGHT_2D;
        } else {
            return DEFAULT_CURL_WEIGHT_1D;
        }
    }

    /** Get default bUnwarpJ minimum resolution
     *
     * @param aIs1D
     * @return bUnwarpJ minimum resolution value
     */
    public static int getDefaultBunwarpJMinResolution (boolean aIs1D){
        if (!aIs1D){
            return DEFAULT_MIN_RESOLUTION_2D;
        } else {
            return DEFAULT_MIN_RESOLUTION_1D;
        }
    }

    /** Get default bUnwarpJ max resolution
     *
     * @param aIs1D
     * @return bUnwarpJ max resolution value
     */
    public static int getDefaultBunwarpJMaxResolution (boolean aIs1D){
        // 1D gates get 4, matching the note on max_scale_deformation in the field default. 2D
        // gates get 2.
        if (!aIs1D){
            return DEFAULT_MAX_RESOLUTION_2D;
        } else {
            return DEFAULT_MAX_RESOLUTION_1D;
        }
    }

    /* Getters and setters */
    /** Get interpolate flag
     *
     * @return interpolate flag
     */
    public Boolean getInterpolate() {
        // May return null if null was passed to the constructor or setInterpolate.
        return interpolate;
    }

    /** Set interpolate flag
     *
     * @param interpolate New value
     */
    public void setInterpolate(Boolean interpolate) {
        this.interpolate = interpolate;
    }

    /** Get interpolation interval
     *
     * @return interpolation interval
     */
    public int getInterpolationInterval() {
        return interpolationInterval;
    }

    /** Set interpolation interval
     *
     * @param interpolationInterval New value
     */
    public void setInterpolationInterval(int interpolationInterval) {
        this.interpolationInterval = interpolationInterval;
    }

    /** Get autoResolution
     *
     * @return autoResolution strategy
     */
    public AutoresolutionWhen getAutoResolution() {
        // valueOf is case sensitive. It throws IllegalArgumentException for any string that is not
        // a constant name, and NullPointerException if the stored name is null.
        return AutoresolutionWhen.valueOf(autoResolution);
    }

    /** Set autoResolution strategy
     *
     * @param autoResolution New value
     */
    public void setAutoResolution(AutoresolutionWhen autoResolution) {
        // A null argument throws NullPointerException here, before anything is stored.
        this.autoResolution = autoResolution.name();
    }

    /** Get tuned status
     *
     * @return tuned status
     */
    public boolean isTuned() {
        return tuned;
    }

    /** Set tuned status
     *
     * @param tuned New value
     */
    public void setTuned(boolean tuned) {
        this.tuned = tuned;
    }

    /** Get use matching data mask status
     *
     * @return use matching data mask status
     */
    public boolean isUseMatchingDataMask() {
        return useMatchingDataMask;
    }
    /** Set use matching data mask status
     *
     * @param useMatchingDataMask New value
     */
    public void setUseMatchingDataMask(boolean useMatchingDataMask) {
        this.useMatchingDataMask = useMatchingDataMask;
    }

    /** Get mask blur size
     *
     * @return mask blur size
     */
    public int getMaskBlurSize() {
        return maskBlurSize;
    }

    /** Set mask blur size
     *
     * @param maskBlurSize New value
     */
    public void setMaskBlurSize(int maskBlurSize) {
        this.maskBlurSize = maskBlurSize;
    }

    /** Get density mode
     *
     * @return density mode
     */
    public int getDensityMode() {
        return densityMode;
    }

    /** Set density mode
     *
     * @param densityMode New value
     */
    public void setDensityMode(int densityMode) {
        this.densityMode = densityMode;
    }

    /** Get num gray levels
     *
     * @return num gray levels
     */
    public int getNumGrayLevelBins(){ return numGrayLevelBins; }

    /** Set num gray levels
     *
     * @param numGrayLevelBins New value
     */
    public void setNumGrayLevelBins(int numGrayLevelBins) {
        this.numGrayLevelBins = numGrayLevelBins;
    }

    /** Get mask noise filter size
     *
     * @return mask noise filter size
     */
    public int getMaskNoiseFilterSize() {
        return maskNoiseFilterSize;
    }

    /** Set mask noise filter size
     *
     * @param maskNoiseFilterSize New value
     */
    public void setMaskNoiseFilterSize(int maskNoiseFilterSize) {
        this.maskNoiseFilterSize = maskNoiseFilterSize;
    }

    /** Get edge margin
     *
     * @return edge margin
     */
    public int getEdgeMargin() {
        return edgeMargin;
    }

    /** Set edge margin
     *
     * @param edgeMargin New value
     */
    public void setEdgeMargin(int edgeMargin) {
        this.edgeMargin = edgeMargin;
    }

    /** Get condition number threshold
     *
     * @return Condition number threshold
     */
    public double getConditionNumberThresh() {
        return conditionNumberThresh;
    }

    /** Set condition number threshold
     *
     * @param conditionNumberThresh New value
     */
    public void setConditionNumberThresh(double conditionNumberThresh) {
        this.conditionNumberThresh = conditionNumberThresh;
    }

    /** Get upper threshold percentile value for image normalization
     * of ClusterMask and histogram images
     * @return percentile value
     */
    public double getHistUpperPercentileThresh() {
        // Values are on a 0 to 100 percentile scale. The default densityMode of 1 gives 97. Any
        // mode outside 0 to 3 falls back to 99.5, the same as mode 2.
        switch(getDensityMode()){
            case 0:
                return 85;
            case 1:
                return 97;
            case 2:
                return 99.5;
            case 3:
                return 99.8;
            default:
                return 99.5;
        }
    }

    /** Get lower threshold percentile values for image normalization
     * of ClusterMask and histogram images
     * @return percentile value
     */
    public double getHistLowerPercentileThresh() {
        // On the same 0 to 100 scale, 0.1 means the 0.1th percentile, not 10 percent. Modes
        // outside 0 to 3 fall back to 0.1, as do modes 1 and 2.
        switch(getDensityMode()){
            case 0:
                return .001;
            case 1:
                return .1;
            case 2:
                return .1;
            case 3:
                return .14;
            default:
                return .1;
        }
    }

    /** Get settings for unwarping data to a target image
     *
     * @return Param of current settings
     */
    public Param getbUnwarpJ_options() {
        // Returns the live Param, so field edits made by the caller change this model.
        return bUnwarpJ_options;
    }

    /** Set settings for unwarping data to a target image
     *
     * @param bUnwarpJ_options New settings
     */
    public void setbUnwarpJ_options(Param bUnwarpJ_options) {
        // Stores the reference as given, unlike the constructors, which build a new Param. Later
        // changes by the caller to that Param show up here. A null here makes
        // setbUnwarpJ_options_fromArgs throw.
        this.bUnwarpJ_options = bUnwarpJ_options;
    }

    /** Set settings for use with different args modes
     *
     * @param min_scale_deformation
     * @param max_scale_deformation
     * @param divWeight
     * @param curlWeight
     */
    public void setbUnwarpJ_options_fromArgs(int min_scale_deformation, int max_scale_deformation,
                                             double divWeight, double curlWeight) {
        // Edits the current Param in place, and only these four fields. All other Param settings
        // keep their values. The getDefaultBunwarpJ* helpers supply the matching 1D or 2D values.
        this.bUnwarpJ_options.min_scale_deformation = min_scale_deformation;
        this.bUnwarpJ_options.max_scale_deformation = max_scale_deformation;
        this.bUnwarpJ_options.divWeight = divWeight;
        this.bUnwarpJ_options.curlWeight = curlWeight;
    }

    /** Get preserve gate type status
     *
     * @return preserve gate type status
     */
    public boolean isPreserveGateType() {
        return preserveGateType;
    }

    /** Set preserve gate type status
     * When gates are transformed in ways that cannot be made to preserve gate type,
     * try to adjust the transform coordinates minimally to preserve gate type
     *
     * @param preserveGateType New value
     */
    public void setPreserveGateType(boolean preserveGateType) {
        this.preserveGateType = preserveGateType;
    }

    /** Get filter noise status
     *
     * @return filter noise status
     */
    public boolean isFilterNoise() {
        return filterNoise;
    }

    /** Set filter noise status
     *
     * @param filterNoise New value
     */
    public void setFilterNoise(boolean filterNoise) {
        this.filterNoise = filterNoise;
    }

    /** Get lock vertices to plot edges status
     *
     * @return lock vertices to plot edges status
     */
    public boolean isLockVerticesToPlotEdge() {
        return lockVerticesToPlotEdge;
    }

    /** Set lock vertices to plot edges status
     *
     * @param lockVerticesToPlotEdge New value
     */
    public void setLockVerticesToPlotEdge(boolean lockVerticesToPlotEdge) {
        this.lockVerticesToPlotEdge = lockVerticesToPlotEdge;
    }

    /** Get flag for saving images as PNG
     *
     * @return flag for saving images as PNG
     */
    public boolean isSaveImagesAsPng() {
        return saveImagesAsPng;
    }

    /** Set flag for saving images as PNG
     *
     * @param saveImagesAsPng New value
     */
    public void setSaveImagesAsPng(boolean saveImagesAsPng) {
        this.saveImagesAsPng = saveImagesAsPng;
    }

    /** Get flag for saving binary matrices as CSV
     *
     * @return flag for saving binary matrices as CSV
     */
    public boolean isSaveImagesAsCsv() {
        return saveImagesAsCsv;
    }

    /** Set flag for saving binary matrices as CSV
     *
     * @param saveImagesAsCsv New value
     */
    public void setSaveImagesAsCsv(boolean saveImagesAsCsv) {
        this.saveImagesAsCsv = saveImagesAsCsv;
    }

    /** Get flag for saving bin counts as CSV
     *
     * @return flag for saving bin counts as CSV
     */
    public boolean isSaveBinCountsAsCsv() {
        return saveBinCountsAsCsv;
    }

    /** Set flag for saving bin counts as CSV
     *
     * @param saveBinCountsAsCsv New value
     */
    public void setSaveBinCountsAsCsv(boolean saveBinCountsAsCsv) {
        this.saveBinCountsAsCsv = saveBinCountsAsCsv;
    }

    /** Get flag for saving warped training images
     *
     * @return flag for saving warped training images
     */
    public boolean isSaveWarpedTrainImages() {
        return saveWarpedTrainImages;
    }

    /** Set flag for saving warped training images
     *
     * @param saveWarpedTrainImages New value
     */
    public void setSaveWarpedTrainImages(boolean saveWarpedTrainImages) {
        this.saveWarpedTrainImages = saveWarpedTrainImages;
    }

    /** Get flag for saving training data plots
     *
     * @return flag for saving training data plots
     */
    public boolean isSaveTrainDataPlots() {
        return saveTrainDataPlots;
    }

    /** Set flag for saving training data plots
     *
     * @param saveTrainDataPlots New value
     */
    public void setSaveTrainDataPlots(boolean saveTrainDataPlots) {
        this.saveTrainDataPlots = saveTrainDataPlots;
    }

    /** Get flag for saving gate images
     *
     * @return flag for saving gate images
     */
    public boolean isSaveGateImages() {
        return saveGateImages;
    }

    /** Set flag for saving gate images
     *
     * @param saveGateImages New value
     */
    public void setSaveGateImages(boolean saveGateImages) {
        this.saveGateImages = saveGateImages;
    }

    /** Get flag for saving mask images
     *
     * @return flag for saving mask images
     */
    public boolean isSaveMaskImages() {
        return saveMaskImages;
    }

    /** Set flag for saving mask images
     *
     * @param saveMaskImages New value
     */
    public void setSaveMaskImages(boolean saveMaskImages) {
        this.saveMaskImages = saveMaskImages;
    }

    /** Get folder for debug output
     *
     * @return debug folder
     */
    public String getDebugOutputFolder() {
        return debugOutputFolder;
    }

    /** Set folder for debug output
     *
     * @param debugOutputFolder New value
     */
    public void setDebugOutputFolder(String debugOutputFolder) {
        this.debugOutputFolder = debugOutputFolder;
    }

    /** Get number of digits after the decimal point
     *
     * @return number of digits after the decimal point
     */
    public int getDecimalRounding() {
        return decimalRounding;
    }

    /** Set number of digits after the decimal point to show when converting doubles to string
     *
     * @param decimalRounding Number of digits (between 0 and MAX_DECIMALS_DOUBLE)
     */
    public void setDecimalRounding(int decimalRounding) {
        // The range is 0 to 16 inclusive. An out-of-range value is only reported on stdout. The
        // previous value is kept and no exception is thrown.
        if (decimalRounding >=0 && decimalRounding <= MAX_DECIMALS_DOUBLE){
            this.decimalRounding = decimalRounding;
        } else {
            System.out.println("Error in setDecimalRounding: " +
                    "The number of digits after the decimal point must be between 0 and " + MAX_DECIMALS_DOUBLE);
        }
    }

    /** Get difference between pixel greyscale value considered to be different
     *
     * @return difference between pixel greyscale value considered to be different
     */
    public double getPixelDiffThresh() {
        return pixelDiffThresh;
    }

    /** Set difference between pixel greyscale value considered to be different
     * NOTE: value is clipped at between 0 and 1
     *
     * @param pixelDiffThresh The greyscale value between 0 and 1
     */
    public void setPixelDiffThresh(double pixelDiffThresh) {
        // Clamps the value, so 1.5 becomes 1.0 and -0.2 becomes 0.0. NaN passes through, because
        // Math.max and Math.min both return NaN for it.
        pixelDiffThresh = Math.max(pixelDiffThresh, 0.0);
        pixelDiffThresh = Math.min(pixelDiffThresh, 1.0);
        this.pixelDiffThresh = pixelDiffThresh;
    }
}
