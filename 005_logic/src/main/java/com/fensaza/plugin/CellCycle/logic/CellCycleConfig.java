/*
 * Keeps two lists of regular-expression patterns for column names that must be kept out of
 * selection. One list covers general column choice and the other covers categorical columns, and
 * the two lists differ in their entries.
 */
package com.fensaza.plugin.CellCycle.logic;

import java.util.Arrays;
import java.util.List;

public class CellCycleConfig {
    // this is the list of Regex for column names that user cannot select as columns
    public static List<String> forbiddenColumns = Arrays.asList(
            "SampleID.*", 
            "void.*", 
            "X-shift.*", 
            "Time.*", "Event #.*", "EventNumber.*", 
            "tSNE.*", "CellCycle.*", 
            "FlowSOM.*", "EmbedSOM.*", "ES.*", "Phenograph.*", "FlowClean.*", 
            "flowClean.*", "flowAI.*", 
            "FlowAI.*", "FItSNE.*", "genes_expressed.*", "library_size.*", 
            "DownsampleDP.*", "PaCMAP.*", 
            "Supervised.*", "TrackSOM.*", "sSingletSeeker.*", "ES.*");
    /**
     * Patterns that categorical column selection must exclude. Unlike the list above, "Time" has
     * no ".*" suffix, so as a whole-string pattern it matches only the exact name Time.
     */
    public static List<String> forbiddenCategoricalColumns = Arrays.asList(
        "void.*", "Event #.*", "EventNumber.*", "tSNE.*", "CellCycle.*", 
        "TriMap.*", "EmbedSOM_.*", "genes_expressed.*",
        "library_size.*", "DownsampleDP.*", "PaCMAP.*",
        "Comp-.*", "FJComp-.*", "SampleID.*", "FSC-.*", "SSC-.*",
        "PHATE.*", "Time", "MNN.*",
        "PeacoQC.*", "sSingletSeeker.*", "ES.*", "EmbedSOM.*"
        );
}
