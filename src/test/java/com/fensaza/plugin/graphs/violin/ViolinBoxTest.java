/*
 * Runs the violin and box plot plugin end to end and checks what it writes. Each test builds a
 * two-cluster sample in a temporary folder and queues an answer for the options dialog before
 * calling the plugin, because the run opens that dialog itself. It then checks the PNG added to
 * the workspace layout, the R script and text output found by name, and the saved RData file. The
 * RData file is read back by starting Rscript, so these tests need R on the path.
 */
package com.fensaza.plugin.graphs.violin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.leditor.Layout;
import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.core.GraphSpec;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.gates.RangeGate;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.TestHost;

class ViolinBoxTest {

    /**
     * JUnit gives each test a fresh folder. The samples live in it, and the empty-selection test
     * expects the plugin's "ViolinBox" output folder inside it too.
     */
    @TempDir
    File dir;

    /**
     * A new Random seeded with 3 is made on every call, so every sample built here holds identical
     * rows whatever its file name. The copy test relies on this to compare two samples.
     */
    private Sample markers(String name) throws Exception {
        Random rnd = new Random(3);
        List<double[]> rows = new ArrayList<>();
        rows.addAll(TestHost.cluster(rnd, 150, 60, 1000, 200, 300, 100));
        rows.addAll(TestHost.cluster(rnd, 150, 60, 200, 900, 300, 500));
        return TestHost.openSample(dir, name, "Comp-FITC-A :: CD3,Comp-PE-A :: CD4,Comp-APC-A :: CD8,FSC-A", rows);
    }

