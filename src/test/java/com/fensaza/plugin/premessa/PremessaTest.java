/*
 * Tests the Premessa bead-normalization plugin on synthetic mass-cytometry FCS files written by
 * FcsFiles. massEvents scales every mass channel by an instrument sensitivity, and isBead with
 * beadMedian measures bead intensity per file or per time window. The folder test drives the
 * chooser and options dialogs, then uses waitForGroup to poll the open workspaces until the
 * normalized samples are loaded. A second test checks that asking for the name and element first
 * still shows the chooser and that cancelling it opens no workspace and makes no run folder. A
 * third calls PremessaRFlowCalc.runCalc directly to inspect the generated R script, the output
 * folder and the drift correction.
 */
package com.fensaza.plugin.premessa;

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
import java.util.function.DoublePredicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testkit.FcsFiles;
import testkit.TestHost;

class PremessaTest {

    static final int EVENTS = 10000;
    /**
     * The column order fixes the indices massEvents writes to: Time at 0, Event_length at 1, the
     * bead channels at 2 to 6 in BEAD_CHANNELS order, DNA at 7 and CD19 at 8.
     */
    static final List<String> COLUMNS = List.of("Time", "Event_length", "Ce140Di :: beads", "Eu151Di :: beads",
            "Eu153Di :: beads", "Ho165Di :: beads", "Lu175Di :: beads", "Ir191Di :: DNA", "Nd142Di :: CD19");
    static final String[] BEAD_CHANNELS = {"Ce140Di", "Eu151Di", "Eu153Di", "Ho165Di", "Lu175Di"};
    /**
     * The bead intensity of each bead channel at sensitivity 1, in BEAD_CHANNELS order.
     */
    static final double[] BEAD_LEVELS = {800, 1200, 1100, 900, 1000};

    @TempDir
    File dir;

    /**
     * Mass cytometry events, 4% of them beads (bright in the five bead channels, dim in DNA), the
     * others cells (DNA bright, half CD19 positive). The instrument's sensitivity goes from
     * sensitivityStart to sensitivityEnd over the acquisition; it scales every mass channel.
     */
    static List<double[]> massEvents(long seed, double sensitivityStart, double sensitivityEnd) {
        Random rnd = new Random(seed);
        List<double[]> rows = new ArrayList<>();
        for (int i = 0; i < EVENTS; i++) {
            // Sensitivity changes linearly from sensitivityStart at event 0 to sensitivityEnd at
            // event 9999; going from 1.0 to 0.5, it is about 0.75 halfway through.
            double s = sensitivityStart + (sensitivityEnd - sensitivityStart) * i / (EVENTS - 1);
            boolean bead = rnd.nextDouble() < 0.04;
            double[] r = new double[COLUMNS.size()];
            // Time rises by 0.1 per event, so a file runs from 0 to 999.9.
            r[0] = i * 0.1;
            // Event_length is not multiplied by s, so normalization should leave its mean near 20.
            r[1] = 20 + 3 * rnd.nextGaussian();
            for (int b = 0; b < BEAD_LEVELS.length; b++) {
                r[2 + b] = s * (bead ? BEAD_LEVELS[b] * (1 + 0.1 * rnd.nextGaussian()) : Math.abs(2 + 2 * rnd.nextGaussian()));
            }
            r[7] = s * (bead ? Math.abs(2 + rnd.nextGaussian()) : 400 + 50 * rnd.nextGaussian());
            boolean cd19 = !bead && rnd.nextBoolean();
            r[8] = s * (cd19 ? 150 + 30 * rnd.nextGaussian() : Math.abs(3 + 2 * rnd.nextGaussian()));
            rows.add(r);
        }
        return rows;
    }

    static boolean isBead(Sample s, int i) {
        // Beads have about 800 on Ce140Di against about 2 on Ir191Di, and cells the reverse,
        // against about 400. Both channels carry the same sensitivity factor, so the ratio test
        // works before and after normalization.
        return s.getParameter("Ce140Di").getData()[i] > 5 * s.getParameter("Ir191Di").getData()[i];
    }

