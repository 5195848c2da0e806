package com.zaldaza.fensaza.application.leditor;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.lib.xml.SElement;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Stand-in for the host program FensaZa: the layout editor of a workspace. */
public class LEditor {

    private final Workspace workspace;
    private final List<Layout> layouts = new ArrayList<>();
    private Layout current;
    private SElement loaded = new SElement("LayoutEditor");

    public LEditor(Workspace workspace) {
        this.workspace = workspace;
    }

    /** Starts a new layout and makes it the current one. */
    public Layout doNewTemplate() {
        current = new Layout();
        layouts.add(current);
        workspace.inval();
        return current;
    }

    public Layout getCurrentLayout() {
        return current;
    }

    public List<Layout> getLayouts() {
        return new ArrayList<>(layouts);
    }

    /** Puts the image on the current layout at the position. */
    public void addImageUrl(Point where, URL image) {
        if (current == null) {
            doNewTemplate();
        }
        current.getImages().put(image, where);
        System.out.println("Layout " + current.getName() + ": image " + image + " at " + where.x + "," + where.y);
    }

    /**
     * The layouts as XML: those read from the workspace file as they were, then this session's
     * (Layout elements with a name, holding Image elements).
     */
    public SElement getElement() {
        SElement e = loaded.copy();
        for (Layout l : layouts) {
            SElement le = new SElement("Layout");
            le.setString("name", l.getName());
            for (var img : l.getImages().entrySet()) {
                SElement ie = new SElement("Image");
                ie.setString("url", img.getKey().toString());
                ie.setInt("x", img.getValue().x);
                ie.setInt("y", img.getValue().y);
                le.addContent(ie);
            }
            e.addContent(le);
        }
        return e;
    }

    public void setElement(SElement element) {
        loaded = element.copy();
    }

    /** Shows the current layout in a window. */
    public void show() {
        if (current == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        Layout layout = current;
        SwingUtilities.invokeLater(() -> {
            JLayeredPane page = new JLayeredPane();
            int w = 400, h = 300;
            for (var e : layout.getImages().entrySet()) {
                ImageIcon icon = new ImageIcon(e.getKey());
                JLabel l = new JLabel(icon);
                l.setBounds(e.getValue().x, e.getValue().y, icon.getIconWidth(), icon.getIconHeight());
                page.add(l);
                w = Math.max(w, e.getValue().x + icon.getIconWidth());
                h = Math.max(h, e.getValue().y + icon.getIconHeight());
            }
            page.setPreferredSize(new java.awt.Dimension(w, h));
            JFrame f = new JFrame("Layout: " + layout.getName());
            f.add(new JScrollPane(page));
            f.setSize(Math.min(w + 30, 1000), Math.min(h + 50, 800));
            f.setVisible(true);
        });
    }
}
