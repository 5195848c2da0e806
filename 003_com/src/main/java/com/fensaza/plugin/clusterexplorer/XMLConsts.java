/*
 * Holds one public string constant, ranBefore, for other classes.
 */
package com.fensaza.plugin.clusterexplorer;

public class XMLConsts {

    public static final String ranBefore = "ranBefore";
}
