package com.zaldaza.lib.file;

import java.awt.Component;

import javax.swing.filechooser.FileFilter;

import com.zaldaza.lib.i18n.DictKey;

/** Stand-in for the host program FensaZa: FileChooserRequest, the settings for one file chooser dialog. */
public class FileChooserRequest {

    /** The dialog title. */
    public DictKey title;
    /** The text of the approve button; null keeps the chooser's own text. */
    public DictKey approveButton;
    /** The file filter to offer, or null for none. */
    public FileFilter filter;
    /** True for a save dialog, false for an open dialog. */
    public boolean saveFile;
    /** Only files may be chosen. */
    public boolean filesOnly;
    /** Only folders may be chosen. */
    public boolean directoriesOnly;
    /** More than one entry may be chosen. */
    public boolean multiple;
    /** Where the dialog starts, or null. */
    public FJFileRef startLocation;
    /** The file name first offered by a save dialog, or null. */
    public String defaultFilename;
    /** The component the dialog is shown over, or null. */
    public Component parentComponent;

    public DictKey getTitle() {
        return title;
    }

    public DictKey getApproveButton() {
        return approveButton;
    }
}
