package com.zaldaza.lib.gui.swing;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/** Stand-in for the host program FensaZa: FJSpinner, a plain JSpinner. */
public class FJSpinner extends JSpinner {

    public FJSpinner(SpinnerModel model) {
        super(model);
    }
}
