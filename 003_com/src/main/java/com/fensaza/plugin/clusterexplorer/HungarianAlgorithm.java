package com.fensaza.plugin.clusterexplorer;

import java.util.Arrays;

/**
 * Minimum-cost assignment of rows to columns (Kuhn-Munkres, O(n^3) with row and column
 * potentials). The cost matrix may be rectangular: it is padded to a square with zero-cost dummy
 * rows or columns, and a row left with a dummy column is unassigned.
 */
public class HungarianAlgorithm {

    private final double[][] cost;
    private final int rows;
    private final int cols;

    public HungarianAlgorithm(double[][] costMatrix) {
        rows = costMatrix.length;
        cols = rows == 0 ? 0 : costMatrix[0].length;
        int n = Math.max(rows, cols);
        cost = new double[n][n];
        for (int i = 0; i < rows; i++) {
            System.arraycopy(costMatrix[i], 0, cost[i], 0, cols);
        }
    }

    /**
     * @return for each row the column assigned to it, or -1 when the row has none (more rows than
     * columns). Together the assigned cells have the smallest total cost.
     */
    public int[] execute() {
        int n = cost.length;
        // 1-based potentials; p[j] is the row matched to column j, 0 for none
        double[] u = new double[n + 1];
        double[] v = new double[n + 1];
        int[] p = new int[n + 1];
        int[] way = new int[n + 1];
        for (int i = 1; i <= n; i++) {
            p[0] = i;
            int j0 = 0;
            double[] minv = new double[n + 1];
            Arrays.fill(minv, Double.POSITIVE_INFINITY);
            boolean[] used = new boolean[n + 1];
            // grow an alternating tree from row i until it reaches a free column
            do {
                used[j0] = true;
                int i0 = p[j0];
                int j1 = 0;
                double delta = Double.POSITIVE_INFINITY;
                for (int j = 1; j <= n; j++) {
                    if (!used[j]) {
                        double cur = cost[i0 - 1][j - 1] - u[i0] - v[j];
                        if (cur < minv[j]) {
                            minv[j] = cur;
                            way[j] = j0;
                        }
                        if (minv[j] < delta) {
                            delta = minv[j];
                            j1 = j;
                        }
                    }
                }
                for (int j = 0; j <= n; j++) {
                    if (used[j]) {
                        u[p[j]] += delta;
                        v[j] -= delta;
                    } else {
                        minv[j] -= delta;
                    }
                }
                j0 = j1;
            } while (p[j0] != 0);
            // flip the matching along the path back to the root
            do {
                int j1 = way[j0];
                p[j0] = p[j1];
                j0 = j1;
            } while (j0 != 0);
        }
        int[] assignment = new int[rows];
        Arrays.fill(assignment, -1);
        for (int j = 1; j <= n; j++) {
            if (p[j] != 0 && p[j] <= rows && j <= cols) {
                assignment[p[j] - 1] = j - 1;
            }
        }
        return assignment;
    }
}
