package com.zaldaza.lib.application.workspace.manager;

/** Stand-in for the host program FensaZa: WorkspaceList. */
public class WorkspaceList {
}
