package com.zaldaza.lib.core;

import java.io.File;
import java.net.URL;

/**
 * Stand-in for the host program FensaZa: what a population plug-in hands back. A CSV file becomes
 * derived parameters (rows matched by EventNumberDP), Gating-ML becomes populations under the
 * plug-in node, an image goes into a layout, and the workspace string and error are shown.
 */
public class ExternalAlgorithmResults {

    private File csvFile;
    private String clusterParameterName;
    private String gatingML;
    private URL imageURL;
    private String workspaceString;
    private String errorMessage;
    private String[] tableHeaders;
    private double[][] valuesTable;

    public File getCSVFile() {
        return csvFile;
    }

    public void setCSVFile(File csvFile) {
        this.csvFile = csvFile;
    }

    public String getClusterParameterName() {
        return clusterParameterName;
    }

    public void setClusterParameterName(String name) {
        this.clusterParameterName = name;
    }

    public String getGatingML() {
        return gatingML;
    }

    public void setGatingML(String gatingML) {
        this.gatingML = gatingML;
    }

    public URL getImageURL() {
        return imageURL;
    }

    public void setImageURL(URL imageURL) {
        this.imageURL = imageURL;
    }

    public String getWorkspaceString() {
        return workspaceString;
    }

    public void setWorkspaceString(String s) {
        this.workspaceString = s;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String[] getTableHeaders() {
        return tableHeaders;
    }

    public void setTableHeaders(String[] tableHeaders) {
        this.tableHeaders = tableHeaders;
    }

    public double[][] getValuesTable() {
        return valuesTable;
    }

    public void setValuesTable(double[][] valuesTable) {
        this.valuesTable = valuesTable;
    }
}
