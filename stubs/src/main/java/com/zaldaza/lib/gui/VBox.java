package com.zaldaza.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/** Stand-in for the host program FensaZa: VBox, a vertical Box holding the given components. */
public class VBox extends Box {

    /** Lays the components out top to bottom, in the order given. */
    public VBox(Component... components) {
        super(BoxLayout.Y_AXIS);
        for (Component component : components) {
            add(component);
        }
    }
}
