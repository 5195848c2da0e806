/*
 * Runs a command with stderr merged into stdout, echoing each output line with the name as prefix
 * on a separate thread.
 */
package com.zaldaza.fensaza.engine.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Stand-in for the host program FensaZa: runs a command line and echoes its output to the log. */
public class FJCommandLineExecuter {

    private final String name;
    /**
     * Stays -1 unless a run waited for the process to end.
     */
    private int exitCode = -1;

    public FJCommandLineExecuter(String name) {
        this.name = name;
    }

    /** Runs the command (arguments are trimmed); when wait is set, returns after it ends. */
    public boolean executeFensaZaCommandLine(String[] command, boolean wait) {
        String[] cmd = new String[command.length];
        for (int i = 0; i < command.length; i++) {
            cmd[i] = command[i].trim();
        }
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Thread drain = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        System.out.println("[" + name + "] " + line);
                    }
                } catch (IOException e) {
                    System.out.println("[" + name + "] " + e);
                }
            });
            drain.start();
            if (wait) {
                exitCode = p.waitFor();
                drain.join();
            }
            return true;
        } catch (IOException e) {
            System.out.println("[" + name + "] could not start: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public int getExitCode() {
        return exitCode;
    }
}
