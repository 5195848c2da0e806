/*
 * Builds a Swing window whose menus open samples and workspaces and start plug-in classes found on
 * the classpath, each run on its own thread. A tree is rebuilt from the application's workspaces
 * on every change, and a log pane receives copies of System.out and System.err. Tree entries wrap
 * population nodes in Labelled so that the selection handlers can get the node behind a label.
 */
package com.zaldaza.fensaza.main;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.GroupNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.application.engine.FensaZaServerInterface;
import com.zaldaza.lib.core.PopulationPluginInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Stand-in for the host program FensaZa: its start. A plain window with File > Open samples, the
 * tree of workspaces > samples > populations and plug-in nodes (with counts and the samples'
 * parameters), a Plugins menu of the parts' plug-ins, and a log of what runs print and return.
 * Sample files given as arguments are opened at start.
 */
public class Main {

    /** The plug-ins that run on the selected population. */
    static final String[] POPULATION_PLUGINS = {
        "com.fensaza.plugin.pacmap.logic.PaCMAP",
        "com.fensaza.plugin.phate.logic.PHATE",
        "com.fensaza.plugin.CellCycle.logic.CellCycle",
        "com.fensaza.plugin.SingletSeeker.logic.SingletSeeker",
        "com.fensaza.plugin.mnncpp.logic.MNN_cpp",
        "com.fensaza.plugin.graphs.violin.ViolinBox",
        "com.fensaza.plugin.flowsom.FlowSOM",
        "com.fensaza.plugin.clusterexplorer.ClusterExplorer",
        "com.fensaza.plugin.elastigate.Elastigate",
        "com.fensaza.plugin.DivaExporter.DivaTranslator",
    };

    /** The plug-ins that run on the workspace. */
    static final String[] WORKSPACE_PLUGINS = {
        "com.fensaza.plugin.normalization.curateTemplate.CurateTemplate",
        "com.fensaza.plugin.PeacoQC.PeacoQCBatch",
        "com.fensaza.plugin.premessa.Premessa",
    };

    private final JFrame frame = new JFrame("FensaZa");
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Workspaces");
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
    private final JTree tree = new JTree(treeModel);
    private final JTextArea logArea = new JTextArea();

