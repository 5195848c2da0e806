/*
 * Tests the CurateTemplate workspace plugin from start to finish. Each test writes a small
 * template workspace as XML into a temporary folder, opens it and adds a CSV sample whose columns
 * have the form "channel :: stain". Scripted handlers then answer the plugin's mapping dialog,
 * which picks the sample channel that replaces each template parameter. Each test reads the
 * curated .wspt file from a Curated_Template_ folder and checks that gates, table columns and
 * layout axes were renamed. The handlers are registered before the plugin runs, so they are ready
 * when its dialogs open.
 */
package com.fensaza.plugin.normalization.curateTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.AppNode;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.lib.gui.swing.FJComboBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.TestHost;

class CurateTemplateTest {

    /**
     * JUnit gives each test a fresh folder, so the template, the sample and the plugin's output
     * share it, and a test can expect exactly one Curated_Template_ folder.
     */
    @TempDir
    File dir;

    /** A template workspace: T cells on a, Helper and Killer below on b and c; a table and a layout. */
    private File template(String a, String b, String c) throws Exception {
        // Parameter a gates T cells, b gates Helper and c gates Killer. b also names the table
        // column's parameter and a names the layout axis, so one mapping can be checked in gates,
        // tables and layouts.
        String xml = "<Workspace><Samples/><Groups><Group name=\"All Samples\">"
                + pop("T cells", a, "<Population name=\"Helper\">" + range(b) + "</Population>"
                        + "<Population name=\"Killer\">" + range(c) + "</Population>")
                + "</Group></Groups><Matrices/>"
                + "<TableEditor><Table name=\"Stats\"><TColumn parameterName=\"" + b + " :: x\"/></Table></TableEditor>"
                + "<LayoutEditor><Layout name=\"L\"><FigList><ChartData><Graph heatMapStatParameter=\"\">"
                + "<Axis name=\"" + a + "\"/></Graph></ChartData></FigList></Layout></LayoutEditor></Workspace>";
        // The name Panel reappears in the output as Panel_ followed by digits and .wspt, which the
        // first test matches.
        File f = new File(dir, "Panel.wsp");
        Files.writeString(f.toPath(), xml);
        return f;
    }

    private static String pop(String name, String param, String children) {
        // The population's own gate comes before the children's XML, so child populations nest
        // inside their parent.
        return "<Population name=\"" + name + "\">" + range(param) + children + "</Population>";
    }

    private static String range(String param) {
        // The gate is one-sided, with only a minimum of 500 on the named dimension. Against the
        // sample's centres of 1000 and 100, it splits the positive clusters from the negative
        // ones.
        return "<gating:RectangleGate><gating:dimension gating:min=\"500\"><data-type:fcs-dimension data-type:name=\""
                + param + "\"/></gating:dimension></gating:RectangleGate>";
    }

    /** 100 CD3+CD4+, 80 CD3+CD8+, 50 CD3- events; all CD45+ (CD45 must not take CD4's place). */
    private File newSample() throws Exception {
        // The fixed seed keeps the events, and so the gated counts asserted later, the same on
        // every run.
        Random rnd = new Random(2);
        List<double[]> rows = new ArrayList<>();
        // The five trailing values line up with the five CSV columns: CD3, CD4 and CD45 at 1000,
        // CD8 at 100 and FSC-A at 400. The next call swaps CD4 and CD8, and the last puts CD3, CD4
        // and CD8 all at 100.
        rows.addAll(TestHost.cluster(rnd, 100, 30, 1000, 1000, 100, 400, 1000));
        rows.addAll(TestHost.cluster(rnd, 80, 30, 1000, 100, 1000, 400, 1000));
        rows.addAll(TestHost.cluster(rnd, 50, 30, 100, 100, 100, 400, 1000));
        // The dialog shows these full names, but the curated template keeps only the channel part,
        // as the later BV421-A and PE-A assertions show.
        StringBuilder sb = new StringBuilder("BV421-A :: CD3,PE-A :: CD4,FITC-A :: CD8,FSC-A,BV510-A :: CD45\n");
        for (double[] r : rows) {
            sb.append(r[0]).append(',').append(r[1]).append(',').append(r[2]).append(',').append(r[3]).append(',').append(r[4]).append('\n');
        }
        File f = new File(dir, "new.csv");
        Files.writeString(f.toPath(), sb.toString());
        return f;
    }

