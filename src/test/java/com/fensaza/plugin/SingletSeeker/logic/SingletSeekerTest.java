/*
 * Checks the singlet-finding population plug-in the way the host runs it. Each run goes through
 * PluginRunner, with the options dialog answered in code: a combo box index, a slider value, then
 * OK. Synthetic samples hold rows of FSC-A, FSC-H and SSC-A built from groups of singlets,
 * multiplets, debris and optional fixed-ratio events. Each test reads the run ID from the returned
 * node's name and checks the class parameter, the class gates under the node, the plug-in's
 * refusal messages, or the options saved under that ID.
 */
package com.fensaza.plugin.SingletSeeker.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.FcsFiles;
import testkit.TestHost;

class SingletSeekerTest {

    @TempDir
    File dir;

    /**
     * Fixed seed, so the same events and class counts come out on every run. JUnit creates a new
     * instance for each test, so each test starts from seed 11 again.
     */
    private final Random rnd = new Random(11);

    /** Spread sd around 0, cut at 2.5 sd so that every event lies well inside its class. */
    private double noise(double sd) {
        // The standard normal draw is clamped to [-2.5, 2.5] before scaling. With sd 8000, a value
        // lies at most 20000 from its mean.
        return Math.max(-2.5, Math.min(2.5, rnd.nextGaussian())) * sd;
    }

    /**
     * Rows FSC-A, FSC-H, SSC-A: singlets on the diagonal (area = height), multiplets at about twice
     * the area for their height, debris small; "ratio" events have area = ratio x height.
     */
    private List<double[]> events(int singlets, int multiplets, int debris, int ratioEvents, double ratio) {
        List<double[]> rows = new ArrayList<>();
        // Rows come out in block order: singlets first, then multiplets, debris and ratio events.
        // The tests rely on this order to pick events by index.
        for (int k = 0; k < singlets; k++) {
            double h = 50000 + noise(8000);
            // The area/height ratio stays within 1 ± 0.075 (0.03 × 2.5), so singlets hug the
            // diagonal.
            rows.add(new double[] {h * (1 + noise(0.03)), h, 20000 + noise(5000)});
        }
        for (int k = 0; k < multiplets; k++) {
            double h = 55000 + noise(8000);
            // The area/height ratio lies in 1.9 ± 0.25, so from 1.65 to 2.15, well off the singlet
            // diagonal.
            rows.add(new double[] {h * (1.9 + noise(0.1)), h, 35000 + noise(5000)});
        }
        for (int k = 0; k < debris; k++) {
            double h = 5000 + noise(1500);
            rows.add(new double[] {h * (1 + noise(0.1)), h, 3000 + noise(1000)});
        }
        for (int k = 0; k < ratioEvents; k++) {
            double h = 50000 + noise(8000);
            // No noise on the ratio here: every one of these events sits exactly on the line area
            // = ratio × height.
            rows.add(new double[] {h * ratio, h, 20000 + noise(5000)});
        }
        return rows;
    }

    private Sample sample(String header, List<double[]> rows) throws Exception {
        return TestHost.openSample(dir, "cells.csv", header, rows);
    }

