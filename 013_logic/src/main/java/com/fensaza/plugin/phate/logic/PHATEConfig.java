/*
 * Keeps two static lists of column-name patterns, most ending in ".*" to match any suffix.
 */
package com.fensaza.plugin.phate.logic;

import java.util.Arrays;
import java.util.List;

public class PHATEConfig {
    /**
     * Arrays.asList yields a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static List<String> forbiddenColumns = Arrays.asList("SampleID.*", "void.*", "X-shift.*", "Time.*", "Event #.*", "EventNumber.*", "tSNE.*", "UMAP.*", "FlowSOM.*", "EmbedSOM.*", "Phenograph.*", "FlowClean.*", "flowClean.*", "flowAI.*", "FlowAI.*", "FItSNE.*", "genes_expressed.*", "library_size.*", "DownsampleDP.*", "PHATE.*");
    /**
     * Unlike the other entries, "Time" carries no ".*" suffix.
     */
    public static List<String> forbiddenCategoricalColumns = Arrays.asList("void.*", "Event #.*", "EventNumber.*", "tSNE.*", "UMAP.*", "TriMap.*", "EmbedSOM_.*", "genes_expressed.*", "library_size.*", "DownsampleDP.*", "PaCMAP.*", "Comp-.*", "FJComp-.*", "SampleID.*", "FlowSOM.*", "Phenograph.*", "X-shift.*", "FSC-.*", "SSC-.*", "PHATE.*", "Time");
}
