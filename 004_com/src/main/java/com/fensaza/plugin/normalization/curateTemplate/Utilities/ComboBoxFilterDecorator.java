package com.fensaza.plugin.normalization.curateTemplate.Utilities;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Lets the user filter a combo box by typing: the typed text narrows the list to the items the
 * filter accepts (shown in the open list), Backspace takes back a letter, Escape or leaving the
 * box brings back every item and keeps the chosen one.
 */
public class ComboBoxFilterDecorator<T> {

    private final JComboBox<T> comboBox;
    private final Function<T, String> textFunction;
    private final BiPredicate<T, String> filter;
    private final List<T> allItems = new ArrayList<>();
    private String filterText = "";

    private ComboBoxFilterDecorator(JComboBox<T> comboBox, Function<T, String> textFunction, BiPredicate<T, String> filter) {
        this.comboBox = comboBox;
        this.textFunction = textFunction;
        this.filter = filter;
    }

    public static <T> ComboBoxFilterDecorator<T> decorate(JComboBox<T> comboBox, Function<T, String> textFunction,
            BiPredicate<T, String> filter) {
        ComboBoxFilterDecorator<T> decorator = new ComboBoxFilterDecorator<>(comboBox, textFunction, filter);
        decorator.init();
        return decorator;
    }

    /** True when the item's text holds the typed text, in any letter case. */
    public static boolean aNewFilter(Object item, String text) {
        return CustomComboRenderer.getDisplayText(item).toLowerCase().contains(text.toLowerCase());
    }

    public String getFilterText() {
        return filterText;
    }

    private void init() {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            allItems.add(comboBox.getItemAt(i));
        }
        comboBox.setRenderer(new CustomComboRenderer() {
            @Override
            @SuppressWarnings("unchecked")
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, value == null ? null : textFunction.apply((T) value),
                        index, isSelected, cellHasFocus);
            }
        });
        comboBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && !filterText.isEmpty()) {
                    setFilter(filterText.substring(0, filterText.length() - 1));
                    e.consume();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setFilter("");
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (!Character.isISOControl(c)) {
                    setFilter(filterText + c);
                    e.consume();
                }
            }
        });
        comboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                setFilter("");
            }
        });
    }

    /** Shows the items the filter accepts for the text (all of them for no text), keeping the choice. */
    public void setFilter(String text) {
        filterText = text;
        Object selected = comboBox.getSelectedItem();
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        for (T item : allItems) {
            if (text.isEmpty() || filter.test(item, text)) {
                model.addElement(item);
            }
        }
        if (selected != null && model.getIndexOf(selected) >= 0) {
            model.setSelectedItem(selected);
        }
        comboBox.setModel(model);
        comboBox.setToolTipText(text.isEmpty() ? null : "Filter: " + text);
        if (!text.isEmpty() && comboBox.isShowing()) {
            comboBox.showPopup();
        }
    }
}
