package com.zaldaza.fensaza.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host program FensaZa: a layout page holding images at positions. */
public class Layout {

    private String name = "Layout";
    private boolean showGrid = true;
    private boolean showPageBreaks = true;
    private final Map<URL, Point> images = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    public void setShowPageBreaks(boolean showPageBreaks) {
        this.showPageBreaks = showPageBreaks;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public boolean isShowPageBreaks() {
        return showPageBreaks;
    }

    public Map<URL, Point> getImages() {
        return images;
    }
}
