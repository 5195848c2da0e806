/*
 * Holds two public lists of column-name patterns that SingletSeeker marks as forbidden. Most
 * patterns end in ".*", so under regex matching such as String.matches they cover any name with
 * that prefix. Arrays.asList makes the lists fixed in size, although the static fields themselves
 * can be reassigned.
 */
package com.fensaza.plugin.SingletSeeker.logic;

import java.util.Arrays;
import java.util.List;

/**
 * Forbidden columns for SingletSeeker
 *
 */

public class SingletSeekerConfig {

	public static List<String> forbiddenColumns = Arrays.asList("SampleID.*", "void.*", "X-shift.*", "Time.*", "Event #.*",
			"EventNumber.*", "tSNE.*", "SingletSeeker.*", "FlowSOM.*", "EmbedSOM.*", "ES.*",
			"Phenograph.*", "FlowClean.*", "flowClean.*", "flowAI.*", "FlowAI.*", 
			"FItSNE.*", "genes_expressed.*", "library_size.*", "DownsampleDP.*", "PaCMAP.*", "Supervised.*", 
			"TrackSOM.*", "sSingletSeeker.*", "ES.*");

	/**
	 * "Time" carries no ".*", so under full regex matching it covers only a column named exactly
	 * Time.
	 */
	public static List<String> forbiddenCategoricalColumns = Arrays.asList("void.*", "Event #.*", "EventNumber.*", "tSNE.*", "SingletSeeker.*",
			"TriMap.*", "EmbedSOM_.*",  "genes_expressed.*", "library_size.*", "DownsampleDP.*", "PaCMAP.*",
				"Comp-.*", "FJComp-.*",  "SampleID.*", "FSC-.*", "SSC-.*", 
				"PHATE.*", "Time", "MNN.*", "PeacoQC.*", "sSingletSeeker.*", "ES.*", "EmbedSOM.*");

}
