package com.zaldaza.fensaza.application.workspace;

import com.zaldaza.fensaza.application.comp.MatrixSet;
import com.zaldaza.fensaza.application.leditor.LEditor;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.application.workspace.manager.WSDocument;
import com.zaldaza.fensaza.application.workspace.manager.WSGroupMgr;
import com.zaldaza.fensaza.application.workspace.manager.WSSampleMgr;

import javax.swing.JFrame;

/** Stand-in for the host program FensaZa: a workspace, its samples, groups, layouts and window. */
public class Workspace {

    private final WSSampleMgr sampleMgr;
    private final WSGroupMgr groupMgr;
    private final WSDocument doc;
    private final LEditor layoutEditor;
    private final SampleTreeTable sampleTreeTable = new SampleTreeTable();
    private final MatrixSet matrices = new MatrixSet();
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

    /** The compensation matrices of the workspace. */
    public MatrixSet getMatrices() {
        return matrices;
    }
}
