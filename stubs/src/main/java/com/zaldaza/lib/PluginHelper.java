package com.zaldaza.lib;

import com.fensaza.lib.parameters.ParameterSetMgrInterface;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.xml.SElement;

import java.io.File;

/** Stand-in for the host program FensaZa: plug-in helpers on the query element and the results. */
public class PluginHelper {

    private PluginHelper() {
    }

    public static SElement getExternalPopNodeElement(SElement queryElement) {
        return queryElement == null ? null : queryElement.getChild("ExternalPopNode");
    }

    public static int getNumTotalEvents(SElement queryElement) {
        return FJPluginHelper.getNumTotalEvents(queryElement);
    }

    /**
     * Hands the CSV to the host as the plug-in's derived parameters: one column per parameter, rows
     * matched to events by their EventNumberDP column.
     */
    public static void createClusterParameter(ExternalAlgorithmResults results, String name, File csvFile) {
        results.setClusterParameterName(name);
        results.setCSVFile(csvFile);
    }

    /** Parameter sets belong to the other host; FensaZa has none. */
    public static ParameterSetMgrInterface getParameterSetMgr(SElement queryElement) {
        return null;
    }
}
