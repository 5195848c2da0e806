package com.zaldaza.fensaza.engine;

import com.zaldaza.fensaza.application.engine.ParameterRequest;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the host program FensaZa: the engine settings plug-ins read. The R path comes from
 * the setting fensaza.rPath (a Java system property or the FENSAZA_RPATH environment variable),
 * else the Rscript found on PATH; the R executable from fensaza.rExe (empty by default).
 */
public class EngineManager {

    private static final EngineManager INSTANCE = new EngineManager();

    public static EngineManager getInstance() {
        return INSTANCE;
    }

    private static String setting(String property, String env) {
        String v = System.getProperty(property);
        if (v == null) {
            v = System.getenv(env);
        }
        return v == null ? null : v.trim();
    }

    public String getRPath() {
        String v = setting("fensaza.rPath", "FENSAZA_RPATH");
        if (v != null) {
            return v;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File f = new File(dir, isWindows() ? "Rscript.exe" : "Rscript");
                if (f.canExecute()) {
                    return f.getAbsolutePath();
                }
            }
        }
        return "";
    }

    public String getRExe() {
        String v = setting("fensaza.rExe", "FENSAZA_REXE");
        return v == null ? "" : v;
    }

    private static String os() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return os().startsWith("windows");
    }

    public static boolean isWindows7() {
        return os().equals("windows 7");
    }

    public static boolean isMac() {
        return os().startsWith("mac");
    }

    public static boolean isLinux() {
        return os().startsWith("linux");
    }

    private final Engine engine = new Engine();

    /** The engine that serves event data to plug-ins. */
    public Engine getEngine() {
        return engine;
    }

    /** The host's calculation engine: parameter values of populations. */
    public static class Engine {

        /** The parameter's values for the first events of the population (at most the request's count). */
        public double[] getParameterData(ParameterRequest request) {
            double[] all = request.getParameter().getParameterData(request.getNode(), request.isChannel());
            int n = (int) Math.min(all.length, Math.max(0, request.getMaxEvents()));
            return Arrays.copyOf(all, n);
        }
    }
}
