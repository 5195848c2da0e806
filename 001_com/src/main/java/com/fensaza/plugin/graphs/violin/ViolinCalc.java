/*
 * Builds an R script from a bundled template and runs it. runCalc cleans the sample name and asks
 * createScript to copy the template line by line into a StringWriter. Along the way, placeholders
 * are filled with file paths, the sample name, a parameter list and boolean and integer plot
 * settings. runCalc then writes the text to a time-stamped .R file in the output folder, stores it
 * in the inherited fScriptFile field, and passes the bare name to the inherited executeRBatch.
 * rEscape prepares values for R string literals, and fixFileName prepares them for file names.
 */
package com.fensaza.plugin.graphs.violin;

import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.fensaza.engine.utility.RFlowCalculator;
import com.zaldaza.lib.file.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

public class ViolinCalc extends RFlowCalculator {

    /**
     * Relative resource name, so getResourceAsStream resolves it under this class's package
     * directory.
     */
    private static final String scriptTemplatePath = "r/RScript.Violin.Template.R";

    /**
     * R's boolean literals, substituted for the flag placeholders.
     */
    private static final String TRUE = "TRUE";
    private static final String FALSE = "FALSE";

    /**
     * Returns the CSV file that the script is told to write, without checking that it exists.
     * Returns null when createScript returns null or when writing or running the script throws.
     */
    public File runCalc(File sampleFile, String sampleName, List<String> parameterNames,
            String applyOn, boolean fFlipGraph, boolean fTrim, boolean fJitter,
            boolean fPdf, boolean fBg, boolean fViolin, int fHeight, int fWidth, int fWidth2, int fLegendSize,
            int fJitterSize, int fMaxSampleNameLen, int fLegendPossition, int fJitterDisp, int fJitterDodge, String outputFolderPath) {

        // The suffixes are removed anywhere in the name.
        sampleName = sampleName.replaceAll("\\.ExtNode", "").replaceAll("\\.fcs", "").replaceAll("\\.LMD", "").trim();

        File outputFolder = new File(outputFolderPath);

        StringWriter scriptWriter = new StringWriter();
        File rScriptOutput = createScript(sampleFile, sampleName, parameterNames,
                applyOn, fFlipGraph, fTrim, fJitter, fPdf, fBg, fViolin,
                fHeight, fWidth, fWidth2, fLegendSize,
                fJitterSize, fMaxSampleNameLen, fLegendPossition, fJitterDisp, fJitterDodge, outputFolder, scriptWriter);
        if (rScriptOutput == null) {
            return null;
        }

        // Time-stamped name such as RScript.Violin.<millis>.R, so runs into the same folder get
        // distinct script files unless they start in the same millisecond.
        String scriptFileName = ("RScript.Violin." + System.currentTimeMillis() + ".R").replaceAll(" ", "_");

        try {
            // The full file goes into the inherited field before the batch run, while
            // executeRBatch receives only the bare file name.
            fScriptFile = new File(outputFolderPath, scriptFileName);
            FileUtil.write(fScriptFile, scriptWriter.toString());
            executeRBatch(scriptFileName);
        } catch (Exception ex) {
            // Write or R failures are only printed, and the caller just sees null.
            ex.printStackTrace();
            return null;
        }
        // Returned only when writing and running the script did not throw.
        return rScriptOutput;
    }

