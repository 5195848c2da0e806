package com.fensaza.plugin.normalization.curateTemplate.Utilities;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows combo box items by their display text: the item's text, or "" for no item.
 */
public class CustomComboRenderer extends DefaultListCellRenderer {

    public static String getDisplayText(Object item) {
        return item == null ? "" : String.valueOf(item);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, getDisplayText(value), index, isSelected, cellHasFocus);
    }
}
