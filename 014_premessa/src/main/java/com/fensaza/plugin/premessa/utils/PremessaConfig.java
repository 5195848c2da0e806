/*
 * Holds one shared list of column-name patterns, each a prefix followed by ".*".
 */
package com.fensaza.plugin.premessa.utils;

import java.util.Arrays;
import java.util.List;

public class PremessaConfig {

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException; with String.matches, "tSNE.*" accepts tSNE1.
     */
    public static List<String> forbiddenColumns = Arrays.asList(
            "SampleID.*", "void.*", "X-shift.*", "Event #.*",
            "EventNumber.*", "tSNE.*", "UMAP.*", "FlowSOM.*",
            "EmbedSOM.*", "Phenograph.*", "FlowClean.*",
            "flowClean.*", "flowAI.*", "FlowAI.*", "FItSNE.*",
            "genes_expressed.*", "library_size.*", "DownsampleDP.*",
            "PaCMAP.*", "TriMap.*");
}
