package com.zaldaza.fensaza.application.workspace;

import com.zaldaza.fensaza.application.comp.MatrixSet;
import com.zaldaza.fensaza.application.leditor.LEditor;
import com.zaldaza.fensaza.application.teditor.TEditor;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.application.workspace.manager.WSDocument;
import com.zaldaza.fensaza.application.workspace.manager.WSGroupMgr;
import com.zaldaza.fensaza.application.workspace.manager.WSSampleMgr;

import com.zaldaza.lib.application.engine.FensaZaServerInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

/** Stand-in for the host program FensaZa: a workspace, its samples, groups, layouts and window. */
public class Workspace {

    private final WSSampleMgr sampleMgr;
    private final WSGroupMgr groupMgr;
    private final WSDocument doc;
    private final LEditor layoutEditor;
    private final TEditor tableEditor = new TEditor();
    private final MatrixSet matrices = new MatrixSet();
    private final List<FensaZaServerInterface> servers = new CopyOnWriteArrayList<>();
    private final SampleTreeTable sampleTreeTable = new SampleTreeTable();
    private JFrame frame;

    public Workspace(boolean blank) {
        sampleMgr = new WSSampleMgr(this);
        groupMgr = new WSGroupMgr(this);
        doc = new WSDocument(this);
        layoutEditor = new LEditor(this);
    }

    public String getName() {
        return doc.getFilename();
    }

    public WSSampleMgr getSampleMgr() {
        return sampleMgr;
    }

    public WSGroupMgr getGroupMgr() {
        return groupMgr;
    }

    public WSDocument getDoc() {
        return doc;
    }

    public LEditor getLayoutEditor() {
        return layoutEditor;
    }

    public TEditor getTableEditor() {
        return tableEditor;
    }

    public MatrixSet getMatrices() {
        return matrices;
    }

    public MatrixSet getMatrixMgr() {
        return matrices;
    }

    /** Attaches a server plug-in's session to the workspace. */
    public void addServer(FensaZaServerInterface server) {
        servers.add(server);
    }

    public void removeServer(Object server) {
        servers.remove(server);
    }

    /** Ends the sessions of the workspace's server plug-ins. */
    public void endServerSessions() {
        for (FensaZaServerInterface s : servers) {
            s.endSession();
        }
    }

    public JFrame getFrame() {
        return frame;
    }

    public JFrame getJFrame() {
        return frame;
    }

    public void setFrame(JFrame frame) {
        this.frame = frame;
    }

    /** Tells the views that the workspace changed. */
    public void inval() {
        FJApplication.fireChanged(this);
    }

    @Override
    public String toString() {
        return getName();
    }

    /** The tree of samples and populations, with its selection. */
    public SampleTreeTable getSampleTreeTable() {
        return sampleTreeTable;
    }
}
