package com.fensaza.plugin.graphs.violin;

import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.fensaza.engine.utility.RFlowCalculator;

import java.io.File;
import java.io.IOException;

/**
 * The plug-ins' calculator base: platform checks, quoting and R path cleaning for the command lines
 * and scripts they build, and the choice between Rscript and R CMD BATCH for running a script.
 */
public class CMLFlowCalculator extends RFlowCalculator {

    private boolean rScriptMode = false;

    public static boolean isUNIX() {
        return EngineManager.isLinux() || EngineManager.isMac();
    }

    public static boolean isWindows() {
        return EngineManager.isWindows();
    }

    public static String wrapQuotes(String value) {
        return "\"" + value + "\"";
    }

    /** A path as it must stand inside an R string: Windows backslashes are doubled. */
    public static String windowsRPathCleanIn(String path) {
        return isWindows() ? path.replace("\\", "\\\\") : path;
    }

    /** A path R can read on every platform: Windows backslashes become slashes. */
    public static String windowsRPathCleanOut(String path) {
        return isWindows() ? path.replace("\\", "/") : path;
    }

    /** True runs scripts with Rscript, false with R CMD BATCH. */
    public void runRScriptMode(boolean useRscript) {
        rScriptMode = useRscript;
    }

    @Override
    protected void executeRBatch(String name) {
        if (rScriptMode) {
            super.executeRBatch(name);
            return;
        }
        String rscript = EngineManager.getInstance().getRPath();
        File rDir = rscript.isEmpty() ? null : new File(rscript).getAbsoluteFile().getParentFile();
        String r = rDir == null ? "R" : new File(rDir, isWindows() ? "R.exe" : "R").getAbsolutePath();
        File dir = fScriptFile.getAbsoluteFile().getParentFile();
        fROutFile = new File(dir, fScriptFile.getName().replaceAll("\\.R$", "") + ".Rout");
        try {
            new ProcessBuilder(r, "CMD", "BATCH", "--vanilla", fScriptFile.getAbsolutePath(), fROutFile.getAbsolutePath())
                    .directory(dir).inheritIO().start().waitFor();
        } catch (IOException e) {
            System.out.println("Could not run R (" + r + "): " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
