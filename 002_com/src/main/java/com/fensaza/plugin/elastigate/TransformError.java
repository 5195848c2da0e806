/*
 * Holds one error value for a file and gate path and renders it as a comma-separated row.
 * getFieldNames gives the matching header.
 */
package com.fensaza.plugin.elastigate;

public class TransformError {
    String fileName;
    String gatePath;
    double error;

    public TransformError(String fileName, String gatePath, double error) {
        this.fileName = fileName;
        this.gatePath = gatePath;
        this.error = error;
    }

    /**
     * Column order matches getRowString: file, gate, then error.
     */
    public String getFieldNames() {
        String result = "File, Gate, Error";
        return result;
    }

    public String getRowString() {
        return fileName + "," + gatePath + "," + String.valueOf(error);
    }
}
