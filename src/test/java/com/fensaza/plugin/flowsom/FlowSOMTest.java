/*
 * Runs the FlowSOM plug-in on synthetic samples whose events come from three well-separated groups
 * in four channels. Each options dialog is answered through a hook registered before the run.
 * Results are checked in three places: the derived cluster parameter, the cluster gates under the
 * returned plug-in node, and files in the FlowSOM folder of the temporary directory. The run ID
 * read from the plug-in element links the names of all three. groups records each event's group,
 * so clusters can be checked group by group, since the test does not fix which number a group
 * receives.
 */
package com.fensaza.plugin.flowsom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.gui.FJList;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.TestHost;
import testkit.TitledDialogs;

class FlowSOMTest {

    private static final String HEADER = "Comp-CD3,Comp-CD4,Comp-CD8,FSC-A";
    /**
     * One row per group and one value per HEADER channel. The FSC-A centres 100, 500 and 900 let a
     * RangeGate at 300 separate group 0 from the other two.
     */
    private static final double[][] CENTRES = { { 1000, 200, 300, 100 }, { 200, 1000, 300, 500 }, { 300, 300, 1000, 900 } };

    @TempDir
    File dir;

    /** Groups 0, 1, 2 of the given sizes, in the given order; group[i] tells each event's group. */
    private Sample groups(String name, long seed, int[] order, int[] sizes, int[] group) throws Exception {
        Random rnd = new Random(seed);
        List<double[]> rows = new ArrayList<>();
        // e counts events across all blocks, so group needs exactly sum(sizes) entries, for
        // example 300 for three blocks of 100; with fewer it overruns.
        int e = 0;
        for (int k = 0; k < order.length; k++) {
            rows.addAll(TestHost.cluster(rnd, sizes[k], 50, CENTRES[order[k]]));
            for (int i = 0; i < sizes[k]; i++) {
                group[e++] = order[k];
            }
        }
        return TestHost.openSample(dir, name, HEADER, rows);
    }

    /** Sets meta clusters and grid in the options dialog: its first three whole-number fields. */
    private static void setClustersAndGrid(JDialog d, int metaClusters, int w, int h) {
        // Relies on findAll order: meta clusters first, then width, then height.
        List<RangedIntegerTextField> ints = TestHost.findAll(d, RangedIntegerTextField.class);
        ints.get(0).setInt(metaClusters);
        ints.get(1).setInt(w);
        ints.get(2).setInt(h);
    }

    private ExternalPopNode run(Sample s) throws Exception {
        // A null existing node asks for a new run; the tests below show that a cancelled dialog
        // makes the call return null.
        return PluginRunner.runPopulationPlugin(new FlowSOM(), s.getSampleNode(), null);
    }

    private static String runId(ExternalPopNode node) {
        return node.getPluginElement().getString("runID");
    }

