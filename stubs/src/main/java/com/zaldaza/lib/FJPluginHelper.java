package com.zaldaza.lib;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.data.StringUtil;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: look-ups from the query element the host hands a
 * population plug-in. That element holds the sample's element ("Sample", by sample ID) and the
 * plug-in node's element ("ExternalPopNode": its path from the sample and its output folder).
 */
public class FJPluginHelper {

    private FJPluginHelper() {
    }

    public static Sample getSample(SElement queryElement) {
        if (queryElement == null) {
            return null;
        }
        SElement s = queryElement.getName().equals("Sample") ? queryElement : queryElement.getChild("Sample");
        return s == null ? null : FJApplication.findSample(s.getString("sampleID"));
    }

    /** The population the plug-in node is under; null when that is the sample itself. */
    public static PopNode getParentPopNode(SElement queryElement) {
        Sample sample = getSample(queryElement);
        SElement ext = PluginHelper.getExternalPopNodeElement(queryElement);
        if (sample == null || ext == null) {
            return null;
        }
        List<String> path = StringUtil.stringToPath(ext.getString("path"));
        PopNode node = sample.getSampleNode();
        for (int i = 1; i < path.size() - 1 && node != null; i++) {
            PopNode next = null;
            for (AppNode c : node.getChildren()) {
                if (c instanceof PopNode && c.getName().equals(path.get(i))) {
                    next = (PopNode) c;
                    break;
                }
            }
            node = next;
        }
        return node == sample.getSampleNode() ? null : node;
    }

    public static int getNumTotalEvents(SElement queryElement) {
        Sample sample = getSample(queryElement);
        return sample == null ? 0 : sample.getTotal();
    }

    public static String getSampleName(SElement queryElement) {
        Sample sample = getSample(queryElement);
        return sample == null ? "" : sample.getName();
    }

    public static List<String> getParameterNames(SElement queryElement) {
        Sample sample = getSample(queryElement);
        return sample == null ? List.of() : sample.getParameterNameList();
    }

    /** The folder the host gives the plug-in node for its files. */
    public static File getPluginOutputFolder(SElement queryElement, PopulationPluginInterface plugin) {
        SElement ext = PluginHelper.getExternalPopNodeElement(queryElement);
        if (ext != null && !ext.getString("outputFolder").isEmpty()) {
            return new File(ext.getString("outputFolder"));
        }
        Sample sample = getSample(queryElement);
        return new File(sample.getLocalFileRef().getAbsoluteFile().getParentFile(), plugin.getClass().getSimpleName());
    }

    /** Opens the files as samples in the workspace of the query's sample. */
    public static void loadSamplesIntoWorkspace(SElement queryElement, String[] paths) {
        Sample sample = getSample(queryElement);
        Workspace ws = sample != null && sample.getWorkspace() != null ? sample.getWorkspace() : FJApplication.getInstance().getCurrentWorkspace();
        for (String p : paths) {
            ws.getSampleMgr().addSampleFromFile(new File(p));
        }
    }
}
