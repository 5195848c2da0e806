package com.selnolia.auto_adjust_gates;

import java.util.Arrays;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class LinearRegressionModel {

    // Use the SVD pseudoinverse to find the coefficients (intercept, slope).
    public static double[] calculateCoefficients(double[] inputX, double[] inputY) {

        // Prepare the design matrix: a row of ones and the x values.
        double[][] augmentedX = new double[2][inputX.length];
        Arrays.fill(augmentedX[0], 1);
        // Shares the inputX array rather than copying it.
        augmentedX[1] = inputX;

        RealMatrix augmentedXMtx = new Array2DRowRealMatrix(augmentedX);
        // Transposed to n rows by 2 columns, with one row per point.
        SingularValueDecomposition svd = new SingularValueDecomposition(augmentedXMtx.transpose());

        // Calculate inverse of singular value matrix, D.
        RealMatrix Dplus = svd.getS();
        int rank = svd.getRank();
        for (int rowCntr = 0; rowCntr < Dplus.getRowDimension(); rowCntr++) {
            Dplus.setEntry(rowCntr, rowCntr, rowCntr < rank ? 1.0 / Dplus.getEntry(rowCntr, rowCntr) : 0.0);
        }

        // Calculate the coefficients and return.
        RealMatrix pseudoInv = svd.getV().multiply(Dplus).multiply(svd.getUT()); 
        double[][] coeffs = pseudoInv.multiply(new Array2DRowRealMatrix(inputY)).getData();  
        // Returns {intercept, slope} in that order.
        return new double[]{coeffs[0][0], coeffs[1][0]};
    }

    // Calculate the sum of squared residuals for a given set of data.
    public static double calculateResiduals(double[] lineX, double[] lineY, double intercept, double slope) {

        double sumSqrErr = 0;
        for (int i = 0; i < lineX.length; i++) {
            double estimatedY = slope * lineX[i] + intercept;
            double curErr = Math.pow(lineY[i] - estimatedY, 2);
            sumSqrErr = sumSqrErr + curErr;
        }
        return sumSqrErr;
    }
    
}
