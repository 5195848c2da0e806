/*
 * Tests the PHATE population plugin through PluginRunner on a 360-event CSV sample that holds the
 * same three groups in two batches. A confirmed run returns an ExternalPopNode named PHATE_ID_
 * followed by a run id and adds derived parameters PHATE_k_ plus that id; idOf recovers the id
 * from the node name. The tests cover the defaults, cancelling, a gated subset, and restoring the
 * options from the saved element. Another test compares a plain run with a batch-corrected run on
 * the same sample, using batchGapOverGroupGap to measure both.
 */
package com.fensaza.plugin.phate.logic;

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

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.TestHost;

class PHATETest {

    @TempDir
    File dir;

    /** Three groups of 60 events in each of two batches; batch 2 is shifted on the Comp- channels. */
    private Sample twoBatches() throws Exception {
        Random rnd = new Random(1);
        // Each centre has four values, one each for Comp-CD3, Comp-CD4, Comp-CD8 and FSC-A; the
        // fifth column holds the batch number.
        double[][] centres = {{1000, 200, 300, 100}, {200, 1000, 300, 500}, {300, 300, 1000, 900}};
        List<double[]> rows = new ArrayList<>();
        // Rows are added batch by batch and then group by group, so batch 1 fills rows 0 to 179
        // and batch 2 fills rows 180 to 359, with 60 rows per group.
        for (int batch = 1; batch <= 2; batch++) {
            for (double[] c : centres) {
                for (double[] r : TestHost.cluster(rnd, 60, 50, c)) {
                    // copyOf pads the four-value row to five, leaving index 4 for the batch
                    // number.
                    double[] row = Arrays.copyOf(r, 5);
                    for (int i = 0; i < 3; i++) {
                        // Batch 2 adds 300 to the three Comp- columns and leaves FSC-A unchanged,
                        // so the gate on FSC-A sees both batches alike.
                        row[i] += (batch - 1) * 300;
                    }
                    row[4] = batch;
                    rows.add(row);
                }
            }
        }
        return TestHost.openSample(dir, "batches.csv", "Comp-CD3,Comp-CD4,Comp-CD8,FSC-A,Batch", rows);
    }

    private static String idOf(ExternalPopNode node) {
        return node.getName().substring("PHATE_ID_".length());
    }

