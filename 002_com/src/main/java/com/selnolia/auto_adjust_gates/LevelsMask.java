package com.selnolia.auto_adjust_gates;

import java.util.Arrays;

/**
 * Labels each pixel 0..numLevels by the highest of numLevels log-spaced thresholds it reaches,
 * then smooths the labels.
 */
public class LevelsMask {

    public int[][] imageMtx;
    public int numRows; 
    public int numCols;
    public int numLevels;
    public double[] levels;
    public int[][] contourMask;
    
    public LevelsMask(int[][] imageMtx, int numLevels) {
        this.imageMtx = imageMtx;
        this.numRows = imageMtx.length;
        // Needs at least one row, and all rows are assumed to be as long as the first.
        this.numCols = imageMtx[0].length;
        this.numLevels = numLevels;
        
        calculateLevels();
    }

    private void calculateLevels() {

        // Calc the levels by finding the maximum value and assigning levels by viewing
        // the lower log (log-10) levels.
        int max = 0;
        for (int r = 0; r < numRows; r++) {
            int rowMax = Arrays.stream(imageMtx[r]).max().getAsInt();
            if (rowMax > max) {
                max = rowMax;
            }
        }
        // If the maximum is 0, log10 gives -Infinity and every level becomes 0, so every
        // non-negative pixel gets the top label.
        double logMax = Math.log10(max);
        double interval = logMax / numLevels;
        levels = new double[numLevels];
        for (int i = 0; i < numLevels; i++) {
            // Example: max 1000 with 3 levels gives interval 1 and levels 10, 100, 1000. The top
            // level always equals the maximum.
            levels[i] = Math.pow(10, (i + 1) * interval);
        }

        // Assign levels to the mask. Looping and checking rows first to allow benefits
        // of caching.
        contourMask = new int[numRows][numCols];
        // Ascending order matters, because higher levels overwrite lower ones. Pixels below
        // levels[0] stay 0.
        for (int i = 0; i < numLevels; i++) {
            compareImageToThreshold(imageMtx, contourMask, levels[i], i + 1);
        }

        // Denoise the mask
        denoise(contourMask);
    }

    // Given an array index for a 2D array, calculate the row and col for the 
    // array.
    private int[] arrayIdxToRowCol(int arrayIdx) {
        // For a non-negative index, integer division already floors.
        int row = (int) Math.floor(arrayIdx / numCols);
        int col = arrayIdx % numCols;
        return new int[]{row, col};
    }

    // Given an array row/col position, determine the index.
    private int convertRowColToArrayIdx(int row, int col) {
        return (row * numCols) + col;
    }

    // For each image pixel, assign value by which level it corresponds to. This
    // builds the contourMask. Loop over the rows first.
    private void compareImageToThreshold(int[][] inputMtx, int[][] outputMtx,
            double threshold, int aValue) {
        for (int r = 0; r < numRows; r++) {
            for (int c = 0; c < numCols; c++) {
                if (inputMtx[r][c] >= threshold) {
                    outputMtx[r][c] = aValue;
                }
            }
        }
    }

    // Denoise the mask by looking at the 8 neighbors of each pixel. If at least 4
    // neighbors share the same contour level (number), the pixel is relabeled with it.
    // Start at row1, col1 and end at row-2, c-2. (So no indexing error occurs)
    private void denoise(int[][] mtx) {
        // Works in place, so labels already changed above and to the left feed later pixels.
        // Border pixels are never changed.
        for (int r = 1; r < numRows - 1; r++) {
            for (int c = 1; c < numCols - 1; c++) {
                //Extract the 8 neighbors
                int[] neighbors = new int[8];
                neighbors[0] = mtx[r - 1][c - 1];
                neighbors[1] = mtx[r - 1][c];
                neighbors[2] = mtx[r - 1][c + 1];
                neighbors[3] = mtx[r][c + 1];
                neighbors[4] = mtx[r + 1][c + 1];
                neighbors[5] = mtx[r + 1][c];
                neighbors[6] = mtx[r + 1][c - 1];
                neighbors[7] = mtx[r][c - 1];

                // Find which label has maximum counts and assign the pixel that label.
                int[] labelsCount = new int[numLevels];
                for (int n = 0; n < neighbors.length; n++) {
                    int curLabel = neighbors[n] - 1; //Adjust for the fact pixel counts are 1 more than index
                    if (curLabel >= 0) {  
                        labelsCount[curLabel] = labelsCount[curLabel] + 1;
                    }
                }
                int maxCount = 0;
                int maxIdx = -1;
                for (int n = 0; n < labelsCount.length; n++) {
                    // Strict comparison, so a tie goes to the lower level.
                    if (labelsCount[n] > maxCount) {
                        maxCount = labelsCount[n];
                        maxIdx = n;
                    }
                }

                // Relabels only when at least 4 of the 8 neighbors agree. Otherwise the pixel
                // keeps its label.
                if (maxCount >= 4) {
                    mtx[r][c] = maxIdx + 1; // Adjust for the fact pixel counts are 1 more than index
                }
            }
        }
        
    }

    // Connected-component labeling of the mask. Scans through the rows and assigns each
    // pixel the group label of an already labeled neighbor (left, upper-left, upper,
    // upper-right), or a new group label if none of them is labeled.
    private void connectComponents(int[][] mtx, int[][] groupLabels) {

        // Run through the mtx and make groupLabels. Assign each label the ascending value.
        int newGroupIdx = 1;  // New group index
        for (int r = 1; r < numRows - 1; r++) {
            for (int c = 1; c < numCols - 1; c++) {

                // The pixel is of a group we want to consider. Can look behind the 
                // image array since I set the start row and col as 1, not 0.
                if (mtx[r][c] > 0) {
                    int left = groupLabels[r][c - 1];
                    int udleft = groupLabels[r - 1][c - 1];
                    int upper = groupLabels[r - 1][c];
                    int udright = groupLabels[r - 1][c + 1];
                    // Labels are non-negative, so a zero sum means none of the four scanned
                    // neighbors is labeled yet.
                    int sum = left + udleft + udright + upper;

                    // No groups attached, so make this a new group
                    if (sum == 0) {
                        groupLabels[r][c] = newGroupIdx;
                        newGroupIdx++;
                        
                    } // At least one group attached. Make this one of the attached groups.
                    else if (sum > 0) {
                        if (left > 1) {
                            groupLabels[r][c] = groupLabels[r][c - 1];
                            
                        } else if (udleft > 1) {
                            groupLabels[r][c] = groupLabels[r - 1][c - 1];
                            
                        } else if (upper > 1) {
                            groupLabels[r][c] = groupLabels[r - 1][c];
                            
                        } else if (udright > 1) {
                            groupLabels[r][c] = groupLabels[r - 1][c + 1];
                        }                       
                    }
                }
            }
        }
    }
}
