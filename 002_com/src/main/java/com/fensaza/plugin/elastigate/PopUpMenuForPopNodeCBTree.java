/*
 * A right-click popup menu whose two items call selectAll or unselectAll on a PopNodeCheckboxTree,
 * setting the checked state of each checkbox node below the tree's root and repainting the tree.
 */
package com.fensaza.plugin.elastigate;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class PopUpMenuForPopNodeCBTree extends JPopupMenu
{
    JMenuItem selectAllItem;
    JMenuItem deselectAllItem;
    PopNodeCheckboxTree popNodeCheckboxTreeRef;

    public PopUpMenuForPopNodeCBTree(final PopNodeCheckboxTree popNodeCheckboxTreeRef)
    {
        this.popNodeCheckboxTreeRef = popNodeCheckboxTreeRef;

        selectAllItem = new JMenuItem(new AbstractAction("Select All")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                popNodeCheckboxTreeRef.selectAll();
            }
        });
        add(selectAllItem);

        deselectAllItem = new JMenuItem(new AbstractAction("Deselect All")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Unchecking leaves each node's copyWithoutAdjust flag as it is, so nodes with
                // that flag still count as selected in getSelectedCheckboxes afterwards.
                popNodeCheckboxTreeRef.unselectAll();
            }
        });
        add(deselectAllItem);
    }
}
