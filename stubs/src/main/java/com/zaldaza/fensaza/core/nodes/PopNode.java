package com.zaldaza.fensaza.core.nodes;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.Gate;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.xml.GatingML;
import com.zaldaza.lib.xml.SElement;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host program FensaZa: a population, the events of its parent that fall in its
 * gate (all of them when it has no gate), with child nodes.
 */
public class PopNode extends AppNode {

    protected Sample sample;
    protected Gate gate;
    protected GraphSpec graphSpec;
    protected final List<AppNode> children = new CopyOnWriteArrayList<>();
    private boolean selected;

    public PopNode(String name, Gate gate, GraphSpec spec, Workspace workspace, Sample sample) {
        super(name);
        this.gate = gate;
        this.graphSpec = spec;
        this.sample = sample;
    }

    protected PopNode(String name, Sample sample) {
        super(name);
        this.sample = sample;
    }

    @Override
    public Sample getSample() {
        return sample;
    }

    public Workspace getWorkspace() {
        return sample == null ? null : sample.getWorkspace();
    }

    public Gate getGate() {
        return gate;
    }

    public void setGate(Gate gate) {
        this.gate = gate;
        changed();
    }

    public GraphSpec getGraphSpec() {
        if (graphSpec == null) {
            graphSpec = gate == null ? new GraphSpec() : new GraphSpec(gate.getPrimaryParameterName(), gate.getSecondaryParameterName(), null);
        }
        return graphSpec;
    }

    public void setGraphSpec(GraphSpec spec) {
        this.graphSpec = spec;
    }

    /** The events of the sample in this population. */
    public BitSet getEventMask() {
        BitSet mask = parent == null ? allEvents() : (BitSet) parent.getEventMask().clone();
        if (gate != null) {
            mask.and(gate.evaluate(sample));
        }
        return mask;
    }

    protected BitSet allEvents() {
        BitSet all = new BitSet(sample.getTotal());
        all.set(0, sample.getTotal());
        return all;
    }

    public int getCount() {
        return getEventMask().cardinality();
    }

    /** Events of the parent population (the count of the sample for the root). */
    public int getTotal() {
        return parent == null ? sample.getTotal() : parent.getCount();
    }

    public PopNode getParentPop() {
        return parent;
    }

    public SampleNode getSampleNode() {
        return sample.getSampleNode();
    }

    public AppNode getRootNode() {
        return sample.getSampleNode();
    }

    public List<AppNode> getChildren() {
        return children;
    }

    public List<AppNode> getActualChildren() {
        return new ArrayList<>(children);
    }

    public AppNode getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public boolean hasVisChildren() {
        return children.stream().anyMatch(AppNode::isPopNode);
    }

    public void addAnalysisNode(PopNode node) {
        node.parent = this;
        if (node.sample == null) {
            node.sample = sample;
        }
        children.add(node);
        changed();
    }

    public void addChild(AppNode node) {
        node.parent = this;
        children.add(node);
        changed();
    }

    public void removeAnalysisNode(PopNode node) {
        removeNode(node);
    }

    public void removeAnalysisNode(ExternalPopNode node) {
        removeNode(node);
    }

    void removeNode(AppNode node) {
        if (children.remove(node)) {
            changed();
        }
    }

    /** Names from the first gate below the sample down to this node. */
    public List<String> getPath() {
        List<String> path = new ArrayList<>();
        for (PopNode n = this; n != null && n.parent != null; n = n.parent) {
            path.add(0, n.getName());
        }
        return path;
    }

    /** The sample's name followed by getPath(). */
    public List<String> getFullPath() {
        List<String> path = getPath();
        path.add(0, sample.getName());
        return path;
    }

    /** The gate path below the sample, "/"-separated; "" for the sample itself. */
    public String getAnalysisPathString() {
        return String.join("/", getPath());
    }

    public String getPresentablePathString(boolean withSample) {
        return withSample ? String.join("/", getFullPath()) : getAnalysisPathString();
    }

    public boolean isSameOrChild(PopNode other) {
        for (PopNode n = other; n != null; n = n.parent) {
            if (n == this) {
                return true;
            }
        }
        return false;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Names of the parameters the gate is drawn on. */
    public List<String> getGateParams() {
        List<String> params = new ArrayList<>();
        if (gate != null) {
            params.add(gate.getPrimaryParameterName());
            if (gate.getSecondaryParameterName() != null) {
                params.add(gate.getSecondaryParameterName());
            }
        }
        return params;
    }

    /** Every population below this one, depth first. */
    public List<PopNode> getAllGates() {
        List<PopNode> result = new ArrayList<>();
        collectPopNodesRecursive(result);
        result.remove(this);
        return result;
    }

    public void collectPopNodesRecursive(List<PopNode> result) {
        result.add(this);
        for (AppNode c : children) {
            if (c instanceof PopNode) {
                ((PopNode) c).collectPopNodesRecursive(result);
            }
        }
    }

    public List<PopNode> collectPopNodes() {
        List<PopNode> result = new ArrayList<>();
        collectPopNodesRecursive(result);
        return result;
    }

    /** Re-evaluates the population (counts are computed when asked; this tells the views). */
    public void update() {
        changed();
    }

    /** The population as XML: its name, count, gate and child populations. */
    public SElement getElement() {
        SElement e = new SElement("Population");
        e.setString("name", name);
        e.setInt("count", getCount());
        if (gate != null) {
            e.addContent(gate.getElement(true));
        }
        for (AppNode c : children) {
            if (c instanceof PopNode && !(c instanceof ExternalPopNode)) {
                e.addContent(((PopNode) c).getElement());
            }
        }
        return e;
    }

    /**
     * A population tree rebuilt from its element (see getElement): the name, the gate and the child
     * populations, belonging to no sample.
     */
    public PopNode(Workspace workspace, SElement element) {
        super(element.getString("name"));
        for (SElement c : element.getChildren()) {
            if (c.getName().equals("Population")) {
                addAnalysisNode(new PopNode(workspace, c));
            } else if (gate == null) {
                gate = GatingML.toGate(c, this);
            }
        }
    }
}