    /**
     * Finding the combo by its current selection also checks that the plugin preselected that
     * channel. If no combo shows the item, the AssertionError fails the test.
     */
    private static FJComboBox<?> comboShowing(JDialog d, String item) {
        for (FJComboBox<?> c : TestHost.findAll(d, FJComboBox.class)) {
            if (item.equals(String.valueOf(c.getSelectedItem()))) {
                return c;
            }
        }
        throw new AssertionError("No combo showing " + item);
    }

    /**
     * Returns null when no child has that name, so a test can assert that a population was
     * removed. A non-PopNode child with the name would throw ClassCastException.
     */
    private static PopNode child(PopNode n, String name) {
        for (AppNode c : n.getChildren()) {
            if (c.getName().equals(name)) {
                return (PopNode) c;
            }
        }
        return null;
    }

    @Test
    void okWritesTheCuratedTemplateOpensItWithTheSampleAndRemovesUnmappedPopulations() throws Exception {
        Workspace ws = FJApplication.getInstance().openWorkspace(template("CD3", "CD4", "CD8"));
        ws.getSampleMgr().addSampleFromFile(newSample());
        AtomicReference<String> removedMessage = new AtomicReference<>();
        // The outer handler answers the mapping dialog. Inside it, a second handler is queued for
        // the message that follows, and that handler captures the message text before dismissing
        // it.
        TestHost.onNextDialog(d -> {
            assertEquals("BV421-A :: CD3", comboShowing(d, "BV421-A :: CD3").getSelectedItem());
            comboShowing(d, "PE-A :: CD4");
            // Mapping CD8 to "not available" leaves Killer's gate dimension unmapped, which the
            // test expects to remove Killer and name it in the message.
            comboShowing(d, "FITC-A :: CD8").setSelectedItem("not available");
            TestHost.answer(d, JOptionPane.OK_OPTION);
            TestHost.onNextDialog(m -> {
                removedMessage.set(String.valueOf(TestHost.find(m, JOptionPane.class).getMessage()));
                TestHost.answer(m, JOptionPane.OK_OPTION);
            });
        });
        PluginRunner.runWorkspacePlugin(new CurateTemplate(), ws);

        File[] curated = dir.listFiles((f, n) -> n.startsWith("Curated_Template_"));
        assertEquals(1, curated.length);
        File[] wspt = curated[0].listFiles((f, n) -> n.matches("Panel_\\d+\\.wspt"));
        assertEquals(1, wspt.length);
        String text = Files.readString(wspt[0].toPath(), StandardCharsets.UTF_8);
        // The CD3 and CD4 mappings must reach the gate dimensions, the table column ("PE-A :: x")
        // and the layout axis, while CD8's gate dimension carries "not available".
        assertTrue(text.contains("data-type:name=\"BV421-A\"") && text.contains("data-type:name=\"PE-A\""));
        assertTrue(text.contains("parameterName=\"PE-A :: x\"") && text.contains("<Axis name=\"BV421-A\"/>"));
        assertTrue(text.contains("data-type:name=\"not available\""));

        // The test expects the curated template to open as the newest workspace, so it takes the
        // last entry in the list.
        Workspace opened = FJApplication.getInstance().getWorkspaces().get(FJApplication.getInstance().getWorkspaces().size() - 1);
        assertEquals(wspt[0].getName(), opened.getName());
        Sample s = opened.getSampleMgr().getSamples().get(0);
        PopNode t = child(s.getSampleNode(), "T cells");
        // Of the 230 events, the 100 CD4 and 80 CD8 events pass the CD3 gate at 500, giving 180.
        // Of those, the 100 CD4 events pass the Helper gate, and the 50 CD3-low events never enter
        // T cells.
        assertEquals(180, t.getCount());
        assertEquals(100, child(t, "Helper").getCount());
        assertNull(child(t, "Killer"), "gated on a parameter mapped to not available");
        assertNotNull(removedMessage.get());
        assertTrue(removedMessage.get().toString().contains("Killer"));
    }

