/*
 * Runs as a Swing background task that takes gates drawn on training samples and places matching
 * gates on target samples. It first builds, or loads from a saved file, one list of binned plots
 * per training sample, each plot holding the gates drawn on one parent population and axis pair,
 * along with shared axis limits and per-parameter trigger thresholds. It then walks each target
 * sample: it labels which events belong to each population, optionally chains saturation gates
 * under the starting population, and picks the most similar training plot for each plot. It then
 * either warps that plot's gates through an image registration or copies them unchanged. Progress,
 * the gate count and the training flag are static fields guarded by fair locks, and problems are
 * collected in a message list instead of being thrown to the caller.
 */
package com.fensaza.plugin.elastigate;

import bunwarpj.Transformation;

import com.selnolia.auto_adjust_gates.AAGQuadGate;
import com.selnolia.auto_adjust_gates.AutoAdjustGates;
import com.selnolia.auto_adjust_gates.AutoAdjustGatesModel;
import com.selnolia.auto_adjust_gates.GateModel;
import com.selnolia.auto_adjust_gates.Message;
import com.selnolia.auto_adjust_gates.MessageList;
import com.selnolia.auto_adjust_gates.PlotModel;
import com.selnolia.auto_adjust_gates.StatInfo;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.gates.Gate;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.StatisticNode;
import com.zaldaza.lib.fjml.types.DisplayType;
import com.zaldaza.lib.i18n.StatKey;

import java.awt.Point;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.DoubleToIntFunction;

import javax.swing.SwingWorker;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * A SwingWorker with no result or intermediate values; all work happens in doInBackground, and
 * listeners follow it through the progress property set by setProgress, which reaches 100 on every
 * exit path of ExecuteMain.
 */
public class ElastiGateCalculator extends SwingWorker<Void, Void> {

    /**
     * Output folder for the transformation-error CSV and for the string-array CSV writer; public
     * and non-final, so it can be pointed elsewhere before a run.
     */
    public static String TEST_OUTPUT_DIRECTORY = "C:\\Users\\user\\Desktop\\research\\Monocyte-AutoGating\\Debug\\";

    /**
     * Fraction of the channel range cut below the maximum when marking saturated events: 4096 *
     * 0.01 gives 40.96 channels.
     */
    private static final double SATURATED_MARGIN = 0.01;
    /**
     * Bins per axis used for every plot handed to PlotModel, for training and target data alike,
     * so plots of the same name are directly comparable.
     */
    private static final int NUM_DATA_BINS = 256;
    /**
     * Channel count that SATURATED_MARGIN is applied to when computing how many channels count as
     * saturated.
     */
    private static final int NUM_FENSAZA_BINS = 4096;

    /**
     * Plugin options and workspace access, set once in the constructor and read throughout both
     * phases.
     */
    ElastiGateModel_FJPlugin aagOptions;
    /**
     * Populations ticked in the training tree, each paired with a flag that processTrainingData
     * passes as "copy without adjusting", so a true value makes the gate's doAdjust false; the
     * parent of the first entry defines where target gating starts.
     */
    List<Pair<PopNode, Boolean>> selectedPopNodeList;
    /**
     * Written out as a CSV by saveTransformErrorsAsCSV when the error-output option is on.
     */
    TransformErrorList transformErrors = new TransformErrorList();
    /**
     * Axis limits in channel units, keyed by plot name and then parameter name; updateLims only
     * widens them, so every training sample's plot of one name shares the widest range seen, and
     * target plots are binned on that same range.
     */
    HashMap<String, HashMap<String, double[]>> lims = new HashMap<String, HashMap<String, double[]>>();
    /**
     * Highest trigger threshold per parameter across the training samples; stays null until
     * gatherTrainDataThresholds or loadTrainingDataFromFile fills it.
     */
    HashMap<String, Double> globalThresholds;
    /**
     * Warnings and errors gathered during a run; public so the caller can show them once the
     * worker finishes.
     */
    public MessageList theMessagesList = new MessageList();

    /**
     * Shared by all instances; reset by the constructor and by doInBackground, and incremented
     * under its lock after each target sample.
     */
    public static int numTargetFilesDone = 0;
    static ReentrantLock numTargetFilesDoneLock = new ReentrantLock(true);
    /**
     * Percent complete kept as a double so fractional per-gate steps add up before being rounded
     * into the integer progress property.
     */
    public static double curProgress = 0.0;
    static ReentrantLock curProgressLock = new ReentrantLock(true);

    /**
     * Total number of gates on the first training sample's plots, recomputed under its lock once
     * training data is ready.
     */
    public static int numGates;
    static ReentrantLock numGatesLock = new ReentrantLock(true);

    /**
     * True while training data is built or loaded, false once target samples are being processed.
     */
    public static boolean isTraining = true;
    static ReentrantLock isTrainingLock = new ReentrantLock(true);

    /**
     * Name of the target sample being processed; emptied between the training and target phases
     * and written without a lock.
     */
    public static String curTargetSampleName;

    /**
     * Resets the shared counters before the run so a reused class does not carry progress over
     * from an earlier run; returns null because the worker has no result type.
     */
    @Override
    public Void doInBackground() {
        numTargetFilesDone = 0;
        curProgress = 0.0;
        ExecuteMain();

        return null;
    }

    /**
     * Writes the flag under its fair lock; the unlock sits in finally so the lock is released on
     * every path.
     */
    private static void setIsTraining(boolean value){
        isTrainingLock.lock();
        try{
            isTraining = value;
        }
        finally{
            isTrainingLock.unlock();
        }
    }

    /**
     * The increment is a read-modify-write, so it is done under the lock to avoid lost updates
     * from other threads.
     */
    private static void incrementNumTargetFilesDone(){
        numTargetFilesDoneLock.lock();
        try{
            numTargetFilesDone++;
        }
        finally{
            numTargetFilesDoneLock.unlock();
        }
    }

    /**
     * Same locking as the file counter, since += on a double is not atomic.
     */
    private static void incrementCurProgress(double aValue){
        curProgressLock.lock();
        try{
            curProgress += aValue;
        }
        finally{
            curProgressLock.unlock();
        }
    }

    /**
     * Only stores the options; note that constructing any instance resets the static progress
     * counters seen by every other instance.
     */
    public ElastiGateCalculator(ElastiGateModel_FJPlugin aModel) {
        aagOptions = aModel;

        numTargetFilesDone = 0;
        curProgress = 0.0;
    }

    /**
     * Only reports completion to listeners; the caller still has to return on its own.
     */
    private void stopExecution(){
        this.setProgress(100);
    }

