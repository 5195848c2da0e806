package com.zaldaza.lib.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** Stand-in for the host program FensaZa: FJButtonGroup, a ButtonGroup filled at construction. */
public class FJButtonGroup extends ButtonGroup {

    /** Groups the given buttons so that at most one of them is selected. */
    public FJButtonGroup(AbstractButton... buttons) {
        for (AbstractButton button : buttons) {
            add(button);
        }
    }
}
