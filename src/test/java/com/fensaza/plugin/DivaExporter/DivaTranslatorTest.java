/*
 * Tests the Diva import/export plug-in against Diva experiment XML that the tests build as
 * strings. Each test writes an experiment folder holding the XML and opens a sample of simulated
 * events in it. It then drives the plug-in's dialogs through handlers registered before the run
 * and reads the status labels left in the last dialog. Events are generated as true values and
 * then spilled with SPILL, so imported gate counts can be checked against counts computed on the
 * true values. The last three tests call the settings element, the parameter list and the
 * scale-type mapping directly, without a full run.
 */
package com.fensaza.plugin.DivaExporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.Transform;
import com.zaldaza.fensaza.core.gates.PolyGate;
import com.zaldaza.fensaza.core.gates.RectGate;
import com.zaldaza.fensaza.core.gates.ScalePolygon;
import com.zaldaza.fensaza.core.nodes.AndNode;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.NodeList;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.fjml.types.ScalePoint;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.SharedWorkspace;
import testkit.TestHost;

class DivaTranslatorTest {

    /** Spillover: FL1's dye is seen at 60% in FL2, FL2's at 10% in FL1. */
    static final double[][] SPILL = {{1, 0.6}, {0.1, 1}};
    /**
     * Eight vertices on a circle of radius 120 around population A's centre (300, 200). The same
     * points are written into the XML as P1 and drawn in the host as P1, so expected counts and
     * gates agree.
     */
    static final double[][] POLYGON = octagon(300, 200, 120);

    /**
     * JUnit gives each test a fresh temporary folder; experiments, data files and export folders
     * all live under it.
     */
    @TempDir
    File dir;

    /**
     * Vertex k lies at angle k·45°: k=0 gives (cx+r, cy) and k=2 gives (cx, cy+r), so with (300,
     * 200, 120) vertex 2 is about (300, 320).
     */
    static double[][] octagon(double cx, double cy, double r) {
        double[][] p = new double[8][];
        for (int k = 0; k < 8; k++) {
            p[k] = new double[] {cx + r * Math.cos(2 * Math.PI * k / 8), cy + r * Math.sin(2 * Math.PI * k / 8)};
        }
        return p;
    }

    /** True (compensated) values of three populations: A (300, 200), B (700, 650), C (250, 700). */
    static double[][] trueValues(long seed) {
        // A fixed seed makes every count repeatable; seeds 1 and 2 give two different draws of the
        // same populations.
        Random rnd = new Random(seed);
        double[][] centres = {{300, 200}, {700, 650}, {250, 700}};
        double[][] t = new double[2][3000];
        // i / 1000 picks the centre: events 0–999 belong to A, 1000–1999 to B and 2000–2999 to C,
        // each spread with standard deviation 30 in both channels.
        for (int i = 0; i < 3000; i++) {
            t[0][i] = centres[i / 1000][0] + 30 * rnd.nextGaussian();
            t[1][i] = centres[i / 1000][1] + 30 * rnd.nextGaussian();
        }
        return t;
    }

    /** A sample of the observed (spilled) values in its own experiment folder. */
    Sample openSample(Workspace ws, File folder, String name, double[][] t) throws Exception {
        folder.mkdirs();
        List<double[]> rows = new ArrayList<>();
        for (int i = 0; i < t[0].length; i++) {
            // Observed channel j is the sum over dyes i of true value i times SPILL[i][j]; at A's
            // centre FL1 = 300 + 0.1·200 = 320 and FL2 = 0.6·300 + 200 = 380.
            rows.add(new double[] {t[0][i] * SPILL[0][0] + t[1][i] * SPILL[1][0], t[0][i] * SPILL[0][1] + t[1][i] * SPILL[1][1]});
        }
        // The two column names are the parameter names used by the XML's xparm, yparm and
        // parameter elements.
        return SharedWorkspace.openSample(ws, folder, name, "FL1-A,FL2-A", rows);
    }

    static String point(double x, double y) {
        return "<point x=\"" + x + "\" y=\"" + y + "\"/>";
    }

    /**
     * Every region is drawn on FL1-A against FL2-A, the only channel pair these tests use.
     */
    static String region(String name, String type, String points) {
        return "<region name=\"" + name + "\" type=\"" + type + "\" xparm=\"FL1-A\" yparm=\"FL2-A\"><points>" + points + "</points></region>";
    }