    /**
     * Two phases: the first try block produces trainPlotList and globalThresholds, and the second
     * applies them to each target sample. Any exception in the first phase becomes one generic
     * error message. In the second phase the running file, plot and gate names are used to build
     * the halt message, and the finally block sets progress to 100 however it exits.
     */
    public void ExecuteMain() {

        String curTargetFileName = "";
        String curGateName = "";
        String curTrainPlotName = "";
        // Progress restarts at zero; the training phase then counts as the first 10 percent.
        this.setProgress(0);

        List<List<PlotModel>> trainPlotList;

        Transformation transformResult;

        // Load training data

        try {
            // Set before any training work so observers can tell the two phases apart.
            setIsTraining(true);
            selectedPopNodeList = aagOptions.getPopulationCBTree().getSelectedPopulations();
            // Option 2 loads a saved dataset and skips the selection check; option 1 builds from
            // the workspace and also saves the result; any other value builds without saving.
            if (aagOptions.getTrainModelFileOption() == 2) {
                trainPlotList = loadTrainingDataFromFile(aagOptions.getTrainModelFilePath());
            } else {
                // Building from the workspace needs at least one selected population, because
                // later code reads the parent of entry 0.
                if (selectedPopNodeList.size() < 1) {
                    theMessagesList.addMessage(new Message("No gates were selected.", "error", "gate", ""));
                    stopExecution();
                    return;
                }
                // Thresholds must be gathered first because createAllTrainPlots zeroes training
                // events that fall below them.
                gatherTrainDataThresholds();
                trainPlotList = createAllTrainPlots(globalThresholds);
                if (aagOptions.getTrainModelFileOption() == 1) {
                    TrainDataObjectMapper trainDataMapper = new TrainDataObjectMapper();
                    // The saved dataset carries lims and thresholds with the plots, so a later run
                    // using option 2 restores all three together.
                    trainDataMapper.WriteTrainDataObject(new TrainDataset(trainPlotList, lims, globalThresholds),
                            aagOptions.getTrainModelFilePath());
                }
            }
            // Both the outer list and the first training sample's plot list must be non-empty,
            // since the target loop uses the first sample's plots as its template.
            if ((trainPlotList.size() > 0) && (trainPlotList.get(0).size() > 0)) {
                // Sums the gate counts of the first training sample's plots only; for plots
                // holding 2 and 3 gates, numGates becomes 5.
                numGatesLock.lock();
                numGates = 0;
                try {
                    for (int histCntr = 0; histCntr < trainPlotList.get(0).size(); histCntr++) {
                        numGates += trainPlotList.get(0).get(histCntr).getGateList().size();
                    }
                } finally {
                    numGatesLock.unlock();
                }
            } else {
                // An empty training result ends the run here before any target is touched.
                theMessagesList
                        .addMessage(new Message("Error: Training data is empty", "error", "plot", ""));
                stopExecution();
                return;
            }
        } catch (Exception e) {
            // Any failure while building or loading the training data, including a missing
            // population in a training sample, ends up here with one generic message.
            theMessagesList.addMessage(
                    new Message("Error: Unknown error processing training data", "error", "plot", ""));
            this.setProgress(100);
            return;
        }

        // Cleared before the target loop so observers see the phase change before the first target
        // sample starts.
        setIsTraining(false);
        curTargetSampleName = "";

        try {

            // Step through target files and apply the training model to new samples

            int numTargetFiles = aagOptions.getTargetSampleIDs().length;
            // Accounts for the training phase as 10 percent.
            curProgress = 10;
            this.setProgress((int) curProgress);

            // Splits the remaining 90 percent over one step per target file and selected
            // population, plus one; with 2 files and 4 populations each gate adds 90 / 9 = 10, so
            // 8 processed gates reach 90. The extra step keeps that sum below 100, and skipped
            // quadrants add nothing.
            double progressStepSize = 90.0 / (numTargetFiles * selectedPopNodeList.size() + 1);
            for (int i = 0; i < numTargetFiles; i++) {
                // Checked once per target sample so a cancel takes effect before the next sample
                // starts.
                if (isCancelled()) {
                    stopExecution();
                    return;
                }

                Sample curTargetSample;

                curTargetSample = aagOptions.getWorkspace().getSampleMgr()
                    .findSampleForID(aagOptions.getTargetSampleIDs()[i]);
                curTargetFileName = curTargetSample.getName();
                curTargetSampleName = curTargetSample.getName();

                // All-ones mask over every event of the target sample; matchThresholds may zero
                // entries in place, and the label map built below intersects every population with
                // it.
                int[] targetRootLabels = initializeRootLabels(curTargetSample);
                // Null when the sample has neither threshold keyword.
                Pair<String, Double> targetThreshold = getThreshold(curTargetSample);

                // if necessary, modify training data histograms so threshold matches target data

                List<List<PlotModel>> trainPlotsList_matchedThresholds = matchThresholds(trainPlotList, targetRootLabels, targetThreshold, curTargetSample);

                // Maps each population path ("Root" for the sample node) to a 0/1 label per event;
                // it grows as gates are added, so a gate created earlier can serve as parent for a
                // later plot of the same sample.
                HashMap<String, int[]> curTargetSampleLabelsMap = new HashMap<String, int[]>();
                // makes curTargetSampleLabelsMap
                getPopNodeSubTreeLabels(curTargetSample.getSampleNode(), targetRootLabels, curTargetSampleLabelsMap,
                        false);

                // used for later
                PopNode startingPopulation = getStartingPopNodeForTarget(curTargetSample, curTargetSampleLabelsMap);

                // Index 0 is the reference sample whose plots decide which plots and gates are
                // created for each target.
                for (int histCntr = 0; histCntr < trainPlotList.get(0).size(); histCntr++) {
                    // Cleared per plot so a failure before any gate is reached does not report the
                    // previous plot's gate.
                    curGateName = "";
                    if (isCancelled()) {
                        theMessagesList.addMessage(
                                new Message("Cancelled before processing sample " + curTargetSampleName, "error", "plot",
                                        curTargetSampleName));
                        stopExecution();
                        return;
                    }

                    PlotModel refTrainHist = trainPlotList.get(0).get(histCntr);
                    curTrainPlotName = refTrainHist.getPopulationName();

                    // Translates the training parent path into this sample's tree; a null result
                    // means the population is absent, and the plot is skipped with a warning.
                    PopNode curParentPop = getParentPopForNewGate(refTrainHist, startingPopulation, curTargetSample);
                    if (curParentPop == null) {
                        theMessagesList.addMessage(new Message(
                                "Warning: the parent gate " + refTrainHist.getPopulationName()
                                        + " was not found for file " + curTargetFileName,
                                "warning", "plot", curTargetFileName));
                        continue;
                    }

                    // calculate image transformation
                    transformResult = null;
                    // Only plots that report gates to fit produce gates for the target; other
                    // plots are passed over.
                    if (refTrainHist.hasGatesToFit()) {
                        // Null when the target lacks the plot's parameters;
                        // getGParamsForTargetPlot has already added the error message.
                        PlotModel targetPlot = createTargetPlot(refTrainHist, curTargetSample, curParentPop,
                                curTargetSampleLabelsMap);
                        if (targetPlot == null) {
                            continue;
                        }

                        // Find the training histogram in trainPlotsList_matchedThresholds that's the most similar to the current target histogram.
                        List<PlotModel> candidateTrainPlots = gatherCandidateTrainPlots(targetPlot, trainPlotsList_matchedThresholds);
                        // The chosen plot, not the reference plot, supplies the gates and the axis
                        // limits used below.
                        PlotModel bestTrainHist = AutoAdjustGates.findBestTrainingPlot(targetPlot, candidateTrainPlots, theMessagesList);

                        // if user select always auto resolution for 1d
                        if(aagOptions.isAutoResolutionFor1D() && bestTrainHist.is1D())
                        {
                            bestTrainHist.getOptions().setAutoResolution(AutoAdjustGatesModel.AutoresolutionWhen.always);
                        }
                        // A normalized sum under 1e-9 counts as an empty histogram; when the
                        // training plot is empty, transformResult stays null and every gate is
                        // cloned.
                        if (bestTrainHist.getSumNormalized() > 0.000000001) {

                            // An empty target plot cannot be registered, so only a warning is
                            // added and the gates fall back to cloning.
                            if (targetPlot.getSumNormalized() < 0.000000001) {
                                // if the target data plot doesn't have any non-zero values, then image
                                // registration can't be applied and the gating also won't work.
                                theMessagesList.addMessage(new Message(
                                        "There was not enough data in the target plot " + targetPlot.getDescriptionString() + " in sample " + curTargetSampleName,
                                        "warning", "plot", curTargetSampleName));
                            } else {
                                // A null transformation gets an error message, and
                                // determineGateAction then turns every gate of this plot into a
                                // clone.
                                transformResult = AutoAdjustGates.calculateTransformation(targetPlot, bestTrainHist, theMessagesList);
                                if (transformResult == null) {
                                    theMessagesList.addMessage(new Message(
                                            "The transformation could not be calculated for plot " + targetPlot.getDescriptionString()
                                                    + " for sample " + curTargetSampleName,
                                            "error", "plot", curTargetSampleName));
                                }
                            }
                        }

                        // Walks the chosen training plot's gates, which may differ from the
                        // reference plot's gates in order and content.
                        for (int gateCntr = 0; gateCntr < bestTrainHist.getGateList().size(); gateCntr++) {
                            if (isCancelled()) {
                                stopExecution();
                                return;
                            }

                            GateModel curGate = bestTrainHist.getGateList().get(gateCntr);
                            curGateName = curGate.getName();
                            // Yields "skip", "clone" or "adjust"; see determineGateAction for how
                            // each is chosen.
                            String gateAction = determineGateAction(bestTrainHist, curGate, gateCntr, transformResult);

                            if (gateAction.equals("skip")) {
                                continue;
                            }

                            // The first quadrant gate of a plot stands for the whole group of
                            // four; determineGateAction skips the later ones, so each group is
                            // built once.
                            if (curGate.isQuad()){
                                // group quadrants into one array
                                AAGQuadGate quadGroup = null;
                                // Cloning builds the group from the training gate's first vertex
                                // with the chosen plot's limits and no warping.
                                if (gateAction.equals("clone")) {
                                    quadGroup = new AAGQuadGate(0, bestTrainHist.getxLim(), bestTrainHist.getyLim(),
                                            curGate.getCoords()[0][0], curGate.getCoords()[1][0]);
                                } else if (gateAction.equals("adjust")) {
                                    // Adjusting builds the group the same way, then passes all its
                                    // points through the registration and writes the warped points
                                    // back before the quadrants are cut.
                                    quadGroup = new AAGQuadGate(5, bestTrainHist.getxLim(), bestTrainHist.getyLim(),
                                            curGate.getCoords()[0][0], curGate.getCoords()[1][0]);
                                    // Perform transformation
                                    double[][] warpedGateCoords  = AutoAdjustGates.transformGateVertices(transformResult, quadGroup.getAllPoints(),
                                            targetPlot, aagOptions, theMessagesList, curGateName, "quad");
                                    quadGroup.setAllPoints(warpedGateCoords);
                                }

                                // Always yields four gates, filling in any quadrant missing from
                                // the training plot.
                                GateModel[] quadGroupArray = createQuadrantGatesArray(curGate, quadGroup, bestTrainHist.getGateList());
                                for (int quadCntr = 0; quadCntr < quadGroupArray.length; quadCntr++) {
                                    // Add to FensaZa
                                    PopNode newPopNode = addGateToFJ(quadGroupArray[quadCntr], curParentPop, true);
                                    int[] newPopLabels = getPopNodeLabels(newPopNode, null);
                                    curTargetSampleLabelsMap.put(newPopNode.getAnalysisPathString(), newPopLabels);
                                }
                            }
                            else{
                                // Works on a copy so the training gate, reused for every target
                                // sample, keeps its original coordinates.
                                GateModel newGateInfo = new GateModel(curGate);
                                if (gateAction.equals("adjust")) {
                                    // Transform gate coords
                                    double[][] warpedGateCoords  = AutoAdjustGates.transformGateVertices(transformResult, curGate.getCoords(),
                                            targetPlot, aagOptions, theMessagesList, curGateName, curGate.getGateType());

                                    newGateInfo.setCoords(warpedGateCoords);
                                    // Pulls warped vertices back to 5 units below the target
                                    // plot's upper limits, since a warp can push them past the
                                    // plot edge.
                                    threshTopGateVertices(newGateInfo, targetPlot, 5);
                                }

                                // Coordinates are in plot units, hence true; the resulting labels
                                // are recorded just as for quadrants.
                                PopNode newPopNode = addGateToFJ(newGateInfo, curParentPop, true);
                                int[] newPopLabels = getPopNodeLabels(newPopNode, null);
                                curTargetSampleLabelsMap.put(newPopNode.getAnalysisPathString(), newPopLabels);

                            }

                            // Update progress bar
                            incrementCurProgress(progressStepSize);
                            // Rounds the accumulated percent and caps it at 100 before reporting
                            // it.
                            this.setProgress(Math.min((int) Math.round(curProgress), 100));
                        }
                    }
                }
                // A cancel seen after the gate loop is reported against the sample just finished,
                // before it is counted.
                if (isCancelled()) {
                    theMessagesList.addMessage(new Message("Cancelled after processing sample " + curTargetSampleName,
                            "error", "plot", curTargetSampleName));
                    stopExecution();
                    return;
                }
                incrementNumTargetFilesDone();
                // Reports progress once more after the sample, even when no gate added a step.
                this.setProgress(Math.min((int) Math.round(curProgress), 100));
            }
            if (isCancelled()) {
                stopExecution();
                return;
            }
        } catch (Exception e) {
            // Builds the halt message from the names of the last file, plot and gate that were
            // reached.
            if (curGateName != null) {
                theMessagesList.addMessage(new Message("Execution halted processing file "
                        + curTargetFileName + " for plot " + curTrainPlotName
                        + " on gate " + curGateName,
                        "error", "gate", curGateName));
            } else {
                theMessagesList
                        .addMessage(new Message(
                                "Execution halted processing file " + curTargetFileName
                                        + " for the first population",
                                "error", "plot", curTargetFileName));
            }
        } finally {
            // Guarantees listeners see completion after success, failure or cancellation alike.
            this.setProgress(100);
        }
    }

    /**
     * Clamps in place. With a target x upper limit of 256 and margin 5, threshX is 251, so a
     * vertex at x = 253 becomes 251 while x = 200 is kept. The y row is clamped the same way only
     * for 2-D plots, because 1-D gates have no meaningful y values.
     */
    private void threshTopGateVertices(GateModel newGateInfo, PlotModel targetPlot, int marginSize){
        int numVertices = newGateInfo.getCoords()[0].length;
        double threshX = targetPlot.getxLim()[1] - marginSize;

        // x-axis
        for(int i = 0; i < numVertices; i++){
            if(newGateInfo.getCoords()[0][i] > threshX) {
                newGateInfo.getCoords()[0][i] = threshX;
            }
        }

        if(!targetPlot.is1D()){
            // y-axis
            double threshY = targetPlot.getyLim()[1] - marginSize;
            for(int i = 0; i < numVertices; i++){
                if(newGateInfo.getCoords()[1][i] > threshY) {
                    newGateInfo.getCoords()[1][i] = threshY;
                }
            }
        }
    }

