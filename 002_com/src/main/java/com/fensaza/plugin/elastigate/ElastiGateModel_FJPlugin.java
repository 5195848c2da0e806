/*
 * Holds the ElastiGate settings, combining options inherited from AutoAdjustGatesModel with
 * plugin-specific ones, and saves and restores them as a flat SElement of named values. getElement
 * writes each value under a fixed key and setElement reads the same keys back, so the two lists
 * must change together. The sample name and ID arrays, the population tree, the workspace and
 * showDebugMessages live only in memory and are never written. The static AutoresolutionWhen
 * helpers turn the auto-resolution enum into text for storage and display, and back.
 */
package com.fensaza.plugin.elastigate;

import com.selnolia.auto_adjust_gates.AutoAdjustGatesModel;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.lib.xml.SElement;

public class ElastiGateModel_FJPlugin extends AutoAdjustGatesModel {

    /**
     * Both default to true and are replaced by the saved values whenever setElement runs.
     */
    private boolean copyStatNodes = true;
    private boolean autoResolutionFor1D = true;

    private int trainModelFileOption = 0;
    private String trainModelFilePath = null;

    /**
     * Persisted by getElement, unlike the target and train sample arrays below.
     */
    private String selectedSampleID = null;

    private String[] targetSampleNames = null;
    private String[] targetSampleIDs = null;
    private String[] trainSampleNames = null;
    private String[] trainSampleIDs = null;

    private String errorOutputFilePath;
    private boolean saveErrorOutputFile = false;

    private boolean createScatterAreaGate = false;
    private boolean createScatterHeightGate = false;

    /**
     * Public and never written by getElement, so a fresh model always starts with it false.
     */
    public boolean showDebugMessages = false;

    private PopNodeCheckboxTree populationCBTree;
    private Workspace curWorkspace;

    /**
     * The element is named by this class's simple name, the same name Elastigate.setElement passes
     * to getChild, so renaming the class changes which saved child is found.
     */
    public SElement getElement() {
        SElement sElement = new SElement(ElastiGateModel_FJPlugin.class.getSimpleName());

        sElement.setBool("interpolate", getInterpolate());
        sElement.setInt("interpolationInterval", getInterpolationInterval());
        // Stored as the enum constant name, which setElement turns back into the enum through
        // AutoresolutionWhenStrToEnum.
        sElement.setString("autoResolution", getAutoResolution().name());
        sElement.setBool("useMatchingDataMask", isUseMatchingDataMask());
        sElement.setInt("maskBlurSize", getMaskBlurSize());
        sElement.setInt("densityMode", getDensityMode());
        sElement.setInt("numGrayLevelBins", getNumGrayLevelBins());
        sElement.setBool("lockVerticesToPlotEdge", isLockVerticesToPlotEdge());
        sElement.setInt("edgeMargin", getEdgeMargin());
        sElement.setDouble("conditionNumberThresh", getConditionNumberThresh());
        // The four bUnwarpJ option fields are flattened into separate keys here and handed back
        // together in setElement through setbUnwarpJ_options_fromArgs.
        sElement.setInt("bUnwarpJ_options_min_scale_deformation", getbUnwarpJ_options().min_scale_deformation);
        sElement.setInt("bUnwarpJ_options_max_scale_deformation", getbUnwarpJ_options().max_scale_deformation);
        sElement.setDouble("bUnwarpJ_options_divWeight", getbUnwarpJ_options().divWeight);
        sElement.setDouble("bUnwarpJ_options_curlWeight", getbUnwarpJ_options().curlWeight);
        sElement.setBool("preserveGateType", isPreserveGateType());
        sElement.setBool("filterNoise", isFilterNoise());
        sElement.setInt("maskNoiseFilterSize", getMaskNoiseFilterSize());
        sElement.setBool("saveImagesAsPng", isSaveImagesAsPng());
        sElement.setBool("saveImagesAsCsv", isSaveImagesAsCsv());
        sElement.setBool("saveWarpedTrainImages", isSaveWarpedTrainImages());
        sElement.setBool("saveTrainDataPlots", isSaveTrainDataPlots());
        sElement.setBool("saveGateImages", isSaveGateImages());
        sElement.setBool("saveMaskImages", isSaveMaskImages());
        sElement.setString("debugOutputFolder", getDebugOutputFolder());

        sElement.setInt("trainModelFileOption", getTrainModelFileOption());
        sElement.setString("trainModelFilePath", getTrainModelFilePath());

        sElement.setBool("copyStatNodes", isCopyStatNodes());
        sElement.setBool("autoResolutionFor1D", isAutoResolutionFor1D());
        sElement.setBool("createScatterAreaGate", isCreateScatterAreaGate());
        sElement.setBool("createScatterHeightGate", isCreateScatterHeightGate());

        sElement.setString("selectedSampleID", selectedSampleID);

        sElement.setString("errorOutputFilePath", errorOutputFilePath);
        sElement.setBool("saveErrorOutputFile", saveErrorOutputFile);

        return sElement;
    }