    static String gate(String type, String name, String parent, String content) {
        // A gate's Diva path is its ancestry joined by backslashes under All Events: P1 under the
        // root gives All Events\P1, and P4 under Q2 gives All Events\Q2\P4. The parent element
        // holds the same path without the gate's own name. Because parent is a single gate name,
        // only one level below the root can be expressed.
        String fullName = (parent.equals("All Events") ? "All Events" : "All Events\\" + parent) + "\\" + name;
        return "<gate type=\"" + type + "\" fullname=\"" + fullName + "\"><name>" + name + "</name><parent>"
                + (parent.equals("All Events") ? "All Events" : "All Events\\" + parent) + "</parent>" + content + "</gate>\n";
    }

    /** A Diva experiment with one tube for the data file, its parameters, compensation and gates. */
    static String experiment(String dataFile, String gates) {
        // The octagon points are built on every call, though only the default gate set uses them.
        StringBuilder poly = new StringBuilder();
        for (double[] p : POLYGON) {
            poly.append(point(p[0], p[1]));
        }
        // The corners run clockwise from the top left and span x 290–800 and y 100–800, the bounds
        // P2 is checked against.
        String rect = point(290, 800) + point(800, 800) + point(800, 100) + point(290, 100);
        // Each parameter lists its own column of SPILL as coefficients: FL1-A has 1.0 and 0.1, and
        // FL2-A has 0.6 and 1.0. The import test expects these back as spillover rows {1, 0.6} and
        // {0.1, 1}. FL2-A is scale type 2 over -200 to 1500 with biexp_scale -120. Null gates
        // select the default set: P1, P2, a quadrant at (500, 450) with its four regions, P3 as
        // the AND of P1 and P2, and P4 inside Q2. An empty string leaves only the root gate.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bdfacs version=\"6.1.3\">\n<experiment name=\"Exp1\">\n"
                + "<worksheet_config active_group=\"ANALYSIS_WORKSHEETS\"/>\n"
                + "<acquisition_worksheets><worksheet_template name=\"Global Sheet1\"><gates/></worksheet_template></acquisition_worksheets>\n"
                + "<specimen name=\"Specimen_001\"><tube name=\"Tube_001\"><data_filename>" + dataFile + "</data_filename>\n"
                + "<instrument_settings name=\"Cytometer Settings\"><use_auto_biexp_scale>false</use_auto_biexp_scale>\n"
                + "<parameter name=\"FL1-A\"><label>CD3</label><can_be_compensated>true</can_be_compensated>"
                + "<compensation><compensation_coefficient>1.0</compensation_coefficient><compensation_coefficient>0.1</compensation_coefficient></compensation>"
                + "<scale_type>0</scale_type><min>0</min><max>1200</max><linear_index>3</linear_index><log_index>5</log_index><final_index>3</final_index></parameter>\n"
                + "<parameter name=\"FL2-A\"><label>CD4</label><can_be_compensated>true</can_be_compensated>"
                + "<compensation><compensation_coefficient>0.6</compensation_coefficient><compensation_coefficient>1.0</compensation_coefficient></compensation>"
                + "<scale_type>2</scale_type><min>-200</min><max>1500</max><biexp_scale>-120</biexp_scale><linear_index>4</linear_index><log_index>6</log_index><final_index>4</final_index></parameter>\n"
                + "</instrument_settings>\n<gates>\n<gate type=\"Root_Classifier\" fullname=\"All Events\"><name>All Events</name></gate>\n"
                + (gates != null ? gates
                        : gate("Region_Classifier", "P1", "All Events", region("P1", "POLYGON_REGION", poly.toString()))
                        + gate("Region_Classifier", "P2", "All Events", region("P2", "RECTANGLE_REGION", rect))
                        + gate("Composite_Classifier", "Quad", "All Events", region("Quad", "QUADRANT_REGION", point(500, 450)))
                        + gate("Region_Classifier", "Q1", "All Events", region("Q1", "RECTANGLE_REGION", point(0, 1500) + point(500, 1500) + point(500, 450) + point(0, 450)))
                        + gate("Region_Classifier", "Q2", "All Events", region("Q2", "RECTANGLE_REGION", point(500, 1500) + point(1200, 1500) + point(1200, 450) + point(500, 450)))
                        + gate("Region_Classifier", "Q3", "All Events", region("Q3", "RECTANGLE_REGION", point(0, 450) + point(500, 450) + point(500, -200) + point(0, -200)))
                        + gate("Region_Classifier", "Q4", "All Events", region("Q4", "RECTANGLE_REGION", point(500, 450) + point(1200, 450) + point(1200, -200) + point(500, -200)))
                        + gate("AND_Classifier", "P3", "All Events", "<input>All Events\\P1</input><input>All Events\\P2</input>")
                        + gate("Region_Classifier", "P4", "Q2", region("P4", "RECTANGLE_REGION", point(600, 750) + point(800, 750) + point(800, 550) + point(600, 550))))
                + "</gates>\n</tube></specimen>\n</experiment>\n</bdfacs>\n";
    }

