package com.zaldaza.lib.gui.swing;

import javax.swing.JComboBox;

/** Stand-in for the host program FensaZa: FJComboBox, a plain JComboBox. */
public class FJComboBox<E> extends JComboBox<E> {

    public FJComboBox() {
        super();
    }

    public FJComboBox(E[] items) {
        super(items);
    }

    /** Replaces the items with the given ones, in order; the first becomes selected. */
    public void populate(E[] items) {
        removeAllItems();
        for (E item : items) {
            addItem(item);
        }
    }
}