    /** Runs with feature set index 4 (FSC-A, FSC-H) and the density coefficient on the slider. */
    private static ExternalPopNode run(PopNode parent, int denCoef) throws Exception {
        // The handler is registered before the run so that it answers the options dialog the
        // plug-in opens. Pressing OK commits the combo box and slider values.
        TestHost.onNextDialog(d -> {
            TestHost.find(d, JComboBox.class).setSelectedIndex(4);
            TestHost.find(d, JSlider.class).setValue(denCoef);
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        // Returns the plug-in's node, or null when the run makes none.
        return PluginRunner.runPopulationPlugin(new SingletSeeker(), parent, null);
    }

    private static Map<String, Integer> classCounts(ExternalPopNode node, int denCoef) {
        // The run ID is whatever follows the "SingletSeeker_" prefix in the node name.
        String id = node.getName().substring("SingletSeeker_".length());
        // The node must have exactly one child. That child's children are the class gates.
        assertEquals(1, node.getChildren().size());
        PopNode parent = (PopNode) node.getChildren().get(0);
        // Combo box index 4 shows up in the name as "FS: 5", one higher. The coefficient appears
        // as given.
        assertEquals("SingletSeeker_" + id + " (FS: 5, DC: " + denCoef + ")", parent.getName());
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (AppNode c : parent.getChildren()) {
            // Maps each gate name to its event count. The assertions use Map.equals, which ignores
            // the insertion order kept here.
            counts.put(c.getName(), ((PopNode) c).getCount());
        }
        return counts;
    }

    @Test
    void fscAreaAgainstHeightGivesDebrisSingletsAndMultipletsGatesWithTheEventsMade() throws Exception {
        // the plug-in asks for no export: the host hands it the sample's own FCS file
        File fcs = FcsFiles.write(new File(dir, "cells.fcs"), List.of("FSC-A", "FSC-H", "SSC-A"),
                events(700, 150, 100, 0, 1), "F", ByteOrder.BIG_ENDIAN);
        // This test adds the FCS file straight to a new workspace, instead of going through
        // TestHost.openSample.
        Sample s = FJApplication.getInstance().newWorkspace().getSampleMgr().addSampleFromFile(fcs);
        ExternalPopNode node = run(s.getSampleNode(), 50);

        assertNotNull(node);
        String id = node.getName().substring("SingletSeeker_".length());
        double[] classes = s.getParameter("Singlet Class_" + id).getData();
        // Rows 0–699 are singlets, 700–849 multiplets and 850–949 debris. So the class parameter
        // holds 2000 for singlets, 3000 for multiplets and 1000 for debris.
        assertEquals(2000, classes[0]);
        assertEquals(3000, classes[700]);
        assertEquals(1000, classes[850]);
        assertEquals(Map.of("Debris", 100, "Singlets", 700, "Multiplets", 150), classCounts(node, 50));
    }

    @Test
    void aSampleWithoutTheFeatureSetsChannelsGetsThePluginsMessageAndNoRun() throws Exception {
        // The header has FSC-A but no FSC-H, so feature set 4 cannot be used.
        Sample s = sample("FSC-A,SSC-A,FSC-W", events(100, 0, 0, 0, 1));
        AtomicReference<String> message = new AtomicReference<>();
        TestHost.onNextDialog(d -> {
            TestHost.find(d, JComboBox.class).setSelectedIndex(4);
            TestHost.answer(d, JOptionPane.OK_OPTION);
            // The second handler is registered inside the first. It then catches the message box
            // that follows the accepted options dialog.
            TestHost.onNextDialog(w -> {
                message.set(String.valueOf(TestHost.find(w, JOptionPane.class).getMessage()));
                TestHost.answer(w, JOptionPane.OK_OPTION);
            });
        });

        // A null node means the run stopped before creating anything. The two assertions after the
        // message check that nothing was added.
        assertNull(PluginRunner.runPopulationPlugin(new SingletSeeker(), s.getSampleNode(), null));
        assertEquals("You do not have the appropriate parameters to use this feature set.", message.get());
        assertTrue(s.getDerivedParameters().isEmpty());
        assertTrue(s.getSampleNode().getChildren().isEmpty());
    }

    @Test
    void theDensityCoefficientMovesBorderlineEventsFromSingletsToMultiplets() throws Exception {
        // 40 events with area 1.13 x height: about 4 sd of the singlets' spread off the diagonal
        Sample s = sample("FSC-A,FSC-H,SSC-A", events(700, 150, 100, 40, 1.13));

        // At coefficient 0, the 40 ratio events count as singlets (700 + 40). At 100 they join the
        // multiplets (150 + 40 = 190).
        assertEquals(Map.of("Debris", 100, "Singlets", 740, "Multiplets", 150),
                classCounts(run(s.getSampleNode(), 0), 0));
        assertEquals(Map.of("Debris", 100, "Singlets", 700, "Multiplets", 190),
                classCounts(run(s.getSampleNode(), 100), 100));
    }

    @Test
    void onASubpopulationItSaysSoAndAddsNoParameter() throws Exception {
        Sample s = sample("FSC-A,FSC-H,SSC-A", events(200, 50, 30, 0, 1));
        // The FSC-H range gate with minimum 20000 makes "Cells", a population below the sample
        // node, to run the plug-in on.
        RangeGate gate = new RangeGate(s.getSampleNode(), "FSC-H");
        gate.setMin(20000);
        PopNode cells = new PopNode("Cells", gate, new GraphSpec("FSC-H", null, null), s.getWorkspace(), s);
        s.getSampleNode().addAnalysisNode(cells);
        AtomicReference<String> message = new AtomicReference<>();
        TestHost.onNextDialog(d -> {
            TestHost.find(d, JComboBox.class).setSelectedIndex(4);
            TestHost.answer(d, JOptionPane.OK_OPTION);
            TestHost.onNextDialog(w -> {
                message.set(String.valueOf(TestHost.find(w, JOptionPane.class).getMessage()));
                TestHost.answer(w, JOptionPane.OK_OPTION);
            });
        });
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new SingletSeeker(), cells, null);

        assertEquals("Plugin cannot be run on subpopulations.", message.get());
        // Here a node is still returned, unlike the missing-channel case, but it has no children.
        assertTrue(node.getChildren().isEmpty());
        assertTrue(s.getDerivedParameters().isEmpty());
    }

    @Test
    void setElementRestoresTheRunIdNameAndOptionsOfASavedNode() throws Exception {
        Sample s = sample("FSC-A,FSC-H,SSC-A", events(300, 60, 40, 0, 1));
        ExternalPopNode node = run(s.getSampleNode(), 70);
        String id = node.getName().substring("SingletSeeker_".length());
        // This is the element the node holds after the run. It is fed back to a fresh instance
        // below.
        SElement saved = node.getPluginElement();

        new SingletSeeker().getName(); // another instance takes a new run ID
        SingletSeeker reopened = new SingletSeeker();
        // Restoring must bring back the saved run ID and not keep the one the new instance would
        // take.
        reopened.setElement(saved);
        assertEquals("SingletSeeker_" + id, reopened.getName());
        SElement again = reopened.getElement();
        assertEquals(id, again.getString("runID"));
        // Every option key is suffixed with the run ID. The stored feature set is the combo box
        // index, 4.
        assertEquals(4, again.getInt("selectedFeatures" + id));
        assertEquals(70, again.getInt("den_coef" + id));
        assertTrue(again.getBool("invokeFlag" + id));
    }
}
