/*
 * Draws each JTree row as a checkbox built from the CheckBoxNode stored as the row's user object.
 * The same checkBox1 instance is refilled and returned for every row, so each call resets its
 * tick, text, preferred size, colors and enabled state. Font and look-and-feel colors are read
 * once in the constructor. The tree's own selected and hasFocus arguments are ignored; only the
 * node's highlighted flag gives the selection look.
 */
package com.fensaza.plugin.elastigate;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

class CheckBoxNodeRenderer extends JPanel implements TreeCellRenderer {
    private JCheckBox checkBox1 = new JCheckBox();

    // Colors for the highlighted, checked and unchecked states
    private Color selectionBorderColor, selectionForeground, selectionBackground,
            textForeground, textBackground, unselectedTextForeground, unselectedTextBackground;

    CheckBoxNodeRenderer() {
        Font fontValue;
        fontValue = UIManager.getFont("Tree.font");
        if (fontValue != null) {
            checkBox1.setFont(fontValue);
        }
        // The key may be missing, in which case focus painting is turned off.
        Boolean booleanValue = (Boolean) UIManager.get("Tree.drawsFocusBorderAroundIcon");
        checkBox1.setFocusPainted((booleanValue != null) && (booleanValue));
        selectionBorderColor = UIManager.getColor("Tree.selectionBorderColor");
        selectionForeground = UIManager.getColor("Tree.selectionForeground");
        selectionBackground = UIManager.getColor("Tree.selectionBackground");
        textForeground = UIManager.getColor("Tree.textForeground");
        textBackground = UIManager.getColor("Tree.textBackground");
        unselectedTextForeground = Color.lightGray;
        unselectedTextBackground = UIManager.getColor("Tree.textBackground");
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
                                                 int row, boolean hasFocus) {

        // Assumes every node is a DefaultMutableTreeNode whose user object is a CheckBoxNode;
        // anything else throws ClassCastException.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

        CheckBoxNode cbNode = (CheckBoxNode) (node.getUserObject());
        if (cbNode == null) {
            // With no user object the empty panel itself is drawn instead of the checkbox.
            return this;
        }

        checkBox1.setSelected(cbNode.isChecked());
        checkBox1.setText(cbNode.getText());
        checkBox1.setBorderPainted(false);

        AffineTransform affinetransform = new AffineTransform();
        FontRenderContext frc = new FontRenderContext(affinetransform, true, true);

        Font font = checkBox1.getFont();
        int textWidth = (int) (font.getStringBounds(cbNode.getText(), frc).getWidth());
        int textHeight = (int) (font.getStringBounds(cbNode.getText(), frc).getHeight());
        // Width is the measured text width plus a fixed 23, e.g. a 100-wide label gives 123;
        // height is just the text height.
        checkBox1.setPreferredSize(new Dimension(textWidth + 23, textHeight));

        // Highlighted wins over every other state, so a highlighted but unchecked node still gets
        // the selection colors and border.
        if (cbNode.isHighlighted()){
            checkBox1.setForeground(selectionForeground);
            checkBox1.setBackground(selectionBackground);
            checkBox1.setBorder(BorderFactory.createLineBorder(selectionBorderColor));
        }
        else if (cbNode.isChecked() | cbNode.copyWithoutAdjust) {
            checkBox1.setForeground(textForeground);
            checkBox1.setBackground(textBackground);
            checkBox1.setBorder(BorderFactory.createLineBorder(Color.black));
        }
        else {
            checkBox1.setForeground(unselectedTextForeground);
            checkBox1.setBackground(textBackground);
        }
        // Row 0 is drawn disabled and every later row enabled.
        checkBox1.setEnabled(row>0);
        return checkBox1;
    }


}
