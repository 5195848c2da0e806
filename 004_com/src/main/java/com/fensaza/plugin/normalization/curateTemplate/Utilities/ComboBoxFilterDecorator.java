/*
 * Narrows a combo box's list as keys are typed on it and brings the full list back when its popup
 * closes. decorate builds the decorator and runs init, which copies the items once and installs
 * CustomComboRenderer with key and popup listeners. Key events edit filterText and call
 * applyFilter, which builds a new model from the copied items. Closing the popup calls restore.
 * The applying and restoring flags stop the two from setting each other off through their model
 * swaps and popup events.
 */
package com.fensaza.plugin.normalization.curateTemplate.Utilities;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Type-to-filter for a combo box: the keys typed on it narrow its list to the items the filter
 * accepts for the typed text (Backspace takes a character back, Escape clears it). When the list
 * closes, all items come back with the chosen one selected.
 */
public class ComboBoxFilterDecorator<T> {

    private final JComboBox<T> comboBox;
    private final Function<T, String> textOf;
    private final BiPredicate<T, String> filter;
    /**
     * Filled once in init, and every model built later is taken from this list in this order.
     */
    private final List<T> allItems = new ArrayList<>();
    private final StringBuilder filterText = new StringBuilder();
    /**
     * Set while restore swaps the model, so applyFilter does nothing during it.
     */
    private boolean restoring;
    /**
     * Set while applyFilter swaps the model and reopens the popup, so the popup closing meanwhile
     * does not call restore.
     */
    private boolean applying;
    /**
     * The selection when filtering began, and null while not filtering. restore falls back to it
     * when nothing is selected.
     */
    private Object beforeFilter;

    private ComboBoxFilterDecorator(JComboBox<T> comboBox, Function<T, String> textOf, BiPredicate<T, String> filter) {
        this.comboBox = comboBox;
        this.textOf = textOf;
        this.filter = filter;
    }

    public static <T> ComboBoxFilterDecorator<T> decorate(JComboBox<T> comboBox, Function<T, String> textOf,
            BiPredicate<T, String> filter) {
        ComboBoxFilterDecorator<T> d = new ComboBoxFilterDecorator<>(comboBox, textOf, filter);
        d.init();
        return d;
    }

    /** True when the item's display text holds the text, ignoring case. */
    public static boolean aNewFilter(Object item, String text) {
        return CustomComboRenderer.getDisplayText(item).toLowerCase().contains(text.toLowerCase());
    }

    public boolean isFiltering() {
        return filterText.length() > 0;
    }

    public String getFilterText() {
        return filterText.toString();
    }

    @SuppressWarnings("unchecked")
    String displayText(Object item) {
        // A null value, meaning no selection, shows as empty text. The cast is unchecked because
        // the renderer passes plain Objects.
        return item == null ? "" : textOf.apply((T) item);
    }

    private void init() {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            allItems.add(comboBox.getItemAt(i));
        }
        comboBox.setRenderer(new CustomComboRenderer(this));
        // Returning -1 turns off the combo box's jump to an item by its first letter, so typed
        // keys only feed the filter.
        comboBox.setKeySelectionManager((key, model) -> -1);
        comboBox.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Backspace on an empty filter does nothing, while Escape always reapplies and so
                // shows every item.
                if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && filterText.length() > 0) {
                    filterText.setLength(filterText.length() - 1);
                    applyFilter();
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    filterText.setLength(0);
                    applyFilter();
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                // Backspace and Escape arrive here as control characters and are skipped, since
                // keyPressed handles them.
                if (!Character.isISOControl(c)) {
                    filterText.append(c);
                    applyFilter();
                }
            }
        });
        comboBox.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (!applying) {
                    restore();
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    /** Shows only the items the filter accepts for the typed text. */
    void applyFilter() {
        if (restoring) {
            return;
        }
        String text = filterText.toString();
        // Only the first step of a filtering records the selection. restore clears it again.
        if (beforeFilter == null) {
            beforeFilter = comboBox.getSelectedItem();
        }
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        for (T item : allItems) {
            // Empty text keeps every item, for example after Backspace removes the last character.
            if (text.isEmpty() || filter.test(item, text)) {
                model.addElement(item);
            }
        }
        Object selected = comboBox.getSelectedItem();
        applying = true;
        // Without this, the new model would select its first element, so a selection that was
        // filtered out becomes null.
        model.setSelectedItem(model.getIndexOf(selected) >= 0 ? selected : null);
        comboBox.setModel(model);
        if (model.getIndexOf(selected) >= 0) {
            comboBox.setSelectedItem(selected);
        }
        if (comboBox.isShowing()) {
            comboBox.showPopup();
        }
        applying = false;
        comboBox.repaint();
    }

    /** All items back, the chosen one selected (the one before filtering if none), the filter cleared. */
    private void restore() {
        restoring = true;
        // If the popup closes with nothing selected, the selection from before filtering comes
        // back.
        Object selected = comboBox.getSelectedItem() != null ? comboBox.getSelectedItem() : beforeFilter;
        beforeFilter = null;
        filterText.setLength(0);
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
        allItems.forEach(model::addElement);
        comboBox.setModel(model);
        comboBox.setSelectedItem(selected);
        restoring = false;
    }
}
