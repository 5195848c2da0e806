package testkit;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.Sample;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Test helpers: samples written as CSV and opened in the stand-in host, and dialogs answered. */
public final class TestHost {

    private TestHost() {
    }

    /** Writes the CSV (header line, then rows) and opens it as a sample in a new workspace. */
    public static Sample openSample(File dir, String name, String header, List<double[]> rows) throws IOException {
        File f = new File(dir, name);
        StringBuilder sb = new StringBuilder(header).append('\n');
        for (double[] r : rows) {
            for (int i = 0; i < r.length; i++) {
                sb.append(i == 0 ? "" : ",").append(r[i]);
            }
            sb.append('\n');
        }
        Files.writeString(f.toPath(), sb.toString());
        Workspace ws = FJApplication.getInstance().newWorkspace();
        return ws.getSampleMgr().addSampleFromFile(f);
    }

    /** n rows around the centre, each value with Gaussian spread sd. */
    public static List<double[]> cluster(Random rnd, int n, double sd, double... centre) {
        List<double[]> rows = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            double[] r = new double[centre.length];
            for (int i = 0; i < centre.length; i++) {
                r[i] = centre[i] + sd * rnd.nextGaussian();
            }
            rows.add(r);
        }
        return rows;
    }

    /**
     * Waits (on another thread) for the next modal dialog to show (one not showing yet now), runs
     * the action on it on the Swing thread, and returns a reference that holds the dialog once it
     * was seen.
     */
    public static AtomicReference<JDialog> onNextDialog(Consumer<JDialog> action) {
        List<Window> before = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                before.add(w);
            }
        }
        return onDialog(d -> d.isModal() && !before.contains(d), 60_000, "dialog-driver", action);
    }

    /**
     * Waits (on another thread, up to timeoutMillis) for a showing dialog the test accepts, runs the
     * action on it on the Swing thread, and returns a reference that holds the dialog once seen.
     */
    public static AtomicReference<JDialog> onDialog(Predicate<JDialog> which, long timeoutMillis, String threadName,
            Consumer<JDialog> action) {
        AtomicReference<JDialog> seen = new AtomicReference<>();
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + timeoutMillis;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && which.test((JDialog) w)) {
                        JDialog d = (JDialog) w;
                        seen.set(d);
                        try {
                            Thread.sleep(300);
                            SwingUtilities.invokeAndWait(() -> action.accept(d));
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
        return seen;
    }

    /** Answers an option pane dialog with the option (e.g. JOptionPane.OK_OPTION). */
    public static void answer(JDialog d, int option) {
        JOptionPane pane = find(d, JOptionPane.class);
        pane.setValue(option);
    }

    /** Clicks the button with that text. */
    public static void click(Container c, String text) {
        for (AbstractButton b : findAll(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                b.doClick();
                return;
            }
        }
        throw new AssertionError("No button " + text);
    }

    public static <T> T find(Container c, Class<T> type) {
        List<T> all = findAll(c, type);
        if (all.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " in " + c);
        }
        return all.get(0);
    }

    public static <T> List<T> findAll(Container c, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            }
            if (child instanceof Container) {
                result.addAll(findAll((Container) child, type));
            }
        }
        return result;
    }
}
