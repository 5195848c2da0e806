/*
 * Keeps a workspace's file location and turns the workspace into an SElement tree and back.
 * getElement writes each sample's URI with its PopNode children, each group's template PopNodes,
 * each matrix as channel names with space-separated spillover rows, and the table and layout
 * editor elements; save writes that tree, then records the target as the file. read restores
 * groups, matrices and editors before samples and adds samples through addLoadedSample, so no
 * group template is copied onto them; a sample whose load throws IOException is skipped with a
 * console message. With no file set, getLocalFileRef gives Untitled.wsp beside the first sample,
 * or in user.dir.
 */
package com.zaldaza.fensaza.application.workspace.manager;

import com.zaldaza.fensaza.application.compeditor.model.ChannelList;
import com.zaldaza.fensaza.application.compeditor.model.CompensationMatrix;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.GroupNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: the workspace's file. Until it is saved it is
 * Untitled.wsp beside the first sample (the working folder when there is none). The file is plain
 * XML: Samples (each Sample with its uri and its populations and plug-in nodes), Groups (each Group
 * with its template populations), Matrices (CompensationMatrix elements of Channel elements with their spillover rows), the TableEditor and the
 * LayoutEditor.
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

    /** The workspace as XML. */
    public SElement getElement() {
        SElement root = new SElement("Workspace");
        SElement samples = new SElement("Samples");
        for (Sample s : workspace.getSampleMgr().getSamples()) {
            SElement se = new SElement("Sample");
            se.setString("uri", s.getLocalFileRef().toURI().toString());
            for (AppNode c : s.getSampleNode().getChildren()) {
                if (c instanceof PopNode) {
                    se.addContent(((PopNode) c).getElement());
                }
            }
            samples.addContent(se);
        }
        root.addContent(samples);
        SElement groups = new SElement("Groups");
        for (GroupNode g : workspace.getGroupMgr().getGroups()) {
            SElement ge = new SElement("Group");
            ge.setString("name", g.getName());
            for (AppNode c : g.getTemplate().getChildren()) {
                if (c instanceof PopNode) {
                    ge.addContent(((PopNode) c).getElement());
                }
            }
            groups.addContent(ge);
        }
        root.addContent(groups);
        SElement matrices = new SElement("Matrices");
        for (CompensationMatrix m : workspace.getMatrices().getMatrices()) {
            matrices.addContent(matrixElement(m));
        }
        root.addContent(matrices);
        root.addContent(workspace.getTableEditor().getElement().copy());
        root.addContent(workspace.getLayoutEditor().getElement());
        return root;
    }

    /** Writes the workspace to the file, which becomes its file. */
    public void save(File to) throws IOException {
        getElement().write(to);
        file = to;
    }

    /** A matrix as a CompensationMatrix element of Channel elements with their spillover rows. */
    private static SElement matrixElement(CompensationMatrix m) {
        SElement e = new SElement("CompensationMatrix");
        e.setString("name", m.getName());
        List<String> names = m.getChannelList().getChannelNames();
        double[][] spill = m.getChannelList().getSpillover();
        for (int i = 0; i < names.size(); i++) {
            SElement c = new SElement("Channel");
            c.setString("name", names.get(i));
            StringBuilder row = new StringBuilder();
            for (double v : spill[i]) {
                row.append(row.length() == 0 ? "" : " ").append(v);
            }
            c.setString("spillover", row.toString());
            e.addContent(c);
        }
        return e;
    }

    private static CompensationMatrix readMatrix(SElement e) {
        List<String> names = new ArrayList<>();
        List<SElement> channels = e.getChildren("Channel");
        double[][] spill = new double[channels.size()][];
        for (int i = 0; i < channels.size(); i++) {
            names.add(channels.get(i).getString("name"));
            String[] row = channels.get(i).getString("spillover").trim().split("\\s+");
            spill[i] = new double[row.length];
            for (int j = 0; j < row.length; j++) {
                spill[i][j] = Double.parseDouble(row[j]);
            }
        }
        return new CompensationMatrix(e.getString("name"), new ChannelList(names, spill));
    }

    /** Reads a workspace file. Samples whose data file is missing are left out, with a message. */
    public static Workspace read(File from) throws IOException {
        SElement root = SElement.read(from);
        Workspace w = new Workspace(true);
        w.getDoc().file = from;
        SElement groups = root.getChild("Groups");
        if (groups != null) {
            for (SElement ge : groups.getChildren("Group")) {
                GroupNode g = w.getGroupMgr().createOrEditGroup(true, null, ge.getString("name"), null, null, true, false, null);
                for (SElement pe : ge.getChildren("Population")) {
                    g.getTemplate().addAnalysisNode(new PopNode(w, pe));
                }
            }
        }
        SElement matrices = root.getChild("Matrices");
        if (matrices != null) {
            for (SElement me : matrices.getChildren("CompensationMatrix")) {
                w.getMatrices().add(readMatrix(me));
            }
        }
        if (root.getChild("TableEditor") != null) {
            w.getTableEditor().setElement(root.getChild("TableEditor"));
        }
        if (root.getChild("LayoutEditor") != null) {
            w.getLayoutEditor().setElement(root.getChild("LayoutEditor"));
        }
        SElement samples = root.getChild("Samples");
        if (samples != null) {
            for (SElement se : samples.getChildren("Sample")) {
                File data = new File(URI.create(se.getString("uri")));
                Sample s;
                try {
                    s = Sample.load(data);
                } catch (IOException e) {
                    System.out.println("Sample " + data + " of " + from.getName() + " can't be read: " + e.getMessage());
                    continue;
                }
                s.setWorkspace(w);
                for (SElement pe : se.getChildren()) {
                    if (pe.getName().equals("Population")) {
                        s.getSampleNode().addAnalysisNode(new PopNode(w, pe));
                    } else if (pe.getName().equals("ExternalPopNode")) {
                        s.getSampleNode().addAnalysisNode(com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode.read(w, pe));
                    }
                }
                w.getSampleMgr().addLoadedSample(s);
            }
        }
        return w;
    }
}
