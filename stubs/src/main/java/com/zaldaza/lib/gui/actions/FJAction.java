package com.zaldaza.lib.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

/** Stand-in for the host program FensaZa: FJAction, an AbstractAction whose work is done in doAction. */
public class FJAction extends AbstractAction {
    // Subclasses override doAction; by default it passes the event on to the listener given at
    // construction, if any.

    private final ActionListener fListener;

    /** An action with no name; override doAction to give it work. */
    public FJAction() {
        fListener = null;
    }

    /** An action named by the text, which is also its action command, forwarding to the listener. */
    public FJAction(ActionListener listener, String name) {
        super(name);
        fListener = listener;
        putValue(ACTION_COMMAND_KEY, name);
    }

    /** An action named by the command text, which is also its action command. */
    public FJAction(String command) {
        super(command);
        fListener = null;
        putValue(ACTION_COMMAND_KEY, command);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        doAction(e);
    }

    /** The work of this action. */
    public void doAction(ActionEvent e) {
        if (fListener != null) {
            fListener.actionPerformed(e);
        }
    }
}