    /**
     * Returns the first direct child that is a PopNode with this name, skipping other children. It
     * returns null when none matches, which the missing-gate and no-import tests rely on.
     */
    static PopNode child(PopNode parent, String name) {
        for (AppNode c : parent.getChildren()) {
            if (c instanceof PopNode && c.getName().equals(name)) {
                return (PopNode) c;
            }
        }
        return null;
    }

    /**
     * Counts the events whose true, unspilled values satisfy the predicate; every imported gate is
     * compared with this reference count.
     */
    static int expected(double[][] t, java.util.function.BiPredicate<Double, Double> in) {
        int n = 0;
        for (int i = 0; i < t[0].length; i++) {
            if (in.test(t[0][i], t[1][i])) {
                n++;
            }
        }
        return n;
    }

    /**
     * The same octagon as POLYGON, as a host polygon whose contains test gives the expected P1
     * count.
     */
    static ScalePolygon polygon() {
        ScalePolygon p = new ScalePolygon();
        for (double[] v : POLYGON) {
            p.addpoint(new ScalePoint(v[0], v[1]));
        }
        return p;
    }

    /** The populations the experiment holds must hold the events whose true values fall in them. */
    static void assertImportedPopulations(Sample s, double[][] t) {
        // The sample holds spilled values while the expected counts use true values. The counts
        // can therefore match only when the imported compensation is applied before the gates.
        PopNode root = s.getSampleNode();
        ScalePolygon poly = polygon();
        assertEquals(expected(t, poly::contains), child(root, "P1").getCount());
        // This guards that the polygon really covers population A: its radius of 120 is four
        // standard deviations, so nearly all of A's 1000 events fall inside.
        assertTrue(child(root, "P1").getCount() > 990);
        assertEquals(expected(t, (x, y) -> x >= 290 && x <= 800 && y >= 100 && y <= 800), child(root, "P2").getCount());
        // The quadrants split at (500, 450): Q1 is upper left, Q2 upper right, Q3 lower left and
        // Q4 lower right, matching the rectangles written in the XML.
        assertEquals(expected(t, (x, y) -> x <= 500 && y >= 450), child(root, "Q1").getCount());
        assertEquals(expected(t, (x, y) -> x >= 500 && y >= 450), child(root, "Q2").getCount());
        assertEquals(expected(t, (x, y) -> x <= 500 && y <= 450), child(root, "Q3").getCount());
        assertEquals(expected(t, (x, y) -> x >= 500 && y <= 450), child(root, "Q4").getCount());
        assertEquals(expected(t, (x, y) -> poly.contains(x, y) && x >= 290 && x <= 800 && y >= 100 && y <= 800),
                child(root, "P3").getCount());
        // P3 must arrive as an AND node, not as a region gate, because in the XML it is an
        // AND_Classifier of P1 and P2.
        assertTrue(child(root, "P3") instanceof AndNode);
    }

