/*
 * A right-click popup menu with two items, Select All and Deselect All, that pass true or false to
 * setAll on the CheckBoxListAAG given to the constructor.
 */
package com.fensaza.plugin.elastigate;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class PopUpMenuForCheckboxList extends JPopupMenu
{
    JMenuItem selectAllItem;
    JMenuItem deselectAllItem;
    CheckBoxListAAG cbListRef;

    public PopUpMenuForCheckboxList(CheckBoxListAAG cbListRef)
    {
        this.cbListRef = cbListRef;

        selectAllItem = new JMenuItem(new AbstractAction("Select All")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Uses the constructor parameter, which is effectively final, so a later change to
                // the cbListRef field does not redirect this item.
                cbListRef.setAll(true);
            }
        });
        add(selectAllItem);

        deselectAllItem = new JMenuItem(new AbstractAction("Deselect All")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cbListRef.setAll(false);
            }
        });
        add(deselectAllItem);
    }
}
