package com.fensaza.plugin.elastigate;

import com.selnolia.auto_adjust_gates.PlotModel;

import java.util.HashMap;
import java.util.List;

/**
 * Has no no-arg constructor; Jackson builds it through TrainDatasetDeserializer, which expects the
 * keys trainDataHistograms, lims and globalThresholds.
 */
public class TrainDataset {
    /**
     * Data used to train/test model
     */
    List<List<PlotModel>> trainDataHistograms;

    /**
     * The lims used to plot each histogram.
     * Outer hashMap Key is histName
     * Inner hashMap Key is paramName
     */
    HashMap<String, HashMap<String, double[]>> lims;

    /**
     * Global thresholds, keyed by name.
     */
    HashMap<String, Double> globalThresholds;

    /**
     * @param trainDataHistograms Data used to train/test model
     * @param lims                The lims used to plot each histogram
     * @param globalThresholds    Thresholds for each parameter
     */
    public TrainDataset(
            List<List<PlotModel>> trainDataHistograms,
            HashMap<String, HashMap<String, double[]>> lims,
            HashMap<String, Double> globalThresholds
    ) {
        // The constructor and setters keep the given collections by reference, and getters return
        // them as is, so later changes show through both ways.
        this.trainDataHistograms = trainDataHistograms;
        this.lims = lims;
        this.globalThresholds = globalThresholds;
    }

    public List<List<PlotModel>> getTrainDataHistograms() {
        return trainDataHistograms;
    }

    public void setTrainDataHistograms(List<List<PlotModel>> aListOfHists) {
        trainDataHistograms = aListOfHists;
    }

    /**
     * Each double[] holds the first two values the deserializer read for that parameter.
     */
    public HashMap<String, HashMap<String, double[]>> getLims() {
        return lims;
    }

    public void setLims(HashMap<String, HashMap<String, double[]>> aLims) {
        lims = aLims;
    }

    public HashMap<String, Double> getGlobalThresholds() {
        return globalThresholds;
    }

    public void setGlobalThresholds(HashMap<String, Double> aThresholds) {
        globalThresholds = aThresholds;
    }
}
