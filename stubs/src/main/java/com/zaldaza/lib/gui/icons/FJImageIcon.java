package com.zaldaza.lib.gui.icons;

import java.awt.Image;

import javax.swing.ImageIcon;

/** Stand-in for the host program FensaZa: FJImageIcon, a plain ImageIcon. */
public class FJImageIcon extends ImageIcon {

    public FJImageIcon(Image image) {
        super(image);
    }
}
