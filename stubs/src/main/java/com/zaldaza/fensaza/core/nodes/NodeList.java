package com.zaldaza.fensaza.core.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for the host program FensaZa: a list of nodes of the analysis tree. */
public class NodeList extends ArrayList<AppNode> {

    public NodeList() {
    }

    public NodeList(Collection<? extends AppNode> nodes) {
        super(nodes);
    }

    /** The populations in the list. */
    public List<PopNode> collectPopNodes() {
        List<PopNode> result = new ArrayList<>();
        for (AppNode n : this) {
            if (n instanceof PopNode) {
                result.add((PopNode) n);
            }
        }
        return result;
    }

    /** The nodes of the list that are of that type, in list order. */
    public <T> List<T> findAll(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (AppNode n : this) {
            if (type.isInstance(n)) {
                result.add(type.cast(n));
            }
        }
        return result;
    }
}