    /**
     * Returns "skip" for a quadrant gate when any earlier gate in the plot's list is also a
     * quadrant. For gates [polygon, Q1, Q2], index 1 is processed and index 2 is skipped.
     * Otherwise it returns "clone" when the gate is not marked for adjusting or no transformation
     * exists, and "adjust" in the remaining cases.
     */
    private String determineGateAction(PlotModel bestTrainHist, GateModel curGate, int gateCntr, Transformation transformResult) {
        String gateAction = "adjust";

        if (curGate.isQuad()){
            // don't add the other quadrants
            for (int cntr2 = gateCntr - 1; cntr2 >= 0; cntr2--)  {
                GateModel tmpGate = bestTrainHist.getGateList().get(cntr2);
                if (tmpGate.isQuad())  {
                    return "skip";
                }
            }
        }

        // either the user didn't check the "Adjust" box or there wasn't enough data to perform registration
        if (!curGate.isDoAdjust() | (transformResult == null)){
            gateAction = "clone";
        }

        return gateAction;
    }

    /**
     * Besides returning the plots, replaces lims and globalThresholds with the saved ones, which
     * the target phase relies on.
     */
    private List<List<PlotModel>> loadTrainingDataFromFile(String trainModelFilePath) throws IOException {
        // load trainDataHists from a previously saved file.
        TrainDataObjectMapper trainDataMapper = new TrainDataObjectMapper();
        TrainDataset inputTrainData = trainDataMapper.ReadTrainDatasetObject(trainModelFilePath);
        lims = inputTrainData.lims;
        globalThresholds = inputTrainData.globalThresholds;
        return inputTrainData.trainDataHistograms;
    }

    /**
     * Returns the target's x parameter and, for 2-D plots, its y parameter; slot 1 stays null for
     * 1-D plots. Null means a parameter is missing, and the message names the plot's first gate.
     */
    private GParameter[] getGParamsForTargetPlot(PlotModel refTrainHist, Sample curTargetSample){
        GParameter[] result = new GParameter[2];

        // look for the parameters of the X axis and possibly also the Y axis
        result[0] = getGParam(curTargetSample.getSampleNode(), refTrainHist.getxParam());
        if (result[0] == null) {
            theMessagesList.addMessage(new Message("Error: File " + curTargetSample.getName()
                    + " is missing parameters needed for applying gate "
                    + refTrainHist.getGateList().get(0).getName(), "error", "parameter",
                    refTrainHist.getGateList().get(0).getName()));
            return null;
        }

        result[1] = null;
        // Only 2-D plots need a y parameter, so a 1-D plot passes even if the y name is absent.
        if (!refTrainHist.is1D()) {
            result[1] = getGParam(curTargetSample.getSampleNode(), refTrainHist.getyParam());
            if (result[1] == null) {
                theMessagesList.addMessage(
                        new Message("Error: File " + curTargetSample.getName()
                                + " is missing parameters needed for applying gate "
                                + refTrainHist.getGateList().get(0).getName(), "error", "parameter",
                                refTrainHist.getGateList().get(0).getName()));
                return null;
            }
        }

        return result;
    }

    /**
     * Builds the target counterpart of a training plot from the events inside the target parent
     * population. Edge events are dropped, and the data is binned with the training plot's shared
     * limits so that both images cover the same ranges. No extra parameters are passed, so target
     * data has only x, or x and y, rows.
     */
    private PlotModel createTargetPlot(PlotModel refTrainHist, Sample curTargetSample, PopNode curParentPop, HashMap<String, int[]> curTargetSampleLabelsMap)
            throws Exception {

        GParameter[] targetParams = getGParamsForTargetPlot(refTrainHist, curTargetSample);
        if (targetParams == null) { return null; }

        String curParentGateName = curParentPop.getAnalysisPathString();
        // The label map stores the sample node under "Root" rather than its empty path, so the key
        // is translated before the lookup.
        if (curParentGateName.equals("")) {
            curParentGateName = "Root";
        }

        int[] curParentLabels = curTargetSampleLabelsMap.get(curParentGateName);
        String xParamName = refTrainHist.getxParam();
        String yParamName = refTrainHist.getyParam();

        double[][] targetDataMtx = getMtxData(curTargetSample.getSampleNode(), curParentLabels, xParamName, yParamName, null);

        targetDataMtx = removeEdgeData2D(targetDataMtx, targetParams[0], targetParams[1]);

        // The limits were recorded under the training plot's name, and using them puts target and
        // training images on the same grid.
        HashMap<String, double[]> targetPlotLims = lims.get(refTrainHist.getPlotName());
        if (refTrainHist.is1D()) {
            return new PlotModel(targetDataMtx[0], refTrainHist.getPopulationName(), curTargetSample.getShortFilename(), null, xParamName, targetPlotLims.get(xParamName), NUM_DATA_BINS, aagOptions, theMessagesList);
        }
        return new PlotModel(targetDataMtx, refTrainHist.getPopulationName(), curTargetSample.getShortFilename(), null, xParamName, yParamName, targetPlotLims.get(xParamName), targetPlotLims.get(yParamName), NUM_DATA_BINS, aagOptions, theMessagesList);
    }

    /**
     * Resolves the parent of the first selected training population in the target tree. When that
     * parent is the sample root, meaning its own parent is null, gating starts at the target's
     * sample node. A path that cannot be resolved also falls back to the sample node with a
     * warning. Saturation gates are then chained below that node.
     */
    private PopNode getStartingPopNodeForTarget(Sample aTargetSample, HashMap<String, int[]> curTargetSampleLabelsMap) {

        // find the parent FensaZa node of the first selected node
        PopNode startingPopulation = aTargetSample.getSampleNode();
        PopNode selectedPopNodeListParentPop = selectedPopNodeList.get(0).getKey().getParentPop();
        // A parent whose own parent is null is the sample root, which needs no path lookup.
        if (selectedPopNodeListParentPop.getParentPop() != null) {
            startingPopulation = getPopNodeByPath(aTargetSample, selectedPopNodeListParentPop);
            if (startingPopulation == null) {
                // This includes the case when the parent population
                // is breadcrumb population in the train sample but was split into
                // other populations in this target sample.
                theMessagesList.addMessage(new Message(
                        "The parent gates for the first auto-adjusted gate are missing for the file "
                                + aTargetSample.getName() + " so gates will be added to the ungated data",
                        "warning", "plot", aTargetSample.getName()));
                startingPopulation = aTargetSample.getSampleNode();
            }
        }

        // add scatter-saturation gates, which are done as gate clones, so no checks need to be done.
        startingPopulation = createScatterSaturationGates(curTargetSampleLabelsMap, startingPopulation);
        return startingPopulation;
    }

    /**
     * Adds an FSC-A/SSC-A saturation gate and then an FSC-H/SSC-H gate beneath it, each only when
     * its option is on. Each failure adds an error and leaves the chain where it was, so a failed
     * area gate puts the height gate directly under aParentPop. The 2x4 zero coordinates are
     * placeholders overwritten in createSaturatedGateFromGateInfo, and the false flag marks them
     * as not to be adjusted.
     */
    private PopNode createScatterSaturationGates(HashMap<String, int[]> curTargetSampleLabelsMap, PopNode aParentPop) {
        PopNode lastPopNodeCreated = aParentPop;
        if  (aagOptions.isCreateScatterAreaGate()){
            GateModel saturatedGateArea = new GateModel("Saturated FSC-A vs SSC-A",
                    "FSC-A", "SSC-A", new double[2][4],
                    "polygon", null, new Point(10,10), false, null);
            lastPopNodeCreated = createSaturatedGateFromGateInfo(saturatedGateArea, aParentPop, curTargetSampleLabelsMap);

            if (lastPopNodeCreated == null) {
                theMessagesList.addMessage(new Message(
                        "Could not create a saturated gate on FSC-A versus SSC-A", "error", "gate",
                        aParentPop.getSample().getSampleID()));
                lastPopNodeCreated = aParentPop;
            }
        }
        if  (aagOptions.isCreateScatterHeightGate()){
            GateModel saturatedGateHeight = new GateModel("Saturated FSC-H vs SSC-H",
                    "FSC-H", "SSC-H", new double[2][4],
                    "polygon", null, new Point(10,10), false, null);

            PopNode saturatedGateHeightPopNode = createSaturatedGateFromGateInfo(saturatedGateHeight, lastPopNodeCreated, curTargetSampleLabelsMap);
            if (saturatedGateHeightPopNode == null){
                theMessagesList.addMessage(new Message(
                        "Could not create a saturated gate on FSC-H versus SSC-H", "error", "gate",
                        aParentPop.getSample().getSampleID()));
            }
            else{
                lastPopNodeCreated = saturatedGateHeightPopNode;
            }
        }
        return lastPopNodeCreated;
    }

    /**
     * Builds a rectangle from one unit below each axis minimum up to 40.96 channels below each
     * maximum, using raw values. For example, if the largest x value maps to channel 4000, the
     * right edge is the raw value at channel 3959.04. Returns null when either parameter is
     * missing. A sample with no events makes getAsDouble throw.
     */
    private PopNode createSaturatedGateFromGateInfo(GateModel aSaturatedGateInfo, PopNode aPopNode, HashMap<String, int[]> curTargetSampleLabelsMap) {

        GParameter xParam = getGParam(aPopNode, aSaturatedGateInfo.getxName());
        GParameter yParam = getGParam(aPopNode, aSaturatedGateInfo.getyName());
        if ((xParam == null) || (yParam == null)) {
            return null;
        }

        double[] xData = getColumnData(aPopNode, xParam, false);
        double[] yData = getColumnData(aPopNode, yParam, false);

        // Starting one unit below the smallest value keeps the lowest events strictly inside the
        // gate.
        double xMin = Arrays.stream(xData).min().getAsDouble() - 1;
        double yMin = Arrays.stream(yData).min().getAsDouble() - 1;

        double xSaturatedThreshold = Arrays.stream(xData).max().getAsDouble();
        double ySaturatedThreshold = Arrays.stream(yData).max().getAsDouble();

        // Equals 40.96 channels with the current constants.
        double numBinsToRemove = NUM_FENSAZA_BINS * SATURATED_MARGIN;

        double maxBinX = xParam.getTransform().scaleToChannel(xSaturatedThreshold);
        // The cut is made in channel space, where the 1 percent margin is uniform, and then
        // converted back to raw scale because these coordinates are not scaled.
        xSaturatedThreshold = xParam.getTransform().channelToScale(maxBinX - numBinsToRemove);

        double maxBinY = yParam.getTransform().scaleToChannel(ySaturatedThreshold);
        ySaturatedThreshold = yParam.getTransform().channelToScale(maxBinY - numBinsToRemove);

        // Vertices run counter-clockwise from the bottom-left corner, as labelled below.
        double[][] saturatedGateCoords = new double[2][4];

        // bottom left
        saturatedGateCoords[0][0] = xMin;
        saturatedGateCoords[1][0] = yMin;

        // bottom right
        saturatedGateCoords[0][1] = xSaturatedThreshold;
        saturatedGateCoords[1][1] = yMin;

        // top right
        saturatedGateCoords[0][2] = xSaturatedThreshold;
        saturatedGateCoords[1][2] = ySaturatedThreshold;

        // top left
        saturatedGateCoords[0][3] = xMin;
        saturatedGateCoords[1][3] = ySaturatedThreshold;

        aSaturatedGateInfo.setCoords(saturatedGateCoords);

        // Add to FensaZa
        PopNode aNewPopNode = addGateToFJ(aSaturatedGateInfo, aPopNode, false);
        // Refreshed before labels are read so the event list reflects the new gate.
        aNewPopNode.update();

        int[] newPopLabels = getPopNodeLabels(aNewPopNode, null);
        curTargetSampleLabelsMap.put(aNewPopNode.getAnalysisPathString(), newPopLabels);
        return aNewPopNode;
    }

