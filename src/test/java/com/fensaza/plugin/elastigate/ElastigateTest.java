/*
 * Runs the Elastigate plug-in end to end on synthetic samples that each hold two clusters of
 * events. Each test builds its samples in one workspace and draws a polygon, and sometimes
 * quadrant gates, on the training sample. It then runs the plug-in through its dialog, which a
 * hook registered before the run adjusts and then starts. Results are read back as child
 * populations of each target's sample node and judged by the share of each cluster's events they
 * hold. twoPopulations appends cluster A before cluster B, so event indices 0..N-1 are A and
 * N..2N-1 are B; share(pop, 0) and share(pop, N) rely on this.
 */
package com.fensaza.plugin.elastigate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.PolyGate;
import com.zaldaza.fensaza.core.gates.RectGate;
import com.zaldaza.fensaza.core.gates.ScalePolygon;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.fjml.types.ScalePoint;
import com.zaldaza.lib.gui.swing.FJCheckBox;
import com.zaldaza.lib.xml.SElement;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.SharedWorkspace;
import testkit.TestHost;

class ElastigateTest {

    /**
     * Events per cluster; share divides by it, so every sample holds 2N events.
     */
    static final int N = 1500;
    /**
     * Names for quadrants 0..3 in that order; the first test asserts that Q-LL carries quad ID 0.
     */
    static final String[] QUADS = {"Q-LL", "Q-LR", "Q-UL", "Q-UR"};

    /**
     * A new directory for each test, so the s1..s4 CSV names never meet files from another test.
     */
    @TempDir
    File dir;

    /** Two populations: A (events 1..N) and B (events N+1..2N), each moved by its own shift. */
    static List<double[]> twoPopulations(long seed, double ax, double ay, double bx, double by) {
        // The seed fixes the draws, so a sample's events are the same on every run.
        Random rnd = new Random(seed);
        List<double[]> rows = new ArrayList<>();
        // With zero shifts A is centred at (300, 300) and B at (700, 650); drawGates places the
        // polygon and the quadrant crossing point relative to these centres.
        rows.addAll(TestHost.cluster(rnd, N, 40, 300 + ax, 300 + ay));
        rows.addAll(TestHost.cluster(rnd, N, 40, 700 + bx, 650 + by));
        return rows;
    }

    /** A polygon "Lymph" around A, and a quad gate whose lines pass between A and B. */
    static void drawGates(Sample s) {
        drawGates(s.getSampleNode(), "FL1-A", "FL2-A", true);
    }

    static void drawGates(PopNode root, String x, String y, boolean withQuad) {
        Sample s = root.getSample();
        PolyGate poly = new PolyGate(root, x, y);
        ScalePolygon polygon = new ScalePolygon();
        // An octagon of radius 115 around A's unshifted centre; for example k = 2 gives the angle
        // π/2 and the vertex (300, 415). In s2, A moves by (75, 60), about 96 from this centre,
        // which is why the final check expects the unmoved polygon to hold under 90% of A.
        for (int k = 0; k < 8; k++) {
            double a = 2 * Math.PI * k / 8;
            polygon.addpoint(new ScalePoint(300 + 115 * Math.cos(a), 300 + 115 * Math.sin(a)));
        }
        poly.setPolygon(polygon);
        root.addAnalysisNode(new PopNode("Lymph", poly, new GraphSpec(x, y, null), s.getWorkspace(), s));
        // With withQuad false only Lymph is drawn, as in the test under CD4+.
        for (int q = 0; withQuad && q < 4; q++) {
            RectGate quad = new RectGate(root, x, y);
            // All four quadrants share the crossing point (430, 430); q picks the quarter and
            // QUADS[q] names it.
            quad.quadFromPoint(430, 430, q);
            root.addAnalysisNode(new PopNode(QUADS[q], quad, new GraphSpec(x, y, null), s.getWorkspace(), s));
        }
    }

    /**
     * Scans direct children only and returns the first match by name. It returns null when there
     * is none, so callers can use assertNotNull with a message.
     */
    static PopNode child(PopNode parent, String name) {
        for (AppNode c : parent.getChildren()) {
            if (c instanceof PopNode && c.getName().equals(name)) {
                return (PopNode) c;
            }
        }
        return null;
    }

