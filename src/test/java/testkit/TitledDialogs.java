package testkit;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JDialog;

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
        return TestHost.onDialog(d -> d.isModal() && String.valueOf(d.getTitle()).startsWith(titlePrefix), 120_000,
                "dialog-driver " + titlePrefix, action);
    }
}
