/*
 * A mouse listener that shows a select/deselect-all popup menu at the click point, for either a
 * checkbox list or a population tree, depending on which constructor built it.
 */
package com.fensaza.plugin.elastigate;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMenuClickListener extends MouseAdapter
{
    CheckBoxListAAG cbListRef;
    PopNodeCheckboxTree popNodeCheckboxTreeRef;

    public PopupMenuClickListener(CheckBoxListAAG cbListRef)
    {
        this.cbListRef = cbListRef;
    }

    public PopupMenuClickListener(PopNodeCheckboxTree popNodeCheckboxTreeRef)
    {
        this.popNodeCheckboxTreeRef = popNodeCheckboxTreeRef;
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // The popup trigger is tested on press, release and click because Swing platforms differ
        // on which of these events reports it.
        if (e.isPopupTrigger())
        {
            doPop(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            doPop(e);
        }
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            doPop(e);
        }
    }

    private void doPop(MouseEvent e)
    {
        // Each constructor sets only one reference, so exactly one branch applies; a new menu is
        // built on every trigger and nothing is kept between clicks.
        if (cbListRef != null)
        {
            PopUpMenuForCheckboxList menu = new PopUpMenuForCheckboxList(cbListRef);
            menu.show(e.getComponent(), e.getX(), e.getY());
        } else if (popNodeCheckboxTreeRef != null)
        {
            PopUpMenuForPopNodeCBTree menu = new PopUpMenuForPopNodeCBTree(popNodeCheckboxTreeRef);
            menu.show(e.getComponent(), e.getX(), e.getY());
        }

    }
}