    /** Answers the options dialog: only the first n parameters chosen, Box ticked if asked, OK. */
    private static void chooseFirst(int n, boolean box) {
        // The handler only answers the next dialog, so it must be registered before the plugin run
        // that shows it.
        TestHost.onNextDialog(d -> {
            JList<?> list = TestHost.find(d, JList.class);
            int[] first = new int[n];
            for (int i = 0; i < n; i++) {
                first[i] = i;
            }
            // With n = 0 the array is empty and nothing is selected, which is how the no-parameter
            // test gets an empty choice.
            list.setSelectedIndices(first);
            if (box) {
                TestHost.click(d, "Box");
            }
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
    }

    /**
     * Keeps whatever key the iteration over the layout's image map yields last. new File(URI)
     * accepts only file: URLs, so an image stored under any other scheme fails here.
     */
    private static File lastImage(Sample s) throws Exception {
        Layout layout = s.getWorkspace().getLayoutEditor().getCurrentLayout();
        assertNotNull(layout, "a layout was made");
        URL url = null;
        for (URL u : layout.getImages().keySet()) {
            url = u;
        }
        assertNotNull(url, "the layout holds the image");
        return new File(url.toURI());
    }

    @Test
    void threeChosenParametersBecomeAViolinPngInANewLayout() throws Exception {
        Sample s = markers("tube1.csv");
        chooseFirst(3, false);
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new ViolinBox(), s.getSampleNode(), null);

        assertNotNull(node);
        File png = lastImage(s);
        // The name must end in ".Violin.csv.", digits and ".png". The prefix taken below is
        // everything before ".Violin.csv"; for example "a.Violin.csv.7.png" gives "a", and that
        // prefix leads to the RData file in the same folder.
        assertTrue(png.getName().matches(".*\\.Violin\\.csv\\.\\d+\\.png"), png.getName());
        BufferedImage image = ImageIO.read(png);
        // The expected size is 200 pixels of width for each chosen parameter and a fixed height of
        // 1000 pixels.
        assertEquals(3 * 200, image.getWidth(), "one violin width per chosen parameter");
        assertEquals(1000, image.getHeight());
        String prefix = png.getName().substring(0, png.getName().indexOf(".Violin.csv"));
        File rData = new File(png.getParentFile(), ViolinBox.getRDataFileName(prefix));
        assertTrue(rData.exists(), "the data a later run applies on");
        // The Parameter levels are the channel names without the " :: stain" part of the column
        // headers.
        assertEquals(List.of("Comp-FITC-A", "Comp-PE-A", "Comp-APC-A"),
                rList(rData, "levels(viDF$Parameter)"));
        assertEquals(1, rList(rData, "levels(viDF$Sample)").size());
    }

    @Test
    void aCopyOnAnotherPopulationDrawsBothPopulationsAsBoxes() throws Exception {
        Sample s = markers("tube2.csv");
        chooseFirst(3, true);
        ExternalPopNode first = PluginRunner.runPopulationPlugin(new ViolinBox(), s.getSampleNode(), null);
        Sample other = markers("tube3.csv");
        RangeGate gate = new RangeGate(other.getSampleNode(), "FSC-A");
        gate.setMin(300);
        PopNode upper = new PopNode("Upper", gate, new GraphSpec("FSC-A", null, null), other.getWorkspace(), other);
        other.getSampleNode().addAnalysisNode(upper);

        // Copying reruns the first node's saved options on a gated population of another sample.
        // The image is therefore looked up in that other sample's layout.
        ExternalPopNode copy = PluginRunner.copyPopulationPlugin(first, upper);

        assertEquals(first.getName(), copy.getName());
        File png = lastImage(other);
        // Both samples are drawn, so each of the 3 parameters gets 2 boxes of 200 pixels, giving a
        // width of 1200.
        assertEquals(3 * 2 * 200, ImageIO.read(png).getWidth(), "two boxes for each of the three parameters");
        String prefix = png.getName().substring(0, png.getName().indexOf(".Violin.csv"));
        File rData = new File(png.getParentFile(), ViolinBox.getRDataFileName(prefix));
        assertEquals(List.of("tube2", "tube3.Upper"),
                rList(rData, "levels(viDF$Sample)"));
        // Every event has one row for each of the 3 parameters, so dividing the second sample's
        // row count by 3 gives its event count. For example, 360 rows means 120 events, which must
        // match the Upper gate.
        assertEquals(List.of(Integer.toString(upper.getCount())),
                rList(rData, "sum(viDF$Sample == levels(viDF$Sample)[2]) / 3"));
        String script = Files.readString(newestScript(png.getParentFile()).toPath());
        assertTrue(script.contains("boxPlot          <- TRUE"), "Box chosen in the first dialog is kept");
    }

    @Test
    void reopeningANodeShowsItsSettingsReadOnlyAndRunsNothing() throws Exception {
        Sample s = markers("tube4.csv");
        chooseFirst(2, true);
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new ViolinBox(), s.getSampleNode(), null);
        // Counts layouts rather than images; matching this count after the reopen shows that no
        // new layout was made.
        int images = lastLayoutCount(s);

        List<Boolean> ticks = new ArrayList<>();
        TestHost.onNextDialog(d -> {
            for (JCheckBox b : TestHost.findAll(d, JCheckBox.class)) {
                if (b.getText().equals("Violin") || b.getText().equals("Box")) {
                    ticks.add(b.isSelected());
                    ticks.add(b.isEnabled());
                }
            }
            TestHost.answer(d, JOptionPane.OK_OPTION);
        });
        // Passing the existing node as the third argument reopens it; the call returns null
        // instead of making a new node.
        assertNull(PluginRunner.runPopulationPlugin(new ViolinBox(), s.getSampleNode(), node));
        // The list holds a (selected, enabled) pair for each checkbox, in the order findAll
        // returns them: Violin gives false, false and Box gives true, false.
        assertEquals(List.of(false, false, true, false), ticks, "Violin unticked, Box ticked as saved, both fixed");
        assertEquals(images, lastLayoutCount(s));
    }

    @Test
    void withNoParameterChosenRDrawsNothing() throws Exception {
        Sample s = markers("tube5.csv");
        chooseFirst(0, false);
        ExternalPopNode node = PluginRunner.runPopulationPlugin(new ViolinBox(), s.getSampleNode(), null);

        assertNotNull(node);
        assertTrue(s.getWorkspace().getLayoutEditor().getLayouts().isEmpty(), "no image, no layout");
        // With nothing drawn, the only evidence of the run is R's text output, the newest
        // RScript.Violin.*.txt in this folder.
        File out = new File(dir, "ViolinBox");
        assertEquals(0, out.list((d, n) -> n.endsWith(".png")).length);
        String rOut = Files.readString(newest(out, ".txt").toPath());
        assertTrue(rOut.contains("No parameter was chosen"), rOut);
    }