    /** Share of the events first..first+N-1 that are in the population. */
    static double share(PopNode pop, int first) {
        BitSet mask = pop.getEventMask();
        // BitSet.get(from, to) yields only that range, so the cardinality counts events of one
        // cluster; for example, 1470 set bits out of 1500 give 0.98.
        return mask.get(first, first + N).cardinality() / (double) N;
    }

    @Test
    void startMovesThePolygonAndQuadGatesOfTheTrainingSampleOntoTheShiftedTargets() throws Exception {
        Sample[] s = threeSamples("FL1-A,FL2-A");
        Sample train = s[0], t2 = s[1], t3 = s[2];
        drawGates(train);

        // "ompleted" matches both "Completed" and "Not completed because of errors", so the wait
        // ends on either outcome and the startsWith check below tells them apart.
        String status = runDialog(train, new Elastigate(), d -> { }, t -> t.contains("ompleted"));

        assertTrue(status.startsWith("<html>Completed"), status);
        // a second run, with the first run's plug-in node under the training sample, on a new target
        Sample t4 = SharedWorkspace.openSample(train.getWorkspace(), dir, "s4.csv", "FL1-A,FL2-A",
                twoPopulations(4, 50, 70, 30, 60));
        // The wait also ends on "rror", so a failure in the second run is returned as status
        // instead of waiting for the time limit.
        status = runDialog(train, new Elastigate(), d -> { }, t -> t.contains("ompleted") || t.contains("rror"));
        assertTrue(status.startsWith("<html>Completed"), status);
        for (Sample target : new Sample[] {t2, t3, t4}) {
            PopNode root = target.getSampleNode();
            PopNode lymph = child(root, "Lymph");
            assertNotNull(lymph, "Lymph added to " + target);
            assertTrue(lymph.getGate() instanceof PolyGate);
            assertTrue(share(lymph, 0) > 0.97, target + ": Lymph holds A " + share(lymph, 0));
            assertTrue(share(lymph, N) < 0.01, target + ": Lymph holds no B");
            PopNode ll = child(root, "Q-LL");
            PopNode ur = child(root, "Q-UR");
            assertNotNull(ll, "quads added to " + target);
            assertEquals(0, ((RectGate) ll.getGate()).getQuadID());
            assertTrue(share(ll, 0) > 0.97, target + ": LL holds A " + share(ll, 0));
            // B is in the upper-right quadrant in every target; s3 shifts it by (-40, 70) to (660,
            // 720), which is still above and to the right of (430, 430).
            assertTrue(share(ur, N) > 0.97, target + ": UR holds B " + share(ur, N));
            assertNotNull(child(root, "Q-LR"));
            assertNotNull(child(root, "Q-UL"));
        }
        // the gates as drawn would have lost much of A in the target with the largest shift
        PopNode unmoved = new PopNode("unmoved", child(train.getSampleNode(), "Lymph").getGate(), null, t2.getWorkspace(), t2);
        t2.getSampleNode().addAnalysisNode(unmoved);
        assertTrue(share(unmoved, 0) < 0.9, "unmoved polygon holds " + share(unmoved, 0));
    }

    private Sample[] threeSamples(String header) throws Exception {
        // All three samples share one new workspace. s1 has no shift and serves for training,
        // while s2 and s3 shift A and B by different amounts.
        Workspace ws = FJApplication.getInstance().newWorkspace();
        return new Sample[] {
            SharedWorkspace.openSample(ws, dir, "s1.csv", header, twoPopulations(1, 0, 0, 0, 0)),
            SharedWorkspace.openSample(ws, dir, "s2.csv", header, twoPopulations(2, 75, 60, 60, 50)),
            SharedWorkspace.openSample(ws, dir, "s3.csv", header, twoPopulations(3, 60, 80, -40, 70))};
    }

    /** Runs the plug-in on the first sample: the action sets the dialog up, then Start is clicked. */
    private String runDialog(Sample train, Elastigate plugin, Consumer<JDialog> setUp, Predicate<String> done) throws Exception {
        // Registered before runPopulationPlugin because the dialog opens during that call; setUp
        // runs before Start so that its changes apply to the run.
        TestHost.onNextDialog(d -> {
            setUp.accept(d);
            TestHost.click(d, "Start");
        });
        // The watcher is also set up before the run. Its value stays null if no matching label
        // appears within the limit, and the assertion below reports that case.
        AtomicReference<String> status = SharedWorkspace.closeDialogWhenLabel(done, 120_000);
        PluginRunner.runPopulationPlugin(plugin, train.getSampleNode(), null);
        assertNotNull(status.get(), "the dialog reported the end of the run");
        return status.get();
    }

