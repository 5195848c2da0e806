/*
 * Turns the bundled PeacoQC R template into a run-specific script and executes it. runCalc calls
 * createScript, which reads the template line by line and replaces placeholder tokens with paths,
 * the MAD and IT values, the Cytof flag, control and batch entries and the timestamp, collecting
 * the result in a StringWriter. runCalc then writes that text to a timestamped .R file in the
 * output folder and runs it with executeRBatch. progress, status, indeterminate and yaDone are
 * static, so every instance reads and writes the same run state.
 */
package com.fensaza.plugin.PeacoQC;

import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.fensaza.engine.utility.RFlowCalculator;
import com.zaldaza.lib.file.FileUtil;
import com.zaldaza.lib.gui.numberfields.FJFormattedTextField;
import com.zaldaza.lib.gui.swing.FJCheckBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;

/**
 * Uses fScriptFile, executeRBatch and isWindows inherited from RFlowCalculator.
 */
public class PeacoQCBatchRFlowCalc extends RFlowCalculator {

    /**
     * With no leading slash, Class.getResourceAsStream resolves this path relative to this class's
     * package directory.
     */
    private static final String PeacoQCBatchTemplatePath = "r/RScript.PeacoQCBatch.Template.R";

    private static final String TRUE = "TRUE";
    private static final String FALSE = "FALSE";

    /**
     * Static run state shared by all instances; once a successful runCalc sets yaDone, nothing in
     * this class clears it.
     */
    private static boolean interrupted = false;
    public static String status = "Ready";
    private static int progress = 0;
    private int progressMax = 100;
    private static boolean indeterminate = false;
    public static boolean laceHolder = false;
    public static boolean yaDone = false;

