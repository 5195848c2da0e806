package com.zaldaza.fensaza.application.plugin;

import com.zaldaza.fensaza.application.leditor.LEditor;
import com.zaldaza.fensaza.application.leditor.Layout;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.application.engine.FensaZaServerInterface;
import com.zaldaza.lib.core.ExportFileTypes;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.xml.GatingML;
import com.zaldaza.lib.xml.SElement;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Stand-in for the host program FensaZa: drives plug-ins the way the host does. A population
 * plug-in is asked for its options on the Swing thread, its node is added under the population,
 * the population is exported as it asks, invokeAlgorithm runs on the calling thread (never the
 * Swing thread) and the results are applied to the sample. Main and the tests both run plug-ins
 * through here.
 */
public class PluginRunner {

    private static Consumer<String> log = System.out::println;

    private PluginRunner() {
    }

    public static void setLog(Consumer<String> sink) {
        log = sink;
    }

    static void log(String s) {
        log.accept(s);
    }

    /**
     * Runs the plug-in on the population. With an existing node the plug-in gets its saved element
     * first (a re-run); else a new node is made. Returns the node, or null when the options were
     * cancelled (nothing is added then).
     */
    public static ExternalPopNode runPopulationPlugin(PopulationPluginInterface plugin, PopNode parent,
            ExternalPopNode existing) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Plug-ins must not run on the Swing thread");
        }
        Sample sample = parent.getSample();
        // The host runs a population plug-in on the selected population: with nothing selected
        // in the tree, that population counts as the selection.
        if (sample.getWorkspace() != null && sample.getWorkspace().getSampleTreeTable().getSelectedNodes().isEmpty()) {
            sample.getWorkspace().getSampleTreeTable().setSelectedNodes(parent);
        }
        if (existing != null && existing.getPluginElement() != null) {
            plugin.setElement(existing.getPluginElement());
        }
        String name = plugin.getName();
        ExternalPopNode node = existing != null ? existing : new ExternalPopNode(name, sample, plugin);
        File outputFolder = outputFolder(sample, plugin);
        SElement query = queryElement(sample, parent, node.getName(), outputFolder);

        List<String> parameterNames = new ArrayList<>(Arrays.asList(sample.getParameterLongNamesArray(true, false)));
        AtomicBoolean ok = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> ok.set(plugin.promptForOptions(query, parameterNames)));
        if (!ok.get()) {
            log(name + ": cancelled, nothing run.");
            return null;
        }
        if (existing == null) {
            parent.addAnalysisNode(node);
        }
        node.setPluginElement(plugin.getElement());
        // The node's saved settings are handed back before the run, as when the host restores a node.
        plugin.setElement(node.getPluginElement());
        return run(plugin, parent, node, query, outputFolder, "running on");
    }

    /** The folder beside the sample file where the plug-in's files go. */
    private static File outputFolder(Sample sample, PopulationPluginInterface plugin) {
        File outputFolder = new File(sample.getLocalFileRef().getAbsoluteFile().getParentFile(),
                plugin.getClass().getSimpleName());
        outputFolder.mkdirs();
        return outputFolder;
    }

    /**
     * Exports the population, runs invokeAlgorithm, applies the results to the node and stores the
     * plug-in's element on it.
     */
    private static ExternalPopNode run(PopulationPluginInterface plugin, PopNode parent, ExternalPopNode node,
            SElement query, File outputFolder, String what) throws Exception {
        Sample sample = parent.getSample();
        File exported = export(sample, parent.getEventMask(), plugin.getParameters(), plugin.useExportFileType(),
                outputFolder, parent.getAnalysisPathString());
        log(node.getName() + ": " + what + " " + parent.getPresentablePathString(true) + " (" + parent.getCount() + " events)");
        ExternalAlgorithmResults results = plugin.invokeAlgorithm(query, exported, outputFolder);
        applyResults(results, node);
        node.setPluginElement(plugin.getElement());
        if (sample.getWorkspace() != null) {
            sample.getWorkspace().inval();
        }
        return node;
    }

    /** The element the host hands the plug-in: the sample's element and the plug-in node's. */
    public static SElement queryElement(Sample sample, PopNode parent, String nodeName, File outputFolder) {
        SElement query = new SElement("FJML");
        query.addContent(sample.getElement());
        SElement ext = new SElement("ExternalPopNode");
        ext.setString("name", nodeName);
        List<String> path = parent.getFullPath();
        path.add(nodeName);
        ext.setString("path", String.join("/", path));
        ext.setString("outputFolder", outputFolder.getAbsolutePath());
        query.addContent(ext);
        return query;
    }

    /**
     * Writes the events of the mask as CSV: the parameters asked for (all when none is named) and
     * EventNumberDP, in scale or channel (0-1023) values, as "<sample>.<population path>.ExtNode.csv"
     * ("<sample>.ExtNode.csv" for the whole sample). NONE hands over the sample file itself.
     */
    public static File export(Sample sample, BitSet mask, List<String> parameterNames, ExportFileTypes type,
            File outputFolder, String population) throws IOException {
        if (type == ExportFileTypes.NONE) {
            return sample.getLocalFileRef();
        }
        List<String> headers = new ArrayList<>();
        List<GParameter> params = new ArrayList<>();
        if (parameterNames == null || parameterNames.isEmpty()) {
            for (GParameter p : sample.getAllParameters()) {
                headers.add(p.getName());
                params.add(p);
            }
        } else {
            for (String n : parameterNames) {
                GParameter p = sample.getParameter(n);
                if (p == null) {
                    log("Export: the sample has no parameter " + n);
                    continue;
                }
                headers.add(n);
                params.add(p);
            }
        }
        headers.add(Sample.EVENT_NUMBER);
        String base = sample.getName().replaceAll("\\.[^.]*$", "");
        File out = new File(outputFolder, (population.isEmpty() ? base : base + "." + population).replaceAll("[\\\\/:*?\"<>| ]", "_") + ".ExtNode.csv");
        boolean channel = type == ExportFileTypes.CSV_CHANNEL;
        try (BufferedWriter w = new BufferedWriter(new FileWriter(out))) {
            w.write(String.join(",", headers));
            w.write("\n");
            StringBuilder sb = new StringBuilder();
            for (int i = mask.nextSetBit(0); i >= 0; i = mask.nextSetBit(i + 1)) {
                sb.setLength(0);
                for (GParameter p : params) {
                    double v = p.getData()[i];
                    if (channel) {
                        v = Math.max(0, Math.min(1023, p.getTransform().scaleToChannel(v) * 1023 / (Transform.CHANNELS - 1)));
                    }
                    sb.append(format(v)).append(',');
                }
                sb.append(i + 1).append('\n');
                w.write(sb.toString());
            }
        }
        return out;
    }

    private static String format(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }

    /** Applies a plug-in's results to the sample and the plug-in node, and logs them. */
    public static void applyResults(ExternalAlgorithmResults results, ExternalPopNode node) throws IOException {
        String name = node.getName();
        if (results == null) {
            log(name + ": no results.");
            return;
        }
        if (results.getCSVFile() != null && results.getCSVFile().exists()) {
            for (String p : addDerivedParameters(node, results.getCSVFile())) {
                double[] v = node.getSample().getParameter(p).getData();
                log(name + ": derived parameter " + p + " (" + Arrays.stream(v).min().orElse(0) + " to "
                        + Arrays.stream(v).max().orElse(0) + ")");
            }
        }
        if (results.getGatingML() != null && !results.getGatingML().isBlank()) {
            // A re-run's gates replace those of the node's earlier run.
            for (AppNode old : node.getActualChildren()) {
                old.delete();
            }
            for (PopNode p : GatingML.addGates(results.getGatingML(), node)) {
                log(name + ": population " + p.getAnalysisPathString() + " = " + p.getCount());
            }
        }
        if (results.getImageURL() != null) {
            Workspace ws = node.getSample().getWorkspace();
            if (ws != null) {
                LEditor le = ws.getLayoutEditor();
                Layout layout = le.doNewTemplate();
                layout.setName(name);
                le.addImageUrl(new Point(0, 0), results.getImageURL());
            }
            log(name + ": image " + results.getImageURL());
        }
        if (results.getTableHeaders() != null && results.getValuesTable() != null) {
            log(name + ": table " + Arrays.toString(results.getTableHeaders()));
            for (double[] row : results.getValuesTable()) {
                log("  " + Arrays.toString(row));
            }
        }
        if (results.getWorkspaceString() != null && !results.getWorkspaceString().isEmpty()) {
            log(name + ": " + results.getWorkspaceString());
        }
        if (results.getErrorMessage() != null && !results.getErrorMessage().isEmpty()) {
            log(name + ": ERROR " + results.getErrorMessage());
        }
    }

    /** As below, on the plug-in node's sample and events; the node records the names added. */
    static List<String> addDerivedParameters(ExternalPopNode node, File csv) throws IOException {
        List<String> added = addDerivedParameters(node.getSample(), node, csv);
        node.getDerivedParameterNames().addAll(added);
        return added;
    }

    /**
     * Each column but EventNumberDP becomes a derived parameter. Rows go to the events their
     * EventNumberDP names; without that column, to the population's events in order (or the
     * sample's, when there is one row per event of the sample or no population). Events without a
     * row get 0. Returns the names added.
     */
    public static List<String> addDerivedParameters(Sample sample, PopNode population, File csv) throws IOException {
        int total = sample.getTotal();
        List<String> header;
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(csv))) {
            String line = r.readLine();
            if (line == null) {
                return List.of();
            }
            header = new ArrayList<>();
            for (String h : line.split(",", -1)) {
                header.add(h.trim().replace("\"", ""));
            }
            while ((line = r.readLine()) != null) {
                if (!line.isBlank()) {
                    rows.add(line.split(",", -1));
                }
            }
        }
        int evCol = -1;
        for (int c = 0; c < header.size(); c++) {
            if (header.get(c).contains(Sample.EVENT_NUMBER)) {
                evCol = c;
            }
        }
        int[] events = new int[rows.size()];
        if (evCol >= 0) {
            for (int k = 0; k < rows.size(); k++) {
                events[k] = (int) Math.round(number(rows.get(k), evCol)) - 1;
            }
        } else {
            BitSet mask = rows.size() == total || population == null ? null : population.getEventMask();
            int i = mask == null ? 0 : mask.nextSetBit(0);
            for (int k = 0; k < rows.size(); k++) {
                events[k] = i;
                i = mask == null ? i + 1 : (i < 0 ? -1 : mask.nextSetBit(i + 1));
            }
        }
        List<String> added = new ArrayList<>();
        for (int c = 0; c < header.size(); c++) {
            if (c == evCol || header.get(c).isEmpty()) {
                continue;
            }
            double[] values = new double[total];
            for (int k = 0; k < rows.size(); k++) {
                if (events[k] >= 0 && events[k] < total) {
                    values[events[k]] = number(rows.get(k), c);
                }
            }
            sample.addDerivedParameter(header.get(c), values);
            added.add(header.get(c));
        }
        return added;
    }

    private static double number(String[] row, int c) {
        if (c >= row.length) {
            return 0;
        }
        try {
            double v = Double.parseDouble(row[c].trim().replace("\"", ""));
            return Double.isNaN(v) ? 0 : v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs a workspace (server) plug-in the way the host does: getServerUrl starts its session, then
     * getElement, save and openWorkspace with the workspace's element, and endSession.
     */
    public static void runWorkspacePlugin(FensaZaServerInterface plugin, Workspace workspace) {
        workspace.addServer(plugin);
        String url = plugin.getServerUrl();
        log(plugin.getName() + ": session " + url);
        SElement workspaceElement = new SElement("Workspace");
        workspaceElement.setString("name", workspace.getName());
        SElement pluginElement = plugin.getElement();
        if (pluginElement != null) {
            workspaceElement.addContent(pluginElement);
        }
        plugin.save(workspaceElement);
        plugin.openWorkspace(workspaceElement);
        plugin.endSession();
        log(plugin.getName() + ": session ended");
    }

    /**
     * Copies a plug-in node to another population, as the host does when a node is dragged there:
     * a new instance of the plug-in gets the node's saved element and runs on that population
     * without asking for options. Returns the new node.
     */
    public static ExternalPopNode copyPopulationPlugin(ExternalPopNode source, PopNode parent) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Plug-ins must not run on the Swing thread");
        }
        Sample sample = parent.getSample();
        PopulationPluginInterface plugin = (PopulationPluginInterface) source.getPlugin().getClass()
                .getDeclaredConstructor().newInstance();
        plugin.setElement(source.getPluginElement());
        String name = plugin.getName();
        ExternalPopNode node = new ExternalPopNode(name, sample, plugin);
        File outputFolder = outputFolder(sample, plugin);
        SElement query = queryElement(sample, parent, node.getName(), outputFolder);
        parent.addAnalysisNode(node);
        node.setPluginElement(plugin.getElement());
        return run(plugin, parent, node, query, outputFolder, "copied to");
    }
}
