package com.zaldaza.lib.gui;

import java.awt.Component;
import java.awt.Dimension;

import com.zaldaza.lib.gui.actions.FJAction;
import com.zaldaza.lib.gui.swing.FJCommandButton;

/** Stand-in for the host program FensaZa: GuiFactory, static helpers for building Swing forms. */
public final class GuiFactory {

    private GuiFactory() {
    }

    /** Fixes the component's size: minimum, maximum and preferred size all become the given size. */
    public static void setSizes(Component component, Dimension size) {
        component.setMinimumSize(new Dimension(size));
        component.setMaximumSize(new Dimension(size));
        component.setPreferredSize(new Dimension(size));
    }

    /** A command button driven by the given action. */
    public static FJCommandButton makeCommandButton(FJAction action) {
        return new FJCommandButton(action);
    }

    /**
     * Gives every component the same fixed size: the largest preferred width and the largest
     * preferred height among them.
     */
    public static void setSizesEqualMaxPreferred(Component... components) {
        int width = 0;
        int height = 0;
        for (Component component : components) {
            Dimension preferred = component.getPreferredSize();
            width = Math.max(width, preferred.width);
            height = Math.max(height, preferred.height);
        }
        Dimension size = new Dimension(width, height);
        for (Component component : components) {
            setSizes(component, size);
        }
    }
}
