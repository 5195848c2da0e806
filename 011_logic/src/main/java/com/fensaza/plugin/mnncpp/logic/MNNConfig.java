package com.fensaza.plugin.mnncpp.logic;

import java.util.Arrays;
import java.util.List;

/**
 * Regular-expression patterns for parameter names. Matched against a whole name, a pattern ending
 * in ".*" covers every name starting with that prefix. The bare "Time" in the second list covers
 * only that exact name.
 */
public class MNNConfig
{
	//builds a list of regular expressions that prohibit from the inputs
	public static List<String> forbiddenColumns = Arrays.asList("SampleID.*", "void.*", "X-shift.*",
			"Time.*", "Event #.*", "EventNumber.*", "tSNE.*", "UMAP.*", "FlowSOM.*", "EmbedSOM.*",
			"Phenograph.*", "FlowClean.*", "flowClean.*", "flowAI.*", "FlowAI.*", "FItSNE.*", "genes_expressed.*",
			"library_size.*", "DownsampleDP.*", "PHATE.*", "TrackSOM.*", "Supervised.*", "MNN.*");

	//builds a list of regular expressions that prohibit from the outputs
	public static List<String> forbiddenCategoricalColumns = Arrays.asList("void.*", "Event #.*",
			"EventNumber.*", "tSNE.*", "UMAP.*", "TriMap.*", "EmbedSOM_.*",
			"genes_expressed.*", "library_size.*", "DownsampleDP.*", "PaCMAP.*", "Comp-.*", "FJComp-.*", "SampleID.*", "FlowSOM.*",
			"Phenograph.*", "X-shift.*", "FSC-.*", "SSC-.*", "PHATE.*", "Time", "Supervised.*", "TrackSOM.*", "Supervised.*", "MNN.*");

}