    /** The median over the sample's beads (among events the range accepts, by Time) of the channel. */
    static double beadMedian(Sample s, String channel, DoublePredicate timeRange) {
        double[] v = s.getParameter(channel).getData();
        double[] t = s.getParameter("Time").getData();
        // The array is sized for every event and trimmed to the n kept values before sorting.
        double[] beads = new double[s.getTotal()];
        int n = 0;
        for (int i = 0; i < s.getTotal(); i++) {
            if (isBead(s, i) && timeRange.test(t[i])) {
                beads[n++] = v[i];
            }
        }
        double[] sorted = Arrays.copyOf(beads, n);
        Arrays.sort(sorted);
        // For odd n this takes the middle value, and for even n the mean of the two middle values.
        // Callers need at least one matching bead, because n = 0 reads index -1 and throws.
        return n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
    }

    static Group waitForGroup(String name, int n, File under) throws InterruptedException {
        // Polls every 200 ms for up to two minutes for the group to appear, then fails.
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            for (Workspace w : FJApplication.getInstance().getWorkspaces()) {
                for (GroupNode g : w.getGroupMgr().getGroups()) {
                    List<Sample> samples = g.getGroup().getSamples();
                    // The group must match by name, by sample count and by a first sample under
                    // the given folder, so a group with the same name from another folder is not
                    // taken.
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

    @Test
    void normalizingAFolderBringsTheBeadsOfBothFilesToOneIntensityAndLoadsThemIntoTheGroup() throws Exception {
        File data = new File(dir, "data");
        data.mkdirs();
        // run1 is at sensitivity 1.0 and run2 at 0.6 throughout, so before normalization run2's
        // beads sit at 60% of run1's. The FCS data types F and D (float and double) and the two
        // byte orders test both readers.
        FcsFiles.write(new File(data, "run1.fcs"), COLUMNS, massEvents(1, 1.0, 1.0), "F", ByteOrder.LITTLE_ENDIAN);
        FcsFiles.write(new File(data, "run2.fcs"), COLUMNS, massEvents(2, 0.6, 0.6), "D", ByteOrder.BIG_ENDIAN);

        TestHost.onNextDialog(d -> {
            JFileChooser chooser = TestHost.find(d, JFileChooser.class);
            chooser.setSelectedFile(data);
            chooser.approveSelection();
            // The options dialog follows the folder chooser, so its handler is queued from inside
            // the chooser's handler.
            TestHost.onNextDialog(options -> TestHost.answer(options, JOptionPane.OK_OPTION));
        });
        PluginRunner.runWorkspacePlugin(new Premessa(), FJApplication.getInstance().newWorkspace());

        Group group = waitForGroup("Premessa - Normalized", 2, data);
        File[] runs = data.listFiles(f -> f.getName().startsWith("Premessa_Dataset_"));
        assertEquals(1, runs.length);
        // The normalized files are written into a QC folder inside the single Premessa_Dataset_
        // run folder.
        assertEquals(List.of("run1_normalized.fcs", "run2_normalized.fcs"),
                Arrays.stream(new File(runs[0], "QC").list()).sorted().toList());

        Sample run1 = group.getSamples().stream().filter(s -> s.getName().equals("run1_normalized.fcs")).findFirst().orElseThrow();
        Sample run2 = group.getSamples().stream().filter(s -> s.getName().equals("run2_normalized.fcs")).findFirst().orElseThrow();
        assertEquals(EVENTS, run1.getTotal());
        assertEquals(EVENTS, run2.getTotal());
        for (String ch : BEAD_CHANNELS) {
            double m1 = beadMedian(run1, ch, t -> true);
            double m2 = beadMedian(run2, ch, t -> true);
            // Unnormalized, this ratio would be about 0.6; after normalization it must be within
            // 0.04 of 1.
            assertEquals(1.0, m2 / m1, 0.04, ch + " bead medians " + m1 + " and " + m2);
        }
        // Event_length is not a mass channel: it is left as it was.
        assertEquals(20, Arrays.stream(run2.getParameter("Event_length").getData()).average().orElse(0), 0.5);
    }

    @Test
    void askingForTheNameAndElementFirstStillRunsAndACancelledChooserRunsNothing() throws Exception {
        File data = new File(dir, "data");
        data.mkdirs();
        Premessa plugin = new Premessa();
        // Calling getName and getElement before the run must not stop the plugin from showing its
        // chooser.
        plugin.getName();
        plugin.getElement();
        Workspace workspace = FJApplication.getInstance().getCurrentWorkspace();
        int workspaces = FJApplication.getInstance().getWorkspaces().size();
        // The returned reference is set once a dialog appears, so a null value afterwards would
        // mean no chooser was shown.
        AtomicReference<JDialog> chooser = TestHost.onNextDialog(d -> TestHost.find(d, JFileChooser.class).cancelSelection());
        PluginRunner.runWorkspacePlugin(plugin, workspace);

        assertNotNull(chooser.get(), "the folder chooser was shown");
        assertEquals(workspaces, FJApplication.getInstance().getWorkspaces().size(), "no workspace opened");
        assertEquals(0, data.list().length, "no run folder made");
    }

    @Test
    void aDriftWithinAFileIsFollowedOverTimeAndTheScriptGetsTheRunsOutputFolder() throws Exception {
        File data = new File(dir, "drift");
        data.mkdirs();
        FcsFiles.write(new File(data, "drift.fcs"), COLUMNS, massEvents(3, 1.0, 0.5), "F", ByteOrder.LITTLE_ENDIAN);
        long ts = System.currentTimeMillis();
        File out = new File(data, "Premessa_Dataset_" + ts);
        out.mkdir();
        // Calls the calculation directly, with the run folder created in advance and the timestamp
        // matching its name.
        new PremessaRFlowCalc().runCalc(data.getAbsolutePath(), "sampleName", new ArrayList<>(), ".Premessa.csv.viDF.RData",
                new HashMap<>(), new HashMap<>(), out.getAbsolutePath(), ts, new ArrayList<>());

        File[] scripts = out.listFiles((d, n) -> n.startsWith("RScript.Premessa.") && n.endsWith(".R"));
        String script = Files.readString(scripts[0].toPath());
        // Each listed placeholder must have been replaced in the written script.
        for (String placeholder : List.of("IS_WINDOWS", "FJ_DATA_FILE_PATH", "FJ_CSV_OUPUT_FILE", "FJ_SAMPLE_NAME", "FJ_HASH",
                "FJ_APPLY_ON", "FJ_OUTS_FOLDER", "FJ_FLIP_GRAPH", "FJ_TRIM", "FJ_OVERLAY_PLOTS")) {
            assertFalse(script.contains(placeholder), placeholder + " filled");
        }
        assertTrue(script.contains("outputPath <- \"" + out.getAbsolutePath() + "\""), "the output folder itself");
        assertTrue(new File(out, "app.R").isFile() && new File(out, "temp").isDirectory());
        assertTrue(new File(out, "fin.tsv").isFile());

        Sample before = Sample.load(new File(data, "drift.fcs"));
        Sample after = Sample.load(new File(out, "QC/drift_normalized.fcs"));
        // early is the first quarter of the 0 to 1000 time range (below 250) and late is the last
        // quarter (above 750). Sensitivity there runs from 1.0 to 0.875 and from 0.625 to 0.5, so
        // late beads start out at about 60% of early ones.
        double early = EVENTS * 0.1 / 4;
        double late = EVENTS * 0.1 * 3 / 4;
        assertTrue(beadMedian(before, "Lu175Di", t -> t > late) < 0.7 * beadMedian(before, "Lu175Di", t -> t < early));
        // After normalization, late and early bead medians must agree within 5%, showing the drift
        // was followed within the file.
        assertEquals(1.0, beadMedian(after, "Lu175Di", t -> t > late) / beadMedian(after, "Lu175Di", t -> t < early), 0.05);

        // a script that cannot be written (the output folder would be inside a file) gives no result
        assertNull(new PremessaRFlowCalc().runCalc(data.getAbsolutePath(), "sampleName", new ArrayList<>(), ".Premessa.csv.viDF.RData",
                new HashMap<>(), new HashMap<>(), new File(data, "drift.fcs/out").getAbsolutePath(), ts, new ArrayList<>()));
    }
}
