/*
 * Collects TransformError entries and computes the mean and sample standard deviation of their
 * errors. It returns the entries above mean plus a multiple of the deviation, with each error
 * replaced by its z-score. The statistics are computed on the first call to
 * getStandardizedErrorList unless calcStats has already run.
 */
package com.fensaza.plugin.elastigate;

import java.util.ArrayList;
import java.util.List;

public class TransformErrorList {
    // Data
    public List<TransformError> theList;
    public double mean;
    public double stdev;

    public TransformErrorList() {
        theList = new ArrayList<>();

        // A value of -1 marks the statistics as not yet computed; getStandardizedErrorList checks
        // for a negative value.
        mean = -1.0;
        stdev = -1.0;
    }

    public void add(TransformError aItem) {
        theList.add(aItem);
    }

    public void calcStats() {
        // Init
        double sumSquares = 0.0;
        double sum = 0.0;
        double n = theList.size();
        for (int i = 0; i < theList.size(); i++) {
            double curError = theList.get(i).error;
            sumSquares += Math.pow(curError, 2);
            sum += curError;
        }
        // Calc
        mean = sum / n;
        // Sample deviation from sums. For errors 1, 2 and 3: n=3, sum=6, sumSquares=14, so
        // sqrt((42-36)/6)=1.
        stdev = Math.sqrt((n*sumSquares - Math.pow(sum, 2)) / (n*(n-1)));
    }

    /**
     * @param aStdDevMultiplier Multiple used to describe threshold (mean+aStdDevMultiplier*stdev)
     */
    public List<TransformError> getStandardizedErrorList(double aStdDevMultiplier) {
        // Calc if need
        if (mean < 0 | stdev < 0) {
            calcStats();
        }
        // With mean 2, stdev 1 and multiplier 1, thresh is 3, so only errors strictly above 3 are
        // kept.
        double thresh = mean + aStdDevMultiplier * stdev;
        // Init
        List<TransformError> highErrList = new ArrayList<TransformError>();
        // Add to new list
        for (int i = 0; i < theList.size(); i++) {
            if (theList.get(i).error > thresh) {
                // The copy carries the z-score; for example, an error of 4 becomes (4-2)/1=2.0.
                highErrList.add(
                        new TransformError(
                                theList.get(i).fileName,
                                theList.get(i).gatePath,
                                (theList.get(i).error-mean)/stdev
                        )
                );
            }
        }
        // Return
        return highErrList;
    }

    public String getColumnHeader(){
        // The header comes from the first entry, so the list must not be empty.
        return theList.get(0).getFieldNames();
    }
}