    /**
     * Returns the File built by createScript when the script was generated, written and run
     * without an exception, and null otherwise.
     */
    public File runCalc(String filepath, String sampleName, ArrayList<FJCheckBox> checkControl, String applyOn, HashMap<Integer, String> controlID, HashMap<Integer, String> batchID, String outputFolderPath, long timestamp, ArrayList<FJFormattedTextField> batchList, HashMap<Integer, String> sampleID, Double getMAD, Double getIT, Boolean getCytof) {
        indeterminate = true;
        // replaceAll takes regular expressions, so each dot matches any character; "Tube1.fcs"
        // becomes "Tube1", and the literal "sampleName" passes unchanged.
        sampleName = sampleName.replaceAll(".ExtNode", "").replaceAll(".fcs", "").replaceAll(".LMD", "").trim();
        File outputFolder = new File(outputFolderPath);
        StringWriter scriptWriter = new StringWriter();
        File rScriptOutput = createScript(filepath, sampleName, checkControl, applyOn, controlID, batchID, scriptWriter, outputFolder, timestamp, batchList, sampleID, getMAD, getIT, getCytof);
        if (rScriptOutput == null) {
            return null;
        }

        // Gives a name like RScript.PeacoQCBatch.<millis>.R inside the output folder.
        String scriptFileName = ("RScript.PeacoQCBatch." + System.currentTimeMillis() + ".R").replaceAll(" ", "_");
        try {
            fScriptFile = new File(outputFolderPath, scriptFileName);
            FileUtil.write(fScriptFile, scriptWriter.toString());
            executeRBatch(scriptFileName);

            // status, progress and yaDone change only if the script was written and executeRBatch
            // returned without throwing.
            status = "ya done";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Reached only after a successful write and run; progress 80 and yaDone true report
        // completion.
        progress = 80;
        indeterminate = false;
        yaDone = true;

        return rScriptOutput;
    }

    /**
     * Returns null only when the template reader cannot be created, as when the resource is
     * missing and scriptStream is null; a read error partway through leaves a partial script and
     * still returns outFile.
     */
    private static File createScript(String filePath, String sampleName, ArrayList<FJCheckBox> checkControl, String applyOn, HashMap<Integer, String> controlID, HashMap<Integer, String> batchID, StringWriter scriptWriter, File outputFolder, long timestamp, ArrayList<FJFormattedTextField> batchList, HashMap<Integer, String> sampleID, Double getMAD, Double getIT, Boolean getCytof) {
        indeterminate = true;
        InputStream scriptStream = PeacoQCBatchRFlowCalc.class.getResourceAsStream(PeacoQCBatchTemplatePath);
        String outFileName = filePath;
        System.out.println(outFileName);
        File outFile = new File(outputFolder, outFileName);
        String outFolderpath = outputFolder.getAbsolutePath();
        String dataFilePath = filePath;
        System.out.println(dataFilePath);

        LinkedList controlParams = new LinkedList();
        // Each checkbox yields "name:true" or "name:false"; on Windows, backslashes in the name
        // become forward slashes, so C:\d\x.fcs becomes C:/d/x.fcs.
        for (FJCheckBox control : checkControl) {
            String paramName = control.getName();
            if (EngineManager.isWindows()) {
                paramName = paramName.replaceAll("\\\\", "/");
            }
            controlParams.add(paramName + ":" + String.valueOf(control.isSelected()));
        }

        LinkedList batchParams = new LinkedList();
        // Each text field yields "name:text", with the same slash conversion.
        for (FJFormattedTextField field : batchList) {
            String paramName = field.getName();
            if (EngineManager.isWindows()) {
                paramName = paramName.replaceAll("\\\\", "/");
            }
            batchParams.add(paramName + ":" + field.getText());
        }

        String timer = String.valueOf(timestamp);

        // Unless applyOn is NONE, it is resolved inside the output folder: an existing file gives
        // its absolute path, and anything else becomes NONE.
        if (PeacoQCBatch.NONE.compareTo(applyOn) != 0) {
            File applyOnFile = new File(outputFolder, applyOn);
            if (applyOnFile.exists()) {
                applyOn = applyOnFile.getAbsolutePath();
            } else {
                applyOn = PeacoQCBatch.NONE;
            }
        }

        // Forward slashes keep the paths valid inside R string literals, where a single backslash
        // would start an escape.
        if (EngineManager.isWindows()) {
            outFileName = outFileName.replaceAll("\\\\", "/");
        }
        if (EngineManager.isWindows()) {
            dataFilePath = dataFilePath.replaceAll("\\\\", "/");
            outFolderpath = outFolderpath.replaceAll("\\\\", "/");
            applyOn = applyOn.replaceAll("\\\\", "/");
        }

        BufferedReader rTemplateReader = null;
        try {

            rTemplateReader = new BufferedReader(new InputStreamReader(scriptStream));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            String scriptLine;
            while ((scriptLine = rTemplateReader.readLine()) != null) {
                // Every template line passes through all replacements; paths go through
                // Matcher.quoteReplacement so backslashes or dollar signs in them are not read as
                // group references.
                scriptLine = scriptLine.replaceAll("IS_WINDOWS", String.valueOf(isWindows()).toUpperCase());
                scriptLine = scriptLine.replaceAll("FJ_DATA_FILE_PATH", Matcher.quoteReplacement(dataFilePath));
                scriptLine = scriptLine.replaceAll("FJ_OUPUT_FILE", Matcher.quoteReplacement(outFolderpath));
                scriptLine = scriptLine.replaceAll("FJ_SAMPLE_NAME", sampleName);
                // controlID is inserted via HashMap.toString, giving {} when empty or {1=a} with
                // one entry.
                scriptLine = scriptLine.replaceAll("FJ_HASH", String.valueOf(controlID));
                scriptLine = scriptLine.replaceAll("FJ_APPLY_ON", Matcher.quoteReplacement(applyOn));
                scriptLine = scriptLine.replaceAll("INPUT_MAD", String.valueOf(getMAD));
                scriptLine = scriptLine.replaceAll("INPUT_IT", String.valueOf(getIT));



                // FJ_PAR_Cytof becomes the R logical TRUE or FALSE.
                if (getCytof) {
                    scriptLine = scriptLine.replaceAll("FJ_PAR_Cytof", (TRUE));
                } else {
                    scriptLine = scriptLine.replaceAll("FJ_PAR_Cytof", (FALSE));
                }

                progress++;

                if (scriptLine.contains("FJ_FLIP_GRAPH")) {
                    // Entries are joined into quoted R strings, so [a:true, b:false] becomes
                    // "a:true","b:false"; an empty list gives "".
                    String parListStr = String.join("\",\"", controlParams);
                    scriptLine = scriptLine.replaceAll("FJ_FLIP_GRAPH", ("\"" + parListStr + "\""));
                    progress++;
                }

                if (scriptLine.contains("FJ_TRIM")) {
                    String parListStr = String.join("\",\"", batchParams);
                    scriptLine = scriptLine.replaceAll("FJ_TRIM", ("\"" + parListStr + "\""));
                    progress++;
                }
                // The timestamp replaces FJ_OVERLAY_PLOTS; progress ends each line at 50 whatever
                // the increments above added.
                scriptLine = scriptLine.replaceAll("FJ_OVERLAY_PLOTS", timer);
                progress++;
                progress = 50;
                // Each processed line is appended with a newline to scriptWriter, whose text
                // runCalc then writes to disk.
                scriptWriter.append(scriptLine).append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
            interrupted = true;
        }
        if (rTemplateReader != null) {
            try {
                rTemplateReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            interrupted = true;
        }

        progress = 70;
        return outFile;
    }

    /**
     * Replaces space, /, \, :, *, ?, double quote and | with underscores, so a b:c?.fcs becomes
     * a_b_c_.fcs.
     */
    public static String fixFileName(String fileName) {
        return fileName.replaceAll(" ", "_").replaceAll("/", "_").replaceAll("\\\\", "_").replaceAll("\\:", "_").replaceAll("\\*", "_").replaceAll("\\?", "_").replaceAll("\"", "_").replaceAll("\\|", "_");
    }

    public static void interrupt() {
        interrupted = true;
    }

    public static String getStatus() {
        return status;
    }

    /**
     * Reports completion as the yaDone flag rather than as a number.
     */
    public boolean getProgress() {
        return yaDone;
    }

    public int getProgressMax() {
        return progressMax;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

}
