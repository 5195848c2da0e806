/*
 * Runs as a JavaFX Task that writes cluster membership as a new per-event parameter and attaches
 * it to the current results. call fills one integer per sample event and writes them to a CSV file
 * in the output folder. Each value is the cluster's index plus one, or the outlier code for
 * cleaned events past their cutoff. addGatingML then builds Gating-ML rectangle gates, one around
 * each written code, and PluginHelper turns the file into a cluster parameter. Both steps work on
 * the last entry of ClusterExplorer.synchedList, and the file writing and parameter creation run
 * while holding that list's lock.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.lib.PluginHelper;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import javafx.concurrent.Task;

import javax.swing.JOptionPane;

public class ExportClusters extends Task<ExternalAlgorithmResults> {
    /**
     * True covers every cluster; false covers only selected clusters that are cleaned or merged.
     */
    private final boolean all;
    private static final String CLEAN = "_clean_";
    private static final String GATING_ID = "gating:id";
    private final ExternalAlgorithmResults results;
    private final ClusterDataSet dataSet;
    /**
     * One slot per sample event, zero-initialized; in the selected-only mode, events of clusters
     * left out keep the value 0.
     */
    private final int[] assignmentStringValue;
    private final String uniqueParName;

    public ExportClusters(ClusterDataSet dataSet, boolean all) {
        this.all = all;
        // The current run's results are the last entry of the synchronized list.
        results = ClusterExplorer.synchedList.get(ClusterExplorer.synchedList.size() - 1);
        this.dataSet = dataSet;
        String uniqueKey = UUID.randomUUID().toString();
        // For a 36-character UUID string, end is 35 and start is 29, so characters 29 to 34 form
        // the suffix.
        int end = uniqueKey.length() - 1, start = end - 6; //takes the 6 characters before the last one of the unique id
        // With all set, the name is "CE_Set_" plus the suffix; otherwise the data set name, then
        // "_" if merged or "_clean_" if not, then the suffix.
        uniqueParName = all ? "CE_Set_" + uniqueKey.substring(start, end) :
                dataSet.getName() + (dataSet.isMerged() ? "_" : CLEAN) + uniqueKey.substring(start, end);
        this.assignmentStringValue = new int[dataSet.getSample().getTotal()];
    }

    /**
     * Walk all clusters (or only the selected cleaned/merged ones), and [if cleaned] walk cleaned index/mahalanobis
     * distances. If cleaned distance exceeds threshold, then assign as outlier. Otherwise, do assignment to its
     * assigned cluster.
     */
    @Override
    protected ExternalAlgorithmResults call() {
        // Clusters are coded index plus one, so with 5 clusters the codes are 1 to 5 and outliers
        // get 6.
        final int outlierIndex = dataSet.getClusters().size() + 1;
        if (all)
            dataSet.getClusters().forEach(cluster -> {
                double[] md = cluster.getMD();
                double cutoff = cluster.getMDLevel();
                if (cluster.isCleaned() && Objects.nonNull(md)) {
                    for (int i = 0; i < cluster.getEventID().size(); i++) {
                        // md is aligned by position with the cluster's event IDs; a distance equal
                        // to the cutoff still counts as inside the cluster.
                        assignmentStringValue[cluster.getEventID().get(i)] = (md[i] <= cutoff) ? cluster.getIndex() + 1 : outlierIndex;
                    }
                } else
                    for (int i = 0; i < cluster.getEventID().size(); i++) {
                        assignmentStringValue[cluster.getEventID().get(i)] = cluster.getIndex() + 1;
                    }
            });
        else dataSet.getClusters().stream().filter(cluster -> cluster.isSelected() && (cluster.isCleaned() || cluster.isMerged())).forEach(cluster -> {
            double[] md = cluster.getMD();
            double cutoff = cluster.getMDLevel();
            if (cluster.isCleaned() && Objects.nonNull(md)) {
                for (int i = 0; i < cluster.getEventID().size(); i++) {
                    assignmentStringValue[cluster.getEventID().get(i)] = (md[i] <= cutoff) ? cluster.getIndex() + 1 : outlierIndex;
                }
            }
            // This runs after the cleaned branch, so a cluster that is both cleaned and merged has
            // every event set back to its own code, removing outlier marks.
            if (cluster.isMerged())
                for (int i = 0; i < cluster.getEventID().size(); i++) {
                    assignmentStringValue[cluster.getEventID().get(i)] = cluster.getIndex() + 1;
                }
        });
        // Holding the list's lock keeps writing and parameter creation from overlapping other code
        // that locks the same list.
        synchronized (ClusterExplorer.synchedList) {
            try {
                File outFile = new File(DisplayEngine.application.getOutputFolder(), uniqueParName + ".csv");
                PrintWriter pr = new PrintWriter(new FileWriter(outFile));
                pr.println(uniqueParName);
                // Writes one code per line in event order after the header line, so the file has
                // total plus one lines.
                IntStream.of(assignmentStringValue).forEach(pr::println);
                pr.flush();
                pr.close();
                addGatingML(results, uniqueParName, dataSet.getClusters());
                PluginHelper.createClusterParameter(results, "plugin", outFile);
                ClusterExplorer.logger.info("Exported Cleaned Clusters as: " + outFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(ControlPanelFX.displayEngine.getClusterProfilePanel(), e.getMessage(), "Exception in results I/O:", JOptionPane.ERROR_MESSAGE);
                // On an I/O error the user sees a dialog and the workspace string is marked
                // failed; the results object is still returned.
                results.setWorkspaceString("Failed: IOException");
            }
        }
        return results;
    }

    /**
     * Rectangular gates that walk clusters and, if any cluster has been cleaned, add a <em>gating:id</em> for an
     * outlier gate.
     */
    private void addGatingML(ExternalAlgorithmResults results, String parName, List<Cluster> clusters) {
        // Gates are built only for the clusters that call wrote, using the same all flag and
        // filter, so gate IDs match the written codes.
        SElement gatingml = new SElement("gating:Gating-ML");
        AtomicBoolean hasOutliers = new AtomicBoolean(false);
        String prefix = parName + "_";
        if (all)
            clusters.forEach(cluster -> {
                SElement clusterGate = new SElement("gating:RectangleGate");
                int id = cluster.getIndex() + 1;
                clusterGate.setString(GATING_ID, prefix + id);
                if (cluster.isCleaned())
                    hasOutliers.set(true);
                gatingml.addContent(clusterGate);
                SElement clusterDimElem = new SElement("gating:dimension");
                // Bounds of id plus or minus 0.35, for example 2.65 to 3.35 for id 3, enclose
                // exactly one integer code.
                clusterDimElem.setDouble("gating:min", id - .35);
                clusterDimElem.setDouble("gating:max", id + .35);
                clusterGate.addContent(clusterDimElem);
                SElement fcsDimElem = new SElement("data-type:fcs-dimension");
                fcsDimElem.setString("data-type:name", parName);
                clusterDimElem.addContent(fcsDimElem);
            });
        else clusters.stream()
                .filter(cluster -> cluster.isSelected() && (cluster.isCleaned() || cluster.isMerged()))
                .forEach(cluster -> {
                    SElement clusterGate = new SElement("gating:RectangleGate");
                    int id = cluster.getIndex() + 1;
                    if(cluster.isMerged())
                        clusterGate.setString(GATING_ID, prefix + cluster.getPopName());
                    else clusterGate.setString(GATING_ID, prefix + cluster.getItemString().substring(0, cluster.getItemString().indexOf(' ')) + "_" + id);
                    if (cluster.isCleaned())
                        hasOutliers.set(true);
                    gatingml.addContent(clusterGate);
                    SElement clusterDimElem = new SElement("gating:dimension");
                    clusterDimElem.setDouble("gating:min", id - .35);
                    clusterDimElem.setDouble("gating:max", id + .35);
                    clusterGate.addContent(clusterDimElem);
                    SElement fcsDimElem = new SElement("data-type:fcs-dimension");
                    fcsDimElem.setString("data-type:name", parName);
                    clusterDimElem.addContent(fcsDimElem);
                });
        // One outlier gate is added if any included cluster is cleaned, whether or not any event
        // actually passed its cutoff. Its code, size plus one, matches outlierIndex in call.
        if (hasOutliers.get()) {
            int outlierIndex = clusters.size() + 1;
            SElement gate = new SElement("gating:RectangleGate");
            gate.setString(GATING_ID, parName + "_Outliers_" + outlierIndex);
            gatingml.addContent(gate);
            SElement dimElem = new SElement("gating:dimension");
            dimElem.setDouble("gating:min", outlierIndex - .35);
            dimElem.setDouble("gating:max", outlierIndex + .35);
            gate.addContent(dimElem);
            SElement fcsDimElem = new SElement("data-type:fcs-dimension");
            fcsDimElem.setString("data-type:name", parName);
            dimElem.addContent(fcsDimElem);
        }
        results.setGatingML(gatingml.toString());
    }
}
