/*
 * Builds a Swing panel that sorts a sample's parameters into three selectable lists (cluster
 * columns, measurement parameters and map projection axes), preselects likely defaults, shows it
 * in a dialog and returns the user's picks. The constructor walks every parameter once, sending
 * derived ones through addDerivedParameters and measurement ones through addMeasurementParameters;
 * these fill the list models and the index lists that are applied as selections after the walk.
 * Derived parameters that fit no category stay in extraList, and when there are any, a button lets
 * the user move them into the cluster list. Callers construct the prompt, call queryUser, then
 * read getSelectedParameters or the list getters.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.lib.gui.panels.FJPanel;
import com.zaldaza.lib.gui.swing.FJCheckBox;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class UserPrompt {

    public static final String SELECT_PARAMETERS_BY_CLUSTER_ID = "Select the parameters to view by Cluster ID";
    public static final String SELECT_WHICH_CLUSTER_COLUMN_S_TO_USE = "Select which Cluster Column(s) to use.";
    public static final String SELECT_MAP_PROJECTION_X_AND_Y = "Select map projection X and Y (tSNE, UMAP, etc.).";
    public static final String SELECT_ONE_OR_MORE_DERIVED_CLUSTER_COLUMNS = "Select one or more Derived Cluster Columns";
    public static final String SELECT_RELEVANT_MEASUREMENTS = "Select Relevant Measurements and Derived Parameters";
    public static final String SELECT_DERIVED_MAP_X_AND_Y = "Select Derived Map Parameters";
    /**
     * Substring and prefix markers tested against parameter names to route them or decide
     * preselection.
     */
    protected static final String EZ_DAFI = "_ezDAFi_";
    protected static final String CYTOFID = "Event #";
    protected static final String CYTOF = "Di ::";
    protected static final String SELECT_PARAMETER_TO_REASSIGN = "Select Parameter to Reassign";
    protected static final String REASSIGN_DERIVED_PARAMETER = "Reassign Derived Parameter";
    protected static final String IGNORE_NODES = "Ignore Nodes belonging to unselected Cluster sets";
    protected static final String FJCOMP = "FJComp";
    protected static final String COMP = "Comp";
    protected static final String PARAMETER = "Parameter";
    /**
     * Static, so it is shared by every instance; only a missing parameter sets it and each new
     * prompt clears it on construction, so only that prompt's queryUser returns false.
     */
    private static boolean error = false;
    final Sample sample;
    final JList<String> promptParameterList;
    final JList<String> clusterList;
    final JList<String> mapList;
    /**
     * Long names of derived parameters left in the measurement list; a non-empty list adds the
     * reassign button.
     */
    final List<String> extraList;
    /**
     * Maps each derived long name to the number of population gates whose names start with it; a
     * count above zero preselects it in the reassign list.
     */
    final Map<String, Integer> extraNodes;
    final FJPanel promptPanel;
    final FJCheckBox ignoreNodes;


    public UserPrompt(Sample sample) {
        // Clears the shared flag left by an earlier prompt before this scan can set it again.
        error = false;
        this.extraList = new ArrayList<>();
        this.extraNodes = new HashMap<>();
        this.sample = sample;
        this.promptPanel = new FJPanel();
        this.ignoreNodes = new FJCheckBox(IGNORE_NODES, true);

        DefaultListModel<String> dlmParam = new DefaultListModel<>();
        DefaultListModel<String> dlmCluster = new DefaultListModel<>();
        DefaultListModel<String> dlmMap = new DefaultListModel<>();
        var preselectCluster = new ArrayList<Integer>();
        var preselectParams = new ArrayList<Integer>();
        var preselectMap = new ArrayList<Integer>();

        for (String name : sample.getParameterNameList()) {
            GParameter gParameter = sample.getParameter(name);
            // A missing parameter shows the error, sets the flag and stops the scan, so later
            // parameters are never listed.
            if (Objects.isNull(gParameter)) {
                JOptionPane.showMessageDialog(sample.getWorkspace().getFrame(), "<html>Error in obtaining previous data.<br>Please delete the old ClusterExplorer Node and run again.</html>", "Node Selection Error", JOptionPane.ERROR_MESSAGE);
                error = true;
                break;
            }
            String longName = gParameter.getLongName();

            // String.matches needs the whole long name to match a pattern, and parameters without
            // a transform are never listed.
            if (Config.forbiddenColumns.stream()
                    .noneMatch(longName::matches) &&
                    Objects.nonNull(gParameter.getTransform())) {
                if (gParameter.isDerived()) {
                    addDerivedParameters(dlmParam, dlmCluster, dlmMap, preselectCluster, preselectMap, longName);
                } else if (isMeasurementParam(gParameter)) {
                    addMeasurementParameters(dlmParam, dlmMap, preselectParams, preselectMap, longName, gParameter.getStain());
                }
            }

            // Tested on the short name, not the long name that the list models hold.
            if (Config.clusterColumns.stream()
                    .anyMatch(name::matches)) {
                dlmParam.removeElement(name);
            }
            else if (Config.DRColumns.stream()
                    .anyMatch(name::startsWith)) {
                preselectParams.add(dlmParam.indexOf(name));
            }
        }

        // Built even on error so the final fields and getters are never left null; configuration
        // below is skipped.
        promptParameterList = new JList<>(dlmParam);
        clusterList = new JList<>(dlmCluster);
        mapList = new JList<>(dlmMap);
        if (error)
            return;

        promptParameterList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        clusterList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        promptParameterList.setSelectedIndices(preselectParams.stream().mapToInt(Integer::intValue).toArray());
        clusterList.setSelectedIndices(preselectCluster.stream().mapToInt(Integer::intValue).toArray());
        mapList.setSelectedIndices(preselectMap.stream().mapToInt(Integer::intValue).toArray());

        JScrollPane jsp = new JScrollPane(promptParameterList);
        JScrollPane csp = new JScrollPane(clusterList);
        JScrollPane msp = new JScrollPane(mapList);
        jsp.setToolTipText(SELECT_PARAMETERS_BY_CLUSTER_ID);
        csp.setToolTipText(SELECT_WHICH_CLUSTER_COLUMN_S_TO_USE);
        msp.setToolTipText(SELECT_MAP_PROJECTION_X_AND_Y);

        // Caps visible rows at the item count, e.g. 3 map parameters show 3 rows and 10 show 6;
        // any exception only logs its stack trace and leaves default sizing.
        try {
            mapList.setVisibleRowCount(Math.min(6, mapList.getModel().getSize()));
            clusterList.setVisibleRowCount(Math.min(4, clusterList.getModel().getSize()));
            promptParameterList.setVisibleRowCount(Math.min(20, promptParameterList.getModel().getSize()));
            // Scrolls to the cell span from the first to the last preselected row.
            promptParameterList.scrollRectToVisible(promptParameterList.getCellBounds(promptParameterList.getMinSelectionIndex(), promptParameterList.getMaxSelectionIndex()));
        } catch (Exception e) {
            System.err.println("Caught error: " + Arrays.toString(e.getStackTrace()));
        }

        FJPanel top = new FJPanel();
        FJPanel middle = new FJPanel();

        Border topTitle = BorderFactory.createTitledBorder(SELECT_ONE_OR_MORE_DERIVED_CLUSTER_COLUMNS);
        top.setBorder(topTitle);
        top.add(csp);


        Border middleTitle = BorderFactory.createTitledBorder(SELECT_RELEVANT_MEASUREMENTS);
        middle.setBorder(middleTitle);
        middle.add(jsp);

        // bottom title is the map list, lower middle is where we put ignore nodes w/ question.
        FJPanel bottom = new FJPanel(new BorderLayout());

        bottom.add(msp, BorderLayout.CENTER);
        Border bottomTitle = BorderFactory.createTitledBorder(SELECT_DERIVED_MAP_X_AND_Y);
        bottom.setBorder(bottomTitle);

        JPanel bottomContainer = new JPanel(new BorderLayout());

        // The reassign controls appear only when some derived parameter stayed uncategorised;
        // otherwise the checkbox takes the centre.
        if (extraList.size() > 0) {

            DefaultListModel<String> dlmExtra = new DefaultListModel<>();
            extraList.forEach(dlmExtra::addElement);
            JList<String> derivedList = new JList<>(dlmExtra);
            derivedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            derivedList.setVisibleRowCount(Math.min(5, derivedList.getModel().getSize()));
            JScrollPane dsp = new JScrollPane(derivedList);

            JLabel dLabel = new JLabel(SELECT_PARAMETER_TO_REASSIGN);
            dLabel.setBorder(new EmptyBorder(0, 0, 2, 0));
            JPanel container = new JPanel(new BorderLayout());
            container.add(dLabel, BorderLayout.NORTH);
            container.add(dsp, BorderLayout.CENTER);

            JButton assignButton = new JButton(REASSIGN_DERIVED_PARAMETER);

            // A derived parameter still in extraList has at most one matching gate, since more
            // would have made it a cluster column, so a count of 1 preselects it here.
            extraNodes.keySet().forEach(item -> {
                int index = dlmExtra.indexOf(item);
                if (extraNodes.get(item) > 0 && index >= 0) {
                    derivedList.addSelectionInterval(index, index);
                    derivedList.ensureIndexIsVisible(index);
                }
            });

            // Every press shows the same container, so selections made in the reassign list carry
            // over between presses.
            assignButton.addActionListener(event -> {

                int result = JOptionPane.showConfirmDialog(promptPanel, container,
                        "Cluster Assignment", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, ClusterExplorer.getLogoIcon());
                if (result == JOptionPane.OK_OPTION) {
                    // 1. Add selected derived parameters to cluster list
                    // 2. Remove the parameters from the map and measurement lists.
                    reassignAsCluster(dlmCluster, dlmMap, derivedList);
                }
            });

            bottomContainer.add(assignButton, BorderLayout.CENTER);
            bottomContainer.add(ignoreNodes, BorderLayout.SOUTH);
        } else {
            bottomContainer.add(ignoreNodes, BorderLayout.CENTER);
        }

        bottom.add(bottomContainer, BorderLayout.SOUTH);

        promptPanel.setLayout(new BorderLayout());

        promptPanel.add(top, BorderLayout.NORTH);
        promptPanel.add(middle, BorderLayout.CENTER);
        promptPanel.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Moves each selected derived name into the cluster model (skipping duplicates) and out of the
     * map and measurement models, then selects every cluster row, including _clean_ rows that were
     * left unselected at construction.
     */
    private void reassignAsCluster(DefaultListModel<String> dlmCluster, DefaultListModel<String> dlmMap, JList<String> derivedList) {
        derivedList.getSelectedValuesList().forEach(param -> {
            if (!dlmCluster.contains(param))
                dlmCluster.addElement(param);
            if (dlmMap.contains(param))
                dlmMap.removeElement(param);
            ((DefaultListModel<String>) promptParameterList.getModel()).removeElement(param);
            System.out.println("Added derived parameter as Cluster result: " + param);
        });
        clusterList.setSelectedIndices(IntStream.range(0, dlmCluster.size()).toArray());
        clusterList.revalidate();
        // getCellBounds can return null, for example when the cluster list is empty, so scrolling
        // is guarded.
        var clusterBounds = clusterList.getCellBounds(clusterList.getMinSelectionIndex(), clusterList.getMaxSelectionIndex());
        if (clusterBounds != null)
            clusterList.scrollRectToVisible(clusterBounds);
        // Relayouts the panel because the list contents changed while the dialog is open.
        promptPanel.revalidate();
        promptPanel.repaint();
    }

    /**
     * Returns true only if the scan found no missing parameter and the user pressed OK; when the
     * flag is set the dialog is never shown and the initial -1 makes the result false, as does
     * Cancel or closing the dialog.
     */
    public boolean queryUser() {
        int result = -1;
        if (!error) {
            result = JOptionPane.showConfirmDialog(sample.getWorkspace().getFrame(), promptPanel,
                    "Select Clustered Parameters and ClusterID", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, ClusterExplorer.getLogoIcon());
        }
        return (result == JOptionPane.OK_OPTION);
    }

    /**
     * Excludes stains containing eventid or sampleid, ignoring case, and names containing the
     * event marker, which is matched case-sensitively.
     */
    private boolean isMeasurementParam(GParameter gParameter) {
        return !gParameter.getStain()
                .toLowerCase()
                .contains("eventid") &&
                !gParameter.getStain()
                        .toLowerCase()
                        .contains("sampleid") &&
                !gParameter.getName()
                        .contains(CYTOFID);
    }

    /**
     * Concatenates selections in the order measurement, cluster, map, keeps duplicates and prints
     * each to standard output.
     */
    public List<String> getSelectedParameters() {

        List<String> selectedParametersList = new ArrayList<>();
        selectedParametersList.addAll(promptParameterList.getSelectedValuesList());
        selectedParametersList.addAll(clusterList.getSelectedValuesList());
        selectedParametersList.addAll(mapList.getSelectedValuesList());
        selectedParametersList.forEach(System.out::println);
        return selectedParametersList;
    }

    public JList<String> getClusterList() {
        return clusterList;
    }

    public JList<String> getMapList() {
        return mapList;
    }

    /**
     * Long names matching no DR pattern go to the measurement list, the rest to the map list; here
     * DR patterns use a full-regex match, while the constructor tests them as prefixes.
     */
    private void addMeasurementParameters(DefaultListModel<String> dlmParam, DefaultListModel<String> dlmMap, ArrayList<Integer> preselectParams, ArrayList<Integer> preselectMap, String longName, String stain) {
        if (Config.DRColumns.stream().noneMatch(longName::matches)) {
            dlmParam.addElement(longName);

            // Preselection needs a non-empty stain or the CyTOF marker, e.g. Comp-FITC-A with
            // stain CD3 is preselected but with an empty stain it is only listed.
            if (stain.length() > 0 || longName.contains(CYTOF)) {
                // On an uncompensated sample FJComp names are preselected; on a compensated one
                // they fall through, and since FJComp does not start with Comp they stay
                // unselected unless they contain the CyTOF marker.
                if (!sample.isCompensated() && longName.startsWith(FJCOMP)) {

                    preselectParams.add(dlmParam.indexOf(longName));
                }

                else if (longName.startsWith(COMP) ||
                        longName.startsWith(PARAMETER) ||
                        longName.contains(CYTOF)) {

                    preselectParams.add(dlmParam.indexOf(longName));
                }
            }
        } else {
            addMapParameters(dlmMap, preselectMap, longName);
        }
    }

    /**
     * Adds the name to extraList up front and takes it out again once it is routed to the cluster
     * or map list, so only names kept with the measurements remain.
     */
    private void addDerivedParameters(DefaultListModel<String> dlmParam, DefaultListModel<String> dlmCluster,
                                      DefaultListModel<String> dlmMap,
                                      ArrayList<Integer> preselectCluster, ArrayList<Integer> preselectMap, String longName) {
        extraList.add(longName);

        // Counts population nodes among all gates of the sample whose names begin with this long
        // name.
        int nGateNodes = (int) sample.getSampleNode()
                .getAllGates()
                .stream()
                .filter(AppNode::isPopNode)
                .filter(popNode -> popNode.getName().startsWith(longName))
                .count();

        extraNodes.put(longName, nGateNodes);

        // add to cluster column if name matches. Or if we have more than one node related to it.
        if (Config.clusterColumns.stream().anyMatch(longName::matches)
                || nGateNodes > 1) {
            addClusterParameters(dlmCluster, preselectCluster, longName);
            extraList.remove(longName);
        }

        // Add to map parameters unless it's an ezDAFi parameter.
        else if (!longName.contains(EZ_DAFI)) {
            addMapParameters(dlmMap, preselectMap, longName);
            extraList.remove(longName);
        }

        // Otherwise keep it with the measurement parameters.
        else {
            // ezDAFi parameters with at most one gate land here and remain in extraList for
            // reassignment.
            dlmParam.addElement(longName);
        }
    }


    private void addClusterParameters(DefaultListModel<String> dlmCluster, ArrayList<Integer> preselectCluster, String longName) {
        dlmCluster.addElement(longName);
        // Names containing _clean_ are listed but not preselected.
        if (!longName.contains("_clean_")) {
            preselectCluster.add(dlmCluster.indexOf(longName));
        }
    }


    private void addMapParameters(DefaultListModel<String> dlmMap, ArrayList<Integer> preselectMap, String longName) {
        dlmMap.addElement(longName);
        // Names containing ownsample are listed but left unselected.
        if (!longName.contains("ownsample"))
            preselectMap.add(dlmMap.indexOf(longName));
    }

}
