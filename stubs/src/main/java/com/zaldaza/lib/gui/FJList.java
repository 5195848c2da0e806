package com.zaldaza.lib.gui;

import javax.swing.JList;
import javax.swing.ListModel;

/** Stand-in for the host program FensaZa: FJList, a plain JList. */
public class FJList<E> extends JList<E> {

    public FJList(ListModel<E> model) {
        super(model);
    }
}