    /** Unticks the sample's checkbox: index 0 is in the training list, the last in the target list. */
    private static void untick(JDialog d, String sampleName, boolean inTargets) {
        // Each sample name labels one box in the training list and one in the target list. This
        // relies on findAll returning them in layout order, so the first is the training box and
        // the last the target box.
        List<JCheckBox> boxes = new ArrayList<>();
        for (JCheckBox b : TestHost.findAll(d, JCheckBox.class)) {
            if (sampleName.equals(b.getText())) {
                boxes.add(b);
            }
        }
        boxes.get(inTargets ? boxes.size() - 1 : 0).setSelected(false);
    }

    private static int gatesAdded(Sample... samples) {
        int n = 0;
        for (Sample s : samples) {
            // Counts every gate under the sample node, so 0 means the plug-in added nothing to
            // these samples.
            n += s.getSampleNode().getAllGates().size();
        }
        return n;
    }

    @Test
    void withNoTargetTickedTheDialogSaysSoAndAddsNothing() throws Exception {
        Sample[] s = threeSamples("FL1-A,FL2-A");
        drawGates(s[0]);
        String status = runDialog(s[0], new Elastigate(), d -> {
            // The training sample s1.csv is also listed as a target, so all three boxes must be
            // unticked to leave the target list empty.
            untick(d, "s1.csv", true);
            untick(d, "s2.csv", true);
            untick(d, "s3.csv", true);
        }, t -> t.contains("nothing to do"));

        assertTrue(status.contains("No target files are selected"), status);
        assertEquals(0, gatesAdded(s[1], s[2]));
    }

    @Test
    void withNoTrainingSampleTickedTheRunStopsOnEmptyTrainingData() throws Exception {
        Sample[] s = threeSamples("FL1-A,FL2-A");
        drawGates(s[0]);
        // Only the training box is unticked; all targets stay ticked.
        String status = runDialog(s[0], new Elastigate(), d -> untick(d, "s1.csv", false), t -> t.contains("ompleted"));

        assertTrue(status.contains("Not completed because of errors"), status);
        assertTrue(status.contains("Training data is empty"), status);
        assertEquals(0, gatesAdded(s[1], s[2]));
    }

    @Test
    void withNoGateTickedTheGateErrorIsReportedInsteadOfCompleted() throws Exception {
        Sample[] s = threeSamples("FL1-A,FL2-A");
        drawGates(s[0]);
        String status = runDialog(s[0], new Elastigate(), d -> {
            JTree tree = TestHost.find(d, JTree.class);
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
            // Only top-level rows are unticked; here these are Lymph and the four quadrants, all
            // direct children of the sample node.
            for (int i = 0; i < root.getChildCount(); i++) {
                ((CheckBoxNode) ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject()).setChecked(false);
            }
        }, t -> t.contains("ompleted"));

        assertTrue(status.contains("Not completed because of errors"), status);
        assertTrue(status.contains("No gates were selected."), status);
        assertEquals(0, gatesAdded(s[1], s[2]));
    }

