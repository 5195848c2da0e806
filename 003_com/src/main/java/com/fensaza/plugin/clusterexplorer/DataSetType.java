/*
 * Enumerates the two data set kinds, CLUSTERSET and GATESET.
 */
package com.fensaza.plugin.clusterexplorer;

public enum DataSetType {
    CLUSTERSET, GATESET
}
