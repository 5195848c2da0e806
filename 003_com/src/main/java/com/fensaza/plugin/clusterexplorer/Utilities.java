package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.application.engine.ParameterRequest;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.engine.EngineManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Helpers shared by the views: cluster colours, the node filter, name shortening and the check
 * that FensaZa can serve the derived parameters.
 */
public class Utilities {

    protected static final String ELLIPSIS = "...";

    /**
     * n distinct colours with the given alpha. Hues step by the golden ratio around the colour
     * wheel, so neighbouring cluster indices get far-apart hues; saturation and brightness cycle
     * through three levels so that colours whose hues come close again still differ.
     */
    public static ArrayList<Color> createColorCodeTable(int n, int alpha) {
        final float[] saturation = {0.9f, 0.65f, 1.0f};
        final float[] brightness = {0.95f, 0.8f, 0.65f};
        ArrayList<Color> table = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            float hue = (float) ((i * 0.6180339887) % 1.0);
            Color c = Color.getHSBColor(hue, saturation[i % 3], brightness[(i / 3) % 3]);
            table.add(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
        }
        return table;
    }

    /**
     * False for the populations of cluster sets left out in the options dialog (names starting
     * with an entry of the ignore list), so they are neither classified nor offered in node lists.
     */
    public static boolean includeNode(PopNode node) {
        return ClusterExplorer.ignoreNodeList.stream().noneMatch(prefix -> node.getName().startsWith(prefix));
    }

    /**
     * Names longer than Config.AXIS_CHAR_LIMIT keep their beginning and end around an ellipsis,
     * so the result is at most that long.
     */
    public static String shorten(String name) {
        if (Objects.isNull(name) || name.length() <= Config.AXIS_CHAR_LIMIT) {
            return name;
        }
        int keep = Config.AXIS_CHAR_LIMIT - ELLIPSIS.length();
        int head = keep / 2;
        return name.substring(0, head) + ELLIPSIS + name.substring(name.length() - (keep - head));
    }

    /**
     * Asks the FensaZa engine for a few events of each named parameter and returns the names it
     * cannot serve: unknown to the sample, failing, or empty while the sample has events.
     */
    public static ArrayList<String> queryFJEngine(Sample sample, List<String> names) {
        ArrayList<String> unavailable = new ArrayList<>();
        names.forEach(name -> {
            GParameter parameter = sample.getParameter(name);
            if (Objects.isNull(parameter)) {
                unavailable.add(name);
                return;
            }
            try {
                double[] values = EngineManager.getInstance().getEngine()
                        .getParameterData(new ParameterRequest(sample.getSampleNode(), parameter, false, 1));
                if (values.length == 0 && sample.getTotal() > 0) {
                    unavailable.add(name);
                }
            } catch (Exception e) {
                e.printStackTrace();
                unavailable.add(name);
            }
        });
        return unavailable;
    }
}
