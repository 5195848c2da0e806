package com.zaldaza.lib.gui;

/** Stand-in for the host program FensaZa: WorkspaceOwner, a window that belongs to a workspace. */
public interface WorkspaceOwner {

    /** The workspace this window works on. */
    com.zaldaza.fensaza.application.workspace.Workspace getWorkspace();
}
