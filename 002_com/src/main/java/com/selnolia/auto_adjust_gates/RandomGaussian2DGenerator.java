package com.selnolia.auto_adjust_gates;

import java.util.Random;

import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

// Used to add random 2D values to the data. 
class RandomGaussian2DGenerator {

    double[][] covarianceCholesky;

    public RandomGaussian2DGenerator(double aSd) {

        // when generating 2D values, this adds some stochastic response so that the
        // data is not limited to horizontal or vertical planes and is less lumpy.
        // A small jitter is added to the diagonal to help keep the matrix
        // positive definite.
        double eps = 0.00001;

        // With an off-diagonal of 1, Cholesky needs aSd + eps > 1 for the matrix to be positive
        // definite. Otherwise Commons Math throws.
        double[][] covMtx = {{aSd + eps, 1}, {1, aSd + eps}};
        RealMatrix covMtxRM = MatrixUtils.createRealMatrix(covMtx);

        CholeskyDecomposition choleskyDecomposition = new CholeskyDecomposition(covMtxRM);
        covarianceCholesky = choleskyDecomposition.getL().getData();
    }

    public double[][] generateRandomValues(int n, double[] aMean) {
        Random randGen = new Random();
        // Fixed seed, so every call with the same n returns the same values.
        randGen.setSeed(12345678910L);  //Use this seed to ensure reproducibility.
        double[][] randomValuesResult = new double[n][2];
        for (int i = 0; i < n; i++) {
            double randX = randGen.nextGaussian();
            double randY = randGen.nextGaussian();

            // Append the random values to the mean, adjust by the Cholesky decomp.
            randomValuesResult[i][0] = aMean[0] + covarianceCholesky[0][0] * randX + covarianceCholesky[0][1] * randY;
            randomValuesResult[i][1] = aMean[1] + covarianceCholesky[1][0] * randX + covarianceCholesky[1][1] * randY;
        }

        return randomValuesResult;
    }
}