    /**
     * Fills scriptWriter and returns the CSV output file. If reading fails part way, the error is
     * printed, scriptWriter keeps the lines done so far and the CSV file is still returned.
     */
    private File createScript(File sampleFile, String sampleName, List<String> parameterNames,
            String applyOn, boolean fFlipGraph, boolean fTrim, boolean fJitter,
            boolean fPdf, boolean fBg, boolean fViolin, int fHeight, int fWidth, int fWidth2,
            int fLegendSize,
            int fJitterSize, int fMaxSampleNameLen, int fLegendPossition, int fJitterDisp, int fJitterDodge,
            File outputFolder,
            StringWriter scriptWriter) {

        InputStream scriptStream = ViolinCalc.class.getResourceAsStream(scriptTemplatePath);
        // Example: sample "Tube 1" gives Tube_1.Violin.csv.
        String outFileName = fixFileName(sampleName) + ".Violin" + ".csv";
        // Without an output folder, the CSV and the apply-on file are placed or looked up beside
        // the sample file.
        if (outputFolder == null) {
            outputFolder = sampleFile.getParentFile();
        }
        File outFile = new File(outputFolder, outFileName);
        outFileName = outFile.getAbsolutePath();
        String dataFilePath = sampleFile.getAbsolutePath();
        // applyOn names a file in the output folder. It becomes an absolute path when that file
        // exists, and otherwise falls back to the NONE marker.
        if ("NONE".compareTo(applyOn) != 0) {
            File applyOnFile = new File(outputFolder, applyOn);
            if (applyOnFile.exists()) {
                applyOn = applyOnFile.getAbsolutePath();
            } else {
                applyOn = "NONE";
            }
        }

        // Out-of-range positions fall back to index 0, so the FJ_LEGEND_POS lookup stays inside
        // the array.
        if (fLegendPossition < 0 || fLegendPossition >= ViolinBox.legendPossions.length) {
            fLegendPossition = 0;
        }

        // Backslashes become forward slashes, so C:\data\s.fcs becomes C:/data/s.fcs. applyOn is
        // not converted, and rEscape doubles its backslashes instead.
        if (EngineManager.isWindows()) {
            outFileName = outFileName.replaceAll("\\\\", "/");
        }
        if (EngineManager.isWindows()) {
            dataFilePath = dataFilePath.replaceAll("\\\\", "/");
        }

        BufferedReader rTemplateReader = null;
        try {
            rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        String scriptLine;
        try {
            // Each template line passes through every substitution and is appended with a newline.
            // The placeholders are regexes to replaceAll but hold only letters and underscores.
            while ((scriptLine = rTemplateReader.readLine()) != null) {
                // quoteReplacement keeps $ and \ in paths or names from being read as group
                // references by replaceAll.
                scriptLine = scriptLine.replaceAll("FJ_DATA_FILE_PATH", Matcher.quoteReplacement(rEscape(dataFilePath)));
                scriptLine = scriptLine.replaceAll("FJ_CSV_OUPUT_FILE", Matcher.quoteReplacement(rEscape(outFileName)));
                scriptLine = scriptLine.replaceAll("FJ_SAMPLE_NAME", Matcher.quoteReplacement(rEscape(sampleName)));
                scriptLine = scriptLine.replaceAll("FJ_APPLY_ON", Matcher.quoteReplacement(rEscape(applyOn)));

                scriptLine = scriptLine.replaceAll("FJ_FLIP_GRAPH", (fFlipGraph ? TRUE : FALSE));
                scriptLine = scriptLine.replaceAll("FJ_TRIM", (fTrim ? TRUE : FALSE));
                scriptLine = scriptLine.replaceAll("FJ_JITTER", (fJitter ? TRUE : FALSE));
                // Inverted: FJ_BnW is TRUE when the violin flag is off, and FJ_REMOVE_BG is TRUE
                // when the background flag is off.
                scriptLine = scriptLine.replaceAll("FJ_BnW", (!fViolin ? TRUE : FALSE));
                scriptLine = scriptLine.replaceAll("FJ_PDF", (fPdf ? TRUE : FALSE));
                scriptLine = scriptLine.replaceAll("FJ_REMOVE_BG", (!fBg ? TRUE : FALSE));
                // Integers print as digits with an optional minus sign, so they need no quoting.
                scriptLine = scriptLine.replaceAll("FJ_HEIGHT", String.valueOf(fHeight));
                // FJ_WIDTH2 must be replaced first, FJ_WIDTH is a prefix of it
                scriptLine = scriptLine.replaceAll("FJ_WIDTH2", String.valueOf(fWidth2));
                scriptLine = scriptLine.replaceAll("FJ_WIDTH", String.valueOf(fWidth));
                scriptLine = scriptLine.replaceAll("FJ_LEGEND_SIZE", String.valueOf(fLegendSize));
                scriptLine = scriptLine.replaceAll("FJ_JIT_SIZE", String.valueOf(fJitterSize));
                scriptLine = scriptLine.replaceAll("FJ_JIT_DISP", String.valueOf(fJitterDisp));
                scriptLine = scriptLine.replaceAll("FJ_JIT_DODGE", String.valueOf(fJitterDodge));
                scriptLine = scriptLine.replaceAll("FJ_MAX_SAMPLE_NAME_LEN", String.valueOf(fMaxSampleNameLen));
                scriptLine = scriptLine.replaceAll("FJ_LEGEND_POS", ViolinBox.legendPossions[fLegendPossition]);

                // Example: [CD4, CD8] gives "CD4","CD8". An empty list gives "", a single empty
                // string.
                if (scriptLine.contains("FJ_PARAMS_LIST")) {
                    String parListStr = parameterNames.stream()
                            .map(ViolinCalc::rEscape)
                            .collect(Collectors.joining("\",\""));
                    scriptLine = scriptLine.replaceAll("FJ_PARAMS_LIST", Matcher.quoteReplacement("\"" + parListStr + "\""));
                }

                scriptWriter.append(scriptLine).append('\n');
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (rTemplateReader != null) {
            try {
                // Closing the BufferedReader also closes the resource stream beneath it.
                rTemplateReader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return outFile;
    }

    /**
     * Backslashes are escaped first so those added for quotes aren't doubled again. For example,
     * a"b\c becomes a\"b\\c, and null becomes empty.
     */
    private static String rEscape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Spaces and / \ : * ? " | become underscores, so "A/B: 1" gives "A_B__1".
     */
    public static String fixFileName(String fileName) {
        return fileName.replaceAll(" ", "_").
                replaceAll("/", "_").
                replaceAll("\\\\", "_").
                replaceAll("\\:", "_").
                replaceAll("\\*", "_").
                replaceAll("\\?", "_").
                replaceAll("\"", "_").
                replaceAll("\\|", "_");
    }
}
