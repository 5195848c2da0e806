package com.zaldaza.fensaza.core.nodes;

import com.zaldaza.fensaza.core.Group;
import com.zaldaza.fensaza.core.Sample;

import java.util.List;

/**
 * Stand-in for the host program FensaZa: the node of a sample group. It holds the group's template
 * populations, which are copied onto each sample added to the group.
 */
public class GroupNode extends AppNode {

    private final Group group;
    private final PopNode template = new PopNode("Template", null);

    public GroupNode(Group group) {
        super(group.getName());
        this.group = group;
        group.setTemplate(template);
    }

    public Group getGroup() {
        return group;
    }

    /** The root of the template populations. */
    public PopNode getTemplate() {
        return template;
    }

    /** Every template population, depth first. */
    public List<PopNode> getAllGates() {
        return template.getAllGates();
    }

    @Override
    public Sample getSample() {
        return null;
    }
}
