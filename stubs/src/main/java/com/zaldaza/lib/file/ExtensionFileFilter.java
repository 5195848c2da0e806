/*
 * Extensions are stored lowercased without a leading dot, so ".CSV" and "csv" both accept "a.csv";
 * the description is looked up on each getDescription call.
 */
package com.zaldaza.lib.file;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import com.zaldaza.lib.i18n.DictKey;

/** Stand-in for the host program FensaZa: ExtensionFileFilter, a file chooser filter by extension. */
public class ExtensionFileFilter extends FileFilter {
    // Extensions match case-insensitively; folders are accepted only if asked, so they can be
    // browsed.

    private final DictKey fDescription;
    private final boolean fAcceptDirectories;
    private final String[] fExtensions;

    public ExtensionFileFilter(DictKey description, boolean acceptDirectories, String[] extensions) {
        fDescription = description;
        fAcceptDirectories = acceptDirectories;
        fExtensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            String extension = extensions[i].toLowerCase(Locale.ROOT);
            fExtensions[i] = extension.startsWith(".") ? extension.substring(1) : extension;
        }
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return fAcceptDirectories;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : fExtensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return fDescription.lookup();
    }
}
