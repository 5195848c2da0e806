package com.fensaza.plugin.graphs.violin;

import java.awt.Color;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Shows what the program writes to System.out and System.err in a text component, in a colour per
 * stream, keeping at most the set number of lines. Each stream is also copied to the PrintStream
 * given with it, when there is one.
 */
public class MessageConsole {

    private final JTextComponent textComponent;
    private final Document document;
    private int maxLines = 0;

    public MessageConsole(JTextComponent textComponent) {
        this.textComponent = textComponent;
        this.document = textComponent.getDocument();
        textComponent.setEditable(false);
    }

    public void redirectOut(Color color, PrintStream copy) {
        System.setOut(new PrintStream(new ConsoleStream(color, copy), true));
    }

    public void redirectErr(Color color, PrintStream copy) {
        System.setErr(new PrintStream(new ConsoleStream(color, copy), true));
    }

    /** The most lines kept; older lines are dropped. 0 keeps all. */
    public void setMessageLines(int lines) {
        this.maxLines = lines;
    }

    private void append(String text, Color color) {
        try {
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            if (color != null) {
                StyleConstants.setForeground(attributes, color);
            }
            document.insertString(document.getLength(), text, attributes);
            textComponent.setCaretPosition(document.getLength());
            Element root = document.getDefaultRootElement();
            while (maxLines > 0 && root.getElementCount() > maxLines + 1) {
                document.remove(0, root.getElement(0).getEndOffset());
            }
        } catch (BadLocationException e) {
            // the document changed under us; the text is dropped
        }
    }

    private final class ConsoleStream extends OutputStream {
        private final Color color;
        private final PrintStream copy;
        private final StringBuilder buffer = new StringBuilder();

        ConsoleStream(Color color, PrintStream copy) {
            this.color = color;
            this.copy = copy;
        }

        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            if (copy != null) {
                copy.write(b, off, len);
            }
            buffer.append(new String(b, off, len, StandardCharsets.UTF_8));
        }

        @Override
        public synchronized void flush() {
            if (buffer.length() == 0) {
                return;
            }
            String text = buffer.toString();
            buffer.setLength(0);
            SwingUtilities.invokeLater(() -> append(text, color));
        }
    }
}
