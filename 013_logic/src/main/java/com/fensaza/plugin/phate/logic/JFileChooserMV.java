package com.fensaza.plugin.phate.logic;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Folder chooser shown inside an option pane: it has no buttons of its own, the pane's OK and
 * Cancel confirm or drop the choice.
 */
public class JFileChooserMV extends JFileChooser {

	public JFileChooserMV() {
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		setControlButtonsAreShown(false);
	}

	/**
	 * The folder clicked in the list, or the folder shown when none was clicked.
	 */
	public File getSelection() {
		File selected = getSelectedFile();
		return selected != null ? selected : getCurrentDirectory();
	}
}
