package com.zaldaza.lib.gui.panels;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** Stand-in for the host program FensaZa: FJPanel, a plain JPanel. */
public class FJPanel extends JPanel {

    public FJPanel() {
        super();
    }

    public FJPanel(LayoutManager layout) {
        super(layout);
    }
}
