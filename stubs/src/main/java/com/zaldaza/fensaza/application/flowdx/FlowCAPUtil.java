package com.zaldaza.fensaza.application.flowdx;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.core.Sample;

import java.io.File;
import java.io.IOException;

/** Stand-in for the host program FensaZa: FlowCAPUtil. */
public class FlowCAPUtil {

    /**
     * Imports a CSV into the sample: each column but EventNumberDP becomes a derived parameter,
     * rows matched to events by their EventNumberDP (without it, the sample's events in order), the
     * way the host applies a plug-in's result CSV. The population name and import kind only label
     * the import here.
     */
    public void createClusterParameter(Sample sample, String csvPath, String popName, String importKind) {
        try {
            PluginRunner.addDerivedParameters(sample, null, new File(csvPath));
        } catch (IOException e) {
            System.out.println(importKind + " " + popName + ": cannot read " + csvPath + ": " + e.getMessage());
        }
    }
}