    /** Runs the plug-in on the sample and chooses import or export in its first dialog. */
    String runAndChoose(Sample s, String choice, String dialogTitle, String button, java.util.function.Consumer<javax.swing.JDialog> setUp)
            throws Exception {
        // Holds the text read from the second dialog. It stays null if that dialog never appeared,
        // and the assertion below then fails with the dialog's title.
        AtomicReference<String> status = new AtomicReference<>();
        // Both handlers are registered before the run, because the plug-in shows its dialogs
        // during runPopulationPlugin. The first dialog picks import or export. The second, titled
        // after that choice, gets setUp, then the action button, then has its labels read.
        SharedWorkspace.onDialogTitled("Diva Import/Export", d -> {
            TestHost.click(d, choice);
            d.dispose();
        });
        SharedWorkspace.onDialogTitled(dialogTitle, d -> {
            setUp.accept(d);
            TestHost.click(d, button);
            // The labels are read after the button is clicked, so they hold what the dialog shows
            // once the action has run, one label per line.
            StringBuilder sb = new StringBuilder();
            for (JLabel l : TestHost.findAll(d, JLabel.class)) {
                sb.append(l.getText()).append('\n');
            }
            status.set(sb.toString());
            d.dispose();
        });
        PluginRunner.runPopulationPlugin(new DivaTranslator(), s.getSampleNode(), null);
        assertNotNull(status.get(), dialogTitle + " was shown");
        return status.get();
    }

    @Test
    void importFromDivaCreatesThePopulationsWithCountsAndTheCompensationOnTheSample() throws Exception {
        File exp = new File(dir, "Exp1");
        exp.mkdirs();
        // Uses the default gate set, and the tube's data_filename is tube1.csv, the same name the
        // sample is opened under.
        Files.writeString(new File(exp, "Exp1.xml").toPath(), experiment("tube1.csv", null));
        double[][] t = trueValues(1);
        Sample s = openSample(FJApplication.getInstance().newWorkspace(), exp, "tube1.csv", t);

        // The setUp does nothing, so the dialog's default options are used.
        String status = runAndChoose(s, "Import from Diva", "Import from Diva", "Import", d -> { });

        assertTrue(status.contains("Import Completed"), status);
        assertImportedPopulations(s, t);
        // P4 is nested, so it must be found under Q2 rather than the root and counted within x
        // 600–800 and y 550–750.
        assertEquals(expected(t, (x, y) -> x >= 600 && x <= 800 && y >= 550 && y <= 750), child(child(s.getSampleNode(), "Q2"), "P4").getCount());
        assertNotNull(s.getCompensationMatrix());
        // Spillover row 0 is {1, 0.6}, the first coefficient of each parameter in turn, so the
        // per-parameter columns of the XML become rows here.
        assertArrayEquals(SPILL[0], s.getCompensationMatrix().getChannelList().getSpillover()[0], 1e-12);
        assertArrayEquals(SPILL[1], s.getCompensationMatrix().getChannelList().getSpillover()[1], 1e-12);
        // The imported matrix must also be registered in the workspace's matrices, not only set on
        // the sample.
        assertTrue(s.getWorkspace().getMatrices().getMatrices().contains(s.getCompensationMatrix()));
        // FL2-A was scale type 2 with min -200, max 1500 and biexp_scale -120; the checks below
        // expect a biex transform with those bounds and a cofactor of positive 120.
        Transform fl2 = s.getParameter("FL2-A").getTransform();
        assertTrue(fl2.isBiex());
        assertEquals(-200, fl2.getMin());
        assertEquals(1500, fl2.getMax());
        assertEquals(120, fl2.getCofactor());
        // FL1-A was scale type 0, so it must come back as a linear transform.
        assertEquals(Transform.Type.LINEAR, s.getParameter("FL1-A").getTransform().getType());
    }

    /** The gates of the experiment, drawn on the sample through the host. */
    static void drawGates(Sample s) {
        // Builds in the host the same gates as the default XML set, so export can be checked
        // against the gate names and types that import reads.
        PopNode root = s.getSampleNode();
        PolyGate poly = new PolyGate(root, "FL1-A", "FL2-A");
        poly.setPolygon(polygon());
        PopNode p1 = new PopNode("P1", poly, new GraphSpec("FL1-A", "FL2-A", null), s.getWorkspace(), s);
        root.addAnalysisNode(p1);
        RectGate rect = new RectGate(root, "FL1-A", "FL2-A");
        // P2's bounds: x 290–800 and y 100–800, as in the XML rectangle.
        rect.setBounds(290, 800, 100, 800);
        PopNode p2 = new PopNode("P2", rect, new GraphSpec("FL1-A", "FL2-A", null), s.getWorkspace(), s);
        root.addAnalysisNode(p2);
        // The names are ordered to match quadFromPoint's index: q=0 is Q3, 1 is Q4, 2 is Q1 and 3
        // is Q2.
        String[] names = {"Q3", "Q4", "Q1", "Q2"};
        for (int q = 0; q < 4; q++) {
            RectGate quad = new RectGate(root, "FL1-A", "FL2-A");
            quad.quadFromPoint(500, 450, q);
            root.addAnalysisNode(new PopNode(names[q], quad, new GraphSpec("FL1-A", "FL2-A", null), s.getWorkspace(), s));
        }
        NodeList inputs = new NodeList();
        inputs.add(p1);
        inputs.add(p2);
        // P3 combines the host populations P1 and P2 and is expected to be exported as an
        // AND_Classifier.
        AndNode and = new AndNode(s.getWorkspace(), s, inputs);
        and.setName("P3");
        root.addAnalysisNode(and);
    }

