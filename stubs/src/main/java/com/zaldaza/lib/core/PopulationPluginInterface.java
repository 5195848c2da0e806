package com.zaldaza.lib.core;

import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

/**
 * Stand-in for the host program FensaZa: a plug-in that runs on a population. The host calls
 * getName, promptForOptions, getElement, exports the population as useExportFileType asks (the
 * getParameters columns plus EventNumberDP), calls invokeAlgorithm off the Swing thread and applies
 * the results; setElement restores a saved plug-in.
 */
public interface PopulationPluginInterface {

    String getName();

    String getVersion();

    Icon getIcon();

    List<String> getParameters();

    ExportFileTypes useExportFileType();

    SElement getElement();

    void setElement(SElement element);

    boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames);

    ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder);
}
