package com.zaldaza.fensaza.application.workspace.manager;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.lib.application.workspace.manager.WorkspaceList;
import com.zaldaza.lib.file.FJFileRef;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for the host program FensaZa: the running application and its open workspaces. Every
 * instance shares the one state of the program (plug-ins make their own instance to reach it).
 */
public class FJApplication {

    private static volatile FJApplication instance;
    private static final List<Workspace> WORKSPACES = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Workspace>> LISTENERS = new CopyOnWriteArrayList<>();

    public FJApplication(String[] args) {
        synchronized (FJApplication.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    public static FJApplication getInstance() {
        if (instance == null) {
            new FJApplication(new String[0]);
        }
        return instance;
    }

    public String getAppName() {
        return "FensaZa";
    }

    /** Opens a new, empty workspace. */
    public Workspace newWorkspace() {
        Workspace w = new Workspace(true);
        WORKSPACES.add(w);
        fireChanged(w);
        return w;
    }

    public WorkspaceList<Workspace> getWorkspaces() {
        return new WorkspaceList<>(WORKSPACES);
    }

    /** Opens a workspace file; null (with a message in the log) if it can't be read. */
    public Workspace openWorkspace(File file) {
        try {
            Workspace w = WSDocument.read(file);
            WORKSPACES.add(w);
            fireChanged(w);
            return w;
        } catch (IOException | RuntimeException e) {
            System.out.println("Could not open workspace " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** The last opened workspace; a new one when none is open. */
    public Workspace getCurrentWorkspace() {
        return WORKSPACES.isEmpty() ? newWorkspace() : WORKSPACES.get(WORKSPACES.size() - 1);
    }

    /** Opens a sample file in the current workspace. */
    public void open(FJFileRef ref) {
        File f = ref.getLocalFile();
        getCurrentWorkspace().getSampleMgr().addSampleFromFile(f);
    }

    public void closeWorkspace(Workspace w) {
        WORKSPACES.remove(w);
        fireChanged(w);
    }

    public static Sample findSample(String sampleID) {
        for (Workspace w : WORKSPACES) {
            Sample s = w.getSampleMgr().findSampleForID(sampleID);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /** Called with the workspace whenever a workspace or its tree changes. */
    public static void addChangeListener(Consumer<Workspace> listener) {
        LISTENERS.add(listener);
    }

    public static void fireChanged(Workspace w) {
        for (Consumer<Workspace> l : LISTENERS) {
            l.accept(w);
        }
    }
}
