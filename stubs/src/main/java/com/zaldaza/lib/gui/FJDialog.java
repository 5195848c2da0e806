package com.zaldaza.lib.gui;

import java.awt.Window;

import javax.swing.JDialog;

/** Stand-in for the host program FensaZa: FJDialog, a plain JDialog. */
public class FJDialog extends JDialog {

    /** A dialog owned by the given window; modal dialogs block setVisible(true) until closed. */
    public FJDialog(Window owner, boolean modal) {
        super(owner, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
    }
}