    public void setElement(SElement element) {
        // A null element leaves every current setting unchanged.
        if (element == null) {
            return;
        }
        // Every key read here must match a key written in getElement; the inherited settings go
        // through their setters.
        setInterpolate(element.getBool("interpolate"));
        setInterpolationInterval(element.getInt("interpolationInterval"));
        setAutoResolution(ElastiGateModel_FJPlugin.AutoresolutionWhenStrToEnum(element.getString("autoResolution")));
        setUseMatchingDataMask(element.getBool("useMatchingDataMask"));
        setMaskBlurSize(element.getInt("maskBlurSize"));
        setDensityMode(element.getInt("densityMode"));
        setNumGrayLevelBins(element.getInt("numGrayLevelBins"));
        setLockVerticesToPlotEdge(element.getBool("lockVerticesToPlotEdge"));
        setEdgeMargin(element.getInt("edgeMargin"));
        setConditionNumberThresh(element.getDouble("conditionNumberThresh"));
        // The four bUnwarpJ values go in one call because that setter takes them together.
        setbUnwarpJ_options_fromArgs(element.getInt("bUnwarpJ_options_min_scale_deformation"),
                element.getInt("bUnwarpJ_options_max_scale_deformation"),
                element.getDouble("bUnwarpJ_options_divWeight"),
                element.getDouble("bUnwarpJ_options_curlWeight"));
        setPreserveGateType(element.getBool("preserveGateType"));
        setFilterNoise(element.getBool("filterNoise"));
        setMaskNoiseFilterSize(element.getInt("maskNoiseFilterSize"));
        setSaveImagesAsPng(element.getBool("saveImagesAsPng"));
        setSaveImagesAsCsv(element.getBool("saveImagesAsCsv"));
        setSaveWarpedTrainImages(element.getBool("saveWarpedTrainImages"));
        setSaveTrainDataPlots(element.getBool("saveTrainDataPlots"));
        setSaveGateImages(element.getBool("saveGateImages"));
        setSaveMaskImages(element.getBool("saveMaskImages"));
        setDebugOutputFolder(element.getString("debugOutputFolder"));

        setTrainModelFileOption(element.getInt("trainModelFileOption"));
        setTrainModelFilePath(element.getString("trainModelFilePath"));

        setCopyStatNodes(element.getBool("copyStatNodes"));
        setAutoResolutionFor1D(element.getBool("autoResolutionFor1D"));
        setCreateScatterAreaGate(element.getBool("createScatterAreaGate"));
        setCreateScatterHeightGate(element.getBool("createScatterHeightGate"));

        // These three fields are assigned directly, with no setter involved.
        selectedSampleID = element.getString("selectedSampleID");

        errorOutputFilePath = element.getString("errorOutputFilePath");
        saveErrorOutputFile = element.getBool("saveErrorOutputFile");

    }

    /**
     * Tries the text as an enum constant name first, e.g. "first" gives AutoresolutionWhen.first;
     * if valueOf throws, the three lowercase labels are compared, and any text matching none of
     * them ends at null.
     */
    public static AutoresolutionWhen AutoresolutionWhenStrToEnum(String newStr) {
        try {
            AutoresolutionWhen result = AutoresolutionWhen.valueOf(newStr);
            return result;
        } catch (Exception e){
            if (newStr.equals("never")) return AutoresolutionWhen.never;
            if (newStr.equals("first")) return AutoresolutionWhen.first;
            if (newStr.equals("always")) return AutoresolutionWhen.always;
        }
        return null;
    }

