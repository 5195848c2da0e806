package com.fensaza.plugin.flowsom.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Columns never offered for FlowSOM clustering. Each entry is a case-sensitive regular expression
 * matched against the whole long name, so the trailing ".*" matches any suffix, for example
 * "FlowSOM.Ungated.AB12" for "FlowSOM.*".
 */
public class paramSelectorConfig {
    // selection rules
    public static List<String> forbiddenColumns = Arrays.asList("SampleID.*", "void.*", "X-shift.*", "Time.*", "Event #.*",
            "EventNumber.*", "tSNE.*", "UMAP.*", "FlowSOM.*", "EmbedSOM.*", "Phenograph.*", "FlowClean.*", "flowClean.*",
            "flowAI.*", "FlowAI.*", "FItSNE.*", "genes_expressed.*", "library_size.*", "DownsampleDP.*", "PaCMAP.*",
            "TriMap.*", "PHATE.*", "TrackSOM.*", "Supervised.*");
}
