package com.zaldaza.fensaza.core;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the host program FensaZa: a sample read from a CSV file. Clustering results in it
 * become derived parameters with their cluster populations (Sample.addClusterResults).
 */
public class CSVSample extends Sample {

    protected CSVSample(File file) {
        super(file);
    }

    public static CSVSample read(File file) throws IOException {
        CSVSample s = (CSVSample) readCSV(new CSVSample(file), file);
        s.addClusterResults();
        return s;
    }
}
