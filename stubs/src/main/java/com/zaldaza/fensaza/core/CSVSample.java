package com.zaldaza.fensaza.core;

import java.io.File;
import java.io.IOException;

/** Stand-in for the host program FensaZa: a sample read from a CSV file. */
public class CSVSample extends Sample {

    protected CSVSample(File file) {
        super(file);
    }

    public static CSVSample read(File file) throws IOException {
        return (CSVSample) readCSV(new CSVSample(file), file);
    }
}
