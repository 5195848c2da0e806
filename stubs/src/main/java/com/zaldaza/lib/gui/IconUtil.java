package com.zaldaza.lib.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import org.pushingpixels.flamingo.api.common.icon.ResizableIcon;

/** Stand-in for the host program FensaZa: IconUtil, icon drawing and icon-to-image conversions. */
public class IconUtil {

    /** Paints the icon, at its own size, into a new transparent image. */
    public static Image iconToImage(Icon icon) {
        BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()),
                Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(null, g, 0, 0);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** Paints the icon scaled to width x height into a new transparent image. */
    public static Image resizableIconToImage(Icon icon, int width, int height) {
        Image source = iconToImage(icon);
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, image.getWidth(), image.getHeight(), null);
        } finally {
            g.dispose();
        }
        return image;
    }

    /** A new "open" icon: a folder outline, 16 x 16 until resized with setDimension. */
    public ResizableIcon makeOpenIcon() {
        return new FolderIcon();
    }

    /** A plain folder drawing that fills whatever size it is given. */
    private static final class FolderIcon implements ResizableIcon {

        private int fWidth = 16;
        private int fHeight = 16;

        @Override
        public void setDimension(Dimension size) {
            fWidth = Math.max(1, size.width);
            fHeight = Math.max(1, size.height);
        }

        @Override
        public int getIconWidth() {
            return fWidth;
        }

        @Override
        public int getIconHeight() {
            return fHeight;
        }

        @Override
        public void paintIcon(Component c, Graphics graphics, int x, int y) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.translate(x, y);
                // The folder keeps a 4:3 shape, centred in the icon's area.
                double side = Math.min(fWidth, fHeight * 4.0 / 3.0);
                double w = side - 1;
                double h = side * 3.0 / 4.0 - 1;
                double left = (fWidth - w) / 2.0;
                double top = (fHeight - h) / 2.0;
                double tab = h * 0.2;
                Path2D folder = new Path2D.Double();
                folder.moveTo(left, top + tab);
                folder.lineTo(left, top + h);
                folder.lineTo(left + w, top + h);
                folder.lineTo(left + w, top + tab);
                folder.lineTo(left + w * 0.45, top + tab);
                folder.lineTo(left + w * 0.35, top);
                folder.lineTo(left, top);
                folder.closePath();
                g.setColor(new Color(0xF2C94C));
                g.fill(folder);
                g.setColor(new Color(0x8A6D1F));
                g.setStroke(new BasicStroke(1f));
                g.draw(folder);
            } finally {
                g.dispose();
            }
        }
    }
}
