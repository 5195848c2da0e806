package com.zaldaza.lib.gui.swing;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** Stand-in for the host program FensaZa: FJComboBox, a plain JComboBox. */
public class FJComboBox<E> extends JComboBox<E> {

    public FJComboBox() {
        super();
    }

    public FJComboBox(E[] items) {
        super(items);
    }

    /**
     * Replaces the items with the given ones, in order; the first becomes selected. The list is
     * swapped in one step, so listeners see no empty selection on the way.
     */
    public void populate(E[] items) {
        setModel(new DefaultComboBoxModel<>(items));
    }
}
