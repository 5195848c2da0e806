package com.fensaza.lib.parameters;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** Stand-in for the host program FensaZa: ParameterSelectionPanel, a scrolling list of parameter names to pick from. */
public class ParameterSelectionPanel extends JPanel {

    /** What the panel offers for selection. */
    public enum eParameterSelectionMode {
        WithSetsAndParameters
    }

    private final JList<String> fList;

    /**
     * @param manager           source of the parameter names shown
     * @param mode              what the panel offers; this stand-in always lists the parameters
     * @param multipleSelection true lets the user pick several parameters, false only one
     * @param flag2             kept for the host's signature; no effect in this stand-in
     * @param flag3             kept for the host's signature; no effect in this stand-in
     * @param flag4             kept for the host's signature; no effect in this stand-in
     */
    public ParameterSelectionPanel(ParameterSetMgrInterface manager, eParameterSelectionMode mode,
            boolean multipleSelection, boolean flag2, boolean flag3, boolean flag4) {
        super(new BorderLayout());
        fList = new JList<>(manager.getParameterNames().toArray(new String[0]));
        fList.setSelectionMode(multipleSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(fList), BorderLayout.CENTER);
    }

    /** Selects exactly those listed parameters whose names are in the given collection. */
    public void setSelectedParameters(Collection<String> names) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < fList.getModel().getSize(); i++) {
            if (names.contains(fList.getModel().getElementAt(i))) {
                indices.add(i);
            }
        }
        int[] selected = new int[indices.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = indices.get(i);
        }
        fList.setSelectedIndices(selected);
    }

    /** The selected parameter names in list order, as a new list the caller may change. */
    public List<String> getParameterSelection() {
        return new ArrayList<>(fList.getSelectedValuesList());
    }
}
