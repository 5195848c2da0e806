package com.zaldaza.lib.gui.swing;

import javax.swing.JCheckBox;

/** Stand-in for the host program FensaZa: FJCheckBox, a plain JCheckBox. */
public class FJCheckBox extends JCheckBox {

    public FJCheckBox() {
        super();
    }

    public FJCheckBox(String text) {
        super(text);
    }

    public FJCheckBox(String text, boolean selected) {
        super(text, selected);
    }
}
