/*
 * Holds the XML element and attribute names under which the violin plot settings are stored, most
 * of them matching the options that ViolinCalc.runCalc accepts.
 */
package com.fensaza.plugin.graphs.violin;

public class XMLConsts {

	
//XML elements
	public static final String Parameters = "Parameters";
	public static final String P = "P";
	
	public static final String name = "name";
	public static final String ranBefore = "ranBefore";
	public static final String routFile = "routFile";
	public static final String flipGraph = "flipGraph";
	public static final String trim = "trim";
	public static final String jitter = "jitter";
	public static final String pdf = "pdf";
	public static final String bg = "bg";
	public static final String height = "height";
	public static final String width = "width";
	public static final String width2 = "width2";
	public static final String legendSize = "legendSize";
	public static final String jitterSize = "jitterSize";
	public static final String maxSampleNameLen = "maxSampleNameLen";
	public static final String legendPos = "legendPos";
	public static final String jitterDodge = "jitterDodge";
	public static final String jitterDisp = "jitterDisp";
	/**
	 * Unlike the other members, this is neither public nor final, and it stays null until it is
	 * assigned.
	 */
	static String fViolin;
	
}
