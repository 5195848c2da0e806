package com.zaldaza.lib.gui.actions;

/** Stand-in for the host program FensaZa: ActionCommand, something that names a command. */
public interface ActionCommand {

    /** The command string carried by the ActionEvents this command fires. */
    String getActionCommand();
}