    @Test
    void dialogDefaultsEmbedEveryEventInTwoDerivedParameters() throws Exception {
        Sample s = twoBatches();
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.OK_OPTION));
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new PHATE(), s.getSampleNode(), null);

        assertNotNull(node);
        String id = idOf(node);
        GParameter p1 = s.getParameter("PHATE_1_" + id);
        GParameter p2 = s.getParameter("PHATE_2_" + id);
        assertNotNull(p1);
        assertNotNull(p2);
        assertNull(s.getParameter("PHATE_3_" + id));
        // More than 300 distinct values over 360 events shows that nearly every event has its own
        // coordinate.
        assertTrue(Arrays.stream(p1.getData()).distinct().count() > 300, "values differ per event");
        assertTrue(Arrays.stream(p2.getData()).distinct().count() > 300, "values differ per event");
    }

    @Test
    void cancellingTheDialogAddsNothing() throws Exception {
        Sample s = twoBatches();
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.CANCEL_OPTION));
        // A cancelled dialog returns null and adds neither parameters nor child nodes.
        assertNull(PluginRunner.runPopulationPlugin(new PHATE(), s.getSampleNode(), null));
        assertTrue(s.getDerivedParameters().isEmpty());
        assertTrue(s.getSampleNode().getChildren().isEmpty());
    }

    @Test
    void eventsOutsideTheGatedPopulationGetZeroAndTheOthersTheirOwnRow() throws Exception {
        Sample s = twoBatches();
        RangeGate gate = new RangeGate(s.getSampleNode(), "FSC-A");
        gate.setMin(300);
        PopNode pop = new PopNode("Upper", gate, new GraphSpec("FSC-A", null, null), s.getWorkspace(), s);
        s.getSampleNode().addAnalysisNode(pop);
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.OK_OPTION));
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new PHATE(), pop, null);

        double[] x = s.getParameter("PHATE_1_" + idOf(node)).getData();
        double[] fsc = s.getParameter("FSC-A").getData();
        int inside = 0;
        // Each event is classed with the same FSC-A ≥ 300 test as the gate: events inside must be
        // non-zero and events outside exactly 0.
        for (int i = 0; i < s.getTotal(); i++) {
            if (fsc[i] >= 300) {
                inside++;
                assertTrue(x[i] != 0.0, "event " + (i + 1) + " in the population has a value");
            } else {
                assertEquals(0.0, x[i], "event " + (i + 1) + " outside the population");
            }
        }
        // In both batches FSC-A centres are 100, 500 and 900, so about 240 of the 360 events are
        // expected to pass; the range allows for the spread.
        assertTrue(inside > 150 && inside < 360);
    }

    /** Distance between the two batches' copies of the first group, over that between groups 1 and 2. */
    private static double batchGapOverGroupGap(Sample s, String id) {
        int[] first = {0, 60, 180}; // batch 1 group 1, batch 1 group 2, batch 2 group 1
        double[][] centre = new double[3][2];
        for (int k = 1; k <= 2; k++) {
            double[] v = s.getParameter("PHATE_" + k + "_" + id).getData();
            for (int g = 0; g < 3; g++) {
                // Averages the 60 rows starting at the group's first index on each PHATE axis to
                // get that group's 2-D centre.
                centre[g][k - 1] = Arrays.stream(v, first[g], first[g] + 60).average().orElse(0);
            }
        }
        // A result of 0.1, for example, means the two batches' copies of group 1 sit ten times
        // closer together than groups 1 and 2 do.
        return Math.hypot(centre[0][0] - centre[2][0], centre[0][1] - centre[2][1])
                / Math.hypot(centre[0][0] - centre[1][0], centre[0][1] - centre[1][1]);
    }

    @Test
    void batchCorrectionWithTheChosenBatchParameterBringsTheBatchesTogether() throws Exception {
        Sample s = twoBatches();
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.OK_OPTION));
        // The plain run on the same sample gives the baseline; both runs' parameters stay on the
        // sample under different ids.
        String plain = idOf(PluginRunner.runPopulationPlugin(new PHATE(), s.getSampleNode(), null));

        TestHost.onNextDialog(d -> {
            // Clicking the dialog's only checkbox turns batch correction on, and the second list
            // then picks Batch as the batch parameter.
            TestHost.find(d, JCheckBox.class).doClick();
            @SuppressWarnings("unchecked")
            JList<Object> batchList = TestHost.findAll(d, JList.class).get(1);
            batchList.setSelectedValue("Batch", false);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new PHATE(), s.getSampleNode(), null);
        String corrected = idOf(node);
        SElement saved = node.getPluginElement();
        // The saved element records the correction flag and the batch parameter's name, each under
        // a key that ends with the run id.
        assertTrue(saved.getBool("batchCorrection" + corrected));
        assertEquals("Batch", saved.getString("fbatchID" + corrected));
        assertNotNull(s.getParameter("PHATE_2_" + corrected));

        double before = batchGapOverGroupGap(s, plain);
        double after = batchGapOverGroupGap(s, corrected);
        // Without correction the 300 shift keeps the batches apart, by more than 0.3 of the group
        // gap. Correction must cut that ratio to under a third of it.
        assertTrue(before > 0.3, "without correction the batches lie apart: " + before);
        assertTrue(after < before / 3, "corrected " + after + " against " + before);
    }

    @Test
    void setElementRestoresTheOptionsAndRunIdOfASavedNode() throws Exception {
        Sample s = twoBatches();
        TestHost.onNextDialog(d -> {
            List<RangedIntegerTextField> ints = TestHost.findAll(d, RangedIntegerTextField.class);
            // The three fields get 10, 20 and 3; the assertions below show these are n_neighbors,
            // decay and n_components.
            ints.get(0).setInt(10);
            ints.get(1).setInt(20);
            ints.get(2).setInt(3);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new PHATE(), s.getSampleNode(), null);
        String id = idOf(node);
        assertNotNull(s.getParameter("PHATE_3_" + id), "three components asked for");
        SElement saved = node.getPluginElement();

        // Taking a name on another instance first shows that setElement restores the saved id
        // instead of keeping a newly taken one.
        new PHATE().getName(); // another instance takes a new run ID
        PHATE reopened = new PHATE();
        reopened.setElement(saved);
        SElement again = reopened.getElement();
        assertEquals("PHATE_ID_" + id, reopened.getName());
        assertEquals(10, again.getInt("n_neighbors" + id));
        assertEquals(20, again.getInt("decay" + id));
        assertEquals(3, again.getInt("n_components" + id));
        assertTrue(again.getBool("runFinish" + id));
    }
}
