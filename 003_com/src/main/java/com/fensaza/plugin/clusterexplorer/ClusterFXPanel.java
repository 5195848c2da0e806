package com.fensaza.plugin.clusterexplorer;

import javafx.embed.swing.JFXPanel;

/**
 * A JavaFX panel that records which display type it shows. That type is null until set.
 */
public class ClusterFXPanel extends JFXPanel {

    Config.FXDisplayType displayType;

    public void setDisplayType(Config.FXDisplayType displayType) {
        this.displayType = displayType;
    }

    public Config.FXDisplayType getDisplayType() {
        return displayType;
    }

    /**
     * Builds the panel's JavaFX scene; runs on the FX thread. Each view loads its own content, so
     * the base panel has none.
     */
    public void initFX() {
    }
}