    /**
     * Maps the training parent path onto the target's starting population. A training parent of
     * "Root" maps straight to the starting node. When training started at Root, the training path
     * is appended: a target start of "Sat A/Sat H" with parent "Lymph" gives "Sat A/Sat H/Lymph".
     * When both starts match, the path is kept unchanged. Otherwise the first occurrence of the
     * training start is replaced by the target start. Returns null when the resulting path does
     * not exist.
     */
    private PopNode getParentPopForNewGate(PlotModel refTrainHist, PopNode startingPopulation,
                                           Sample curTargetSample) {
        PopNode curParentPop;

        if (refTrainHist.getPopulationName().equals("Root")) {
            curParentPop = startingPopulation;
        } else {
            String targetStartingPopulationPath = startingPopulation.getAnalysisPathString();
            String trainStartingPopulationPath = selectedPopNodeList.get(0).getKey().getParentPop()
                    .getAnalysisPathString();

            String trainParentGatePath = refTrainHist.getPopulationName();
            // map the training parent gate path onto the target sample's starting population
            String targetParentGatePath =  targetStartingPopulationPath;
            // Empty analysis paths denote the sample root in both trees.
            if (trainStartingPopulationPath.equals("")) {
                // train data starts at Root
                if (!targetParentGatePath.equals("")) {
                    targetParentGatePath += "/";
                }
                targetParentGatePath += trainParentGatePath;
            } else if (trainStartingPopulationPath.equals(targetStartingPopulationPath)){
                // train data starts at the same gate as the target
                targetParentGatePath = trainParentGatePath;
            } else if (!targetStartingPopulationPath.equals("")) {
                // The quote calls make the paths match and substitute literally, even if they
                // contain regex or replacement characters.
                targetParentGatePath = trainParentGatePath.replaceFirst(
                        java.util.regex.Pattern.quote(trainStartingPopulationPath), java.util.regex.Matcher.quoteReplacement(targetStartingPopulationPath));
            }
            curParentPop = getPopNodeByPath(curTargetSample, targetParentGatePath);
        }
        return curParentPop;
    }

    /**
     * Pushes the edges a quadrant touches out to the axis limits in channel units: LL left and
     * bottom, UL left and top, LR right and bottom, UR right and top. Modifies aWarpedGate in
     * place and returns the same array.
     */
    private double[][] convertRectangleToQuadGate(GateModel aOriginalGate, double[][] aWarpedGate,
                                                  GParameter xParam, GParameter yParam,
                                                  List<double[]> aPreTransformedPoints) {
        double minXAxis = xParam.getTransform().scaleToChannel(xParam.getMin());
        double maxXAxis = xParam.getTransform().scaleToChannel(xParam.getMax());
        double minYAxis = yParam.getTransform().scaleToChannel(yParam.getMin());
        double maxYAxis = yParam.getTransform().scaleToChannel(yParam.getMax());

        // For polygons with more than 4 vertices, a vertex is moved only when its pre-transform
        // position lay more than 5 channels outside the original gate's bounds clipped to the
        // axis.
        if (aWarpedGate[0].length > 4) {
            // We need to keep the axis unchanged if AAG transformation outside of center portion of plot.
            double minX = Math.max(minXAxis, Arrays.stream(aOriginalGate.getCoords()[0]).min().getAsDouble()) + 5;
            double maxX = Math.min(maxXAxis, Arrays.stream(aOriginalGate.getCoords()[0]).max().getAsDouble()) - 5;
            double minY = Math.max(minYAxis, Arrays.stream(aOriginalGate.getCoords()[1]).min().getAsDouble()) + 5;
            double maxY = Math.min(maxYAxis, Arrays.stream(aOriginalGate.getCoords()[1]).max().getAsDouble()) - 5;

            for (int vtxCntr = 0; vtxCntr < aWarpedGate[0].length; vtxCntr++) {
                if (aOriginalGate.getQuadSector().equals("LL")) {
                    if (aPreTransformedPoints.get(vtxCntr)[0] < minX) {
                        aWarpedGate[0][vtxCntr] = minXAxis;
                    }
                    if (aPreTransformedPoints.get(vtxCntr)[1] < minY) {
                        aWarpedGate[1][vtxCntr] = minYAxis;
                    }
                } else if (aOriginalGate.getQuadSector().equals("UL")) {
                    if (aPreTransformedPoints.get(vtxCntr)[0] < minX) {
                        aWarpedGate[0][vtxCntr] = minXAxis;
                    }
                    if (aPreTransformedPoints.get(vtxCntr)[1] > maxY) {
                        aWarpedGate[1][vtxCntr] = maxYAxis;
                    }
                } else if (aOriginalGate.getQuadSector().equals("LR")) {
                    if (aPreTransformedPoints.get(vtxCntr)[0] > maxX) {
                        aWarpedGate[0][vtxCntr] = maxXAxis;
                    }
                    if (aPreTransformedPoints.get(vtxCntr)[1] < minY) {
                        aWarpedGate[1][vtxCntr] = minYAxis;
                    }
                } else if (aOriginalGate.getQuadSector().equals("UR")) {
                    if (aPreTransformedPoints.get(vtxCntr)[0] > maxX) {
                        aWarpedGate[0][vtxCntr] = maxXAxis;
                    }
                    if (aPreTransformedPoints.get(vtxCntr)[1] > maxY) {
                        aWarpedGate[1][vtxCntr] = maxYAxis;
                    }
                }
            }
        } else {
            // We need to move vertices to the plot axis otherwise the floodfill algorithm won't work in some cases
            if (aOriginalGate.getQuadSector().equals("LL")) {
                aWarpedGate[0][0] = minXAxis;
                aWarpedGate[0][3] = minXAxis;
                aWarpedGate[1][2] = minYAxis;
                aWarpedGate[1][3] = minYAxis;
            } else if (aOriginalGate.getQuadSector().equals("UL")) {
                aWarpedGate[0][0] = minXAxis;
                aWarpedGate[0][3] = minXAxis;
                aWarpedGate[1][0] = maxYAxis;
                aWarpedGate[1][1] = maxYAxis;
            } else if (aOriginalGate.getQuadSector().equals("LR")) {
                aWarpedGate[0][1] = maxXAxis;
                aWarpedGate[0][2] = maxXAxis;
                aWarpedGate[1][2] = minYAxis;
                aWarpedGate[1][3] = minYAxis;
            } else if (aOriginalGate.getQuadSector().equals("UR")) {
                aWarpedGate[0][1] = maxXAxis;
                aWarpedGate[0][2] = maxXAxis;
                aWarpedGate[1][0] = maxYAxis;
                aWarpedGate[1][1] = maxYAxis;
            }
        }
        return aWarpedGate;
    }

    /**
     * Collects, from each training sample's plot list, the first plot that matches the target
     * plot; samples with no match add nothing, so the result can be empty.
     */
    private List<PlotModel> gatherCandidateTrainPlots(PlotModel targetPlot,
                                                      List<List<PlotModel>> trainPlotsList) {
        // Compare target sample histogram to all training samples
        List<PlotModel> candidateTrainPlots = new ArrayList<PlotModel>();
        for (int trainFileCntr = 0; trainFileCntr < trainPlotsList.size(); trainFileCntr++) {
            PlotModel curTrainPlot = findMatchingPlotInList(targetPlot, trainPlotsList.get(trainFileCntr));
            if (curTrainPlot != null) {
                candidateTrainPlots.add(curTrainPlot);
            }
        }
        return candidateTrainPlots;
    }

    /**
     * Builds one plot list per training sample, in the order of the training IDs, after masking
     * events that fail the given thresholds. Each call also widens lims through
     * processTrainingData, so rebuilding with combined thresholds can only widen the shared
     * ranges.
     */
    private List<List<PlotModel>> createAllTrainPlots(HashMap<String, Double> aThreshList)
            throws Exception {
        List<List<PlotModel>> result = new ArrayList<List<PlotModel>>();
        for (int i = 0; i < aagOptions.getTrainSampleIDs().length; i++) {
            Sample curTrainSample;

            curTrainSample = aagOptions.getWorkspace().getSampleMgr()
                .findSampleForID(aagOptions.getTrainSampleIDs()[i]);

            int[] rootLabels = initializeRootLabels(curTrainSample);
            applyThresholdToLabels(curTrainSample, aThreshList, rootLabels);
            List<PlotModel> trainDataHistograms = processTrainingData(curTrainSample, rootLabels);
            result.add(trainDataHistograms);
        }
        return result;
    }

    /**
     * One entry per event of the sample node, all set to 1, so every event starts out selected.
     */
    private int[] initializeRootLabels(Sample aSample) {
        int[] rootLabels = new int[aSample.getSampleNode().getCount()];
        Arrays.fill(rootLabels, 1);
        return rootLabels;
    }

