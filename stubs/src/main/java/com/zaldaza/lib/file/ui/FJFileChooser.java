package com.zaldaza.lib.file.ui;

import javax.swing.JFileChooser;

/** Stand-in for the host program FensaZa: FJFileChooser, a plain JFileChooser. */
public class FJFileChooser extends JFileChooser {

    public FJFileChooser() {
        super();
    }
}
