package com.zaldaza.fensaza.core;

import com.zaldaza.lib.file.FJFileRef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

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

    /**
     * Adds the columns of a CSV file (header, then rows) to the sample as derived parameters: rows
     * go to the events their EventNumberDP column names, else to the events in order. The two
     * flags of the host's call are not used here. False when the file can't be read.
     */
    public boolean mergeDataFile(FJFileRef ref, boolean flag1, boolean flag2) {
        try (BufferedReader r = new BufferedReader(new FileReader(ref.getLocalFile()))) {
            List<String> header = readCSVHeader(ref.getLocalFile(), r);
            double[][] values = readCSVValues(r, header.size());
            int evCol = header.indexOf(EVENT_NUMBER);
            for (int c = 0; c < header.size(); c++) {
                if (c == evCol) {
                    continue;
                }
                double[] column = new double[getTotal()];
                for (int k = 0; k < values[c].length; k++) {
                    int event = evCol >= 0 ? (int) Math.round(values[evCol][k]) - 1 : k;
                    if (event >= 0 && event < column.length) {
                        column[event] = values[c][k];
                    }
                }
                addDerivedParameter(header.get(c).trim(), column);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
