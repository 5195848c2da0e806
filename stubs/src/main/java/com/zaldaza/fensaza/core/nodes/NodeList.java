package com.zaldaza.fensaza.core.nodes;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host program FensaZa: a list of analysis nodes. */
public class NodeList extends ArrayList<AppNode> {

    public NodeList() {
    }

    public NodeList(Collection<AppNode> nodes) {
        super(nodes);
    }
}
