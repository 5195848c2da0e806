package com.zaldaza.fensaza.core.nodes.templating;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: the node of a population plug-in under a population. It
 * holds the plug-in, the element the plug-in saved and the names of the derived parameters its
 * results made; the populations the plug-in returns as gates are its children. Its events are
 * those of its parent.
 */
public class ExternalPopNode extends PopNode {

    private final Object plugin;
    private String pluginClass;
    private SElement pluginElement;
    private final List<String> derivedParameterNames = new ArrayList<>();

    public ExternalPopNode(String name, Sample sample, Object plugin) {
        super(name, sample);
        this.plugin = plugin;
        this.pluginClass = plugin == null ? "" : plugin.getClass().getName();
    }

    public Object getPlugin() {
        return plugin;
    }

    public SElement getPluginElement() {
        return pluginElement;
    }

    public void setPluginElement(SElement element) {
        this.pluginElement = element;
    }

    public List<String> getDerivedParameterNames() {
        return derivedParameterNames;
    }

    /** The node as XML: its name, the plug-in's class and saved element, and its populations. */
    @Override
    public SElement getElement() {
        SElement e = new SElement("ExternalPopNode");
        e.setString("name", getName());
        e.setString("plugin", pluginClass);
        if (pluginElement != null) {
            SElement saved = new SElement("PluginElement");
            saved.addContent(pluginElement.copy());
            e.addContent(saved);
        }
        addChildElements(e);
        return e;
    }

    /**
     * A plug-in node read from its element: the plug-in is made anew and given its saved element
     * (setElement), as when a workspace is reopened.
     */
    public static ExternalPopNode read(Workspace workspace, SElement e) {
        Object plugin = null;
        SElement saved = e.getChild("PluginElement");
        try {
            plugin = Class.forName(e.getString("plugin")).getDeclaredConstructor().newInstance();
            if (saved != null && !saved.getChildren().isEmpty() && plugin instanceof PopulationPluginInterface) {
                ((PopulationPluginInterface) plugin).setElement(saved.getChildren().get(0));
            }
        } catch (ReflectiveOperationException | LinkageError ex) {
            System.out.println("Plug-in " + e.getString("plugin") + " is not available: " + ex);
        }
        ExternalPopNode node = new ExternalPopNode(e.getString("name"), null, plugin);
        node.pluginClass = e.getString("plugin");
        if (saved != null && !saved.getChildren().isEmpty()) {
            node.setPluginElement(saved.getChildren().get(0));
        }
        for (SElement c : e.getChildren("Population")) {
            node.addAnalysisNode(new PopNode(workspace, c));
        }
        return node;
    }
}
