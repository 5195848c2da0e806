package com.fensaza.plugin.mnncpp.logic;

import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.fensaza.engine.utility.RFlowCalculator;

/**
 * The MNN plug-in's calculator: tells which platform's executable and launcher to use, and (from
 * RFlowCalculator) turns the merged MNN result CSV into one row per event of the sample with
 * generateDerivedParameterCSVFile.
 */
public class MNNCPPFlowCalc extends RFlowCalculator {

    /**
     * True on macOS and Linux, where MNN.sh runs the executable; isWindows picks the Windows
     * executable instead.
     */
    public static boolean isUNIX() {
        return EngineManager.isLinux() || EngineManager.isMac();
    }

    public static boolean isWindows() {
        return EngineManager.isWindows();
    }
}
