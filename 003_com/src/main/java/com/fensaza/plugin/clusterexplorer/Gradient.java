package com.fensaza.plugin.clusterexplorer;

import java.awt.Color;

/**
 * Builds Swing colour gradients; the AWT counterpart of GradientFX.
 */
public class Gradient {

    /**
     * Each of the colors.length - 1 sections gets numSteps / numSections colours, interpolated in
     * RGBA, and any remainder is filled with the last colour. With 4 colours and 128 steps each
     * section gets 42 colours and the last 2 slots take the final colour.
     */
    public static Color[] createMultiGradient(Color[] colors, int numSteps) {
        int numSections = colors.length - 1;
        if (numSections <= 0) {
            throw new IllegalArgumentException("You must pass in at least 2 colors in the array!");
        }
        Color[] gradient = new Color[numSteps];
        int gradientIndex = 0;
        for (int section = 0; section < numSections; section++) {
            for (Color color : createGradient(colors[section], colors[section + 1], numSteps / numSections)) {
                gradient[gradientIndex++] = color;
            }
        }
        for (; gradientIndex < numSteps; gradientIndex++) {
            gradient[gradientIndex] = colors[colors.length - 1];
        }
        return gradient;
    }

    /**
     * Linear interpolation from one towards two that stops one step short of two, where the next
     * section starts.
     */
    private static Color[] createGradient(Color one, Color two, int numSteps) {
        Color[] gradient = new Color[numSteps];
        for (int i = 0; i < numSteps; i++) {
            double f = (double) i / numSteps;
            gradient[i] = new Color(
                    (int) Math.round(one.getRed() + f * (two.getRed() - one.getRed())),
                    (int) Math.round(one.getGreen() + f * (two.getGreen() - one.getGreen())),
                    (int) Math.round(one.getBlue() + f * (two.getBlue() - one.getBlue())),
                    (int) Math.round(one.getAlpha() + f * (two.getAlpha() - one.getAlpha())));
        }
        return gradient;
    }
}
