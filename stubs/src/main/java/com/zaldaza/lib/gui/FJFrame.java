package com.zaldaza.lib.gui;

import javax.swing.JFrame;

/** Stand-in for the host program FensaZa: FJFrame, a plain JFrame. */
public class FJFrame extends JFrame {

    public FJFrame() {
        super();
    }

    public FJFrame(String title) {
        super(title);
    }
}
