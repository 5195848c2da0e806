package com.zaldaza.fensaza.application.workspace.manager;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Group;
import com.zaldaza.fensaza.core.nodes.GroupNode;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the host program FensaZa: the sample groups of a workspace. */
public class WSGroupMgr {

    /** The group every sample added to the workspace joins. */
    public static final String ALL_SAMPLES = "All Samples";

    private final Workspace workspace;
    private final List<GroupNode> groups = new ArrayList<>();

    public WSGroupMgr(Workspace workspace) {
        this.workspace = workspace;
    }

    /** Returns the group with that name, made when it doesn't exist yet. */
    public GroupNode createOrEditGroup(boolean create, Object criteria, String name, Color color, Font font,
            boolean show, boolean sync, Object role) {
        GroupNode g = findGroupNode(name);
        if (g == null) {
            g = new GroupNode(new Group(name, workspace));
            groups.add(g);
            workspace.inval();
        }
        return g;
    }

    GroupNode findGroupNode(String name) {
        for (GroupNode g : groups) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    public List<GroupNode> getGroups() {
        return new ArrayList<>(groups);
    }

    public Set<GroupNode> getGroupNodeList() {
        return new LinkedHashSet<>(groups);
    }

    public List<String> getGroupNames() {
        List<String> names = new ArrayList<>();
        groups.forEach(g -> names.add(g.getName()));
        return names;
    }

    /** The group with that name; null if there is none. */
    public Group findGroup(String name) {
        for (GroupNode g : groups) {
            if (g.getName().equals(name)) {
                return g.getGroup();
            }
        }
        return null;
    }
}
