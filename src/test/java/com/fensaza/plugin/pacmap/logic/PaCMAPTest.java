/*
 * Tests the PaCMAP population plugin through PluginRunner on a 300-event CSV sample made of three
 * clusters. A confirmed run returns an ExternalPopNode named PaCMAP_ID_ followed by a run id and
 * adds derived parameters PaCMAP_k_ plus that id, one per requested dimension. The tests read the
 * id from the node name to find those parameters. The tests also cover cancelling the dialog,
 * running on a gated subset, and restoring the options and run id from the node's saved plugin
 * element.
 */
package com.fensaza.plugin.pacmap.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.TestHost;

class PaCMAPTest {

    @TempDir
    File dir;

    private Sample threeGroups() throws Exception {
        // The fixed seed makes the run repeatable. Each call adds 100 events, and each group is
        // high on a different Comp- column, with FSC-A centres of 100, 500 and 900.
        Random rnd = new Random(1);
        List<double[]> rows = new ArrayList<>();
        rows.addAll(TestHost.cluster(rnd, 100, 50, 1000, 200, 300, 100));
        rows.addAll(TestHost.cluster(rnd, 100, 50, 200, 1000, 300, 500));
        rows.addAll(TestHost.cluster(rnd, 100, 50, 300, 300, 1000, 900));
        return TestHost.openSample(dir, "groups.csv", "Comp-CD3,Comp-CD4,Comp-CD8,FSC-A", rows);
    }

    /**
     * Returns the first derived parameter with the prefix, or null, for tests that do not keep the
     * returned node.
     */
    private static String derivedName(Sample s, String prefix) {
        return s.getDerivedParameters().stream().map(GParameter::getName).filter(n -> n.startsWith(prefix))
                .findFirst().orElse(null);
    }

    @Test
    void dialogDefaultsEmbedEveryEventInTwoDerivedParameters() throws Exception {
        Sample s = threeGroups();
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.OK_OPTION));
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new PaCMAP(), s.getSampleNode(), null);

        assertNotNull(node);
        String id = node.getName().substring("PaCMAP_ID_".length());
        GParameter p1 = s.getParameter("PaCMAP_1_" + id);
        GParameter p2 = s.getParameter("PaCMAP_2_" + id);
        assertNotNull(p1);
        assertNotNull(p2);
        // The default options ask for two dimensions, so a third parameter must not exist.
        assertNull(s.getParameter("PaCMAP_3_" + id));
        // More than 290 distinct values over 300 events shows that nearly every event got its own
        // coordinate rather than a shared one.
        assertTrue(Arrays.stream(p1.getData()).distinct().count() > 290, "values differ per event");
        assertTrue(Arrays.stream(p2.getData()).distinct().count() > 290, "values differ per event");
    }

    @Test
    void cancellingTheDialogAddsNothing() throws Exception {
        Sample s = threeGroups();
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.CANCEL_OPTION));
        // A cancelled dialog returns null and leaves the sample with no derived parameters and no
        // child nodes.
        assertNull(PluginRunner.runPopulationPlugin(new PaCMAP(), s.getSampleNode(), null));
        assertTrue(s.getDerivedParameters().isEmpty());
        assertTrue(s.getSampleNode().getChildren().isEmpty());
    }

    @Test
    void eventsOutsideTheGatedPopulationGetZeroAndTheOthersTheirOwnRow() throws Exception {
        Sample s = threeGroups();
        // With a minimum of 300 on FSC-A, most of the 500 and 900 groups pass and most of the 100
        // group does not.
        RangeGate gate = new RangeGate(s.getSampleNode(), "FSC-A");
        gate.setMin(300);
        PopNode pop = new PopNode("Upper", gate, new GraphSpec("FSC-A", null, null), s.getWorkspace(), s);
        s.getSampleNode().addAnalysisNode(pop);
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.OK_OPTION));
        PluginRunner.runPopulationPlugin(new PaCMAP(), pop, null);

        double[] x = s.getParameter(derivedName(s, "PaCMAP_1_")).getData();
        double[] fsc = s.getParameter("FSC-A").getData();
        int inside = 0;
        // Each event is classed with the same FSC-A ≥ 300 test as the gate, so events inside must
        // have a non-zero value and events outside exactly 0.
        for (int i = 0; i < s.getTotal(); i++) {
            if (fsc[i] >= 300) {
                inside++;
                assertTrue(x[i] != 0.0, "event " + (i + 1) + " in the population has a value");
            } else {
                assertEquals(0.0, x[i], "event " + (i + 1) + " outside the population");
            }
        }
        // The count is given as a range rather than an exact number because the cluster spread
        // pushes some events across 300. About 200 are expected.
        assertTrue(inside > 100 && inside < 300);
    }

    @Test
    void setElementRestoresTheOptionsAndRunIdOfASavedNode() throws Exception {
        Sample s = threeGroups();
        TestHost.onNextDialog(d -> {
            // The first field gets 10 and the second gets 3; the assertions below show these are
            // n_neighbors and n_dims.
            List<RangedIntegerTextField> ints = TestHost.findAll(d, RangedIntegerTextField.class);
            ints.get(0).setInt(10);
            ints.get(1).setInt(3);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        PaCMAP first = new PaCMAP();
        ExternalPopNode node = PluginRunner.runPopulationPlugin(first, s.getSampleNode(), null);
        String id = node.getName().substring("PaCMAP_ID_".length());
        assertNotNull(s.getParameter("PaCMAP_3_" + id), "three components asked for");
        SElement saved = node.getPluginElement();

        // Taking a name on another instance first shows that setElement brings back the saved id
        // instead of keeping a newly taken one.
        new PaCMAP().getName(); // another instance takes a new run ID
        PaCMAP reopened = new PaCMAP();
        reopened.setElement(saved);
        SElement again = reopened.getElement();
        assertEquals("PaCMAP_ID_" + id, reopened.getName());
        // Option keys end with the run id, for example "n_neighbors" followed by the id.
        assertEquals(10, again.getInt("n_neighbors" + id));
        assertEquals(3, again.getInt("n_dims" + id));
        assertTrue(again.getBool("runFinish" + id));
    }
}
