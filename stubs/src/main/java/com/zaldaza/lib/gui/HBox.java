package com.zaldaza.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/** Stand-in for the host program FensaZa: HBox, a horizontal Box holding the given components. */
public class HBox extends Box {

    /** Lays the components out left to right, in the order given. */
    public HBox(Component... components) {
        super(BoxLayout.X_AXIS);
        for (Component component : components) {
            add(component);
        }
    }
}