    public static void main(String[] args) {
        // AWT's desktop integration must load the GTK 3 that the plug-ins' JavaFX views need.
        if (System.getProperty("jdk.gtk.version") == null) {
            System.setProperty("jdk.gtk.version", "3");
        }
        // The sample files from the arguments are added only after invokeAndWait returns, so the
        // change listener registered in show already exists when they arrive.
        FJApplication app = new FJApplication(args);
        Workspace ws = app.getCurrentWorkspace();
        Main main = new Main();
        try {
            SwingUtilities.invokeAndWait(() -> main.show(ws));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (String a : args) {
            ws.getSampleMgr().addSampleFromFile(new File(a));
        }
    }

    private void show(Workspace ws) {
        PrintStream out = System.out;
        // Both streams are replaced first, so later output reaches the log pane as well as the
        // console. This includes PluginRunner's log, which is set below to print through
        // System.out.
        System.setOut(new PrintStream(new Tee(out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
        ws.setFrame(frame);
        // refresh changes Swing models, so it is posted to the event thread whichever thread
        // reports the change.
        FJApplication.addChangeListener(w -> SwingUtilities.invokeLater(this::refresh));

        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenuItem open = new JMenuItem("Open samples...");
        open.addActionListener(e -> openSamples());
        file.add(open);
        JMenuItem openWs = new JMenuItem("Open workspace...");
        openWs.addActionListener(e -> openWorkspace());
        file.add(openWs);
        JMenuItem save = new JMenuItem("Save workspace as...");
        save.addActionListener(e -> saveWorkspace());
        file.add(save);
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> System.exit(0));
        file.add(exit);
        bar.add(file);

        JMenu plugins = new JMenu("Plugins");
        for (String cn : POPULATION_PLUGINS) {
            Class<?> c = load(cn);
            if (c != null) {
                JMenuItem item = new JMenuItem(c.getSimpleName());
                // A null node means a new instance runs on the current selection.
                item.addActionListener(e -> runPopulationPlugin(c, null));
                plugins.add(item);
            }
        }
        plugins.addSeparator();
        for (String cn : WORKSPACE_PLUGINS) {
            Class<?> c = load(cn);
            if (c != null) {
                JMenuItem item = new JMenuItem(c.getSimpleName() + " (workspace)");
                item.addActionListener(e -> runWorkspacePlugin(c));
                plugins.add(item);
            }
        }
        plugins.addSeparator();
        JMenuItem reopen = new JMenuItem("Open selected plug-in node");
        reopen.addActionListener(e -> reopenSelected());
        plugins.add(reopen);
        JMenuItem copy = new JMenuItem("Copy selected plug-in node");
        copy.addActionListener(e -> copySelected());
        plugins.add(copy);
        JMenuItem paste = new JMenuItem("Paste plug-in node on selected population");
        paste.addActionListener(e -> pasteOnSelected());
        plugins.add(paste);
        bar.add(plugins);
        frame.setJMenuBar(bar);

        tree.addTreeSelectionListener(e -> syncSelection());
        logArea.setEditable(false);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tree), new JScrollPane(logArea));
        split.setResizeWeight(0.6);
        frame.add(split, BorderLayout.CENTER);
        frame.setPreferredSize(new Dimension(800, 700));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        PluginRunner.setLog(s -> System.out.println(s));
        refresh();
    }

    /**
     * Gives null for classes that are missing or fail to link, so the menu loops skip them and
     * list only plug-ins that can be loaded.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private void openSamples() {
        JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
        fc.setMultiSelectionEnabled(true);
        fc.setFileFilter(new FileNameExtensionFilter("Samples (CSV, FCS)", "csv", "fcs"));
        if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            Workspace ws = FJApplication.getInstance().getCurrentWorkspace();
            for (File f : fc.getSelectedFiles()) {
                Sample s = ws.getSampleMgr().addSampleFromFile(f);
                if (s != null) {
                    System.out.println("Opened " + s.getName() + ": " + s.getTotal() + " events, " + s.getNParms() + " parameters");
                }
            }
        }
    }

    private void openWorkspace() {
        JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
        fc.setFileFilter(new FileNameExtensionFilter("Workspaces (wsp, wspt)", "wsp", "wspt"));
        if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            Workspace ws = FJApplication.getInstance().openWorkspace(fc.getSelectedFile());
            if (ws != null) {
                ws.setFrame(frame);
                System.out.println("Opened workspace " + ws.getName());
            }
        }
    }

    private void saveWorkspace() {
        Workspace ws = FJApplication.getInstance().getCurrentWorkspace();
        JFileChooser fc = new JFileChooser(ws.getDoc().getWorkspaceDirectory());
        fc.setSelectedFile(ws.getDoc().getLocalFileRef());
        if (fc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
            try {
                ws.getDoc().save(fc.getSelectedFile());
                System.out.println("Saved workspace " + fc.getSelectedFile());
                refresh();
            } catch (java.io.IOException e) {
                System.out.println("Could not save " + fc.getSelectedFile() + ": " + e.getMessage());
            }
        }
    }

    /** The selected population; the first sample when nothing is selected. */
    private PopNode selectedPopulation() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
            o = o instanceof Labelled ? ((Labelled) o).node : o;
            if (o instanceof PopNode) {
                return (PopNode) o;
            }
            if (o instanceof Sample) {
                return ((Sample) o).getSampleNode();
            }
        }
        // Falls back to the first sample's root when nothing is selected or the selection is
        // neither a population nor a sample, such as a parameter entry; gives null only when there
        // are no samples.
        List<Sample> samples = FJApplication.getInstance().getCurrentWorkspace().getSampleMgr().getSamples();
        return samples.isEmpty() ? null : samples.get(0).getSampleNode();
    }

    private void runPopulationPlugin(Class<?> c, ExternalPopNode existing) {
        // A rerun goes back to the existing node's parent rather than to the current selection.
        PopNode parent = existing != null ? existing.getParentPop() : selectedPopulation();
        if (parent == null) {
            JOptionPane.showMessageDialog(frame, "Open a sample first.");
            return;
        }
        // The run uses a named worker thread so the event thread stays free. Any Throwable is only
        // printed, including a failed cast when the class lacks the interface.
        new Thread(() -> {
            try {
                PopulationPluginInterface plugin = existing != null ? (PopulationPluginInterface) existing.getPlugin()
                        : (PopulationPluginInterface) c.getDeclaredConstructor().newInstance();
                PluginRunner.runPopulationPlugin(plugin, parent, existing);
            } catch (Throwable t) {
                System.out.println(c.getSimpleName() + " failed: " + t);
                t.printStackTrace();
            }
        }, c.getSimpleName()).start();
    }

    private void reopenSelected() {
        TreePath path = tree.getSelectionPath();
        Object o = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        o = o instanceof Labelled ? ((Labelled) o).node : o;
        if (o instanceof ExternalPopNode) {
            runPopulationPlugin(((ExternalPopNode) o).getPlugin().getClass(), (ExternalPopNode) o);
        } else {
            JOptionPane.showMessageDialog(frame, "Select a plug-in node first.");
        }
    }

    private void runWorkspacePlugin(Class<?> c) {
        Workspace ws = FJApplication.getInstance().getCurrentWorkspace();
        new Thread(() -> {
            try {
                FensaZaServerInterface plugin = (FensaZaServerInterface) c.getDeclaredConstructor().newInstance();
                PluginRunner.runWorkspacePlugin(plugin, ws);
            } catch (Throwable t) {
                System.out.println(c.getSimpleName() + " failed: " + t);
                t.printStackTrace();
            }
        }, c.getSimpleName()).start();
    }

    private void refresh() {
        root.removeAllChildren();
        for (Workspace ws : FJApplication.getInstance().getWorkspaces()) {
            DefaultMutableTreeNode wn = new DefaultMutableTreeNode(ws);
            root.add(wn);
            for (Sample s : ws.getSampleMgr().getSamples()) {
                DefaultMutableTreeNode sn = new DefaultMutableTreeNode(new Labelled(s.getSampleNode(),
                        s.getName() + " (" + s.getTotal() + ")"));
                wn.add(sn);
                DefaultMutableTreeNode pn = new DefaultMutableTreeNode("Parameters (" + s.getNParms() + ")");
                for (GParameter p : s.getAllParameters()) {
                    pn.add(new DefaultMutableTreeNode(p.getLongName() + (p.isDerived() ? " (derived)" : "")));
                }
                sn.add(pn);
                if (s.getCompensationMatrix() != null) {
                    sn.add(new DefaultMutableTreeNode("Compensation: " + s.getCompensationMatrix().getName() + " "
                            + s.getCompensationMatrix().getChannelList().getChannelNames()));
                }
                addChildren(sn, s.getSampleNode());
            }
            for (GroupNode g : ws.getGroupMgr().getGroups()) {
                DefaultMutableTreeNode gn = new DefaultMutableTreeNode("Group " + g.getName());
                g.getGroup().getSamples().forEach(s -> gn.add(new DefaultMutableTreeNode(s.getName())));
                for (AppNode t : g.getTemplate().getChildren()) {
                    gn.add(new DefaultMutableTreeNode("[template] " + t.getName()));
                }
                wn.add(gn);
            }
        }
        treeModel.reload();
        // getRowCount is read again on each pass because expanding a row adds rows, so nested
        // entries are expanded too.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    private void addChildren(DefaultMutableTreeNode tn, PopNode node) {
        for (AppNode c : node.getChildren()) {
            if (c instanceof PopNode) {
                PopNode p = (PopNode) c;
                // Plug-in nodes show no count; other populations show their event count.
                String label = p instanceof ExternalPopNode ? "[plug-in] " + p.getName() : p.getName() + " (" + p.getCount() + ")";
                DefaultMutableTreeNode cn = new DefaultMutableTreeNode(new Labelled(p, label));
                tn.add(cn);
                addChildren(cn, p);
            } else {
                // Children that are not populations become plain strings, which the selection
                // handlers ignore.
                tn.add(new DefaultMutableTreeNode(c.getName()));
            }
        }
    }

    /** A tree entry that shows a label and stands for a node. */
    private static final class Labelled {
        final PopNode node;
        final String label;

        Labelled(PopNode node, String label) {
            this.node = node;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds the node itself, not a copy.
     */
    private ExternalPopNode copied;

    private void copySelected() {
        TreePath path = tree.getSelectionPath();
        Object o = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        o = o instanceof Labelled ? ((Labelled) o).node : o;
        if (o instanceof ExternalPopNode) {
            copied = (ExternalPopNode) o;
            System.out.println("Copied plug-in node " + copied.getName());
        } else {
            JOptionPane.showMessageDialog(frame, "Select a plug-in node first.");
        }
    }

    /** Runs the copied plug-in node on the selected population, as a drop of the node there does. */
    private void pasteOnSelected() {
        PopNode parent = selectedPopulation();
        if (copied == null || parent == null) {
            JOptionPane.showMessageDialog(frame, "Copy a plug-in node and select a population first.");
            return;
        }
        // A local copy of the field lets the worker keep this node even if another one is copied
        // meanwhile.
        ExternalPopNode source = copied;
        new Thread(() -> {
            try {
                PluginRunner.copyPopulationPlugin(source, parent);
            } catch (Throwable t) {
                System.out.println(source.getName() + " failed: " + t);
                t.printStackTrace();
            }
        }, source.getName()).start();
    }

    /** Writes to the console and to the log window. */
    private final class Tee extends OutputStream {
        private final PrintStream console;
        private final List<Byte> line = new ArrayList<>();

        Tee(PrintStream console) {
            this.console = console;
        }

        @Override
        public synchronized void write(int b) {
            console.write(b);
            line.add((byte) b);
            // Bytes are buffered until a newline and then sent as one append, so print("ab") then
            // println("c") gives a single "abc\n". A trailing fragment without a newline stays
            // buffered.
            if (b == '\n') {
                byte[] bytes = new byte[line.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = line.get(i);
                }
                line.clear();
                String s = new String(bytes);
                SwingUtilities.invokeLater(() -> logArea.append(s));
            }
        }
    }

    /** Hands the nodes selected in the tree to each workspace's sample tree. */
    private void syncSelection() {
        TreePath[] paths = tree.getSelectionPaths();
        for (Workspace ws : FJApplication.getInstance().getWorkspaces()) {
            List<AppNode> nodes = new ArrayList<>();
            for (TreePath p : paths == null ? new TreePath[0] : paths) {
                Object o = ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
                // Each workspace gets only the selected nodes that belong to it, and an empty list
                // when none do.
                if (o instanceof Labelled && ((Labelled) o).node.getWorkspace() == ws) {
                    nodes.add(((Labelled) o).node);
                }
            }
            ws.getSampleTreeTable().setSelectedNodes(nodes);
        }
    }
}
