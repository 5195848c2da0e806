package com.zaldaza.fensaza.core.nodes.templating;

import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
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
    private SElement pluginElement;
    private final List<String> derivedParameterNames = new ArrayList<>();

    public ExternalPopNode(String name, Sample sample, Object plugin) {
        super(name, sample);
        this.plugin = plugin;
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
}
