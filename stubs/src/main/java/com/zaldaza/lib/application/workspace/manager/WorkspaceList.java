package com.zaldaza.lib.application.workspace.manager;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host program FensaZa: the list of open workspaces, oldest first. */
public class WorkspaceList<T> extends ArrayList<T> {

    public WorkspaceList(Collection<T> workspaces) {
        super(workspaces);
    }
}