    @Test
    void quadGatesCopiedWithoutAdjustingAreAddedOnce() throws Exception {
        Sample[] s = threeSamples("FL1-A,FL2-A");
        drawGates(s[0]);
        String status = runDialog(s[0], new Elastigate(), d -> {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) TestHost.find(d, JTree.class).getModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                CheckBoxNode cb = (CheckBoxNode) ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject();
                // Quadrant rows are unticked for adjusting but flagged to be copied. Lymph stays
                // ticked, so each target should get 1 adjusted gate plus 4 copies; a count above 5
                // would mean a quadrant was added twice.
                if (cb.getText().startsWith("Q-")) {
                    cb.setChecked(false);
                    cb.copyWithoutAdjust = true;
                }
            }
        }, t -> t.contains("ompleted"));

        assertTrue(status.startsWith("<html>Completed"), status);
        assertEquals(5, gatesAdded(s[1]), "Lymph and the four quadrants");
    }

    @Test
    void aSavedPopulationTreeComesBackWithItsTicksAndCopyFlags() throws Exception {
        Sample[] s = threeSamples("FL1-A,FL2-A");
        drawGates(s[0]);
        FJCheckBox copyGate = new FJCheckBox("Copy gate");
        PopNodeCheckboxTree tree = new PopNodeCheckboxTree(List.of(s[0].getSampleNode()), new JTable(new DefaultTableModel(0, 2)),
                null, copyGate, true, true, PopNodeCheckboxTree.RANGE);
        // the copy-gate box clicked before any population row: there is no node to copy
        copyGate.setSelected(true);
        // A single click at (5, 5) on the copy box while no population row is selected; afterwards
        // the box must read unselected.
        copyGate.dispatchEvent(new MouseEvent(copyGate, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        assertFalse(copyGate.isSelected());

        // The order follows the sample node's children as drawGates added them.
        List<CheckBoxNode> boxes = tree.getTreeCheckboxes(false); // Lymph, Q-LL, Q-LR, Q-UL, Q-UR
        // Q-LL is unticked but flagged to copy; Q-LR below is unticked with no flag.
        boxes.get(1).setChecked(false);
        boxes.get(1).copyWithoutAdjust = true;
        boxes.get(2).setChecked(false);
        // Rebuilt from the saved element and the workspace alone.
        PopNodeCheckboxTree restored = new PopNodeCheckboxTree(tree.getElement(), s[0].getWorkspace());

        // Q-LR is neither ticked nor flagged, so it drops out. Each remaining entry pairs a
        // population with a flag that is true only for Q-LL, the row set to copy without
        // adjusting.
        assertEquals("[Lymph false, Q-LL true, Q-UL false, Q-UR false]", restored.getSelectedPopulations().stream()
                .map(p -> p.getKey().getName() + " " + p.getValue()).collect(Collectors.toList()).toString());
    }

    @Test
    void gatesUnderAParentWithRegexCharactersFollowTheSaturationGateOfTheTargets() throws Exception {
        Sample[] s = threeSamples("FSC-A,SSC-A");
        for (Sample sample : s) {
            // A RectGate with no limits set is the parent "CD4+" in every sample; the test name
            // points to the '+' in this name.
            RectGate all = new RectGate(sample.getSampleNode(), "FSC-A", "SSC-A");
            sample.getSampleNode().addAnalysisNode(new PopNode("CD4+", all, null, sample.getWorkspace(), sample));
        }
        drawGates(child(s[0].getSampleNode(), "CD4+"), "FSC-A", "SSC-A", false);
        // The options are stored in an element named after the plug-in class and loaded with
        // setElement, so the run creates the scatter-area gate without any change in the dialog.
        ElastiGateModel_FJPlugin options = new ElastiGateModel_FJPlugin();
        options.setCreateScatterAreaGate(true);
        SElement saved = new SElement(Elastigate.class.getName());
        saved.addContent(options.getElement());
        Elastigate plugin = new Elastigate();
        plugin.setElement(saved);

        // only Lymph is ticked, so the run starts below CD4+
        String status = runDialog(s[0], plugin, d -> {
            JTree tree = TestHost.find(d, JTree.class);
            // Child 0 of the tree root is CD4+; unticking it leaves only Lymph below it ticked.
            DefaultMutableTreeNode cd4 = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getChildAt(0);
            ((CheckBoxNode) cd4.getUserObject()).setChecked(false);
        }, t -> t.contains("ompleted"));

        assertTrue(status.startsWith("<html>Completed"), status);
        for (Sample target : new Sample[] {s[1], s[2]}) {
            // The expected path in each target is CD4+, then the saturation gate, then Lymph below
            // that gate.
            PopNode saturation = child(child(target.getSampleNode(), "CD4+"), "Saturated FSC-A vs SSC-A");
            assertNotNull(saturation, "saturation gate in " + target);
            PopNode lymph = child(saturation, "Lymph");
            assertNotNull(lymph, "Lymph under the saturation gate of " + target);
            assertTrue(share(lymph, 0) > 0.95, target + ": Lymph holds A " + share(lymph, 0));
        }
    }
}
