/*
 * Paints one heat-map table cell for a given column. The background colour comes from the row
 * item's ratio for that column, and the tooltip gives the event count and the percent of parent.
 * The cell shows no text.
 */
package com.fensaza.plugin.clusterexplorer;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;

public class NodeTableCell extends TableCell<ClusterItem, Double> {
	private final int colIndex;

	public NodeTableCell(int index) {
		this.colIndex = index;
	}

	@Override
	protected void updateItem(Double item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused, so text and graphic are cleared on every update.
		setText(null);
		setGraphic(null);
		if (empty || item == null) {
			setText(null);
			setTooltip(null);
			setStyle("");
		} else {
			try {
				ClusterItem clusterItem = (ClusterItem) getTableRow().getItem();
				StringBuilder styleBuffer = new StringBuilder("-fx-padding: 0.0em;  -fx-background-insets: 0 0 0 0;");
				Cluster cluster = clusterItem.getCluster();
				try {
					boolean selected = cluster.isSelected();
					// A selected cluster with node size 0 is drawn with the off palette.
					if (selected && cluster.getNodeSize() == 0) {
						selected = false;
					}
					ClusterExplorer.logger.info("updateCell " + colIndex + " raw " + clusterItem.getRaw() + " value " + clusterItem.getParams().get(colIndex));
					double ratio = clusterItem.getRatio(colIndex);
					// The ratio is clamped to [0, 1] and scaled to a palette index from 0 to 127.
					// For example, 0.5 gives 63 after truncation, 1.3 gives 127 and -0.2 gives 0.
					int colorIndex = (int) (Math.min(1.0, Math.max(0.0, ratio)) * 127.0);

					Color fill = selected ?
							GradientFX.NODE_PALETTE[colorIndex]
							: GradientFX.NODE_PALETTE_OFF[colorIndex];
					// Unavailable items always use the off palette, whatever their selection
					// state.
					if (!clusterItem.isAvailable()) {
						fill = GradientFX.NODE_PALETTE_OFF[colorIndex];
					}
					styleBuffer.append("-fx-text-fill: black; -fx-background-color: '").append(fill).append("';");

					Tooltip tooltip = new Tooltip(((int) clusterItem.getParam(colIndex)) + " Events. " + Config.df2.format(ratio * 100) + " % of Parent");
					setTooltip(tooltip);
					setStyle(styleBuffer.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (NullPointerException e) {
				ClusterExplorer.logger.info("Error in updating table: as yet uncreated cells/objects in heatmapFX Table...");
			}
		}
	}
}
