/*
 * Tests the PeacoQC batch plug-in on FCS files of simulated, time-ordered events in which a window
 * of 1500 events has CD3 and CD4 shifted. The full-flow tests answer the folder chooser and the
 * options dialog through handlers, run the workspace plug-in, and poll the open workspaces for the
 * group of cleaned files. The other tests call PeacoQCBatchRFlowCalc.runCalc directly. They check
 * that the MAD and IT limits reach the generated R script, that loose limits keep every event with
 * its values, and that the CyTOF option lets a shift hidden among zeros be found.
 */
package com.fensaza.plugin.PeacoQC;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldaza.fensaza.application.plugin.PluginRunner;
import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.Group;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.GroupNode;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.FcsFiles;
import testkit.TestHost;

class PeacoQCBatchTest {

    /**
     * Each file has 30000 events, covering Time 0 to 299.99 in steps of 0.01.
     */
    static final int EVENTS = 30000;
    /** Events 15075-16574 (Time 150.75-165.74) of the burst file are shifted. */
    static final int BURST_FROM = 15075;
    static final int BURST_TO = 16575;
    static final List<String> COLUMNS = List.of("Time", "FSC-A", "FL1-A :: CD3", "FL2-A :: CD4");

    @TempDir
    File dir;

    /** Time in 0.01 steps; FSC, CD3 and CD4 normal; the burst window shifts CD3 and CD4 when asked. */
    static List<double[]> flowEvents(long seed, boolean burst) {
        // A fixed seed per file makes every count repeatable.
        Random rnd = new Random(seed);
        List<double[]> rows = new ArrayList<>();
        for (int i = 0; i < EVENTS; i++) {
            // Shifted events move by 800 in CD3 and 400 in CD4, four standard deviations of each
            // channel, while FSC stays unchanged.
            boolean shifted = burst && i >= BURST_FROM && i < BURST_TO;
            rows.add(new double[] {i * 0.01, 50000 + 8000 * rnd.nextGaussian(),
                    1000 + 200 * rnd.nextGaussian() + (shifted ? 800 : 0), 500 + 100 * rnd.nextGaussian() + (shifted ? 400 : 0)});
        }
        return rows;
    }

    /**
     * One stable file and one with the burst in a shared data folder; the two files also differ in
     * data type letter and byte order.
     */
    private File folderWithTwoFiles() throws Exception {
        File data = new File(dir, "data");
        data.mkdirs();
        FcsFiles.write(new File(data, "clean.fcs"), COLUMNS, flowEvents(1, false), "D", ByteOrder.LITTLE_ENDIAN);
        FcsFiles.write(new File(data, "burst.fcs"), COLUMNS, flowEvents(2, true), "F", ByteOrder.BIG_ENDIAN);
        return data;
    }

    /** Answers the folder chooser with the folder, then the options dialog with OK. */
    static AtomicReference<JDialog> chooseFolderThenOK(File folder) {
        // The options handler is registered from inside the chooser handler, so it answers the
        // dialog that follows the chooser and not the chooser itself. The cancel test reads the
        // returned reference to check that the chooser was shown.
        return TestHost.onNextDialog(d -> {
            JFileChooser chooser = TestHost.find(d, JFileChooser.class);
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
            TestHost.onNextDialog(options -> TestHost.answer(options, JOptionPane.OK_OPTION));
        });
    }

