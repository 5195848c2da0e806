/*
 * Holds one shared static list of column-name patterns, each ending in ".*", that the selection
 * rules exclude. Arrays.asList gives a list with a fixed size, but the field itself can be
 * reassigned.
 */
package com.fensaza.plugin.pacmap.logic;

import java.util.Arrays;
import java.util.List;

public class PaCMAPConfig {
    // selection rules
    public static List<String> forbiddenColumns = Arrays.asList("SampleID.*", "void.*", "X-shift.*", "Time.*", "Event #.*", "EventNumber.*",
            "tSNE.*", "UMAP.*", "FlowSOM.*", "EmbedSOM.*", "Phenograph.*", "FlowClean.*", "flowClean.*",
            "flowAI.*", "FlowAI.*", "FItSNE.*", "genes_expressed.*", "library_size.*",
            "DownsampleDP.*");
}
