/*
 * Tests the MNN batch-correction plugin on one sample that holds two batches of two clusters each,
 * with batch 2's markers offset. The rows are shuffled, and FSC-A is then set to each row's final
 * position so that a range gate selects events by place. Tests answer the options dialog (batch
 * parameter, neighbour count, reference policy) before running the plugin. They then compare the
 * derived "MNN-<channel>_<stain>-<id>" parameters with their sources. Other tests call
 * convertToScale and the element save and restore directly. The run id is the node or plugin name
 * after "MNN_CPP_ID_".
 */
package com.fensaza.plugin.mnncpp.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.core.GParameter;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.gui.FJList;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.gui.swing.FJComboBox;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.TestHost;

class MNNTest {

    /**
     * Parallel arrays: index p pairs a channel with the stain from its column header, and together
     * they build the derived parameter names.
     */
    private static final String[] MARKERS = {"Comp-FITC-A", "Comp-PE-A", "Comp-APC-A"};
    private static final String[] STAINS = {"CD3", "CD4", "CD8"};

    @TempDir
    File dir;

    /** Two populations in each of two batches; batch 2's markers are shifted by +80, +80, -60. */
    private Sample twoBatches() throws Exception {
        Random rnd = new Random(7);
        List<double[]> rows = new ArrayList<>();
        for (int batch = 1; batch <= 2; batch++) {
            // d is 0 for batch 1 and 1 for batch 2, so only batch 2 gets the offsets. For example,
            // the first cluster's marker arguments 300, 600, 400 become 380, 680, 340.
            double d = batch == 2 ? 1 : 0;
            List<double[]> markers = new ArrayList<>(TestHost.cluster(rnd, 150, 40, 300 + 80 * d, 600 + 80 * d, 400 - 60 * d));
            markers.addAll(TestHost.cluster(rnd, 150, 40, 700 + 80 * d, 300 + 80 * d, 800 - 60 * d));
            for (double[] m : markers) {
                // The row layout is three markers, the batch number, then a 0 that is replaced by
                // FSC-A once the order is final.
                rows.add(new double[] {m[0], m[1], m[2], batch, 0});
            }
        }
        Random order = new Random(3);
        // Each step removes a randomly chosen row from positions 0..i and reinserts it at i. This
        // mixes the two batches throughout the file, and the fixed seed 3 keeps the order
        // repeatable.
        for (int i = rows.size() - 1; i > 0; i--) {
            rows.add(i, rows.remove(order.nextInt(i + 1)));
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i)[4] = i; // FSC-A: the event's place in the file, for gating
        }
        return TestHost.openSample(dir, "batches.csv",
                "Comp-FITC-A :: CD3,Comp-PE-A :: CD4,Comp-APC-A :: CD8,Batch,FSC-A", rows);
    }

    /** Answers the options dialog: the Comp- parameters stay selected, Batch is the batch parameter. */
    private static void chooseBatchAndRun(int neighbours, String policy) {
        TestHost.onNextDialog(d -> {
            // Takes the second FJList in the order findAll returns them as the batch list.
            FJList<?> batchList = TestHost.findAll(d, FJList.class).get(1);
            for (int i = 0; i < batchList.getModel().getSize(); i++) {
                if (batchList.getModel().getElementAt(i).equals("Batch")) {
                    batchList.setSelectedIndex(i);
                }
            }
            TestHost.find(d, RangedIntegerTextField.class).setInt(neighbours);
            TestHost.find(d, FJComboBox.class).setSelectedItem(policy);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
    }

    /** Distance between the two batches' mean marker values. */
    private static double batchShift(double[] batch, double[][] markers) {
        // For each marker, takes batch 2's mean minus batch 1's mean, then forms the Euclidean
        // norm across markers. The arrays are indexed directly by the batch value, so slot 0 stays
        // unused.
        double sum = 0;
        for (double[] m : markers) {
            double[] s = new double[3];
            int[] n = new int[3];
            for (int i = 0; i < m.length; i++) {
                int b = (int) batch[i];
                s[b] += m[i];
                n[b]++;
            }
            double diff = s[2] / n[2] - s[1] / n[1];
            sum += diff * diff;
        }
        return Math.sqrt(sum);
    }

    /**
     * Throws if the name is shorter than the prefix.
     */
    private static String id(ExternalPopNode node) {
        return node.getName().substring("MNN_CPP_ID_".length());
    }

    @Test
    void batchShiftShrinksInTheMnnDerivedParameters() throws Exception {
        Sample s = twoBatches();
        chooseBatchAndRun(20, "MaxSize");
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new MNN_cpp(), s.getSampleNode(), null);

        assertNotNull(node);
        String id = id(node);
        String settings = Files.readString(new File(dir, "MNN_cpp/mnn_settings.json").toPath());
        // The settings file is checked as text, including the exact spacing after each key.
        assertTrue(settings.contains("\"n_neighbors\": 20") && settings.contains("\"reference_policy\": \"MaxSize\""), settings);
        double[][] before = new double[3][];
        double[][] after = new double[3][];
        for (int p = 0; p < 3; p++) {
            GParameter source = s.getParameter(MARKERS[p]);
            GParameter mnn = s.getParameter("MNN-" + MARKERS[p] + "_" + STAINS[p] + "-" + id);
            assertNotNull(mnn, "derived parameter for " + MARKERS[p]);
            // assertSame requires the very same Transform object, not just an equal one.
            assertSame(source.getTransform(), mnn.getTransform(), "shown on its own parameter's scale");
            before[p] = source.getData();
            after[p] = mnn.getData();
        }
        double[] batch = s.getParameter("Batch").getData();
        double shiftBefore = batchShift(batch, before);
        double shiftAfter = batchShift(batch, after);
        // The built-in offsets give sqrt(80² + 80² + 60²) = sqrt(16400), about 128, hence the
        // bound of 120 with room for noise.
        assertTrue(shiftBefore > 120, "input shift " + shiftBefore);
        // For an input shift of about 128, the corrected shift must fall below about 25.6.
        assertTrue(shiftAfter < shiftBefore / 5, "shift " + shiftBefore + " -> " + shiftAfter);
    }

    @Test
    void onAGatedPopulationEachEventGetsItsOwnRowAndTheOthersZero() throws Exception {
        Sample s = twoBatches();
        RangeGate gate = new RangeGate(s.getSampleNode(), "FSC-A");
        // The loop below treats positions 0 to 199 as outside the gate and position 200 onward as
        // inside it.
        gate.setMin(200);
        PopNode pop = new PopNode("Later", gate, new GraphSpec("FSC-A", null, null), s.getWorkspace(), s);
        s.getSampleNode().addAnalysisNode(pop);
        chooseBatchAndRun(15, "Input");
        String id = id(PluginRunner.runPopulationPlugin(new MNN_cpp(), pop, null));

        double[] fitc = s.getParameter("Comp-FITC-A").getData();
        double[] mnn = s.getParameter("MNN-Comp-FITC-A_CD3-" + id).getData();
        double[] batch = s.getParameter("Batch").getData();
        double reference = batch[200]; // under the Input policy, the batch of the population's first event
        // Three cases are checked: events outside the gate must be 0, reference-batch events must
        // keep their value within 0.01, and every other event must differ from its source.
        for (int i = 0; i < s.getTotal(); i++) {
            if (i < 200) {
                assertEquals(0.0, mnn[i], "event " + (i + 1) + " is outside the population");
            } else if (batch[i] == reference) {
                assertEquals(fitc[i], mnn[i], 0.01, "event " + (i + 1) + " of the reference batch");
            } else {
                assertTrue(mnn[i] != fitc[i], "event " + (i + 1) + " of batch 2 is corrected");
            }
        }
    }

    @Test
    void convertToScaleMapsChannelsBackThroughEachParameterTransformAndNamesTheColumns() throws Exception {
        Sample s = twoBatches();
        // Comp-PE-A gets a log scale from 10 to 100000, while Comp-FITC-A keeps its own transform.
        s.getParameter("Comp-PE-A").setTransform(new Transform(Transform.Type.LOG, 10, 100000));
        MNN_cpp plugin = new MNN_cpp();
        String id = plugin.getName().substring("MNN_CPP_ID_".length());
        File channels = new File(dir, "MNN_CPP_ID_" + id + ".csv");
        // The column names a and b are not reused; the output header is built from the channel
        // names instead. The rows hold the lowest channel and then 1023 and 511.5.
        Files.writeString(channels.toPath(), "a,b\n0,0\n1023,511.5\n");

        // The list names three parameters while the CSV has two columns, and the expected header
        // ends with a comma.
        plugin.convertToScale(channels, s, List.of("Comp-FITC-A", "Comp-PE-A", "Batch"));

        List<String> lines = Files.readAllLines(new File(dir, "Scale_MNN_CPP_ID_" + id + ".csv").toPath());
        assertEquals("MNN-Comp-FITC-A_CD3-" + id + ",MNN-Comp-PE-A_CD4-" + id + ",", lines.get(0));
        Transform linear = s.getParameter("Comp-FITC-A").getTransform();
        String[] first = lines.get(1).split(",");
        String[] second = lines.get(2).split(",");
        // On FITC's transform, channel 0 maps to its minimum and 1023 to its maximum.
        assertEquals(linear.getMin(), Double.parseDouble(first[0]), 1e-9);
        assertEquals(10, Double.parseDouble(first[1]), 1e-9);
        assertEquals(linear.getMax(), Double.parseDouble(second[0]), 1e-9);
        // Channel 511.5 is half of 1023, and half way on a log scale from 10 to 100000 is sqrt(10
        // × 100000) = 1000.
        assertEquals(1000, Double.parseDouble(second[1]), 1e-6, "half way on a log scale of 10 to 100000");
    }

    @Test
    void setElementRestoresTheOptionsOfASavedNodeUnderItsRunId() throws Exception {
        Sample s = twoBatches();
        chooseBatchAndRun(25, "MaxVariance");
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new MNN_cpp(), s.getSampleNode(), null);
        String id = id(node);
        // Holds the element saved from the first run, which a fresh instance restores below.
        SElement saved = node.getPluginElement();

        new MNN_cpp().getName(); // another instance takes a new run ID
        MNN_cpp reopened = new MNN_cpp();
        reopened.setElement(saved);
        SElement again = reopened.getElement();
        // Every option key carries the run id as a suffix, and the restored element keeps the
        // saved id instead of the new instance's id.
        assertEquals(id, again.getString("runID"));
        assertEquals(25, again.getInt("n_neighbors" + id));
        assertEquals("MaxVariance", again.getString("refPol" + id));
        assertEquals("Batch", again.getString("fbatchID" + id));
        assertTrue(again.getBool("runFinish" + id));
    }
}