    @Test
    void theTemplateIsFilledWithEveryOptionAndTheFilesAreNamedAfterTheSample() throws Exception {
        File csv = new File(dir, "in.csv");
        // The CSV has two marker columns plus an EventNumberDP column. The calculation is run
        // directly here, without a sample or dialog.
        Files.writeString(csv.toPath(), "CD3,CD4,EventNumberDP\n1,2,1\n3,4,2\n5,9,3\n2,2,4\n");
        File out = new File(dir, "out");
        out.mkdirs();

        // The numbers and flags passed here reappear by value in the script lines expected below.
        File result = new ViolinCalc().runCalc(csv, "Patient12_Tube_A.fcs.ExtNode", List.of("CD3", "CD4"), "NONE",
                true, false, false, true, false, false, 300, 50, 120, 80, 40, 12, 3, 20, 70,
                out.getAbsolutePath());

        // The output is named from the sample name with its ".fcs.ExtNode" tail removed and
        // ".Violin.csv" appended.
        assertEquals(new File(out, "Patient12_Tube_A.Violin.csv"), result);
        String script = Files.readString(newestScript(out).toPath());
        // (?s) lets "." cross line breaks, so the whole script is searched for any leftover
        // placeholder token.
        assertFalse(script.matches("(?s).*(FJ_[A-Za-z]|APP_FENSAZA).*"), "every placeholder filled");
        for (String line : new String[] {
            "dataFilePath     <- \"" + csv.getAbsolutePath() + "\"",
            "csvOutputFile    <- \"" + result.getAbsolutePath() + "\"",
            "outputDir        <- \"" + out.getAbsolutePath() + "\"",
            "sampleName       <- \"Patient12_Tube_A\"",
            "applyOn          <- \"NONE\"",
            "paramNames       <- c(\"CD3\",\"CD4\")",
            "legendPosition   <- \"right\"",
            "flipGraph        <- TRUE",
            "trimViolins      <- FALSE",
            "addJitter        <- FALSE",
            "boxPlot          <- TRUE",
            "makePdf          <- TRUE",
            "removeBackground <- TRUE",
            "figureHeight     <- 300",
            "violinWidth      <- 50",
            "legendWidth      <- 120",
            "legendSize       <- 80",
            "jitterSize       <- 40",
            "jitterDispersion <- 20",
            "jitterDodge      <- 70",
            "maxNameLength    <- 12",
            "isFensaZa        <- TRUE",
        }) {
            // Requiring the newline makes each match exact. For example, "figureHeight     <- 300"
            // would not match a line holding 3000.
            assertTrue(script.contains(line + "\n"), line);
        }
        // The PNG and PDF are named by appending an extension to the CSV result's path.
        assertTrue(new File(result.getPath() + ".png").exists());
        assertTrue(new File(result.getPath() + ".pdf").exists(), "PDF asked for");
        File rData = new File(out, ViolinBox.getRDataFileName("Patient12_Tube_A"));
        assertTrue(rData.exists());
        // The sample name "Patient12_Tube_A" has 16 characters. With a maximum name length of 12,
        // the first 4 are dropped, leaving "ent12_Tube_A".
        assertEquals(List.of("ent12_Tube_A"), rList(rData, "levels(viDF$Sample)"),
                "a long name keeps its right-most characters");
    }

    private static File newestScript(File folder) {
        return newest(folder, ".R");
    }

    /**
     * Picks the file whose name is greatest by String.compareTo, not by modification time. The
     * test fails if no RScript.Violin.* file has the suffix.
     */
    private static File newest(File folder, String suffix) {
        File newest = null;
        for (File f : folder.listFiles((d, n) -> n.startsWith("RScript.Violin.") && n.endsWith(suffix))) {
            if (newest == null || f.getName().compareTo(newest.getName()) > 0) {
                newest = f;
            }
        }
        assertNotNull(newest, "no RScript.Violin.*" + suffix + " in " + folder);
        return newest;
    }

    private static int lastLayoutCount(Sample s) {
        return s.getWorkspace().getLayoutEditor().getLayouts().size();
    }

    /** Evaluates an R expression on the data saved in the RData file, one line per element. */
    private static List<String> rList(File rData, String expression) throws Exception {
        // The RData path is passed as a trailing script argument and read with
        // commandArgs(TRUE)[1], so it is never spliced into the R code. as.character with
        // writeLines prints one element per line.
        Process p = new ProcessBuilder("Rscript", "-e", "load(commandArgs(TRUE)[1]); writeLines(as.character(" + expression + "))",
                rData.getAbsolutePath()).redirectErrorStream(true).start();
        // The output is read to its end before waiting, and stderr is merged into it, so R's error
        // text shows in the failing assertion's message.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out);
        return out.lines().toList();
    }
}
