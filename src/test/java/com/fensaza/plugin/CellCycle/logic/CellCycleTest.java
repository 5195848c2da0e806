/*
 * Tests the CellCycle population plugin end to end through the test host. Synthetic events are
 * generated per cell-cycle phase and written to a CSV sample, and the plugin is run with its
 * dialog answered automatically. The tests then check three things: the derived "CellCycle
 * Population_<id>" codes, the named child gates of the results gate with their event counts, and
 * what is restored from a saved node. They also cover cancelling the dialog by its window button.
 */
package com.fensaza.plugin.CellCycle.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.xml.SElement;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.TestHost;

class CellCycleTest {

    @TempDir
    File dir;

    /**
     * A fixed seed makes every run produce the same events, so the exact gate counts asserted
     * below stay reproducible.
     */
    private final Random rnd = new Random(7);

    /** Spread sd around 0, cut at 2.5 sd so that every event lies well inside its phase. */
    private double noise(double sd) {
        // Clamping the Gaussian to ±2.5 before scaling bounds every value: with sd 2000 a G1 DAPI
        // value stays within 45000..55000.
        return Math.max(-2.5, Math.min(2.5, rnd.nextGaussian())) * sd;
    }

    /** Rows DAPI-A (DNA content), EdU-A (replication), pH3-A (mitosis), FSC-A, made per phase. */
    private List<double[]> phase(String phase, int n, double fsc) {
        List<double[]> rows = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            // t lies in 0.05..0.95, so S events keep DAPI within 52500..97500, off both peaks. EdU
            // stays at least about 3000+15000·sin(0.05π)−2000 ≈ 3350, far above the G1/G2 level of
            // 300±250.
            double t = 0.05 + 0.9 * rnd.nextDouble();
            double[] r;
            switch (phase) {
                case "G1": r = new double[] {50000 + noise(2000), 300 + noise(100), 200 + noise(60)}; break;
                case "S": r = new double[] {50000 + 50000 * t, 3000 + 15000 * Math.sin(Math.PI * t) + noise(800), 200 + noise(60)}; break;
                case "G2": r = new double[] {100000 + noise(4000), 300 + noise(100), 200 + noise(60)}; break;
                case "M": r = new double[] {100000 + noise(4000), 300 + noise(100), 5000 + noise(800)}; break;
                // Mid-DNA events (66000..84000) without EdU, so they look neither like G1, G2 nor
                // S.
                case "non-S": r = new double[] {65000 + 20000 * t, 300 + noise(100), 200 + noise(60)}; break;
                // DNA content near 15000, below the G1 peak, standing in for sub-G1 debris.
                default: r = new double[] {15000 + noise(2000), 300 + noise(100), 200 + noise(60)}; break; // sub-G1 debris
            }
            // FSC-A is the same for every row of one call; the gated test uses it to split events
            // into inside and outside blocks.
            rows.add(new double[] {r[0], r[1], r[2], fsc});
        }
        return rows;
    }

    private Sample sample(List<double[]> rows) throws Exception {
        return TestHost.openSample(dir, "cycle.csv", "DAPI-A,EdU-A,pH3-A,FSC-A", rows);
    }

    private static ExternalPopNode run(PopNode parent, boolean mitosis) throws Exception {
        // The handler is registered before the plugin opens its dialog. It ticks the dialog's
        // check box only for the mitosis case and then confirms with OK.
        TestHost.onNextDialog(d -> {
            if (mitosis) {
                TestHost.find(d, JCheckBox.class).doClick();
            }
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        // Returns the new node, or null when the dialog is cancelled, as the window-closing test
        // shows.
        return PluginRunner.runPopulationPlugin(new CellCycle(), parent, null);
    }

    /** Counts of the child gates of the node's "CellCycle Results_<id>" gate, by name. */
    private static Map<String, Integer> phaseCounts(ExternalPopNode node) {
        // The run ID is the part of the node name after "CellCycle_"; it also suffixes the results
        // gate and the derived parameter.
        String id = node.getName().substring("CellCycle_".length());
        assertEquals(1, node.getChildren().size());
        PopNode results = (PopNode) node.getChildren().get(0);
        assertEquals("CellCycle Results_" + id, results.getName());
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (AppNode c : results.getChildren()) {
            counts.put(c.getName(), ((PopNode) c).getCount());
        }
        return counts;
    }

    @Test
    void dnaPeaksAndEduPositivesGiveG1G2mAndSGatesWithTheEventsOfEachPhase() throws Exception {
        List<double[]> rows = new ArrayList<>();
        rows.addAll(phase("G1", 500, 100));
        rows.addAll(phase("S", 250, 100));
        rows.addAll(phase("G2", 150, 100));
        Sample s = sample(rows);
        ExternalPopNode node = run(s.getSampleNode(), false);

        assertNotNull(node);
        String id = node.getName().substring("CellCycle_".length());
        // Events keep row order: index 0 is the first G1 row, 500 the first S row, 750 the first
        // G2 row.
        double[] codes = s.getParameter("CellCycle Population_" + id).getData();
        assertEquals(1000, codes[0]);
        assertEquals(3000, codes[500]);
        assertEquals(2000, codes[750]);
        // Map equality ignores order, so the LinkedHashMap from phaseCounts matches Map.of
        // regardless of gate order.
        assertEquals(Map.of("G1", 500, "G2M", 150, "S", 250), phaseCounts(node));
    }

    @Test
    void withTheMitosisBoxTickedThePh3PositivesOfG2mBecomeMAndTheRestG2() throws Exception {
        List<double[]> rows = new ArrayList<>();
        rows.addAll(phase("G1", 500, 100));
        rows.addAll(phase("S", 250, 100));
        rows.addAll(phase("G2", 120, 100));
        rows.addAll(phase("M", 40, 100));
        Sample s = sample(rows);
        ExternalPopNode node = run(s.getSampleNode(), true);

        // With the box ticked, G2M is replaced by separate G2 and M gates, split by pH3-A.
        assertEquals(Map.of("G1", 500, "S", 250, "G2", 120, "M", 40), phaseCounts(node));
    }

    @Test
    void nonReplicatingMidDnaEventsAndSubG1DebrisGetNonSAndOutlierGates() throws Exception {
        List<double[]> rows = new ArrayList<>();
        rows.addAll(phase("G1", 500, 100));
        rows.addAll(phase("S", 200, 100));
        rows.addAll(phase("G2", 150, 100));
        rows.addAll(phase("non-S", 40, 100));
        rows.addAll(phase("debris", 30, 100));
        Sample s = sample(rows);
        ExternalPopNode node = run(s.getSampleNode(), false);

        assertEquals(Map.of("G1", 500, "G2M", 150, "S", 200, "non-S", 40, "Outliers", 30), phaseCounts(node));
    }

    @Test
    void onAGatedPopulationOnlyItsEventsArePhasedAndTheOthersGetZero() throws Exception {
        List<double[]> rows = new ArrayList<>();
        // Two blocks of 720 events: the first with FSC 100, below the gate minimum, the second
        // with FSC 1000, inside it.
        for (int k = 0; k < 2; k++) {
            double fsc = k == 0 ? 100 : 1000;
            rows.addAll(phase("G1", 400, fsc));
            rows.addAll(phase("S", 200, fsc));
            rows.addAll(phase("G2", 120, fsc));
        }
        // the outside events of each phase are moved so that they would fall in another phase
        for (int i = 0; i < 720; i++) {
            // Scaling DAPI by 1.5 moves a G1 event from about 50000 to 75000. Phasing these
            // outside events would therefore change the counts, which shows they are ignored.
            rows.get(i)[0] *= 1.5;
        }
        Sample s = sample(rows);
        RangeGate gate = new RangeGate(s.getSampleNode(), "FSC-A");
        gate.setMin(500);
        PopNode big = new PopNode("Big", gate, new GraphSpec("FSC-A", null, null), s.getWorkspace(), s);
        s.getSampleNode().addAnalysisNode(big);
        ExternalPopNode node = run(big, false);

        assertEquals(Map.of("G1", 400, "G2M", 120, "S", 200), phaseCounts(node));
        String id = node.getName().substring("CellCycle_".length());
        double[] codes = s.getParameter("CellCycle Population_" + id).getData();
        // Events outside the parent population get code 0 rather than a phase code.
        for (int i = 0; i < 720; i++) {
            assertEquals(0.0, codes[i], "event " + (i + 1) + " is outside the population");
        }
    }

    @Test
    void closingTheDialogByItsWindowButtonCancelsAndAddsNothing() throws Exception {
        Sample s = sample(phase("G1", 50, 100));
        // Closing the window must act like Cancel: null result, no derived parameter, no child
        // node.
        TestHost.onNextDialog(d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
        assertNull(PluginRunner.runPopulationPlugin(new CellCycle(), s.getSampleNode(), null));
        assertTrue(s.getDerivedParameters().isEmpty());
        assertTrue(s.getSampleNode().getChildren().isEmpty());
    }

    @Test
    void setElementRestoresTheRunIdNameAndStainsOfASavedNode() throws Exception {
        List<double[]> rows = new ArrayList<>();
        rows.addAll(phase("G1", 300, 100));
        rows.addAll(phase("S", 150, 100));
        rows.addAll(phase("G2", 100, 100));
        Sample s = sample(rows);
        ExternalPopNode node = run(s.getSampleNode(), false);
        String id = node.getName().substring("CellCycle_".length());
        SElement saved = node.getPluginElement();

        // The extra instance takes a new run ID, so a matching name on the reopened instance can
        // only come from setElement.
        new CellCycle().getName(); // another instance takes a new run ID
        CellCycle reopened = new CellCycle();
        reopened.setElement(saved);
        assertEquals("CellCycle_" + id, reopened.getName());
        // Only DNA and EdU stains are saved because the mitosis box was left unticked in this run.
        assertEquals(List.of("DAPI-A", "EdU-A"), reopened.getParameters());
        SElement again = reopened.getElement();
        assertEquals(id, again.getString("runID"));
        // The invoke flag's key carries the run ID, so it is looked up as "invokeFlag" plus the
        // ID.
        assertTrue(again.getBool("invokeFlag" + id));
    }
}
