package com.zaldaza.fensaza.engine.utility;

import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.lib.file.FJFileRef;
import com.zaldaza.lib.file.FJFileRefFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program FensaZa: the base of the plug-ins' R (and script) runners. It runs a
 * script with Rscript (output kept in the script's .Rout file) and turns a plug-in's result CSV into
 * one row per event of the sample.
 */
public class RFlowCalculator {

    protected File fScriptFile;
    protected File fROutFile;

    public static boolean isWindows() {
        return EngineManager.isWindows();
    }

    public void executeRBatch(File scriptFile) {
        fScriptFile = scriptFile;
        executeRBatch(scriptFile.getName());
    }

    /** Runs fScriptFile with Rscript in its folder and waits; R's output goes to its .Rout file. */
    protected void executeRBatch(String name) {
        EngineManager em = EngineManager.getInstance();
        String rscript = em.getRExe().isEmpty() ? em.getRPath() : em.getRExe();
        if (rscript.isEmpty()) {
            rscript = "Rscript";
        }
        File dir = fScriptFile.getAbsoluteFile().getParentFile();
        fROutFile = new File(dir, fScriptFile.getName().replaceAll("\\.R$", "") + ".Rout");
        try {
            Process p = new ProcessBuilder(rscript, "--vanilla", fScriptFile.getAbsolutePath())
                    .directory(dir).redirectErrorStream(true).redirectOutput(fROutFile).start();
            int code = p.waitFor();
            System.out.println("R script " + name + " ended with " + code + "; output in " + fROutFile);
        } catch (IOException e) {
            System.out.println("Could not run R (" + rscript + "): " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Renames the R output file from .Rout to .txt; null when there is none. */
    public File renameROutFile() {
        if (fROutFile != null && fROutFile.exists()) {
            File txt = new File(fROutFile.getAbsolutePath().replaceAll("\\.Rout$", ".txt"));
            if (fROutFile.renameTo(txt)) {
                fROutFile = txt;
            }
            return fROutFile;
        }
        return null;
    }

    public void deleteScriptFile() {
        if (fScriptFile != null && fScriptFile.exists()) {
            fScriptFile.delete();
        }
    }

    /**
     * Writes the plug-in's CSV (header, then rows) as one row per event of the sample, 1 to numEvents:
     * the rows go to the events named in their EventNumberDP column (a row whose number is below 1
     * or above numEvents is dropped) or, without that column, to events 1, 2, ... in order. Events
     * without a row get 0. The output starts with an EventNumberDP column.
     */
    public FJFileRef generateDerivedParameterCSVFile(FJFileRef csvFileRef, int numEvents, String sampleName,
            String outputFolder) throws IOException {
        File in = csvFileRef.getLocalFile();
        List<String> header;
        String[][] rows = new String[numEvents][];
        try (BufferedReader r = new BufferedReader(new FileReader(in))) {
            String line = r.readLine();
            if (line == null) {
                throw new IOException("Empty results file " + in);
            }
            header = split(line);
            int evCol = -1;
            for (int c = 0; c < header.size(); c++) {
                if (header.get(c).contains("EventNumberDP")) {
                    evCol = c;
                }
            }
            List<String> columns = new ArrayList<>(header);
            if (evCol >= 0) {
                columns.remove(evCol);
            }
            int next = 0;
            while ((line = r.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                List<String> cells = split(line);
                int event;
                if (evCol >= 0) {
                    event = (int) Math.round(parse(evCol < cells.size() ? cells.get(evCol) : ""));
                    cells.remove(Math.min(evCol, cells.size() - 1));
                } else {
                    event = ++next;
                }
                if (event >= 1 && event <= numEvents) {
                    rows[event - 1] = cells.toArray(new String[0]);
                }
            }
            header = columns;
        }
        File out = new File(outputFolder, sampleName + ".DerivedParameters.csv");
        try (Writer w = new BufferedWriter(new FileWriter(out))) {
            w.write("EventNumberDP");
            for (String h : header) {
                w.write("," + h);
            }
            w.write("\n");
            for (int i = 0; i < numEvents; i++) {
                w.write(Integer.toString(i + 1));
                for (int c = 0; c < header.size(); c++) {
                    String v = rows[i] != null && c < rows[i].length ? rows[i][c].trim() : "";
                    w.write("," + (v.isEmpty() ? "0" : v));
                }
                w.write("\n");
            }
        }
        return FJFileRefFactory.make(out.getAbsolutePath());
    }

    private static List<String> split(String line) {
        List<String> cells = new ArrayList<>();
        for (String s : line.split(",", -1)) {
            cells.add(s.trim().replace("\"", ""));
        }
        return cells;
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
