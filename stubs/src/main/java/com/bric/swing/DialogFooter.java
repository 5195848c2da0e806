package com.bric.swing;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/** Stand-in for the host program FensaZa: DialogFooter, the row of buttons at the foot of a dialog. */
public class DialogFooter extends JPanel {
    // Left-hand components sit at the left edge and right-hand ones at the right edge, each
    // group in the order given, with a small gap between neighbours.

    private static final int GAP = 5;

    private final JButton fDefaultButton;

    /**
     * @param leftComponents  components for the left end of the row
     * @param rightComponents components for the right end of the row
     * @param flag1           kept for the host's signature; no effect in this stand-in
     * @param defaultButton   button made the dialog's default button once the footer is shown
     *                        in a window, or null for none
     * @param flag2           kept for the host's signature; no effect in this stand-in
     */
    public DialogFooter(JComponent[] leftComponents, JComponent[] rightComponents, boolean flag1,
            JButton defaultButton, boolean flag2) {
        fDefaultButton = defaultButton;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        addGroup(leftComponents);
        add(Box.createHorizontalGlue());
        addGroup(rightComponents);
    }

    private void addGroup(JComponent[] components) {
        if (components == null) {
            return;
        }
        for (int i = 0; i < components.length; i++) {
            if (i > 0) {
                add(Box.createHorizontalStrut(GAP));
            }
            add(components[i]);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (fDefaultButton != null) {
            JRootPane rootPane = getRootPane();
            if (rootPane != null) {
                rootPane.setDefaultButton(fDefaultButton);
            }
        }
    }
}