    /**
     * Reconciles trigger thresholds so training and target keep comparable events. The target is
     * masked in place through curParentLabels, and training is rebuilt when the target threshold
     * is higher. With global {FSC: 5000} and target (FSC, 8000), the training plots are rebuilt
     * with FSC at 8000. Target data with no threshold is masked by the global ones. Equal values,
     * or no thresholds on either side, leave everything unchanged. Rebuilding is impossible for
     * loaded training data, which only gets a warning.
     */
    private List<List<PlotModel>> matchThresholds(List<List<PlotModel>> trainDataHistograms, int[] curParentLabels, Pair<String, Double> targetThreshold, Sample curTargetSample) throws Exception {

        List<List<PlotModel>> trainDataHistograms_toUse = trainDataHistograms;
        // The & here only combines two booleans; both sides are cheap, so evaluating both changes
        // nothing.
        if ((globalThresholds.size() > 0) & (targetThreshold == null)) {
            applyThresholdToLabels(curTargetSample, globalThresholds, curParentLabels);
        } else if ((globalThresholds.size() == 0) & (targetThreshold != null)) {
            if (aagOptions.getTrainModelFileOption() == 2) {
                theMessagesList.addMessage(new Message(
                        "Warning: The orignal training data is not available, so we cannot" +
                                "change its threshold to match the target data file "
                                + curTargetSample.getName(),
                        "warning", "plot", curTargetSample.getName()));
            } else {
                // A serialization clone is a deep copy, so adding the target threshold leaves
                // globalThresholds untouched for later samples.
                HashMap<String, Double> combinedThresholds = SerializationUtils.clone(globalThresholds);
                addThresholdToList(targetThreshold, combinedThresholds);
                trainDataHistograms_toUse = createAllTrainPlots(combinedThresholds);
            }
        } else if ((globalThresholds.size() > 0) & (targetThreshold != null)) {
            if (globalThresholds.containsKey(targetThreshold.getKey())) {
                double matchingGlobalListValue = globalThresholds.get(targetThreshold.getKey());
                // A higher training threshold is imposed on the target; training stays as it is.
                if (matchingGlobalListValue > targetThreshold.getValue()) {
                    applyThresholdToLabels(curTargetSample, globalThresholds, curParentLabels);
                } else if (matchingGlobalListValue < targetThreshold.getValue()) {
                    if (aagOptions.getTrainModelFileOption() == 2) {
                        theMessagesList.addMessage(new Message(
                                "Warning: The orignal training data is not available, so we cannot" +
                                        "change its threshold to match the target data file "
                                        + curTargetSample.getName(),
                                "warning", "plot", curTargetSample.getName()));
                    } else {
                        HashMap<String, Double> combinedThresholds = SerializationUtils.clone(globalThresholds);
                        addThresholdToList(targetThreshold, combinedThresholds);
                        trainDataHistograms_toUse = createAllTrainPlots(combinedThresholds);
                    }
                    // With other threshold parameters besides the matching one, the target is
                    // still masked by the global set.
                    if (globalThresholds.size() > 1) {
                        applyThresholdToLabels(curTargetSample, globalThresholds, curParentLabels);
                    }
                }
            } else {
                if (aagOptions.getTrainModelFileOption() == 2) {
                    theMessagesList.addMessage(new Message(
                            "Warning: The original training data is not available, so we cannot" +
                                    "change its threshold to match the target data file "
                                    + curTargetSample.getName(),
                            "warning", "plot", curTargetSample.getName()));
                } else {
                    HashMap<String, Double> combinedThresholds = SerializationUtils.clone(globalThresholds);
                    addThresholdToList(targetThreshold, combinedThresholds);
                    trainDataHistograms_toUse = createAllTrainPlots(combinedThresholds);
                    applyThresholdToLabels(curTargetSample, globalThresholds, curParentLabels);
                }
            }
        }
        return trainDataHistograms_toUse;
    }

    /**
     * Looks up a population by its analysis path in another sample's tree, since the same node
     * object does not exist there.
     */
    private PopNode getPopNodeByPath(Sample aSample, PopNode aPopNode) {
        String curGatePath = aPopNode.getAnalysisPathString();
        return getPopNodeByPath(aSample, curGatePath);
    }

    /**
     * An empty path means the sample node itself. Otherwise a linear search over the sample's
     * gates returns the first path match, or null when none matches.
     */
    private PopNode getPopNodeByPath(Sample aSample, String aPathString) {
        if (aPathString.equals("")) {
            return aSample.getSampleNode();
        }
        List<PopNode> populations = aSample.getSampleNode().getAllGates();
        for (int pCntr = 0; pCntr < populations.size(); pCntr++) {
            if (populations.get(pCntr).getAnalysisPathString().equals(aPathString)) {
                return populations.get(pCntr);
            }
        }
        return null;
    }

