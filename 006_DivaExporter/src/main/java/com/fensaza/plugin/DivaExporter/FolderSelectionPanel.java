/*
 * Builds a titled, bordered panel that shows a file path in a one-line text area, with an icon
 * button to its right. The panel does not react to the button itself: the owner adds a listener to
 * the button and reads the text area, which is why both fields are package-visible. All sizes come
 * from ImportDivaDialog.BORDER_PADDING (8) and TEXT_BOX_HEIGHT (65), so changing those constants
 * resizes this panel too.
 */
package com.fensaza.plugin.DivaExporter;

import com.zaldaza.lib.application.SApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

public class FolderSelectionPanel extends JPanel {

    /**
     * Package-private so ImportDivaDialog can attach its click handler here and read and write the
     * path in txtSelectFolder.
     */
    JButton btnSelectInputFile;
    JScrollPane scrollSelectInputFolder;
    JTextArea txtSelectFolder;

    /** Creates new FolderSelectionPanel */
    public FolderSelectionPanel(String aTitle) {

        int myBorderPadding = ImportDivaDialog.BORDER_PADDING;

        setLayout(new BorderLayout());

        Border rbBorder = BorderFactory.createLineBorder(Color.black);
        this.setBorder(
                BorderFactory.createTitledBorder(rbBorder, aTitle));

        btnSelectInputFile = new JButton();
        // With padding 8 and text box height 65, the button's preferred size is 30 wide by 57
        // high.
        btnSelectInputFile.setPreferredSize(
                new Dimension(30, ImportDivaDialog.TEXT_BOX_HEIGHT - myBorderPadding));
        btnSelectInputFile.setBorder(new EmptyBorder(myBorderPadding / 2, myBorderPadding,
                myBorderPadding, myBorderPadding / 2));
        btnSelectInputFile.setText("");

        ResizableIcon fileIcon = SApplication.getInstance().getIconUtil().makeOpenIcon();
        // The icon is sized from the button's preferred size: width 30 - 8 = 22 and height 65 - 8
        // * 5 = 25.
        fileIcon.setDimension(new Dimension((int) btnSelectInputFile.getPreferredSize().getWidth() - myBorderPadding, ImportDivaDialog.TEXT_BOX_HEIGHT - myBorderPadding * 5));
        btnSelectInputFile.setVerticalAlignment(SwingConstants.TOP);
        btnSelectInputFile.setIcon(fileIcon);

        scrollSelectInputFolder = new JScrollPane();
        scrollSelectInputFolder.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        // A zero-sized horizontal scrollbar takes up no room in the short row, so a long path is
        // clipped rather than pushing a scrollbar into view.
        scrollSelectInputFolder.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));

        txtSelectFolder = new JTextArea();
        txtSelectFolder.setOpaque(true);
        // ImportDivaDialog.onImport passes this text to the model as the file name, so if no file
        // was picked or auto-detected, this placeholder is what gets passed.
        txtSelectFolder.setText("Select Folder...");
        scrollSelectInputFolder.setViewportView(txtSelectFolder);

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout(myBorderPadding, myBorderPadding));
        centerPanel.add(btnSelectInputFile, BorderLayout.EAST);
        centerPanel.add(scrollSelectInputFolder, BorderLayout.CENTER);
        this.add(centerPanel, BorderLayout.CENTER);

        // Padding panels around the centre content
        JPanel panel11 = new JPanel();
        // Each of the four padding panels is 8 by 8 pixels and fills one BorderLayout edge, so the
        // centre content sits inside an even margin.
        panel11.setPreferredSize(new Dimension(myBorderPadding, myBorderPadding));
        this.add(panel11, BorderLayout.SOUTH);

        JPanel panel12 = new JPanel();
        panel12.setPreferredSize(new Dimension(myBorderPadding, myBorderPadding));
        this.add(panel12, BorderLayout.NORTH);

        JPanel panel13 = new JPanel();
        panel13.setPreferredSize(new Dimension(myBorderPadding, myBorderPadding));
        this.add(panel13, BorderLayout.WEST);

        JPanel panel14 = new JPanel();
        panel14.setPreferredSize(new Dimension(myBorderPadding, myBorderPadding));
        this.add(panel14, BorderLayout.EAST);

    }

}
