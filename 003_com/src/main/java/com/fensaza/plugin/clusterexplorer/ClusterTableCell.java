/*
 * Renders one numeric table cell of a cluster row as a coloured swatch with no text. The colour is
 * picked from a divergent palette by the item's ratio for this column, and a tooltip shows the
 * cluster's channel value and its scaled value.
 */
package com.fensaza.plugin.clusterexplorer;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;

public class ClusterTableCell extends TableCell<ClusterItem, Double> {
    public static final String CHANNEL_VALUE = "Channel value ";
    public static final String SCALE_VALUE = ", scale value ";
    public static final String FX_BACKGROUND_COLOR = "-fx-background-color: '";
    
    /**
     * Column index used to pick the ratio, the parameter value and the transform.
     */
    private final int colIndex;

    public ClusterTableCell(int index) {
        colIndex = index;
    }

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells clear text, tooltip and style.
        if (empty || (item == null)) {
            setText(null);
            setTooltip(null);
            setStyle(null);
        } else {
            try {
                // A null row item ends in a NullPointerException caught below, which leaves the
                // cell's style as it was.
                ClusterItem clusterItem = (ClusterItem) getTableRow().getItem();
                StringBuilder styleBuffer = new StringBuilder("-fx-padding: 0.0em;  -fx-background-insets: 0 0 0 0;");
                Cluster cluster = clusterItem.getCluster();
                try {
                    // set color and tooltip
                    Color[] itemPalette = ((cluster.getNodeSize() == 0) || (!cluster.isSelected())) ? GradientFX.DIVERGENT_PALETTE_OFF : GradientFX.DIVERGENT_PALETTE;
                    // Unselected clusters and those with node size 0 use the off palette. The
                    // ratio is clamped to 0..1, scaled to the palette length, shifted down by one
                    // and floored at 0: with 10 colours, 0.55 gives 4, 1.0 gives 9 and 0.0 gives
                    // 0.
                    int colorIndex = Math.max(0, (int) (Math.min(1.0, Math.max(0.0, clusterItem.getRatio(colIndex))) * itemPalette.length - 1));

                    styleBuffer.append(FX_BACKGROUND_COLOR).append(itemPalette[colorIndex]).append("';");

                    // set tooltip to show channel value and scaled value
                    double m = colIndex < cluster.getParameterValues().length ? cluster.getParameterValues()[colIndex] : 200.;
                    double scaleValue = DisplayEngine.getParameterTransform(colIndex).channelToScale(m);
                    Tooltip tooltip = new Tooltip(CHANNEL_VALUE + (int) (m + 0.5) + SCALE_VALUE + Config.df2.format(scaleValue));
                    setTooltip(tooltip);

                    setStyle(styleBuffer.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (NullPointerException e) {
                //intentional
            }
        }
    }
}
