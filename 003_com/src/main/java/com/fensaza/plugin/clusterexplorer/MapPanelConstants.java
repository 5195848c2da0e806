/*
 * Shared constants for the map panels. They cover numeric layout and colour values, plus the
 * strings used as labels, menu text, messages and JavaFX CSS fragments. Some are package-private
 * and the rest public.
 */
package com.fensaza.plugin.clusterexplorer;

import java.awt.Color;

public class MapPanelConstants {

    static final double SCALE = .75;
    static final int LOCAL = 0;
    static final int GLOBAL = 1;
    static final double marginRatio = 0.125;
    /**
     * Packed ARGB ints built from AWT red. The unoutlier value is the darker() shade of the same
     * red, so the two stay distinguishable.
     */
    static final int outlierRGB = Color.red.getRGB();
    static final int unoutlierRGB = Color.red.darker().getRGB();
    static final String UNSELECTED = "Unselected";
    static final String GRADIENT = "Gradient";
    static final String FADE = "Fade";
    static final String OUTLIERS = "Outliers";
    /**
     * SHOWZERO and SHOW_ZERO hold the same text, so comparing a label against either gives the
     * same result.
     */
    static final String SHOWZERO = "Show Zero";
    static final String QUANTILE = "Quantile";
    static final String TRANSFORM = "Transform";
    static final String GLOBALLY = "Globally";
    static final String LOG = "Log";

    public static final String CLUSTER = "Cluster";
    public static final String GLOBAL_DENSITY = "Global Density";
    public static final String EXPRESSION_LEVEL = "Expression Level";

    public static final String APPLY_NODE_GATE = "Apply Node Gate";
    public static final String THIS_PLOT_ONLY = "This plot only";
    public static final String SHOW_UNSELECTED = "Show Unselected";
    public static final String LOG_SCALE_GRADIENT = "Log scale gradient";
    public static final String SHOW_OUTLIERS = "Show Outliers";
    public static final String SHOW_ZERO = "Show Zero";
    public static final String COLOR_BY = "Color by";
    public static final String SELECT_POPULATION_NODE_MENU = "Select Population Node Menu";
    public static final String SELECT_NODE_FROM_TREE = "Select Node from Tree";
    public static final String SANS_SERIF = "sans-serif";
    public static final String INTENSITY = "Intensity";
    /**
     * A complete CSS declaration that can be passed straight to setStyle.
     */
    public static final String FX_BACKGROUND_COLOR_TRANSPARENT = "-fx-background-color: transparent;";
    public static final String CLUSTER_SET_IS_GATED = "Cluster Set is gated.";
    public static final String GATING_CONFLICT_FOR_CLUSTER = "Gating conflict for Cluster ";
    /**
     * The embedded newline splits the message over two lines when it is shown.
     */
    public static final String CLEAR_GATES_TO_ENABLE_SELECTION = "Profile plot gates take precedence over ad hoc selection.\nClear gates to enable selection?.";
    public static final String PLOT_ONLY = "plot only";
    public static final int INT360 = 360;
    /**
     * This holds only the property prefix; a height value must be appended before it works as a
     * style.
     */
    protected static final String FX_PREF_HEIGHT = "-fx-pref-height: ";
    public static final double LINE_WIDTH = 0.5;


}