    @Test
    void exportToDivaWritesTheNewExperimentWithTheChosenGates() throws Exception {
        File exp = new File(dir, "Exp1");
        exp.mkdirs();
        // An empty gate string leaves the experiment with only the root gate, so every exported
        // gate comes from drawGates.
        Files.writeString(new File(exp, "Exp1.xml").toPath(), experiment("tube1.csv", ""));
        double[][] t = trueValues(1);
        Sample s = openSample(FJApplication.getInstance().newWorkspace(), exp, "tube1.csv", t);
        // A log transform on FL1-A, checked below as Diva scale type 1.
        s.getParameter("FL1-A").setTransform(new Transform(Transform.Type.LOG, 1, 5000));
        drawGates(s);

        String status = runAndChoose(s, "Export to Diva", "Export to Diva", "Export", d -> { });

        // The export is expected as a new experiment folder beside the original, named after it
        // with " FensaZa Export" and holding an XML file of the same name.
        File written = new File(dir, "Exp1 FensaZa Export/Exp1 FensaZa Export.xml");
        assertTrue(written.isFile(), status);
        assertTrue(status.contains("Exported"), status);
        assertFalse(status.contains("not completed"), status);
        Document doc = new SAXBuilder().build(written);
        Element experiment = doc.getRootElement().getChild("experiment");
        assertEquals("Exp1 FensaZa Export", experiment.getAttributeValue("name"));
        Element tube = experiment.getChild("specimen").getChild("tube");
        List<String> fullNames = new ArrayList<>();
        for (Element g : tube.getChild("gates").getChildren("gate")) {
            fullNames.add(g.getAttributeValue("type") + " " + g.getAttributeValue("fullname"));
        }
        // The root comes first. The quadrant populations drawn as Q3, Q4, Q1, Q2 are written as
        // one Composite_Classifier whose fullname is "All Events\Quad Q3", followed by region
        // gates in the order Q1, Q2, Q3, Q4. P3 comes last.
        assertEquals(List.of("Root_Classifier All Events", "Region_Classifier All Events\\P1", "Region_Classifier All Events\\P2",
                "Composite_Classifier All Events\\Quad Q3", "Region_Classifier All Events\\Q1", "Region_Classifier All Events\\Q2",
                "Region_Classifier All Events\\Q3", "Region_Classifier All Events\\Q4", "AND_Classifier All Events\\P3"), fullNames);
        // Index 1 is P1, right after the root gate.
        Element p1Region = tube.getChild("gates").getChildren("gate").get(1).getChild("region");
        assertEquals("POLYGON_REGION", p1Region.getAttributeValue("type"));
        assertEquals("FL1-A", p1Region.getAttributeValue("xparm"));
        assertEquals("FL2-A", p1Region.getAttributeValue("yparm"));
        assertEquals(8, p1Region.getChild("points").getChildren("point").size());
        // Vertex 2 is the top of the octagon, x = 300 + 120·cos 90°, and its x must survive export
        // to within 1e-9.
        assertEquals(POLYGON[2][0], Double.parseDouble(p1Region.getChild("points").getChildren("point").get(2).getAttributeValue("x")), 1e-9);
        Element fl1 = tube.getChild("instrument_settings").getChildren("parameter").get(0);
        assertEquals("FL1-A", fl1.getAttributeValue("name"));
        assertEquals("1", fl1.getChildText("scale_type"), "log scaling exported");
        // The exported tube must also carry plots, the first of them a dot plot.
        assertEquals("DOT_PLOT", tube.getChild("plots").getChild("plot").getAttributeValue("type"));
    }

