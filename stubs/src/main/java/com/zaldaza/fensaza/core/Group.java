/*
 * Keeps a duplicate-free sample list; addSample copies each non-external template PopNode onto the
 * new sample through its element, then invalidates the workspace.
 */
package com.zaldaza.fensaza.core;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: a named group of samples. A sample added to the group gets
 * a copy of the group's template populations.
 */
public class Group {

    private final String name;
    private final Workspace workspace;
    private final List<Sample> samples = new ArrayList<>();
    private PopNode template;

    public Group(String name, Workspace workspace) {
        this.name = name;
        this.workspace = workspace;
    }

    public String getName() {
        return name;
    }

    public void setTemplate(PopNode template) {
        this.template = template;
    }

    public void addSample(Sample s) {
        if (s != null && !samples.contains(s)) {
            samples.add(s);
            if (template != null) {
                for (AppNode c : template.getChildren()) {
                    if (c instanceof PopNode && !(c instanceof ExternalPopNode)) {
                        s.getSampleNode().addAnalysisNode(new PopNode(workspace, ((PopNode) c).getElement()));
                    }
                }
            }
            workspace.inval();
        }
    }

    public List<Sample> getSamples() {
        return new ArrayList<>(samples);
    }

    public List<String> getSampleIDList() {
        List<String> ids = new ArrayList<>();
        samples.forEach(s -> ids.add(s.getSampleID()));
        return ids;
    }
}