    /** The group with that name in any open workspace once it holds n samples (waits up to 2 minutes). */
    static Group waitForGroup(String name, int n, File under) throws InterruptedException {
        // Polls every 200 ms for up to 120 s, because the group may appear only after
        // runWorkspacePlugin has returned.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            for (Workspace w : FJApplication.getInstance().getWorkspaces()) {
                for (GroupNode g : w.getGroupMgr().getGroups()) {
                    List<Sample> samples = g.getGroup().getSamples();
                    // Checking the first sample's path rejects a group of the same name whose
                    // files lie outside this test's folder.
                    if (g.getName().equals(name) && samples.size() == n
                            && samples.get(0).getLocalFileRef().getAbsolutePath().startsWith(under.getAbsolutePath())) {
                        return g.getGroup();
                    }
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("No group " + name + " with " + n + " samples");
    }

    static Sample sampleNamed(Group g, String name) {
        return g.getSamples().stream().filter(s -> s.getName().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("No sample " + name + " in " + g.getName()));
    }

    static File onlyRunFolder(File data, String prefix) {
        // Run folders share a prefix but have a name that differs per run, so they are found by
        // prefix, and exactly one must exist.
        File[] runs = data.listFiles(f -> f.isDirectory() && f.getName().startsWith(prefix));
        assertNotNull(runs);
        assertEquals(1, runs.length, "one run folder");
        return runs[0];
    }

    @Test
    void qcOfAFolderRemovesTheBurstAndLoadsTheCleanedFilesIntoTheGroup() throws Exception {
        File data = folderWithTwoFiles();
        chooseFolderThenOK(data);
        PluginRunner.runWorkspacePlugin(new PeacoQCBatch(), FJApplication.getInstance().newWorkspace());

        // The result group must hold two samples, one per input file.
        Group group = waitForGroup("PeacoQCBatch - Normalized", 2, data);
        File qc = new File(onlyRunFolder(data, "PeacoQCBatch_Dataset_"), "QC");
        // The QC folder holds one cleaned file per input, each named with a _QC suffix.
        assertEquals(List.of("burst_QC.fcs", "clean_QC.fcs"), Arrays.stream(qc.list()).sorted().toList());

        Sample burst = sampleNamed(group, "burst_QC.fcs");
        double[] time = burst.getParameter("Time").getData();
        // 1e-6 is subtracted from both bounds so that Time values read back slightly below a bound
        // still fall on the right side of the window check.
        assertTrue(Arrays.stream(time).noneMatch(t -> t >= BURST_FROM * 0.01 - 1e-6 && t < BURST_TO * 0.01 - 1e-6),
                "no event of the burst is left");
        int burstEvents = BURST_TO - BURST_FROM;
        // The total must drop by at least the 1500 burst events and by fewer than 600 more, so it
        // lies between 27901 and 28500.
        assertTrue(burst.getTotal() <= EVENTS - burstEvents && burst.getTotal() > EVENTS - burstEvents - 600,
                "the burst and at most its edge bins removed: " + burst.getTotal());
        // The $TOT keyword must match the new event count, and the stain names must survive the
        // rewrite.
        assertEquals(Integer.toString(burst.getTotal()), burst.getKey("$TOT"));
        assertEquals("CD3", burst.getParameter("FL1-A").getStain());

        Sample clean = sampleNamed(group, "clean_QC.fcs");
        assertEquals(EVENTS, clean.getTotal(), "a stable file keeps every event");
    }

    @Test
    void cancellingTheFolderChooserRunsNothing() throws Exception {
        File data = folderWithTwoFiles();
        Workspace workspace = FJApplication.getInstance().getCurrentWorkspace();
        int workspaces = FJApplication.getInstance().getWorkspaces().size();
        // Cancelling the chooser must stop the plug-in before any workspace or run folder is
        // created.
        AtomicReference<JDialog> chooser = TestHost.onNextDialog(d -> TestHost.find(d, JFileChooser.class).cancelSelection());
        PluginRunner.runWorkspacePlugin(new PeacoQCBatch(), workspace);

        assertNotNull(chooser.get(), "the folder chooser was shown");
        assertEquals(workspaces, FJApplication.getInstance().getWorkspaces().size(), "no workspace opened");
        // Only clean.fcs and burst.fcs remain in the folder.
        assertEquals(2, data.list().length, "no run folder made");
    }

    /** Runs the calculation as the plug-in does after OK, with these limits. */
    private static File runCalc(File data, double mad, double it, boolean cytof) {
        // The timestamp names the output folder and is also passed to runCalc.
        long ts = System.currentTimeMillis();
        File out = new File(data, "PeacoQCBatch_Dataset_" + ts);
        out.mkdir();
        // The data path, output folder, timestamp and the last three arguments carry this test's
        // values; every collection argument is empty.
        new PeacoQCBatchRFlowCalc().runCalc(data.getAbsolutePath(), "sampleName", new ArrayList<>(), ".PeacoQCBatch.csv.viDF.RData",
                new HashMap<>(), new HashMap<>(), out.getAbsolutePath(), ts, new ArrayList<>(), new HashMap<>(), mad, it, cytof);
        return out;
    }

    @Test
    void theMadAndItLimitsOfTheDialogReachTheScriptAndLooseLimitsKeepEveryEventAsWritten() throws Exception {
        File data = new File(dir, "data");
        data.mkdirs();
        List<double[]> rows = flowEvents(2, true);
        FcsFiles.write(new File(data, "burst.fcs"), COLUMNS, rows, "F", ByteOrder.LITTLE_ENDIAN);
        // Limits of 100 are loose enough that all 30000 events are kept.
        File out = runCalc(data, 100, 100, false);

        File[] scripts = out.listFiles((d, n) -> n.startsWith("RScript.PeacoQCBatch.") && n.endsWith(".R"));
        String script = Files.readString(scripts[0].toPath());
        // Every placeholder of the R template must have been replaced in the written script.
        for (String placeholder : List.of("IS_WINDOWS", "FJ_DATA_FILE_PATH", "FJ_OUPUT_FILE", "FJ_SAMPLE_NAME", "FJ_HASH",
                "FJ_APPLY_ON", "INPUT_MAD", "INPUT_IT", "FJ_PAR_Cytof", "FJ_FLIP_GRAPH", "FJ_TRIM", "FJ_OVERLAY_PLOTS")) {
            assertFalse(script.contains(placeholder), placeholder + " filled");
        }
        assertTrue(script.contains("madLimit <- 100.0") && script.contains("itLimit <- 100.0"), script);
        // fin.tsv must exist in the output folder after the run.
        assertTrue(new File(out, "fin.tsv").isFile());

        // What R wrote reads back in the host as the events that went in.
        Sample s = Sample.load(new File(out, "QC/burst_QC.fcs"));
        assertEquals(EVENTS, s.getTotal());
        assertEquals("CD4", s.getParameter("FL2-A").getStain());
        assertEquals("burst_QC.fcs", s.getKey("$FIL"));
        double[] cd4 = s.getParameter("FL2-A :: CD4").getData();
        // Every 997th event is compared with its input cast to float, since the file was written
        // with data type F. Because nothing was removed, the event indexes line up.
        for (int i = 0; i < EVENTS; i += 997) {
            assertEquals((float) rows.get(i)[3], cd4[i], 1e-3, "event " + i);
        }

        // a script that cannot be written (the output folder would be inside a file) gives no result
        assertNull(new PeacoQCBatchRFlowCalc().runCalc(data.getAbsolutePath(), "sampleName", new ArrayList<>(), ".PeacoQCBatch.csv.viDF.RData",
                new HashMap<>(), new HashMap<>(), new File(data, "burst.fcs/out").getAbsolutePath(), 1, new ArrayList<>(), new HashMap<>(),
                100.0, 100.0, false));
    }

    @Test
    void withCytofTheZerosOfMassChannelsAreLeftOutSoAShiftAmongTheRestIsFound() throws Exception {
        // Mass cytometry: most events are 0 in a marker channel; in the burst window the others shift.
        Random rnd = new Random(3);
        List<double[]> rows = new ArrayList<>();
        for (int i = 0; i < EVENTS; i++) {
            boolean shifted = i >= BURST_FROM && i < BURST_TO;
            // About 70% of marker values are 0; the rest lie near 40, with 30 added inside the
            // burst window.
            double marker = rnd.nextDouble() < 0.7 ? 0 : 40 + 8 * rnd.nextGaussian() + (shifted ? 30 : 0);
            rows.add(new double[] {i * 0.01, 100 + 10 * rnd.nextGaussian(), marker});
        }
        File data = new File(dir, "cytof");
        data.mkdirs();
        FcsFiles.write(new File(data, "mass.fcs"), List.of("Time", "Ir191Di :: DNA", "Nd142Di :: CD19"), rows, "F",
                ByteOrder.LITTLE_ENDIAN);

        // Both runs use a MAD limit of 6 and an IT limit of 0.6; only the CyTOF flag differs
        // between them.
        Sample withZeros = Sample.load(new File(runCalc(data, 6, 0.6, false), "QC/mass_QC.fcs"));
        assertEquals(EVENTS, withZeros.getTotal(), "bin medians of 0 hide the shift");
        Sample cytof = Sample.load(new File(runCalc(data, 6, 0.6, true), "QC/mass_QC.fcs"));
        // With CyTOF on, at least the 1500 shifted events must be removed.
        assertTrue(cytof.getTotal() <= EVENTS - (BURST_TO - BURST_FROM), "the shifted window removed: " + cytof.getTotal());
    }
}
