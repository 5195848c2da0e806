package com.fensaza.plugin.clusterexplorer;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract class keeping all global variables for the plugin
 *
 */
public abstract class Config {

	/////////////////////////////////////////////////////////////
	//
	// Settings & Parameters
	//
	/////////////////////////////////////////////////////////////
	
	public static final Comparator<Double> CellComparator = (Double c1, Double c2) -> (c2 > c1) ? 1 : (c2 < c1) ? -1 : 0;
	
	/**
	 * Compares numerically only when both strings parse as int. If either does not, both are
	 * compared as strings in reverse order. For example, "10" vs "9" compares as numbers, while
	 * "10" vs "a" compares lexically.
	 */
	public static final Comparator<String> StringOrIntComparator = (o1, o2) -> {
		try {
			// Parsed only to test the format; the result is discarded.
			Integer.parseInt(o1);
			Integer.parseInt(o2);
		} catch (NumberFormatException nfe) {
			// is not an Integer, compare as string
			return o2.compareTo(o1);
		}
		//is Integer, compare as int
		return Integer.compare(Integer.parseInt(o2), Integer.parseInt(o1));
	};
    
	/**
	 * '#' drops trailing zeros, so df2 formats 3.14159 as "3.14" and 2.0 as "2". DecimalFormat is
	 * not synchronized, so these shared instances need single-threaded use.
	 */
	public static final DecimalFormat df0 = new DecimalFormat("#");
	public static final DecimalFormat df1 = new DecimalFormat("#.#");
	public static final DecimalFormat df2 = new DecimalFormat("#.##");
	public static final DecimalFormat df3 = new DecimalFormat("#.###");
	
	/* The Operating System*/
	public static final String OS = (System.getProperty("os.name")).toLowerCase();
	
	/* Minimum line width for heat/cluster map */
	public static final float lineWidth= 2f;

	/* bar width of heatmap */
	public static final float barWidth = 2f;

	/* margin between plot and -axis part */
	public static final int MARGIN=32;

	/* maximal number of charater per axis name */
	public static final int AXIS_CHAR_LIMIT=32;
	
	/* number of discrete steps in color gradient for cluster map */
	public static final int CLUSTER_GRADIENT_STEPS=32;
	
	/* minimum distance in pixel between cluster event color gradient when zooming is triggered */
	public static final int MIN_DISTANCE=1;

	/* The FensaZa Scale*/
	public static final double FJSCALE= 4096;
	public static final double CLUSTER_MULTIPLIER=100d;
	
	/* Global Density Setting Factor to color heatmap */
	public static final int GLOBALDENSITY=-2;
	
	/* Color of cluster center event */
	public static final int CLUSTERCOLOR=-1;
	
	/* number of color gradient steps when calculating density*/
	public static final int GRADIENTMAX= 127;
	
	/* How fast the darker cluster colors fades towards higher cluster density */
	public enum FADERATE {SLOW, MEDIUM, FAST, FASTBLEND, NONE};
	
	/* Color that should be used for unselected drawing events when cluster trees are
	 * part of the layout or not*/
	public static final boolean colorUnselected = false;

	/* Gating-ML keywords for importing gate files */
	public static final String GATINGML= "gating:Gating-ML";
	/**
	 * Names include their namespace prefixes and match only elements written with these exact
	 * prefixes.
	 */
	public static final String RECTANGLEGATE= "gating:RectangleGate";
	public static final String GATEDIMENSION= "gating:dimension";
	public static final String GATEMIN= "gating:min";
	public static final String GATEMAX= "gating:max";
	public static final String FCSDIM= "data-type:fcs-dimension";
	public static final String DATANAME= "data-type:name";

	/////////////////////////
	//
	// Constants
	//
	/////////////////////////

	public static final String FX_FONT_SIZE_12_PX = "-fx-font-size: 12px;";
	
	/////////////////////////////////////////////////////////////
	//
	// Columns
	//
	/////////////////////////////////////////////////////////////

	public static final List<String> DRColumns = new CopyOnWriteArrayList<>(Arrays.asList("tSNE.*", "optSNE_.*", "UMAP_.*", "FDG.*", "FItSNE.*", "ANNOY_.*", "UWOT_.*", "TriMap_.*"));

	/**
	 * Entries are regular-expression patterns. Copy-on-write lets them be changed at runtime while
	 * other threads iterate a snapshot.
	 */
	public static final List<String> clusterColumns = new CopyOnWriteArrayList<>(Arrays.asList("X-shift.*", "FlowSOM.*", "Phenograph.*", "FlowMeans.*", "Population ID.*", "$.*"));

	/**
	 * Both capitalisations are listed because the patterns are case-sensitive.
	 */
	public static final List<String> forbiddenColumns = new CopyOnWriteArrayList<>(Arrays.asList("Time.*", "Event #.*", "EventNumber.*", "FlowClean.*", "flowClean.*", "flowAI.*", "FlowAI.*"));

	public enum FXDisplayType {CONTROL, HEAT, BAR, PLOT};
}