    @Test
    void exportedGatesImportIntoAnotherSampleWithTheSameCounts() throws Exception {
        File exp = new File(dir, "Exp1");
        exp.mkdirs();
        Files.writeString(new File(exp, "Exp1.xml").toPath(), experiment("tube1.csv", ""));
        Workspace ws = FJApplication.getInstance().newWorkspace();
        Sample source = openSample(ws, exp, "tube1.csv", trueValues(1));
        // Here compensation is set directly on the source sample, so the exported coefficients
        // come from the host matrix and not from an earlier import.
        source.setCompensationMatrix(new com.zaldaza.fensaza.application.compeditor.model.CompensationMatrix("comp",
                new com.zaldaza.fensaza.application.compeditor.model.ChannelList(List.of("FL1-A", "FL2-A"), SPILL)));
        drawGates(source);
        runAndChoose(source, "Export to Diva", "Export to Diva", "Export", d -> { });

        // the new experiment, with its tube renamed for a second sample of the same populations
        File newExp = new File(dir, "Exp1 FensaZa Export");
        File xml = new File(newExp, "Exp1 FensaZa Export.xml");
        // Renames the tube's data file in the exported XML to tube2.csv, the name the second
        // sample is opened under.
        Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replace(">tube1.csv<", ">tube2.csv<"));
        double[][] t2 = trueValues(2);
        // A second draw of the same three populations with seed 2, opened in the export folder
        // next to the exported XML.
        Sample target = openSample(ws, newExp, "tube2.csv", t2);
        String status = runAndChoose(target, "Import from Diva", "Import from Diva", "Import", d -> { });

