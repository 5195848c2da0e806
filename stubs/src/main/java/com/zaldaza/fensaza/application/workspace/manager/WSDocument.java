package com.zaldaza.fensaza.application.workspace.manager;

import com.zaldaza.fensaza.application.workspace.Workspace;

import java.io.File;

/**
 * Stand-in for the host program FensaZa: the workspace's file. Until it is saved it is
 * Untitled.wsp beside the first sample (the working folder when there is none).
 */
public class WSDocument {

    private final Workspace workspace;
    private File file;

    public WSDocument(Workspace workspace) {
        this.workspace = workspace;
    }

    public File getLocalFileRef() {
        if (file != null) {
            return file;
        }
        File dir = workspace.getSampleMgr().getSamples().isEmpty() ? new File(System.getProperty("user.dir"))
                : workspace.getSampleMgr().getSamples().get(0).getLocalFileRef().getAbsoluteFile().getParentFile();
        return new File(dir, "Untitled.wsp");
    }

    public void setLocalFileRef(File file) {
        this.file = file;
    }

    public String getFilename() {
        return getLocalFileRef().getName();
    }

    public File getWorkspaceDirectory() {
        return getLocalFileRef().getAbsoluteFile().getParentFile();
    }
}