    /**
     * Maps each of the three known constants to its lowercase label; any other constant gives
     * null.
     */
    public static String AutoresolutionWhenEnumToStr(AutoresolutionWhen enumVal) {
        if (enumVal.equals(AutoresolutionWhen.never)) return "never";
        if (enumVal.equals(AutoresolutionWhen.first)) return "first";
        if (enumVal.equals(AutoresolutionWhen.always)) return "always";
        return null;
    }

    /**
     * Labels come out in enum declaration order, so entry i belongs to
     * AutoresolutionWhen.values()[i] and can be turned back with AutoresolutionWhenStrToEnum.
     */
    public static String[] getTranslatedAutoResolutionTypes(){
        String[] result = new String[AutoresolutionWhen.values().length];
        for (int i=0; i<AutoresolutionWhen.values().length; i++){
            result[i] = AutoresolutionWhenEnumToStr(AutoresolutionWhen.values()[i]);
        }
        return result;
    }




    public boolean isCopyStatNodes() {
        return copyStatNodes;
    }
    public void setCopyStatNodes(boolean copyStatNodes) {
        this.copyStatNodes = copyStatNodes;
    }

    public boolean isAutoResolutionFor1D() {
        return autoResolutionFor1D;
    }
    public void setAutoResolutionFor1D(boolean autoResolutionFor1D) {
        this.autoResolutionFor1D = autoResolutionFor1D;
    }

    public int getTrainModelFileOption() {
        return trainModelFileOption;
    }
    public void setTrainModelFileOption(int trainModelFileOption) {
        this.trainModelFileOption = trainModelFileOption;
    }

    public String getTrainModelFilePath() {
        return trainModelFilePath;
    }
    public void setTrainModelFilePath(String trainModelFilePath) {
        this.trainModelFilePath = trainModelFilePath;
    }


    public String getSelectedSampleID() {
        return selectedSampleID;
    }
    public void setSelectedSampleID(String selectedSampleID) {
        this.selectedSampleID = selectedSampleID;
    }

    public String getErrorOutputFilePath() {
        return errorOutputFilePath;
    }
    public void setErrorOutputFilePath(String errorOutputFilePath) {
        this.errorOutputFilePath = errorOutputFilePath;
    }

    public boolean isSaveErrorOutputFile() {
        return saveErrorOutputFile;
    }
    public void setSaveErrorOutputFile(boolean saveErrorOutputFile) {
        this.saveErrorOutputFile = saveErrorOutputFile;
    }

    public boolean isCreateScatterAreaGate() {
        return createScatterAreaGate;
    }
    public void setCreateScatterAreaGate(boolean createScatterAreaGate) {
        this.createScatterAreaGate = createScatterAreaGate;
    }

    public boolean isCreateScatterHeightGate() {
        return createScatterHeightGate;
    }
    public void setCreateScatterHeightGate(boolean createScatterHeightGate) {
        this.createScatterHeightGate = createScatterHeightGate;
    }

    /**
     * The sample arrays are stored and returned as given, without copying, and getElement does not
     * save them.
     */
    public String[] getTargetSampleNames() {
        return targetSampleNames;
    }

    public void setTargetSampleNames(String[] targetSampleNames) {
        this.targetSampleNames = targetSampleNames;
    }

    public String[] getTargetSampleIDs() {
        return targetSampleIDs;
    }

    public void setTargetSampleIDs(String[] targetSampleIDs) {
        this.targetSampleIDs = targetSampleIDs;
    }

    public String[] getTrainSampleNames() {
        return trainSampleNames;
    }

    public void setTrainSampleNames(String[] trainSampleNames) {
        this.trainSampleNames = trainSampleNames;
    }

    public String[] getTrainSampleIDs() {
        return trainSampleIDs;
    }

    public void setTrainSampleIDs(String[] trainSampleIDs) {
        this.trainSampleIDs = trainSampleIDs;
    }

    /**
     * Held only in memory; getElement does not save the tree.
     */
    public PopNodeCheckboxTree getPopulationCBTree() {
        return populationCBTree;
    }

    public void setPopulationCBTree(PopNodeCheckboxTree populationCBTree) {
        this.populationCBTree = populationCBTree;
    }

    public Workspace getWorkspace() {
        return curWorkspace;
    }

    /**
     * Elastigate.promptForOptions sets this from the current sample before opening the dialog; it
     * is not saved by getElement.
     */
    public void setWorkspace(Workspace aWorkspace) {
        this.curWorkspace = aWorkspace;
    }
}