        assertTrue(status.contains("Import Completed"), status);
        // The counts must follow seed 2's true values, so both the exported gates and the exported
        // compensation must survive the round trip.
        assertImportedPopulations(target, t2);
        assertArrayEquals(SPILL[0], target.getCompensationMatrix().getChannelList().getSpillover()[0], 1e-12);
    }

    @Test
    void aGateWhoseParentIsMissingIsReportedAndNotAttachedElsewhere() throws Exception {
        File exp = new File(dir, "Exp1");
        exp.mkdirs();
        // P1 is a triangle under the root, while Lost names Nowhere as its parent, a gate the XML
        // never defines.
        String gates = gate("Region_Classifier", "P1", "All Events", region("P1", "POLYGON_REGION", point(0, 0) + point(900, 0) + point(900, 900)))
                + gate("Region_Classifier", "Lost", "Nowhere", region("Lost", "POLYGON_REGION", point(0, 0) + point(900, 0) + point(900, 900)));
        Files.writeString(new File(exp, "Exp1.xml").toPath(), experiment("tube1.csv", gates));
        Sample s = openSample(FJApplication.getInstance().newWorkspace(), exp, "tube1.csv", trueValues(1));

        String status = runAndChoose(s, "Import from Diva", "Import from Diva", "Import", d -> { });

        assertTrue(status.contains("not completed"), status);
        assertTrue(status.contains("the parent gate Nowhere was not found for Lost"), status);
        assertNotNull(child(s.getSampleNode(), "P1"));
        assertNull(child(s.getSampleNode(), "Lost"));
        // Lost must not be placed anywhere else: it is neither under the root nor under P1, the
        // only other gate.
        assertTrue(child(s.getSampleNode(), "P1").getChildren().isEmpty());
    }

    @Test
    void importWithNoExperimentReadShowsTheImportersMessageAndImportsNothing() throws Exception {
        // The sample is opened directly in dir, which holds no experiment XML.
        Sample s = openSample(FJApplication.getInstance().newWorkspace(), dir, "tube1.csv", trueValues(1));

        String status = runAndChoose(s, "Import from Diva", "Import from Diva", "Import", d -> { });

        assertTrue(status.contains("not completed") && status.contains("No Diva experiment has been read"), status);
        assertNull(s.getCompensationMatrix());
        // Only one child remains, the plug-in node, so no population was created.
        assertEquals(1, s.getSampleNode().getChildren().size(), "the plug-in node alone");
    }

    @Test
    void importingSettingsOnlySetsCompensationAndScalingButNoGates() throws Exception {
        File exp = new File(dir, "Exp1");
        exp.mkdirs();
        Files.writeString(new File(exp, "Exp1.xml").toPath(), experiment("tube1.csv", null));
        Sample s = openSample(FJApplication.getInstance().newWorkspace(), exp, "tube1.csv", trueValues(1));

        runAndChoose(s, "Import from Diva", "Import from Diva", "Import", d -> {
            // The checkbox is found by the start of its label, so only that prefix of the label
            // text is relied on.
            for (JCheckBox b : TestHost.findAll(d, JCheckBox.class)) {
                if (b.getText().startsWith("Import compensation and scaling only")) {
                    b.setSelected(true);
                }
            }
        });

        // ExternalPopNode children are allowed; any other population node would mean a gate was
        // imported.
        assertTrue(s.getSampleNode().getChildren().stream().noneMatch(c -> c instanceof PopNode && !(c instanceof
                com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode)));
        assertNotNull(s.getCompensationMatrix());
        // Scaling is still applied: FL2-A's scale type 2 still gives a biex transform.
        assertTrue(s.getParameter("FL2-A").getTransform().isBiex());
    }

    @Test
    void savedSettingsRestoreOnTheNodeWhenTheHostHandsThemBack() throws Exception {
        File exp = new File(dir, "Exp1");
        exp.mkdirs();
        Files.writeString(new File(exp, "Exp1.xml").toPath(), experiment("tube1.csv", null));
        Sample s = openSample(FJApplication.getInstance().newWorkspace(), exp, "tube1.csv", trueValues(1));
        // Calls promptForOptions directly instead of a full run, to test how the options are saved
        // and restored.
        DivaTranslator plugin = new DivaTranslator();
        // The query element that the host builds for this sample and node.
        SElement query = PluginRunner.queryElement(s, s.getSampleNode(), "DivaTranslator", dir);
        SharedWorkspace.onDialogTitled("Diva Import/Export", d -> {
            TestHost.click(d, "Import from Diva");
            d.dispose();
        });
        SharedWorkspace.onDialogTitled("Import from Diva", d -> {
            for (JCheckBox b : TestHost.findAll(d, JCheckBox.class)) {
                if (b.getText().startsWith("Correct height and width")) {
                    b.setSelected(false);
                }
            }
            TestHost.click(d, "Import");
            d.dispose();
        });
        // promptForOptions runs on the Swing event thread and is waited for; the two handlers
        // above answer its dialogs.
        javax.swing.SwingUtilities.invokeAndWait(() -> plugin.promptForOptions(query, new ArrayList<>(List.of("FL1-A", "FL2-A"))));
        SElement saved = plugin.getElement();
        // Unticking "Correct height and width" is saved as correctScatterParams = false in the
        // import model's child element.
        assertFalse(saved.getChild(DivaImportModel.getElementName()).getBool("correctScatterParams"));

        // the options change, then the host hands the saved element back
        SElement changed = saved.copy();
        // Only the copy is changed, so a true value read back can only have come from the element
        // handed to setElement.
        changed.getChild(DivaImportModel.getElementName()).setBool("correctScatterParams", true);
        plugin.setElement(changed);
        assertTrue(plugin.getElement().getChild(DivaImportModel.getElementName()).getBool("correctScatterParams"));
        // The parameter list given to promptForOptions is still there after setElement.
        assertEquals(List.of("FL1-A", "FL2-A"), plugin.getParameters());
    }

    @Test
    void theParameterListOfASampleKeepsDivasOrderIndexesAndCompensatedParameters() throws Exception {
        // 50 rows of 11 random values between 1 and 1001, one for each column named below.
        List<double[]> rows = new ArrayList<>();
        Random rnd = new Random(3);
        for (int i = 0; i < 50; i++) {
            double[] r = new double[11];
            for (int k = 0; k < r.length; k++) {
                r[k] = 1 + 1000 * rnd.nextDouble();
            }
            rows.add(r);
        }
        // tSNE1 is absent from the resulting list, while the other ten columns keep their file
        // order. The column "FL1-A :: CD3" yields the name FL1-A with the label CD3.
        Sample s = SharedWorkspace.openSample(FJApplication.getInstance().newWorkspace(), dir, "all.csv",
                "FSC-A,FSC-H,FSC-W,SSC-A,SSC-H,SSC-W,FL1-A :: CD3,FL2-A,FL1-H,Time,tSNE1", rows);
        // Log scaling on a scatter parameter, which must reach Diva as linear.
        s.getParameter("SSC-A").setTransform(new Transform(Transform.Type.LOG, 1, 1000));
        // Collects the warnings and errors raised while the list is built.
        DivaExporterErrorHandler messages = new DivaExporterErrorHandler();

        DivaParamSettingList list = new DivaParamSettingList(s, messages);

        List<String> names = new ArrayList<>();
        list.theList.forEach(p -> names.add(p.getName()));
        assertEquals(List.of("FSC-A", "FSC-H", "FSC-W", "SSC-A", "SSC-H", "SSC-W", "FL1-A", "FL2-A", "FL1-H", "Time"), names);
        // linear indexes follow the 9 parameters and count the 3 compensated ones; log indexes follow those
        DivaParamSetting fl2 = list.getParamInfoByName("FL2-A");
        assertEquals(8, fl2.getRawIndex());
        assertEquals("11", fl2.getParamXMLNode().getChildText("linear_index"));
        assertEquals(18, fl2.getLogIndex());
        assertEquals("11", fl2.getParamXMLNode().getChildText("final_index"));
        // height and width scatter swap their indexes
        assertEquals(3, list.getParamInfoByName("FSC-H").getRawIndex());
        assertEquals(2, list.getParamInfoByName("FSC-W").getRawIndex());
        assertEquals(0, list.getParamInfoByName("Time").getRawIndex());
        // Compensatable parameters are split into area ones (FL1-A and FL2-A) and height ones
        // (FL1-H). The scatter channels and Time appear in neither list.
        assertEquals(List.of("FL1-A", "FL2-A"), list.getParamNamesListByIndexes(list.getCompensatableParamIndexesArea()));
        assertEquals(List.of("FL1-H"), list.getParamNamesListByIndexes(list.getCompensatableParamIndexesHeight()));
        assertEquals("CD3", list.getParamInfoByName("FL1-A").getLabelStainName());
        assertEquals("FL1", list.getParamInfoByName("FL1-A").getFLName());
        // log scatter goes to Diva as linear, with a warning
        assertEquals(0, list.getParamInfoByName("SSC-A").getScaleType());
        assertTrue(messages.getDisplayText().contains("SSC-A is being exported with linear scaling"));
        // The scatter message is only a warning, so hasErrors stays false.
        assertFalse(messages.hasErrors);
    }

    @Test
    void scalingMapsBetweenFensaZaTransformsAndDivaScaleTypesBothWays() throws Exception {
        // One parameter with two events; only the transforms are compared, not the data.
        Sample s = SharedWorkspace.openSample(FJApplication.getInstance().newWorkspace(), dir, "one.csv", "FL1-A",
                List.of(new double[] {10}, new double[] {900}));
        DivaExporterErrorHandler messages = new DivaExporterErrorHandler();
        Transform[] transforms = {new Transform(Transform.Type.LINEAR, 0, 1000), new Transform(Transform.Type.LOG, 10, 100000),
            new Transform(Transform.Type.BIEX, -300, 200000, 90)};
        // Expected Diva scale types in the same order: linear is 0, log is 1 and biex is 2.
        int[] divaTypes = {0, 1, 2};
        for (int k = 0; k < transforms.length; k++) {
            s.getParameter("FL1-A").setTransform(transforms[k]);
            DivaParamSetting setting = new DivaParamSetting(s.getParameter("FL1-A"));
            assertEquals(divaTypes[k], setting.getScaleType());

            // read back from its node, onto a parameter scaled otherwise
            DivaParamSetting read = new DivaParamSetting(setting.getParamXMLNode().clone(), false);
            // The parameter is reset to a linear 0–1 transform, so every field checked below has
            // to come from the node.
            s.getParameter("FL1-A").setTransform(Transform.linear(0, 1));
            read.updateFJScalingFromThis(s.getParameter("FL1-A"), false, messages);
            Transform back = s.getParameter("FL1-A").getTransform();
            assertEquals(transforms[k].getType(), back.getType());
            assertEquals(transforms[k].getMin(), back.getMin(), 1e-9);
            assertEquals(transforms[k].getMax(), back.getMax(), 1e-9);
            assertEquals(transforms[k].getCofactor(), back.getCofactor(), 1e-9);
        }
        // None of the three conversions reports an error.
        assertFalse(messages.hasErrors);
    }
}
