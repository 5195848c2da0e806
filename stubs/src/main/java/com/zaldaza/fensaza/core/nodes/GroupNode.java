package com.zaldaza.fensaza.core.nodes;

import com.zaldaza.fensaza.core.Group;
import com.zaldaza.fensaza.core.Sample;

/** Stand-in for the host program FensaZa: the node of a sample group. */
public class GroupNode extends AppNode {

    private final Group group;

    public GroupNode(Group group) {
        super(group.getName());
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }

    @Override
    public Sample getSample() {
        return null;
    }
}
