package com.zaldaza.fensaza.core.nodes;

import com.zaldaza.fensaza.core.Sample;

/** Stand-in for the host program FensaZa: a node of a sample's analysis tree. */
public abstract class AppNode {

    protected String name;
    protected PopNode parent;

    protected AppNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        changed();
    }

    public PopNode getParent() {
        return parent;
    }

    public abstract Sample getSample();

    public boolean isPopNode() {
        return this instanceof PopNode;
    }

    /** Removes the node from its parent. */
    public void delete() {
        if (parent != null) {
            parent.removeNode(this);
        }
    }

    /** Tells the workspace that the tree changed. */
    protected void changed() {
        Sample s = getSample();
        if (s != null && s.getWorkspace() != null) {
            s.getWorkspace().inval();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /** Number of child nodes (none for a leaf such as a statistic). */
    public int getChildCount() {
        return 0;
    }

    /** Whether the node shows its children in the workspace tree; the stand-in's tree shows all. */
    public boolean isExpanded() {
        return true;
    }
}