    /** The meta cluster of each group, checking that all events of a group have the same one. */
    private static Map<Integer, Integer> clusterOfGroup(double[] values, int[] group) {
        Map<Integer, Integer> result = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            int c = (int) values[i];
            // putIfAbsent returns the earlier value, so the first event of a group fixes its
            // cluster and every later event must match; the message gives a 1-based event number.
            Integer before = result.putIfAbsent(group[i], c);
            assertTrue(before == null || before == c, "event " + (i + 1) + " of group " + group[i] + " in cluster " + c + ", not " + before);
        }
        return result;
    }

    /** Counts of the cluster gates under the plug-in node, by gate name. */
    private static Map<String, Integer> clusterGateCounts(ExternalPopNode node, String parentGate) {
        // The plug-in node must hold exactly one parent gate, named with underscores where the
        // parameter uses dots; the cluster gates are its children.
        assertEquals(1, node.getChildren().size(), "one parent gate under the plug-in node");
        PopNode parent = (PopNode) node.getChildren().get(0);
        assertEquals(parentGate, parent.getName());
        Map<String, Integer> counts = new HashMap<>();
        for (AppNode c : parent.getChildren()) {
            // Keyed by name, so two gates with the same name would collapse into one entry.
            counts.put(c.getName(), ((PopNode) c).getCount());
        }
        return counts;
    }

    @Test
    void fiveByFiveMapWithThreeMetaClustersPutsEachGroupInItsOwnGate() throws Exception {
        int[] group = new int[300];
        Sample s = groups("groups.csv", 1, new int[] { 0, 1, 2 }, new int[] { 100, 100, 100 }, group);
        TestHost.onNextDialog(d -> {
            setClustersAndGrid(d, 3, 5, 5);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        ExternalPopNode node = run(s);

        String id = runId(node);
        String par = "FlowSOM.Ungated." + id;
        GParameter p = s.getParameter(par);
        assertNotNull(p, "derived parameter " + par);
        Map<Integer, Integer> cluster = clusterOfGroup(p.getData(), group);
        assertEquals(Set.of(1, 2, 3), new HashSet<>(cluster.values()), "three groups, three clusters");
        // Gate names are the parameter name plus "_" and the cluster number; 100 events in each
        // gate shows that no group was split.
        assertEquals(Map.of(par + "_1", 100, par + "_2", 100, par + "_3", 100), clusterGateCounts(node, "FlowSOM_Ungated_" + id));

        // The output folder is named after the parent population and the run ID.
        File runFolder = new File(dir, "FlowSOM/Ungated_" + id);
        assertEquals("nClust\n3", Files.readString(new File(runFolder, "FlowSOM_nClust_" + id + ".csv").toPath()).trim());
        assertTrue(new File(runFolder, "Ungated_" + id + ".RDS").isFile(), "the map for Apply on map");
        assertTrue(new File(runFolder, "FlowSOM_Ungated_" + id + ".pdf").length() > 0, "the PDF (asked by default)");
    }

    @Test
    void applyOnMapClustersAnotherSampleOnTheFirstRunsMap() throws Exception {
        int[] group1 = new int[300];
        Sample first = groups("first.csv", 2, new int[] { 0, 1, 2 }, new int[] { 100, 100, 100 }, group1);
        TestHost.onNextDialog(d -> {
            setClustersAndGrid(d, 3, 5, 5);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        String mapId = runId(run(first));
        Map<Integer, Integer> clusterOnFirst = clusterOfGroup(first.getParameter("FlowSOM.Ungated." + mapId).getData(), group1);
        // the map saved once more with the result suffix, which the dialog lists without it
        File map = new File(dir, "FlowSOM/Ungated_" + mapId + "/Ungated_" + mapId + ".RDS");
        // The copy carries the result suffix, and the dialog lists it by the name without that
        // suffix, which mapNames[1] selects.
        Files.copy(map.toPath(), new File(map.getParentFile(), "Ungated_" + mapId + FlowSOM.RDataFileSuffix).toPath());

        String[] mapNames = { "Ungated_" + mapId + ".RDS", "Ungated_" + mapId };
        for (int m = 0; m < mapNames.length; m++) {
            int[] group2 = new int[300];
            // Group order and sizes differ from the first sample: group 2 with 60 events, then
            // group 0 with 90, then group 1 with 150. The clusters must therefore come from the
            // map, not from event position.
            Sample second = groups("second" + m + ".csv", 3, new int[] { 2, 0, 1 }, new int[] { 60, 90, 150 }, group2);
            String mapName = mapNames[m];
            TestHost.onNextDialog(d -> {
                // Picks the map in whichever combo box lists it.
                for (JComboBox<?> combo : TestHost.findAll(d, JComboBox.class)) {
                    for (int i = 0; i < combo.getItemCount(); i++) {
                        if (mapName.equals(combo.getItemAt(i))) {
                            combo.setSelectedIndex(i);
                        }
                    }
                }
                TestHost.answer(d, JOptionPane.OK_OPTION);
            });
            ExternalPopNode node = run(second);

            String id = runId(node);
            // The new run draws its own ID, while the parameter and gate names use the map's ID.
            assertNotEquals(mapId, id);
            String par = "FlowSOM.Ungated." + mapId;
            GParameter p = second.getParameter(par);
            assertNotNull(p, "the derived parameter carries the map's run ID");
            assertEquals(clusterOnFirst, clusterOfGroup(p.getData(), group2), "each group lands in its cluster on the first sample");
            Map<String, Integer> expected = new HashMap<>();
            // For example, group 2 has 60 events, so the gate for group 2's cluster on the first
            // sample must count 60.
            expected.put(par + "_" + clusterOnFirst.get(2), 60);
            expected.put(par + "_" + clusterOnFirst.get(0), 90);
            expected.put(par + "_" + clusterOnFirst.get(1), 150);
            assertEquals(expected, clusterGateCounts(node, "FlowSOM_Ungated_" + mapId));
            // The folder name joins the new run's ID and the map's ID.
            assertTrue(new File(dir, "FlowSOM/Ungated_" + id + "_ApplyOn_" + mapId + "/Ungated_" + id + ".RDS").isFile());
        }
    }

    @Test
    void reopeningTheNodeRunsAgainUnderItsRunIdAndReplacesItsGates() throws Exception {
        int[] group = new int[300];
        Sample s = groups("groups.csv", 7, new int[] { 0, 1, 2 }, new int[] { 100, 100, 100 }, group);
        RangeGate gate = new RangeGate(s.getSampleNode(), "FSC-A");
        // A minimum of 300 on FSC-A admits groups 1 and 2 (centres 500 and 900) and leaves out
        // group 0 (centre 100).
        gate.setMin(300);
        PopNode upper = new PopNode("Upper cells", gate, new GraphSpec("FSC-A", null, null), s.getWorkspace(), s);
        s.getSampleNode().addAnalysisNode(upper);
        TestHost.onNextDialog(d -> {
            setClustersAndGrid(d, 3, 5, 5);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        FlowSOM plugin = new FlowSOM();
        ExternalPopNode node = PluginRunner.runPopulationPlugin(plugin, upper, null);
        String id = runId(node);

        // A fresh plug-in draws a new run ID here, so a rerun that took the latest ID instead of
        // the node's own would fail the check below.
        new FlowSOM().getName(); // another node draws a new run ID meanwhile
        TestHost.onNextDialog(d -> {
            setClustersAndGrid(d, 2, 4, 4);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        // Passing the existing node runs it again with 2 meta clusters on a 4x4 grid, and the same
        // node comes back.
        assertEquals(node, PluginRunner.runPopulationPlugin(plugin, upper, node));

        assertEquals(id, runId(node));
        String par = "FlowSOM.Uppercells." + id;
        Map<Integer, Integer> cluster = clusterOfGroup(s.getParameter(par).getData(), group);
        // Group 0 lies outside "Upper cells", so its events get cluster 0.
        assertEquals(0, cluster.get(0), "the group outside the population");
        assertEquals(Set.of(1, 2), Set.of(cluster.get(1), cluster.get(2)), "two groups in the population, two clusters");
        assertEquals(Map.of(par + "_1", 100, par + "_2", 100), clusterGateCounts(node, "FlowSOM_Uppercells_" + id));
        // The folder name drops the space in "Upper cells", as the parameter name does.
        assertEquals("nClust\n2", Files.readString(new File(dir, "FlowSOM/Uppercells_" + id + "/FlowSOM_nClust_" + id + ".csv").toPath()).trim());

        // reopened once more and cancelled: no run is left for the host to start
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.CANCEL_OPTION));
        assertNull(PluginRunner.runPopulationPlugin(plugin, upper, node));
        assertNull(plugin.getParameters(), "no parameters to export");
    }

    @Test
    void anRFailureShowsRsMessageAndAddsNothing() throws Exception {
        Sample s = groups("groups.csv", 4, new int[] { 0, 1, 2 }, new int[] { 50, 50, 50 }, new int[150]);
        File pluginFolder = new File(dir, "FlowSOM");
        pluginFolder.mkdirs();
        // A file that is not a map, placed where the dialog lists maps, so the R step fails when
        // it is chosen.
        Files.writeString(new File(pluginFolder, "Ungated_ZZZZ.RDS").toPath(), "not a map");
        // This title prefix matches the options dialog; the hook picks the file and presses OK.
        TitledDialogs.onDialog("FlowSOM v", d -> {
            for (JComboBox<?> combo : TestHost.findAll(d, JComboBox.class)) {
                for (int i = 0; i < combo.getItemCount(); i++) {
                    if ("Ungated_ZZZZ.RDS".equals(combo.getItemAt(i))) {
                        combo.setSelectedIndex(i);
                    }
                }
            }
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        AtomicReference<String> message = new AtomicReference<>();
        // Records the error dialog's message and closes the dialog with OK.
        TitledDialogs.onDialog("FlowSOM error", d -> {
            JOptionPane pane = TestHost.find(d, JOptionPane.class);
            message.set(String.valueOf(pane.getMessage()));
            pane.setValue(JOptionPane.OK_OPTION);
        });
        ExternalPopNode node = run(s);

        assertNotNull(message.get(), "the error is shown");
        // The run still returns a node; the message names the file written for the sample, and the
        // checks below find no parameters and no gates.
        assertTrue(message.get().startsWith("FlowSOM could not run on groups.ExtNode.csv"), message.get());
        assertTrue(s.getDerivedParameters().isEmpty());
        assertTrue(node.getChildren().isEmpty());
        assertFalse(new File(pluginFolder, "Error_Message_from_R.txt").exists(), "the message is used once");
    }

    @Test
    void reopenedNodeRestoresItsRunIdAndOptions() throws Exception {
        Sample s = groups("groups.csv", 5, new int[] { 0 }, new int[] { 20 }, new int[20]);
        FlowSOM first = new FlowSOM();
        // Draws a run ID before the options are prompted for.
        first.getName();
        SElement query = PluginRunner.queryElement(s, s.getSampleNode(), "FlowSOM", new File(dir, "FlowSOM"));
        TestHost.onNextDialog(d -> {
            setClustersAndGrid(d, 4, 6, 7);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        // promptForOptions opens a Swing dialog, so it runs on the event thread; invokeAndWait
        // blocks until the hook has answered.
        SwingUtilities.invokeAndWait(() -> first.promptForOptions(query, new ArrayList<>(s.getParameterNameList())));
        SElement saved = first.getElement();
        String id = saved.getString("runID");

        new FlowSOM().getName(); // another node draws a new run ID
        FlowSOM reopened = new FlowSOM();
        reopened.setElement(saved);
        SElement again = reopened.getElement();
        assertEquals(id, again.getString("runID"));
        // Option keys are a constant name plus the run ID, so they can be read back only when the
        // ID was restored.
        assertEquals(4, again.getInt(FlowSOM.NUM_META_CLUSTR + id));
        assertEquals(6, again.getInt(FlowSOM.X_DIM + id));
        assertEquals(7, again.getInt(FlowSOM.Y_DIM + id));
        // No map was chosen in the dialog.
        assertEquals("None", again.getString(FlowSOM.APPLY_ON_PREV + id));
    }

    @Test
    void earlierResultsAndTimeAreNotOfferedAndCompensatedChannelsArePreselected() throws Exception {
        Random rnd = new Random(6);
        Sample s = TestHost.openSample(dir, "time.csv", "Comp-CD3,Comp-CD4,FSC-A,Time", TestHost.cluster(rnd, 20, 5, 100, 200, 300, 1));
        // A result parameter from an earlier FlowSOM run, which the dialog must not offer as
        // input.
        s.addDerivedParameter("FlowSOM.Ungated.OLD1", new double[20]);
        List<String> offered = new ArrayList<>();
        List<Object> selected = new ArrayList<>();
        TestHost.onNextDialog(d -> {
            FJList<?> list = TestHost.find(d, FJList.class);
            ListModel<?> model = list.getModel();
            for (int i = 0; i < model.getSize(); i++) {
                offered.add(String.valueOf(model.getElementAt(i)));
            }
            selected.addAll(list.getSelectedValuesList());
            TestHost.answer(d, JOptionPane.CANCEL_OPTION);
        });
        assertNull(run(s), "cancelled");
        // Time and the earlier result are both left out, and the order follows the sample's
        // channels.
        assertEquals(List.of("Comp-CD3", "Comp-CD4", "FSC-A"), offered);
        assertEquals(List.of("Comp-CD3", "Comp-CD4"), selected);
        assertTrue(s.getSampleNode().getChildren().isEmpty());
    }
}
