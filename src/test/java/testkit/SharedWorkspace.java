package testkit;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Sample;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Test helpers: several samples in one workspace, and dialogs that work on after a click. */
public final class SharedWorkspace {

    private SharedWorkspace() {
    }

    /** Writes the CSV (header line, then rows) and opens it as a sample in the given workspace. */
    public static Sample openSample(Workspace ws, File dir, String name, String header, List<double[]> rows)
            throws IOException {
        File f = new File(dir, name);
        StringBuilder sb = new StringBuilder(header).append('\n');
        for (double[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                sb.append(i == 0 ? "" : ",").append(r[i]);
            }
            sb.append('\n');
        }
        Files.writeString(f.toPath(), sb.toString());
        return ws.getSampleMgr().addSampleFromFile(f);
    }

    /**
     * Waits (on another thread) until a label of the showing modal dialog has a text that passes
     * the test, keeps that text, and closes the dialog (at the latest after the timeout). Returns
     * the text once it was seen.
     */
    public static AtomicReference<String> closeDialogWhenLabel(Predicate<String> test, long timeoutMillis) {
        AtomicReference<String> seen = new AtomicReference<>();
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (System.currentTimeMillis() < end && seen.get() == null) {
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                                for (JLabel l : TestHost.findAll((JDialog) w, JLabel.class)) {
                                    if (l.getText() != null && test.test(l.getText())) {
                                        seen.set(l.getText());
                                        w.dispose();
                                        return;
                                    }
                                }
                            }
                        }
                    });
                    Thread.sleep(200);
                } catch (Exception e) {
                    return;
                }
            }
            if (seen.get() != null) {
                return;
            }
            // never stay open past the timeout: the run then fails on what it did not do
            SwingUtilities.invokeLater(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                        w.dispose();
                    }
                }
            });
        }, "dialog-closer");
        t.setDaemon(true);
        t.start();
        return seen;
    }

    /**
     * Waits (on another thread) for a showing dialog with that title and runs the action on it on
     * the Swing thread; for dialogs opened from another dialog, which stays showing meanwhile.
     */
    public static AtomicReference<JDialog> onDialogTitled(String title, Consumer<JDialog> action) {
        return TestHost.onDialog(d -> title.equals(d.getTitle()), 60_000, "dialog-driver-" + title, d -> {
            try {
                action.accept(d);
            } catch (RuntimeException | Error e) {
                // a failed action must not leave the modal dialog open
                e.printStackTrace();
                d.dispose();
            }
        });
    }
}