    /**
     * Walks the tree depth-first, storing a label per event for each population. The root goes
     * under "Root", and only when the labels length equals the sample's event count. Other nodes
     * get their own events intersected with aRootLabels, keyed by their analysis path. With
     * aSkipLeafNodes set, nodes without child populations are neither stored nor descended, which
     * is enough for training because only parents are looked up.
     */
    private void getPopNodeSubTreeLabels(PopNode aPopNode, int[] aRootLabels,
                                         HashMap<String, int[]> popNodeLabels, boolean aSkipLeafNodes) {

        if ((getNumberOfChildPopNodes(aPopNode) < 1) & aSkipLeafNodes) { return; }

        if (aPopNode.getParentPop() == null) {
            if ((aRootLabels != null) && (aRootLabels.length == aPopNode.getSample().getSampleNode().getCount())) {
                popNodeLabels.put("Root", aRootLabels);
            } else {
                theMessagesList.addMessage(
                        new Message("Error in getPopNodeSubTreeLabels: aRootLabels was not initialized properly",
                                "error", "plot", "getPopNodeSubTreeLabels"));
            }
        } else {
            int[] curLabels = getPopNodeLabels(aPopNode, aRootLabels);
            // Map each node in the tree to a particular label pattern for the events
            // associated with the current gate.
            popNodeLabels.put(aPopNode.getAnalysisPathString(), curLabels);
        }
        int numChildren = aPopNode.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            // recurse into child populations only
            if (aPopNode.getChild(i) instanceof PopNode) {
                getPopNodeSubTreeLabels((PopNode) aPopNode.getChild(i), aRootLabels, popNodeLabels,
                        aSkipLeafNodes);
            }
        }
    }

    /**
     * Counts only population children, so a gate carrying only statistics counts as a leaf.
     */
    private int getNumberOfChildPopNodes(PopNode aPopNode) {
        int result = 0;
        for (int i = 0; i < aPopNode.getChildCount(); i++) {
            if (aPopNode.getChild(i) instanceof PopNode) {
                result++;
            }
        }
        return result;
    }

    /**
     * Turns each selected population into a gate model and groups gates into plots keyed by parent
     * path plus axis names. The first gate of a plot creates it from the parent's events; later
     * gates with the same key only join its gate list. Plots therefore appear in the order their
     * first gate was selected.
     */
    private List<PlotModel> processTrainingData(Sample aSample, int[] aRootLabels) throws Exception {

        // Generate all child populations
        HashMap<String, int[]> popNodeLabels = new HashMap<String, int[]>();
        getPopNodeSubTreeLabels(aSample.getSampleNode(), aRootLabels, popNodeLabels, true);

        List<PlotModel> result = new ArrayList<PlotModel>();
        for (int gateCntr = 0; gateCntr < selectedPopNodeList.size(); gateCntr++) {
            PopNode curGlobalPopNode = selectedPopNodeList.get(gateCntr).getKey();
            // True means the gate should be copied without adjusting.
            boolean copyWithoutAdjust = selectedPopNodeList.get(gateCntr).getValue();

            // A training sample without this path yields null, and the next dereference fails the
            // whole training phase.
            PopNode curSamplePopNode = getPopNodeByPath(aSample, curGlobalPopNode);

            // Get the statistic nodes for a gate from the selected node.
            List<StatInfo> curGateStats = createStatInfoList(curGlobalPopNode);


            // Generate gate info
            GateModel curGateInfo = createGateModelFromPopNode(curSamplePopNode, copyWithoutAdjust, curGateStats);

            String parentGatePathName;
            if (curSamplePopNode.getParentPop().getAnalysisPathString().equals("")) {
                parentGatePathName = "Root";
            } else {
                parentGatePathName = curSamplePopNode.getParentPop().getAnalysisPathString();
            }

            // Identify parameter axes
            String[] otherParamNames = getOtherParamNames(gateCntr);
            String curPlotName = PlotModel.getPlotName(parentGatePathName, curGateInfo.getxName(),
                    curGateInfo.getyName());

            // Identify histogram in histogram list.
            PlotModel existingHist = findMatchingPlotInList(result, curPlotName);
            // Events are not reloaded for an existing plot; its data came from the first gate's
            // parent, which is the same population.
            if (existingHist != null) {
                // Add gate to histogram
                existingHist.getGateList().add(curGateInfo);
            } else {

                // The parent has at least one child population, so it survived the leaf skip and
                // its labels are in the map.
                int[] curParentLabels = popNodeLabels.get(parentGatePathName);

                GParameter xParam = getGParam(curSamplePopNode, curGateInfo.getxName());
                GParameter yParam = getGParam(curSamplePopNode, curGateInfo.getyName());

                // Create data matrices
                double[][] trainDataMtx = getMtxData(curSamplePopNode, curParentLabels, curGateInfo.getxName(),
                        curGateInfo.getyName(), otherParamNames);

                // Remove data at the far edges of the plot since this can be flow cytometer noise
                trainDataMtx = removeEdgeData2D(trainDataMtx, xParam, yParam);

                // Get X,Y lims for plots
                updateLims(getScaledAxisRangeFromGParameter(xParam, false), curPlotName, curGateInfo.getxName());
                if (yParam != null){
                    updateLims(getScaledAxisRangeFromGParameter(yParam, false), curPlotName, curGateInfo.getyName());
                }

                boolean cropImages = false;
                double marginExtension = 25;
                if (cropImages) {
                    double xMin = Arrays.stream(trainDataMtx[0]).min().getAsDouble() - marginExtension;
                    double xMax = Arrays.stream(trainDataMtx[0]).max().getAsDouble() + marginExtension;
                    double yMin = Arrays.stream(trainDataMtx[1]).min().getAsDouble() - marginExtension;
                    double yMax = Arrays.stream(trainDataMtx[1]).max().getAsDouble() + marginExtension;
                    double[] xLims = { xMin, xMax };
                    double[] yLims = { yMin, yMax };
                    updateLims(xLims, curPlotName, curGateInfo.getxName());
                    updateLims(yLims, curPlotName, curGateInfo.getyName());
                }

                // Get other parameter axis lims
                if (otherParamNames != null) {
                    for (int paramCntr = 0; paramCntr < otherParamNames.length; paramCntr++) {
                        if (cropImages) {
                            double zMin = Arrays.stream(trainDataMtx[paramCntr + 2]).min().getAsDouble()
                                    - marginExtension;
                            double zMax = Arrays.stream(trainDataMtx[paramCntr + 2]).max().getAsDouble()
                                    + marginExtension;
                            double[] zLims = { zMin, zMax };
                            updateLims(zLims, curPlotName, otherParamNames[paramCntr]);
                        } else {
                            GParameter curParam = getGParam(curSamplePopNode, otherParamNames[paramCntr]);
                            double[] curExtraAxisLims = getScaledAxisRangeFromGParameter(
                                    curParam, false);
                            updateLims(curExtraAxisLims, curPlotName, otherParamNames[paramCntr]);
                        }
                    }
                }

                // Create histogram
                HashMap<String, double[]> curGateLims = lims.get(curPlotName);
                PlotModel curPlotModel = null;
                // A gate without a y parameter produces a 1-D plot from the x row only.
                if (yParam == null) {
                    curPlotModel = new PlotModel(trainDataMtx[0], parentGatePathName, aSample.getShortFilename(),
                            new ArrayList<GateModel>(), curGateInfo.getxName(),
                            curGateLims.get(curGateInfo.getxName()), NUM_DATA_BINS, aagOptions, theMessagesList);
                } else {
                    curPlotModel = new PlotModel(trainDataMtx, parentGatePathName, aSample.getShortFilename(),
                            new ArrayList<GateModel>(), curGateInfo.getxName(), curGateInfo.getyName(),
                            curGateLims.get(curGateInfo.getxName()), curGateLims.get(curGateInfo.getyName()),
                            NUM_DATA_BINS, aagOptions, theMessagesList);
                }

                // The gate is attached before the plot is stored, so the grouping lookup finds it
                // for later gates.
                curPlotModel.getGateList().add(curGateInfo);
                result.add(curPlotModel);

                // An empty training plot is still kept but reported as an error, since it cannot
                // be registered.
                if (curPlotModel.getSumNormalized() < 0.000000001) {
                    // if the training data maps to
                    // an empty histogram, then this is an error in the training data.
                    theMessagesList.addMessage(
                            new Message("There is not enough data in the train plot " + curPlotModel.getDescriptionString()
                                    + " in training sample " + curPlotModel.getSampleName(),
                                    "error", "plot", curPlotModel.getDescriptionString()));
                }

            }
        }
        return result;
    }

    /**
     * Builds a gate model named by the population's analysis path, with x and y parameter names,
     * coordinates, type, quadrant sector and label offset. doAdjust is the negation of the copy
     * flag.
     */
    private GateModel createGateModelFromPopNode(PopNode curPop, boolean aCopyWithoutAdjusting, List<StatInfo> statInfoList) {
        String curGatePath = curPop.getAnalysisPathString();
        String xParamName = getXParamName(curPop);
        String yParamName = getYParamName(curPop);
        double[][] gateCoords = GateCoordinateExtractor.getGateCoordsFromFJPopNode(curPop, true, theMessagesList);

        // Histogram gates keep only their x row; a new two-row array is built whose y row stays
        // zero, so later code can always index both rows.
        if (GateCoordinateExtractor.IsHistogram(curPop)) {
            double[][] tmp = new double[2][gateCoords[0].length];
            // copy x coords into tmp[0]
            System.arraycopy(gateCoords[0], 0, tmp[0], 0, gateCoords[0].length);
            gateCoords = tmp;
        }
        String gateType = GateCoordinateExtractor.getGateTypeFromFJPopNode(curPop, theMessagesList);
        String quadSector = GateCoordinateExtractor.findQuadSector(curPop);
        return new GateModel(curGatePath, xParamName, yParamName, gateCoords, gateType, quadSector, curPop.getGate().getAnnoOffset(), !aCopyWithoutAdjusting, statInfoList);
    }

    /**
     * When copying statistics is enabled, records each statistic child of the node by key name,
     * ancestor, parameter and percentile; otherwise it returns an empty list.
     */
    private List<StatInfo> createStatInfoList(PopNode aPopNode) {
        List<StatInfo> result = new ArrayList<StatInfo>();
        if (aagOptions.isCopyStatNodes()) {
            for (int sn = 0; sn < aPopNode.getChildren().size(); sn++) {
                if (aPopNode.getChildren().get(sn) instanceof StatisticNode) {
                    StatisticNode curSN = (StatisticNode) aPopNode.getChildren().get(sn);
                    result.add(new StatInfo(curSN.getStatKey().name(), curSN.getStat().getAncestor(), curSN.getParm(), curSN.getPercentile()));
                }
            }
        }
        return result;
    }

    /**
     * Recreates the recorded statistics under a new population, restoring each key by name; a name
     * that is not a StatKey constant makes valueOf throw.
     */
    private void addStatNodesToGate(GateModel aGate, PopNode aPopNode) {
        if (aagOptions.isCopyStatNodes()) {
            for (int i = 0; i < aGate.getStatsList().size(); i++) {
                StatKey sk = StatKey.valueOf(aGate.getStatsList().get(i).getStatKey());
                StatisticNode tmp = new StatisticNode(sk ,
                        aGate.getStatsList().get(i).getParam(),
                        aGate.getStatsList().get(i).getPercentile(),
                        aGate.getStatsList().get(i).getAncestor(), aagOptions.getWorkspace(), aPopNode);
                aPopNode.addChild(tmp);
                aPopNode.update();
            }
        }
    }

    /**
     * Returns the first plot in the list that matchesOtherPlot accepts, or null.
     */
    private PlotModel findMatchingPlotInList(PlotModel aPlotModel, List<PlotModel> aPlotList) {
        for (PlotModel curHistogram : aPlotList) {
            if (aPlotModel.matchesOtherPlot(curHistogram)) {
                return curHistogram;
            }
        }
        return null;
    }

    /**
     * Returns the first plot with exactly this name, or null; names combine the parent path and
     * axes.
     */
    private PlotModel findMatchingPlotInList(List<PlotModel> aPlotList, String aPlotName) {
        for (PlotModel curHistogram : aPlotList) {
            if (curHistogram.getPlotName().equals(aPlotName)) {
                return curHistogram;
            }
        }
        return null;
    }

    /**
     * Returns four gates, indexed by position in QuadrantNames. Quadrants already in the training
     * plot are copied; missing ones get names "Q1" to "Q4" and the source gate's axes. A sector
     * absent from QuadrantNames gives index -1 and throws. All four then get coordinates from the
     * group, either as its best centre point with type "quad", or as a sector polygon when the
     * gate type is not preserved.
     */
    private GateModel[] createQuadrantGatesArray(GateModel aQuadGate, AAGQuadGate quadGroup, List<GateModel> plotGateList) {

        GateModel[] quadGroupArray = new GateModel[4];

        // find the other quadrants
        for (int quadCntr = 0; quadCntr < plotGateList.size(); quadCntr++) {
            GateModel candidateQuadGate = plotGateList.get(quadCntr);
            if (candidateQuadGate.isQuad()) {
                int quadIdx = Arrays.asList(GateCoordinateExtractor.QuadrantNames)
                    .indexOf(candidateQuadGate.getQuadSector());
                quadGroupArray[quadIdx] = new GateModel(candidateQuadGate);
            }
        }

        // model all quads as adjusted quads
        for (int quadCntr = 0; quadCntr < quadGroupArray.length; quadCntr++) {
            if (quadGroupArray[quadCntr] == null) {
                quadGroupArray[quadCntr] = new GateModel("Q" + (quadCntr + 1), aQuadGate.getxName(),
                        aQuadGate.getyName(), (double[][]) null, "quad", GateCoordinateExtractor.QuadrantNames[quadCntr], aQuadGate.getLabelPosition(), aQuadGate.isDoAdjust(), null);
            }
            if (aagOptions.isPreserveGateType()) {
                double[] estimatedQuadCenter = quadGroup.calculateBestCenterPoint();
                quadGroupArray[quadCntr].setCoords(new double[][] { { estimatedQuadCenter[0] }, { estimatedQuadCenter[1] } });
                quadGroupArray[quadCntr].setGateType("quad");
            } else {
                // else case: Implement quad polygon gates
                double[][] quadSectorCoords = quadGroup.CreateQuadrentPolygon(quadGroupArray[quadCntr].getQuadSector()).getAs2DArray();
                quadGroupArray[quadCntr].setCoords(quadSectorCoords);
                quadGroupArray[quadCntr].setGateType("polygon");
            }
        }
        return quadGroupArray;
    }

    /**
     * Name of the gate's first parameter; used as the plot's x axis.
     */
    private String getXParamName(PopNode aPopNode) {
        String result = aPopNode.getGate().getPrimaryParameterName();
        return result;
    }

    /**
     * Name of the gate's second parameter; addGateToFJ treats a null here as a histogram.
     */
    private String getYParamName(PopNode aPopNode) {
        String result = aPopNode.getGate().getSecondaryParameterName();
        return result;
    }

    /**
     * Resolves the extra parameter indices chosen for selection gateCntr into names, using the
     * sample selected in the options. Returns null rather than an empty array so getMtxData takes
     * the two-dimensional path.
     */
    private String[] getOtherParamNames(int gateCntr) {
        List<Integer> paramList = aagOptions.getPopulationCBTree()
                .getAdditionalParameterSelections().get(gateCntr);
        if (paramList.size() > 0) {
            String[] result = new String[paramList.size()];
            for (int i = 0; i < paramList.size(); i++) {
                int paramIndex = paramList.get(i);
                Sample trainSample;

                trainSample = aagOptions.getWorkspace().getSampleMgr()
                    .findSampleForID(aagOptions.getSelectedSampleID());

                result[i] = trainSample.getParameter(paramIndex).getName();
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Reads the THRESHOLD keyword, or the FCS $TR keyword, strips brackets, braces and
     * parentheses, and splits at commas: "(FSC,5000)" becomes ("FSC", 5000.0). A value with no
     * comma or a non-numeric second field throws. Returns null when neither keyword exists.
     */
    private Pair<String, Double> getThreshold(Sample aSample) {
        String trainThreshString = aSample.getKey("THRESHOLD");
        if (trainThreshString == null) {
            // fall back to the $TR keyword
            trainThreshString = aSample.getKey("$TR");
        }
        if (trainThreshString != null) {
            trainThreshString = trainThreshString.replaceAll("[()\\{\\}\\[\\]]", "");
            String[] tmp = trainThreshString.split(",");
            return Pair.of(tmp[0], Double.parseDouble(tmp[1]));
        }
        return null;
    }

    /**
     * Widens the stored range in place. With [10, 200] stored and [0, 180] given, the result is
     * [0, 200]. The first range for a parameter is stored as the given array itself.
     */
    private void updateLims(double[] aNewLims, String aHistName, String aParamName) {
        HashMap<String, double[]> histLimsToUpdate = lims.get(aHistName);
        if (histLimsToUpdate == null) {
            HashMap<String, double[]> newLimsSet = new HashMap<String, double[]>();
            newLimsSet.put(aParamName, aNewLims);
            lims.put(aHistName, newLimsSet);
        } else {
            double[] oldLims = histLimsToUpdate.get(aParamName);
            if (oldLims == null) {
                histLimsToUpdate.put(aParamName, aNewLims);
            } else {
                if (aNewLims[0] < histLimsToUpdate.get(aParamName)[0]) {
                    histLimsToUpdate.get(aParamName)[0] = aNewLims[0];
                }
                if (aNewLims[1] > histLimsToUpdate.get(aParamName)[1]) {
                    histLimsToUpdate.get(aParamName)[1] = aNewLims[1];
                }
            }
        }
    }

    /**
     * Merges the thresholds of all training samples, keeping the highest value per parameter;
     * samples without a threshold keyword add nothing.
     */
    private void gatherTrainDataThresholds() {
        // Input: trainSampleList
        // Output: globalThresholds

        globalThresholds = new HashMap<String, Double>();
        Pair<String, Double> curThreshold;
        for (int i = 0; i < aagOptions.getTrainSampleIDs().length; i++) {
            Sample curTrainSample;

            curTrainSample = aagOptions.getWorkspace().getSampleMgr()
                .findSampleForID(aagOptions.getTrainSampleIDs()[i]);

            curThreshold = getThreshold(curTrainSample);
            if (curThreshold != null) {
                addThresholdToList(curThreshold, globalThresholds);
            }
        }
    }

    /**
     * Keeps the larger value per parameter. With {FSC: 5000}, adding (FSC, 4000) changes nothing,
     * while (SSC, 300) is added as a new entry. Callers pass non-null thresholds.
     */
    private void addThresholdToList(Pair<String, Double> aNewThreshold, HashMap<String, Double> aListToModify) {
        if ((aListToModify.size() == 0) & (aNewThreshold != null)) {
            aListToModify.put(aNewThreshold.getKey(), aNewThreshold.getValue());
        } else {
            boolean wasFound = false;
            for (String pName : aListToModify.keySet()) {
                if (pName.equals(aNewThreshold.getKey())) {
                    if (aNewThreshold.getValue() > aListToModify.get(pName)) {
                        aListToModify.replace(pName, aNewThreshold.getValue());
                    }
                    wasFound = true;
                    break;
                }
            }
            if (!wasFound) {
                aListToModify.put(aNewThreshold.getKey(), aNewThreshold.getValue());
            }
        }
    }

    /**
     * Zeroes in place every label whose event is not strictly above the threshold for some
     * parameter, reading the "-A" form of the name, so a key "FSC" reads FSC-A raw values. With
     * FSC at 5000, an event at 5000 is dropped and one at 5001 is kept if it passes every other
     * parameter. A length mismatch only adds an error; an empty threshold map leaves labels
     * untouched.
     */
    private void applyThresholdToLabels(Sample aSample, HashMap<String, Double> aThreshList,
                                        int[] aResultLabels) {
        int numCells = aSample.getSampleNode().getCount();
        if (aResultLabels.length != numCells) {
            theMessagesList.addMessage(new Message(
                    "Error: aResultLabels must have length equal to the number of total cells.",
                    "error", "plot", aSample.getShortFilename()));
            return;
        }
        int numThreshParams = aThreshList.size();
        if (numThreshParams < 1) {
            return;
        }
        boolean[][] paramLabels = new boolean[numThreshParams][numCells];
        List<String> paramNames = new ArrayList<String>(aThreshList.keySet());

        for (int paramCntr = 0; paramCntr < numThreshParams; paramCntr++) {
            GParameter threshParam = getGParam(aSample.getSampleNode(), paramNames.get(paramCntr) + "-A");
            double[] curParameterData = getColumnData(aSample.getSampleNode(), threshParam, false);
            double curThresholdValue = aThreshList.get(paramNames.get(paramCntr));

            for (int i = 0; i < numCells; i++) {
                // mark events above the threshold
                paramLabels[paramCntr][i] = curParameterData[i] > curThresholdValue;
            }
        }
        for (int i = 0; i < numCells; i++) {
            // Events already at 0 stay 0; masking can only remove events, never add them back.
            if (aResultLabels[i] != 0) {
                for (int pCntr = 0; pCntr < numThreshParams; pCntr++) {
                    if (!paramLabels[pCntr][i]) {
                        aResultLabels[i] = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the sample's parameter of that name; callers treat null as missing.
     */
    GParameter getGParam(PopNode aPopNode, String aParamName) {
        return aPopNode.getSample().getParameter(aParamName);
    }

    /**
     * Builds a single row of scaled values for labeled events; the preallocated row is replaced by
     * the shorter array that getColumnData returns.
     */
    private double[][] getXData(PopNode aPopNode, int[] aClassMembershipLabels, String aParamNameX) {
        double[][] result = new double[1][aClassMembershipLabels.length];
        result[0] = getColumnData(aPopNode, getGParam(aPopNode, aParamNameX), aClassMembershipLabels, true);
        return result;
    }

    /**
     * Same as getXData, with rows for x and y in that order.
     */
    private double[][] getXYData(PopNode aPopNode, int[] aClassMembershipLabels, String aParamNameX, String aParamNameY) {
        double[][] result = new double[2][aClassMembershipLabels.length];
        result[0] = getColumnData(aPopNode, getGParam(aPopNode, aParamNameX), aClassMembershipLabels, true);
        result[1] = getColumnData(aPopNode, getGParam(aPopNode, aParamNameY), aClassMembershipLabels, true);
        return result;
    }

    /**
     * Rows are x, y and then each extra parameter in order, so extra parameter i sits in row i +
     * 2.
     */
    private double[][] getNDData(PopNode aPopNode, int[] aClassMembershipLabels, String aParamNameX, String aParamNameY, String[] aOtherParamNames) {
        double[][] result = new double[2 + aOtherParamNames.length][aClassMembershipLabels.length];
        result[0] = getColumnData(aPopNode, getGParam(aPopNode,aParamNameX), aClassMembershipLabels, true);
        result[1] = getColumnData(aPopNode, getGParam(aPopNode,aParamNameY), aClassMembershipLabels, true);
        for (int i = 0; i < aOtherParamNames.length; i++) {
            result[i + 2] = getColumnData(aPopNode, getGParam(aPopNode, aOtherParamNames[i]),
                    aClassMembershipLabels, true);
        }
        return result;
    }

    /**
     * A null y name gives 1-D data; otherwise null extras give x and y, and extras give the N-D
     * matrix.
     */
    private double[][] getMtxData(PopNode aPopNode, int[] aClassMembershipLabels, String aParamNameX, String aParamNameY, String[] aOtherParamNames) {

        // Depending on the dimensions of the plot, create a matrix of data that
        // includes only the subset of data associated with the current gate.

        if (aParamNameX != null & aParamNameY == null) {
            return getXData(aPopNode, aClassMembershipLabels, aParamNameX);
        } else if (aOtherParamNames == null) {
            return getXYData(aPopNode, aClassMembershipLabels, aParamNameX, aParamNameY);
        } else {
            return getNDData(aPopNode, aClassMembershipLabels, aParamNameX, aParamNameY, aOtherParamNames);
        }
    }

    /**
     * Keeps events strictly inside one channel of each axis end: for a range [0, 1024], only
     * values above 1 and below 1023 are kept. The y test applies only when a y parameter exists;
     * otherwise the x test is reused. All rows, extra ones included, are filtered by the same
     * events so columns stay aligned. Fewer than two events are returned unchanged.
     */
    private double[][] removeEdgeData2D(double[][] aData, GParameter aXParam, GParameter aYParam) {

        if (aData[0].length < 2) {
            return aData;
        }

        /*
         * Remove data at the edges of the axis range since this is frequently events from a
         * flow cytometer ("noise" events).
         */
        int newLength = 0;

        double[] xLim = getScaledAxisRangeFromGParameter(aXParam, false);
        boolean[] xInRange = getIndexesofDataInRange(aData[0], xLim[0] + 1, xLim[1] - 1);

        boolean[] yInRange;
        if (aYParam != null) {
            double[] yLim = getScaledAxisRangeFromGParameter(aYParam, false);
            yInRange = getIndexesofDataInRange(aData[1], yLim[0] + 1, yLim[1] - 1);
        } else {
            yInRange = xInRange;
        }

        for (int i = 0; i < xInRange.length; i++) {
            if (xInRange[i] & yInRange[i]) {
                newLength++;
            }
        }

        // Counted first so the result arrays can be allocated at their final length.
        double[][] result = new double[aData.length][newLength];
        int idx = 0;
        for (int i = 0; i < xInRange.length; i++) {
            if (xInRange[i] & yInRange[i]) {
                for (int j = 0; j < aData.length; j++) {
                    result[j][idx] = aData[j][i];
                }
                idx++;
            }
        }
        return result;
    }

    /**
     * One-dimensional form of removeEdgeData2D with the same strict one-channel margins.
     */
    private double[] removeEdgeData(double[] aData, GParameter aParam) {

        // Remove data at the edges of the axis range since this is frequently events from a
        // flow cytometer ("noise" events).
        double[] lim = getScaledAxisRangeFromGParameter(aParam, false);
        boolean[] xInRange = getIndexesofDataInRange(aData, lim[0] + 1, lim[1] - 1);

        int newLength = 0;
        for (int i = 0; i < xInRange.length; i++) {
            if (xInRange[i]) {
                newLength++;
            }
        }

        double[] result = new double[newLength];
        int idx = 0;
        for (int i = 0; i < xInRange.length; i++) {
            if (xInRange[i]) {
                result[idx] = aData[i];
                idx++;
            }
        }
        return result;
    }

    /**
     * For each of the six scatter parameters present, works on scaled values and sets a lower
     * bound one unit below the smallest value and an upper bound 40.96 below the largest. Labels
     * of events at or outside either bound are zeroed in place. Missing parameters are skipped.
     */
    private void deselectSaturatedScatterInLabels(PopNode aPopNode, int[] aExistingLabels) {
        // deselect events at the minimum or near the maximum of each scatter parameter
        String[] paramNames = {"FSC-A", "FSC-H", "FSC-W", "SSC-A", "SSC-H", "SSC-W"};
        for (int i = 0; i < paramNames.length; i++) {
            GParameter curParam = getGParam(aPopNode, paramNames[i]);
            if (curParam != null) {
                double[] curColumnData = getColumnData(aPopNode, curParam, true);
                double numBinsToRemove = NUM_FENSAZA_BINS * SATURATED_MARGIN;
                double minThresh = Arrays.stream(curColumnData).min().getAsDouble() - 1;
                double maxThresh = Arrays.stream(curColumnData).max().getAsDouble() - numBinsToRemove;
                deselectOutOfRangeData(curColumnData, aExistingLabels, minThresh, maxThresh);
            }
        }
    }

    /**
     * Zeroes in place each nonzero label whose value is at or below the minimum or at or above the
     * maximum; a length mismatch is reported and the loop still runs over the labels.
     */
    private void deselectOutOfRangeData(double[] aData, int[] aLabels, double aMinThreshold, double aMaxThreshold) {
        // Helper function for deselectSaturatedScatterInLabels.
        // Drops events to have a label of 0 when they are out of range.

        if (aLabels.length != aData.length) {
            theMessagesList.addMessage(
                    new Message("The function deselectOutOfRangeData was not called properly. This is a bug.", "error",
                            "plot", "deselectOutOfRangeData"));
        }

        for (int i = 0; i < aLabels.length; i++) {
            if ((aLabels[i] != 0) && ((aData[i] <= aMinThreshold) || (aData[i] >= aMaxThreshold))) {
                aLabels[i] = 0;
            }
        }
    }

    /**
     * Both bounds are strict, so values equal to aMin or aMax come out false.
     */
    private boolean[] getIndexesofDataInRange(double[] aArray, double aMin, double aMax) {
        // Find the indexes of data within a specified range
        boolean[] result = new boolean[aArray.length];
        for (int i = 0; i < aArray.length; i++) {
            if ((aArray[i] > aMin) & (aArray[i] < aMax)) {
                result[i] = true;
            } else {
                result[i] = false;
            }
        }
        return result;
    }

    /**
     * Returns values only where the label is exactly 1, sized by the label sum, so labels must be
     * 0 or 1. With labels [1, 0, 1] and data [a, b, c], the result is [a, c], converted to
     * channels when aScaleData is set. The labels must cover every value read from the sample
     * node.
     */
    private double[] getColumnData(PopNode aPopNode, GParameter aGParam,
                                   int[] aClassMembershipLabels, boolean aScaleData) {
        double[] colData = getColumnDataFromFJ(aPopNode, aGParam);

        Transform colTransform = aGParam.getTransform();
        double[] result = new double[Arrays.stream(aClassMembershipLabels).sum()];

        int curCellIdx = 0;
        for (int i = 0; i < colData.length; i++) {
            if (aClassMembershipLabels[i] == 1) {
                if (aScaleData) {
                    result[curCellIdx] = colTransform.scaleToChannel(colData[i]);
                } else {
                    result[curCellIdx] = colData[i];
                }
                curCellIdx++;
            }
        }

        return result;
    }

    /**
     * Returns values for every event of the sample node; when scaling, it overwrites the entries
     * of the array obtained from the parameter.
     */
    private double[] getColumnData(PopNode aPopNode, GParameter aGParam, boolean aScaleData) {

        double[] colData = getColumnDataFromFJ(aPopNode, aGParam);
        if (aScaleData) {
            Transform colTransform = aGParam.getTransform();

            for (int i = 0; i < colData.length; i++) {
                colData[i] = colTransform.scaleToChannel(colData[i]);
            }
        }
        return colData;
    }

    /**
     * Reads the parameter for the whole sample node, not only the population. When fewer values
     * than events come back, the same request is made once more.
     */
    private double[] getColumnDataFromFJ(PopNode aPopNode, GParameter aGParam) {
        double[] colData = aGParam.getParameterData(aPopNode.getSampleNode(), false);
        if (colData.length < aPopNode.getSampleNode().getCount()) {
            colData = aGParam.getParameterData(aPopNode.getSampleNode(), false);
        }
        return colData;
    }

    /**
     * Converts the parameter's min and max to channels. With the extension flag, 10 percent of the
     * width is added on each side, so [0, 1000] becomes [-100, 1100].
     */
    private double[] getScaledAxisRangeFromGParameter(GParameter aParam, Boolean aAddExtension) {
        Transform colTransform = aParam.getTransform();
        double[] result = new double[2];
        result[0] = colTransform.scaleToChannel(aParam.getMin());
        result[1] = colTransform.scaleToChannel(aParam.getMax());
        if (aAddExtension) {
            double extension = (result[1] - result[0]) * .10;
            result[0] -= extension;
            result[1] += extension;
        }
        return result;
    }

    private PopNode addGateToFJ(GateModel aGateInfo, PopNode aParentPopNode, boolean aCoordsAreScaled) {

        // Coordinates in plot units are converted back to data units first; aGateInfo's
        // coordinates are overwritten with the unscaled values.
        if (aCoordsAreScaled) {
            aGateInfo.setCoords(GateCoordinateExtractor.unscalePoints(aGateInfo.getCoords(), aParentPopNode,
                    aGateInfo.getxName(), aGateInfo.getyName()));
        }

        Gate newGate = GateCoordinateExtractor.createFJGateFromGateInfo(aGateInfo, aParentPopNode, theMessagesList);

        // A gate without a second parameter is shown as a histogram; any other gate gets a
        // pseudocolor plot.
        Boolean isHist = newGate.getSecondaryParameterName() == null; // histogram conditional
        DisplayType type = isHist ? DisplayType.Histogram : DisplayType.Pseudocolor;

        GraphSpec newSpec = new GraphSpec(newGate.getPrimaryParameterName(), newGate.getSecondaryParameterName(), type);

        // The parent's graph spec is switched to this gate's axes so the parent shows the plot the
        // gate was drawn on.
        aParentPopNode.setGraphSpec(newSpec);
        String newPopName = aGateInfo.getShortGateName();
        PopNode curNewPopNode = new PopNode(newPopName, newGate, newSpec, aagOptions.getWorkspace(),
                aParentPopNode.getSample());

        // The node is attached to the tree before statistics are added and before the update, so
        // both act on a placed node.
        aParentPopNode.addAnalysisNode(curNewPopNode);

        addStatNodesToGate(aGateInfo, curNewPopNode);

        curNewPopNode.update();

        return curNewPopNode;
    }

    /**
     * Event numbers arrive as doubles; flooring turns them into integer indices.
     */
    private static DoubleToIntFunction toInt = d -> (int) Math.floor(d);

    /**
     * Reads the 1-based event numbers of the population and builds a 0/1 label over all events of
     * the sample. With event numbers [2, 5] and 6 events, the result is [0, 1, 0, 0, 1, 0]. With
     * additional labels [1, 1, 1, 1, 0, 1], only event 2 stays, giving [0, 1, 0, 0, 0, 0].
     */
    private int[] getPopNodeLabels(PopNode aPopNode, int[] aAdditionalLabels) {
        Sample sample = aPopNode.getSample();
        GParameter eventParam = sample.getEventParameter();
        int[] eIDs =  Arrays.stream(eventParam.getParameterData(aPopNode, false)) .mapToInt(toInt) .toArray();

        int total = sample.getTotal();
        int[] result = new int[total];

        // get labels, running from 1-total cells with zeroes everywhere except indices in eIDs
        if (aAdditionalLabels == null) {
            for (int i = 0; i < eIDs.length; i++) {
                result[eIDs[i] - 1] = 1;
            }
        } else {
            for (int i = 0; i < eIDs.length; i++) {
                int curEventIdx = eIDs[i] - 1;
                if (aAdditionalLabels[curEventIdx] > 0) {
                    result[curEventIdx] = 1;
                }
            }
        }
        return result;
    }

    private void saveTransformErrorsAsCSV() {

        // Writes only when the error-output option is on; a header line is followed by one line
        // per recorded error.
        if (!aagOptions.isSaveErrorOutputFile()) {
            return;
        }
        // Save output data as CSV for visual inspection
        try {
            FileWriter csvWriter = new FileWriter(TEST_OUTPUT_DIRECTORY + "transformation-errors.csv");
            csvWriter.append(transformErrors.getColumnHeader() + "\n");
            List<TransformError> errList = transformErrors.theList;
            for (int i = 0; i < errList.size(); i++) {
                csvWriter.append(errList.get(i).getRowString());
                csvWriter.append("\n");
            }
            csvWriter.flush();
            csvWriter.close();
        } catch (Exception e) {
            // Write failures become an error message naming the target file instead of stopping
            // the run.
            theMessagesList.addMessage(new Message("Could not write error file: " + e.getMessage(), "error", "file",
                    TEST_OUTPUT_DIRECTORY + "transformation-errors.csv"));
        }
    }


    /**
     * Writes each value followed by the delimiter, including after the last one, into the options'
     * debug folder; newline gives one value per line, comma gives a single row.
     */
    private void saveArrayCSV(double[] aData, String aFileName, boolean saveAsColumn) {
        // Save output data as CSV for visual inspection
        try {
            FileWriter csvWriter = new FileWriter(aagOptions.debugOutputFolder + aFileName);
            String delimiter;
            if (saveAsColumn) {
                delimiter = "\n";
            } else {
                delimiter = ",";
            }
            for (int i = 0; i < aData.length; i++) {
                csvWriter.append(String.valueOf(aData[i]));
                csvWriter.append(delimiter);
            }
            csvWriter.flush();
            csvWriter.close();
        } catch (Exception e) {
            theMessagesList.addMessage(new Message("Could not write csv file: " + e.getMessage(), "error", "file",
                    aagOptions.debugOutputFolder + aFileName));
        }
    }

    /**
     * Same layout as the numeric form, but writes under TEST_OUTPUT_DIRECTORY.
     */
    private void saveArrayCSV(String[] aData, String aFileName, boolean saveAsColumn) {
        // Save output data as CSV for visual inspection
        try {
            FileWriter csvWriter = new FileWriter(TEST_OUTPUT_DIRECTORY + aFileName);
            String delimiter;
            if (saveAsColumn) {
                delimiter = "\n";
            } else {
                delimiter = ",";
            }
            for (int i = 0; i < aData.length; i++) {
                csvWriter.append(aData[i]);
                csvWriter.append(delimiter);
            }
            csvWriter.flush();
            csvWriter.close();
        } catch (Exception e) {
            theMessagesList.addMessage(new Message("Could not write csv file: " + e.getMessage(), "error", "file",
                    TEST_OUTPUT_DIRECTORY + aFileName));
        }
    }

    private void saveArrayCSV(double[] aData, String aFileName, int aNumBins, boolean is1D) {
        is1D = false;
        if (is1D) {
            saveArrayCSV(Arrays.copyOfRange(aData, 0, aNumBins), aFileName, false);
        } else {

            // Refolds a flat image of aNumBins squared values into a grid, scaling each value by
            // 255. Index i goes to row i / aNumBins and column i % aNumBins and is stored
            // transposed. With 256 bins, i = 258 lands in reshapedData[2][1]. aData must not
            // exceed aNumBins squared entries.
            double[][] reshapedData = new double[aNumBins][aNumBins];
            for (int i = 0; i < aData.length; i++) {
                int rowIdx = (int) Math.floor(i / aNumBins);
                int colIdx = i % aNumBins;
                reshapedData[colIdx][rowIdx] = (double) aData[i] * 255;
            }
            saveArrayCSV(reshapedData, aFileName);
        }
    }

    /**
     * Writes one line per outer array entry, with commas only between values, into the options'
     * debug folder.
     */
    private void saveArrayCSV(double[][] aData, String aFileName) {
        // Save output data as CSV for visual inspection
        try {
            FileWriter csvWriter = new FileWriter(aagOptions.debugOutputFolder + aFileName);

            for (int i = 0; i < aData.length; i++) {
                for (int j = 0; j < aData[i].length; j++) {
                    if (j > 0) {
                        csvWriter.append(",");
                    }
                    csvWriter.append(String.valueOf(aData[i][j]));
                }
                csvWriter.append("\n");
            }
            csvWriter.flush();
            csvWriter.close();
        } catch (Exception e) {
            theMessagesList.addMessage(new Message("Could not write csv file: " + e.getMessage(), "error", "file",
                    aagOptions.debugOutputFolder + aFileName));
        }
    }

}