    @Test
    void aTemplateNameInsideALongerOneLeavesTheLongerNameToItsOwnParameter() throws Exception {
        // CD4 is a prefix of CD45, so matching by substring could give CD45's channel to CD4. The
        // assertion expects PE-A for CD4 and BV510-A for CD45.
        Workspace ws = FJApplication.getInstance().openWorkspace(template("CD3", "CD4", "CD45"));
        ws.getSampleMgr().addSampleFromFile(newSample());
        TestHost.onNextDialog(d -> TestHost.answer(d, JOptionPane.OK_OPTION));
        PluginRunner.runWorkspacePlugin(new CurateTemplate(), ws);

        File[] curated = dir.listFiles((f, n) -> n.startsWith("Curated_Template_"));
        // The curated folder is expected to hold a single file, so the first one listed is read.
        String text = Files.readString(curated[0].listFiles()[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(text.contains("data-type:name=\"PE-A\"") && text.contains("data-type:name=\"BV510-A\""), text);
    }

    @Test
    void anExampleFcsFileRelabelsTheRowsAndPicksTheParametersByItsStains() throws Exception {
        File fcs = new File(dir, "original.fcs");
        // A text-only FCS header whose $PnN keywords name channels FL1-A to FL3-A and whose $PnS
        // keywords give their stains CD3, CD4 and CD8. The template uses these channel names, so
        // they can reach the sample only through the stains.
        Files.writeString(fcs.toPath(), "FCS3.1         58       200        0         0         0         0"
                + "|$P1N|FL1-A|$P1S|CD3|$P2N|FL2-A|$P2S|CD4|$P3N|FL3-A|$P3S|CD8|$PAR|3|\n");
        Workspace ws = FJApplication.getInstance().openWorkspace(template("FL1-A", "FL2-A", "FL3-A"));
        ws.getSampleMgr().addSampleFromFile(newSample());
        TestHost.onNextDialog(d -> {
            // Before the example file is loaded, every combo must be empty, because FL1-A and the
            // other channel names match no sample column.
            assertFalse(TestHost.findAll(d, FJComboBox.class).stream().anyMatch(c -> c.getSelectedItem() != null
                    && !"".equals(c.getSelectedItem())), "channel names match no stain before the example file");
            // This handler is queued before the button click, so it is ready when the click opens
            // the file chooser.
            TestHost.onNextDialog(chooser -> {
                JFileChooser fc = TestHost.find(chooser, JFileChooser.class);
                fc.setSelectedFile(fcs);
                fc.approveSelection();
            });
            TestHost.click(d, "Select Original FCS Data Example");
            // Once the file is loaded, FL1-A's stain CD3 selects BV421-A and FL2-A's stain CD4
            // selects PE-A.
            comboShowing(d, "BV421-A :: CD3");
            comboShowing(d, "PE-A :: CD4");
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        PluginRunner.runWorkspacePlugin(new CurateTemplate(), ws);

        File[] curated = dir.listFiles((f, n) -> n.startsWith("Curated_Template_"));
        String text = Files.readString(curated[0].listFiles()[0].toPath(), StandardCharsets.UTF_8);
        // FITC-A shows that FL3-A reached the sample's FITC-A column through its stain CD8.
        assertTrue(text.contains("data-type:name=\"BV421-A\"") && text.contains("data-type:name=\"FITC-A\""));
    }
}
