package testkit;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Answers a modal dialog picked by its title, for runs that show more than one dialog in turn
 * (options first, then a message): each watcher waits for its own dialog.
 */
public final class TitledDialogs {

    private TitledDialogs() {
    }

    /**
     * Waits (on another thread) for a showing modal dialog whose title starts with the prefix, runs
     * the action on it on the Swing thread, and returns a reference that holds the dialog once seen.
     */
    public static AtomicReference<JDialog> onDialog(String titlePrefix, Consumer<JDialog> action) {
        AtomicReference<JDialog> seen = new AtomicReference<>();
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 120_000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()
                            && String.valueOf(((JDialog) w).getTitle()).startsWith(titlePrefix)) {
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
        }, "dialog-driver " + titlePrefix);
        t.setDaemon(true);
        t.start();
        return seen;
    }
}
