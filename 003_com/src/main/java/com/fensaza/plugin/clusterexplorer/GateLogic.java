/*
 * Lists the three logical operators AND, OR and NOT as constants.
 */
package com.fensaza.plugin.clusterexplorer;

public enum GateLogic {AND, OR, NOT}
