package com.selnolia.auto_adjust_gates;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class AutoAdjustLog {
    /** Create/append a log file
     *
     * @param aFileName Name of log file
     * @param outputFolder Output folder for log file
     * @param text Text for log file
     */
    public static void saveLogFile(String aFileName, String outputFolder, String text) {
        // The empty first element leaves just outputFolder. A relative folder resolves against the
        // working directory.
        Path outPath = Paths.get("", outputFolder);
        String fullFilePath = outPath.resolve(aFileName).toString();
        File file = new File(fullFilePath);
        try {
            // createNewFile returns false if the file exists. It throws if the folder is missing,
            // and that is caught below.
            boolean isNewFile = file.createNewFile(); // if it doesn't exist yet, create new file
            boolean append = true; // default to appending
            if (!isNewFile) {
                // it already existed, so check to see if it's too long
                double fileMB = (double) file.length() / 1e6;
                if (fileMB >= AutoAdjustGatesModel.MAX_LOG_SIZE_MB) {
                    // if the file is too long, overwrite it
                    append = false;
                }
            }
            FileWriter fWriter = new FileWriter(fullFilePath, append);
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
            fWriter.append("\nAlligater Java Library, New Log: " + timeStamp + "\n" + text);
            fWriter.flush();
            fWriter.close();
        } catch (Exception e) {
            System.out.println("Cannot create log file at: " + fullFilePath + "\nException message:\n" + e.getMessage());
            e.printStackTrace();
        }
    }
}
