package com.zaldaza.lib.gui.swing;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/** Stand-in for the host program FensaZa: SwingUtil, static helpers for laying out Boxes. */
public final class SwingUtil {

    private SwingUtil() {
    }

    /** A horizontal Box holding the components left to right. */
    public static Box hbox(Component... components) {
        Box box = Box.createHorizontalBox();
        for (Component component : components) {
            box.add(component);
        }
        return box;
    }

    /** A vertical Box holding the components top to bottom. */
    public static Box vbox(Component... components) {
        Box box = Box.createVerticalBox();
        for (Component component : components) {
            box.add(component);
        }
        return box;
    }

    /**
     * Puts an empty border of the given padding, in pixels, around the component: one value pads
     * all four sides; four values pad top, left, bottom and right.
     */
    public static void pad(JComponent component, double... padding) {
        int top;
        int left;
        int bottom;
        int right;
        if (padding.length == 1) {
            top = left = bottom = right = (int) Math.round(padding[0]);
        } else if (padding.length == 4) {
            top = (int) Math.round(padding[0]);
            left = (int) Math.round(padding[1]);
            bottom = (int) Math.round(padding[2]);
            right = (int) Math.round(padding[3]);
        } else {
            throw new IllegalArgumentException("padding needs 1 or 4 values, got " + padding.length);
        }
        component.setBorder(new EmptyBorder(top, left, bottom, right));
    }

    /** Aligns every component's left edge with the left of its container. */
    public static void setAlignmentXLeft(JComponent... components) {
        for (JComponent component : components) {
            component.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
    }
}
