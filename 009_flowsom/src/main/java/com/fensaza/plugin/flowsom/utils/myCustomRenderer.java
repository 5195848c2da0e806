package com.fensaza.plugin.flowsom.utils;

import com.fensaza.plugin.premessa.utils.CustomColorPreviewUtils;
import com.zaldaza.lib.gui.IconUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders a palette combo box with the combo's own renderer and puts the palette's background
 * preview, scaled to the row height, in front of each name. Names without a preview image are
 * shown as text only.
 */
public class myCustomRenderer implements ListCellRenderer<Object> {

	private static final int previewSize = 16;

	private final ListCellRenderer<Object> fRenderer;
	private final CustomColorPreviewUtils fPreviews = new CustomColorPreviewUtils();

	@SuppressWarnings("unchecked")
	public myCustomRenderer(ListCellRenderer<?> renderer) {
		fRenderer = (ListCellRenderer<Object>) renderer;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component c = fRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (c instanceof JLabel) {
			Icon icon = null;
			if (value != null) {
				Icon preview = fPreviews.getAnIcon(value.toString(), true);
				// A missing image gives an empty icon, which is left out.
				if (preview.getIconWidth() > 0 && preview.getIconHeight() > 0)
					icon = new ImageIcon(IconUtil.resizableIconToImage(preview, previewSize, previewSize));
			}
			((JLabel) c).setIcon(icon);
		}
		return c;
	}
}
