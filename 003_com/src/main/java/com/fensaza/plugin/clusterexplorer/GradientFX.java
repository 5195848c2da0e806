/*
 * Builds colour ramps by linear interpolation and keeps them in shared static palettes.
 * createMultiGradient splits the requested length evenly across adjacent colour pairs and calls
 * createGradient for each pair. It pads any remainder with the last colour. createFXPalettes picks
 * the colour stops from a code and fills DIVERGENT_PALETTE and NODE_PALETTE with 128 entries each.
 * It then derives the _OFF arrays from them through createOff.
 */
package com.fensaza.plugin.clusterexplorer;

import java.util.Arrays;

import javafx.scene.paint.Color;

public class GradientFX {

    /**
     * These stay null until createFXPalettes runs.
     */
    public static Color[] DIVERGENT_PALETTE;
    public static Color[] DIVERGENT_PALETTE_OFF;
    public static Color[] NODE_PALETTE;
    public static Color[] NODE_PALETTE_OFF;

    /**
     * Each pair gets numSteps / numSections entries. Example: 3 colours and 128 steps give 2
     * sections of 64 with no padding. 4 colours give 3 sections of 42, which is 126 entries, so
     * the last 2 are filled with the final colour.
     */
    public static Color[] createMultiGradient(Color[] colors, int numSteps) {//must have 2 input colors, more, delimits intermediate gradients.
        // For i to length of array, do a createGradient from color(i) to color(i+1),
        // then concatenate.
        int numSections = colors.length - 1;
        int gradientIndex = 0;
        Color[] gradient = new Color[numSteps];
        Color[] temp;
        if (numSections <= 0) {
            throw new IllegalArgumentException("You must pass in at least 2 colors in the array!");
        }
        for (int section = 0; section < numSections; section++) {
            //get subGradient block 
            temp = createGradient(colors[section], colors[section + 1], numSteps / numSections);
            for (Color color : temp) {
                gradient[gradientIndex++] = color;
            }
        }
        // because of the nature of ints, you might be one iteration short at this point.
        //So let's just fill the rest of the array with the last color (it's more likely to
        // be accurate than the first).
        if (gradientIndex < numSteps) {
            for (; gradientIndex < numSteps; gradientIndex++) {
                gradient[gradientIndex] = colors[colors.length - 1];
            }
        }
        return gradient;
    }

    private static Color[] createGradient(Color one, Color two, int numSteps) {
        double r1 = one.getRed();
        double g1 = one.getGreen();
        double b1 = one.getBlue();
        double a1 = one.getOpacity();
        double r2 = two.getRed();
        double g2 = two.getGreen();
        double b2 = two.getBlue();
        double a2 = two.getOpacity();
        double newR, newG, newB, newA;
        double iNorm;
        Color[] gradient = new Color[numSteps];

        for (int i = 0; i < numSteps; i++) {
            // i / numSteps runs from 0 up to but not including 1, so a section never emits its own
            // end colour; the next section starts with it instead. Example: with 64 steps the last
            // entry sits 63/64 of the way. Each channel stays between two valid values, so
            // Color.color accepts it.
            iNorm = (double) i / numSteps;//a normalized [0:1] variable
            newR = r1 + iNorm * (r2 - r1);
            newG = g1 + iNorm * (g2 - g1);
            newB = b1 + iNorm * (b2 - b1);
            newA = a1 + iNorm * (a2 - a1);
            gradient[i] = Color.color(newR, newG, newB, newA);
        }
        return gradient;
    }

    public static void createFXPalettes(int code) {

        // Codes other than 1 to 4 leave DIVERGENT_PALETTE as it was, so it must already hold a
        // palette or the stream below throws.
        switch (code) {
            case 1:
                Color blue = Color.rgb(4, 4, 248, 1);
                Color red = Color.rgb(255, 0, 0, 1);
                Color white = Color.rgb(252, 252, 255, 1);
                DIVERGENT_PALETTE = GradientFX.createMultiGradient(new Color[]{blue, white, red}, 128);
                break;
            case 2:
                DIVERGENT_PALETTE = GradientFX.createMultiGradient(new Color[]{Color.GREEN, Color.BLACK, Color.RED}, 128);
                break;
            case 3:
                DIVERGENT_PALETTE = GradientFX.createMultiGradient(new Color[]{Color.BLACK, Color.RED}, 128);
                break;
            case 4:
                Color dblue = Color.rgb(38, 17, 95, 1);
                Color dred = Color.rgb(45, 132, 132, 1);
                Color grey = Color.rgb(241, 223, 14, .9).brighter();
                DIVERGENT_PALETTE = GradientFX.createMultiGradient(new Color[]{dblue, dred, grey}, 128);
                break;
        }
        // Code 4 gets its own three-stop node ramp; every other code shares the five-stop ramp.
        if (code != 4) {
            NODE_PALETTE = GradientFX.createMultiGradient(new Color[]{Color.DARKBLUE, Color.GREEN , Color.MEDIUMSEAGREEN, Color.GREENYELLOW, Color.YELLOW}, 128);
        } else {
            Color dred = Color.rgb(222, 96, 125, 1);
            Color yellow = Color.rgb(242, 222, 64, 1);

            NODE_PALETTE = GradientFX.createMultiGradient(new Color[]{Color.BLACK, dred, yellow}, 128);
        }
        // The _OFF arrays keep the length and order of their sources, with every entry at opacity
        // 0.12.
        DIVERGENT_PALETTE_OFF = Arrays.stream(DIVERGENT_PALETTE)
                .map(GradientFX::createOff)
                .toArray(Color[]::new);
        NODE_PALETTE_OFF = Arrays.stream(NODE_PALETTE)
                .map(GradientFX::createOff)
                .toArray(Color[]::new);

    }

    private static Color createOff(Color color) {
        return Color.color(color.getRed(), color.getRed(), color.getRed(), 0.12);
    }

    /**
     * Returns a weighted brightness in 0..1. The weights sum to 1.0, so white gives sqrt(1.0) = 1
     * and black gives 0. Green dominates: pure green gives sqrt(0.691), about 0.83.
     */
    public static double brightness(Color color) {
        final double r = color.getRed();
        final double g = color.getGreen();
        final double b = color.getBlue();
        return Math.sqrt(r * r * .241 + g * g * .691 + b * b * .068);
    }
}
