package com.fensaza.plugin.normalization.curateTemplate.Utilities;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renders the items of a parameter combo box by their display text; while the combo box is being
 * filtered, its closed display shows the typed filter text.
 */
public class CustomComboRenderer extends DefaultListCellRenderer {

    private final ComboBoxFilterDecorator<?> decorator;

    public CustomComboRenderer(ComboBoxFilterDecorator<?> decorator) {
        this.decorator = decorator;
    }

    /** The text an item is shown and filtered by. */
    public static String getDisplayText(Object item) {
        return item == null ? "" : item.toString();
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        String text = decorator.displayText(value);
        if (index == -1 && decorator.isFiltering()) {
            text = "Filter: " + decorator.getFilterText();
        }
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
