/*
 * Provides static Swing helpers for building the plug-in's options dialog: HTML tooltip text,
 * clickable link labels, labelled combo boxes and ranged number fields placed with
 * GridBagConstraints, and parameter list selectors. The nested UniParameterSelector picks one of
 * two selector styles depending on whether the host's app name marks the seqgeq variant. Its
 * addParameterSelector must run before getParametersFromSelector, because both share its list
 * field and parameterNames. It can also remove a finished plug-in node from a population node
 * after a two-second wait.
 */
package com.fensaza.plugin.mnncpp.logic;

import com.fensaza.lib.parameters.ParameterSelectionPanel;
import com.fensaza.lib.parameters.ParameterSetMgrInterface;
import com.zaldaza.fensaza.application.workspace.manager.FJApplication;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.nodes.PopNode;
import com.zaldaza.fensaza.core.nodes.templating.ExternalPopNode;
import com.zaldaza.fensaza.engine.EngineManager;
import com.zaldaza.lib.PluginHelper;
import com.zaldaza.lib.gui.GuiFactory;
import com.zaldaza.lib.gui.HBox;
import com.zaldaza.lib.gui.numberfields.IntlFormatter;
import com.zaldaza.lib.gui.numberfields.RangedDoubleTextField;
import com.zaldaza.lib.gui.numberfields.RangedIntegerTextField;
import com.zaldaza.lib.gui.panels.FJLabel;
import com.zaldaza.lib.xml.SElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

public class UtilitiesIJT
{
	//constants/field sizes
	//GridBagSizing of parameter selectors boxes
	public static final int labelW = 400, labelH = 25;
	public static final int parSelPaneH = 300, parSelPaneW = 400;

	//GridBagSizing for FensaZa host box sizes
	public static final int fixedComboH = 25, fixedComboW = 120;
	public static final int fixedFieldH = 25;
	public static final int fixedToolTipW = 300;

	//tooltip prefix and suffix strings
	public static final String htmlTooltipPref = "<html><p width=\"300\">";
	public static final String htmlTooltipSuff = "</p></html>";

	//Windows vs MacOS
	public static boolean isWindows()
	{
		if (EngineManager.isWindows())
			return true;
		return false;
	}

	public static boolean isSeqGeq()
	{
		// Each link of the chain is checked for null before lowercasing, so a missing application
		// or name gives false instead of throwing; the match is a case-insensitive substring test.
		if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null
				&& FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq"))
		{
			return true;
		}
		return false;
	}

	//HTML paragraph builder
	public static String makeHTMPar(String t, int w, int s, String a, boolean bold)
	{
		// Builds the opening tag from width w in pixels, font size s and alignment a, then
		// optionally puts t inside bold tags before closing; for example ("Hi", 100, 9, "left",
		// false) wraps Hi in a 100px, 9px paragraph.
		String ret = "<html><p style=\"width: " + w + "px;\" style=\"font-size:" + s + "px\" text-align:\"" + a + "\">";
		if (bold)
		{
			ret += "<b>";
		}
		ret += t;
		if (bold)
		{
			ret += "</b>";
		}
		ret += "</p></html>";
		return ret;
	}

	public static FJLabel makeCLink(String html, FJLabel wrapper)
	{
		String htmlShort = html.replace("https://", "").replace("http://", "").replace("mailto:", "");
		FJLabel CLink = new FJLabel(htmlShort);
		CLink.setForeground(Color.BLUE.darker());
		CLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		CLink.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					// A string that fails to parse as a URI or cannot be opened only prints a
					// stack trace, and the label stays as it is.
					Desktop.getDesktop().browse(new URI(html));
				}
				catch (IOException | URISyntaxException e1)
				{
					e1.printStackTrace();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				// Hovering swaps in an HTML anchor so the label looks like a link, and mouseExited
				// restores the plain short text.
				CLink.setText("<html><a href='" + html + "'>" + htmlShort + "</a></html>");
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				CLink.setText(htmlShort);
			}
		});
		return CLink;
	}

	public static void chromeBeeZee(URL yoURL)
	{
		// Any non-Windows system takes this route, where /usr/bin/open -a launches the application
		// at the fixed path with the URL; on Windows, cmd /c start hands the URL over instead.
		// Neither branch waits for the process, and a launch failure only prints a stack trace.
		if (!isWindows()) // Mac
		{
			Runtime rt = Runtime.getRuntime();
			String[] cmd = { "/usr/bin/open", "-a", "/Applications/Google Chrome.app", yoURL.toString() };
			try
			{
				rt.exec(cmd);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else // Win
		{
			try
			{
				java.lang.Runtime.getRuntime().exec(new String[] { "cmd", "/c", "start chrome " + yoURL.toString() });
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static GridBagConstraints addGBC(int currGY, int horizonal, int width, double x, double y, int align)
	{
		// Sets only the grid position, column span, fill and weights; the align argument becomes
		// fill, and anchor, insets and grid height keep the GridBagConstraints defaults.
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = horizonal;
		gbc.gridy = currGY;
		gbc.gridwidth = width;

		gbc.fill = align;

		gbc.weightx = x;
		gbc.weighty = y;

		return gbc;
	}

	public static String FJParSetter(JList parList, String parVar)
	{
		// Each selected entry overwrites parVar, so the result is the last selected name with any
		// ' :: ' suffix cut off; for example 'CD4 :: helper' gives 'CD4'. With nothing selected,
		// parVar comes back unchanged.
		for (Object obj : parList.getSelectedValuesList())
		{
			String parName = "" + obj;
			int parDescIndex = parName.indexOf(" :: ");
			if (parDescIndex > 0)
			{
				parName = parName.substring(0, parDescIndex);
			}
			parVar = parName;
		}
		return parVar;
	}

	public static JPanel universalStdParamSelector(SElement el, ListModel model, JList FJParNamList,
			List<String> parameterNames, int width, int height)
	{
		// create the GUI elements if using FJ
		JPanel parPane = null;
		// The cast requires a DefaultListModel, and names are appended after any existing entries,
		// so calling twice with one model lists them twice.
		for (Object param : parameterNames)
		{
			((DefaultListModel)model).addElement(param);
		}

		// Mode 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, which allows any set of names;
		// the list sits in a 350 by 150 pixel scroll pane.
		FJParNamList.setSelectionMode(2);
		JScrollPane FJpane = new JScrollPane(FJParNamList);
		GuiFactory.setSizes(FJpane, new Dimension(350, 150));
		FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
		parPane = new JPanel();
		parPane.add(FJpane);

		return parPane;
	}
	public static JPanel universalSingleParamSelector(SElement el, ListModel model, JList FJParNamList,
			List<String> parameterNames, int Width)
	{
		// create the GUI elements if using FJ
		JPanel parPane = null;
		for (Object param : parameterNames)
		{
			((DefaultListModel)model).addElement(param);
		}

		// Mode 0 is ListSelectionModel.SINGLE_SELECTION, so at most one name can be picked.
		FJParNamList.setSelectionMode(0);
		JScrollPane FJpane = new JScrollPane(FJParNamList);
		GuiFactory.setSizes(FJpane, new Dimension(300, 150));
		FJpane.setAlignmentX(Component.LEFT_ALIGNMENT);
		parPane = new JPanel();
		parPane.add(FJpane);

		return parPane;
	}

	public static JComboBox<String> fjSeListBox(JPanel home, int curGy, String[] stArrayList, String label,
			String toolTip, int horizontal)
	{
		FJLabel fjLabel = new FJLabel(label);
		JComboBox<String> fjSeListBox = new JComboBox<>(stArrayList);
		// stArrayList must be non-empty, because JComboBox throws IllegalArgumentException when
		// index 0 is selected on an empty model.
		fjSeListBox.setSelectedIndex(0);
		fjSeListBox.setToolTipText(UtilitiesIJT.makeHTMPar(toolTip, 100, 9, "left", false));
		fjLabel.setHorizontalAlignment(FJLabel.RIGHT);
		fjLabel.setSize(90, 25);
		GuiFactory.setSizes(fjLabel, new Dimension(100, 25));
		GuiFactory.setSizes(fjSeListBox, new Dimension(400, 25));
		// The label and box share one HBox at row curGy and column horizontal, spanning one column
		// with horizontal weight 0.3.
		home.add(new HBox(fjLabel, fjSeListBox), UtilitiesIJT.addGBC(curGy, horizontal, 1, .3, 0.0, GridBagConstraints.WEST));
		fjSeListBox.addActionListener(fjSeListBox);
		return fjSeListBox;
	}

	public static RangedIntegerTextField fjIntFieldBox(JPanel home, int curGy, String fieldText, String fieldToolTip,
			int min, int max)
	{
		FJLabel FJLabel1 = new FJLabel(fieldText);
		// The field accepts integers from min to max; unlike the double variant it always goes in
		// column 1 spanning two columns, and it gets no starting value.
		RangedIntegerTextField fjFieldBox = new RangedIntegerTextField(min, max);
		fjFieldBox.setToolTipText(UtilitiesIJT.makeHTMPar(fieldToolTip, 200, 9, "left", false));
		fjFieldBox.setHorizontalAlignment(FJLabel.RIGHT);
		fjFieldBox.setHorizontalAlignment(FJLabel.RIGHT);
		FJLabel1.setHorizontalAlignment(FJLabel.RIGHT);
		FJLabel1.setSize(90, fixedFieldH);
		GuiFactory.setSizes(FJLabel1, new Dimension(66, fixedFieldH));
		GuiFactory.setSizes(fjFieldBox, new Dimension(25 * 4, fixedFieldH));
		home.add(new HBox(FJLabel1, fjFieldBox), UtilitiesIJT.addGBC(curGy, 1, 2, .3, 0.0, GridBagConstraints.BOTH));
		return fjFieldBox;
	}

	public static RangedDoubleTextField fjDblFieldBox(JPanel home, int curGy, String fieldText, String fieldToolTip,
			double min, double max, double deFault, int horizontal)
	{
		FJLabel FJLabel1 = new FJLabel(fieldText);
		RangedDoubleTextField fjFieldBox = new RangedDoubleTextField(min, max, new IntlFormatter(4));
		fjFieldBox.setValue(deFault);
		fjFieldBox.setToolTipText(UtilitiesIJT.makeHTMPar(fieldToolTip, 200, 9, "left", false));
		fjFieldBox.setHorizontalAlignment(FJLabel.RIGHT);
		fjFieldBox.setHorizontalAlignment(FJLabel.RIGHT);
		GuiFactory.setSizes(FJLabel1, new Dimension(66, fixedFieldH));
		GuiFactory.setSizes(fjFieldBox, new Dimension(25 * 4, fixedFieldH));
		home.add(new HBox(FJLabel1, fjFieldBox), UtilitiesIJT.addGBC(curGy, horizontal, 1, .5, 0.0, GridBagConstraints.BOTH));
		return fjFieldBox;
	}

	/**
	 * Keeps the names to offer and the element used to find the host's parameter set manager; the
	 * list passed in is cleared by addSeqGeqParameterSelector and by getParametersFromSelector.
	 */
	public static class UniParameterSelector
	{
		SElement fcmlElement;
		List<String> parameterNames;

		public UniParameterSelector(SElement fcmlElement, List<String> parameterNames)
		{
			this.fcmlElement = fcmlElement;
			this.parameterNames = parameterNames;
		}
		public List<Object> addParameterSelector(List<Object> guiObjects)
		{
			if (isSeqGeq())
			{
				return addSeqGeqParameterSelector(guiObjects);
			}
			else
			{
				return addFensaZaParameterSelector(guiObjects);
			}
		}

		JList parameterSelectorFensaZa = null;
		public List<Object> addFensaZaParameterSelector(List<Object> guiObjects)
		{
			DefaultListModel dlm = new DefaultListModel();
			for (int i = 0; i < parameterNames.size(); i++)
			{
				dlm.add(i, parameterNames.get(i));
			}
			parameterSelectorFensaZa = new JList(dlm);
			JScrollPane scrollableList = new JScrollPane(parameterSelectorFensaZa);

			// change selection to all parameters
			int[] vals = new int[parameterSelectorFensaZa.getModel().getSize()];
			// Selects every index so that all parameters start selected; for example, three names
			// give {0, 1, 2}.
			for (int i = 0; i < vals.length; i++)
			{
				vals[i] = i;
			}
			parameterSelectorFensaZa.setSelectedIndices(vals);
			// Only the scroll pane goes into guiObjects, while the JList is read back later
			// through parameterSelectorFensaZa.
			guiObjects.add(scrollableList);
			return guiObjects;
		}

		public List<Object> addSeqGeqParameterSelector(List<Object> guiObjects)
		{
			// box to select parameters
			ParameterSetMgrInterface mgr = PluginHelper.getParameterSetMgr(fcmlElement);
			// Without a manager no panel is built, and null is returned instead of guiObjects.
			if (mgr == null)
			{
				System.out.println("Parameter manager interface is null");
				return null;
			}
			ParameterSelectionPanel pane = new ParameterSelectionPanel(mgr,
					ParameterSelectionPanel.eParameterSelectionMode.WithSetsAndParameters, true, false, false, true);

			Dimension dim = new Dimension(300, 300);
			pane.setMaximumSize(dim);
			pane.setMinimumSize(dim);
			pane.setPreferredSize(dim);
			// Preselects the given names, then clears parameterNames; getParametersSeqGeq later
			// reads the choice back from the panel.
			pane.setSelectedParameters(parameterNames);
			parameterNames.clear();
			guiObjects.add(pane);
			return guiObjects;
		}

		public List<String> getParametersFromSelector(List<Object> guiObjects)
		{
			// Clearing first makes the FensaZa branch rebuild the result on each call; the seqgeq
			// branch replaces the field with the panel's own list.
			parameterNames.clear();
			if (isSeqGeq())
			{
				return getParametersSeqGeq(guiObjects);
			}
			else
			{ // FensaZa
				// parameterSelectorFensaZa is set only by addFensaZaParameterSelector, so that must
				// run first or this throws NullPointerException.
				parameterSelectorFensaZa.getSelectedValuesList().forEach(params -> {
					if (params.toString().contains(":"))
					{
						// Keeps the text before the first colon, drops the character just ahead of
						// it, then trims; 'CD3 :: T cells' has its colon at index 4, so
						// substring(0, 3) gives 'CD3'.
						String newParam = params.toString().substring(0, params.toString().indexOf(":") - 1).trim();
						parameterNames.add(newParam);
						System.out.println("Z: " + newParam);
					}
					else
					{
						System.out.println("P: " + params);
						parameterNames.add(params.toString());
					}
				});
			}
			return parameterNames;
		}

		public List<String> getParametersSeqGeq(List<Object> guiObjects)
		{
			// Uses the first ParameterSelectionPanel in guiObjects, adds CellId when it is absent
			// and removes one SampleID entry, so [CD3, SampleID] becomes [CD3, CellId]. Returns
			// null when no such panel is present.
			for (Object object : guiObjects)
			{
				if (object instanceof ParameterSelectionPanel)
				{
					ParameterSelectionPanel pane = (ParameterSelectionPanel)object;
					parameterNames = pane.getParameterSelection();
					if (!parameterNames.contains("CellId"))
					{
						parameterNames.add("CellId");
					}
					if (parameterNames.contains("SampleID"))
					{
						parameterNames.remove("SampleID");
					}
					return parameterNames;
				}
			}
			return null;
		}

		public static boolean isSeqGeq()
		{
			if (FJApplication.getInstance() != null && FJApplication.getInstance().getAppName() != null
					&& FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq"))
			{
				return true;
			}
			return false;
		}

		public static void removePInode(PopNode selectedNode)
		{
			try
			{
				// Waits two seconds on the calling thread; an interrupt only prints a stack trace,
				// and the search still runs.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			// Takes the first child whose name contains MNN_CPP_ID_ and casts it to
			// ExternalPopNode; if there is no such child, Optional.get throws
			// NoSuchElementException and nothing is removed.
			ExternalPopNode pluginNode = (ExternalPopNode)selectedNode.getActualChildren().stream()
					.filter(appNode -> appNode.getName().contains("MNN_CPP_ID_")).findFirst().get();
			selectedNode.removeAnalysisNode(pluginNode);
		}

		/**
		 * Blocks for two seconds like the one-argument form, then removes from selectedNode the
		 * plug-in node whose results made the derived parameters p1 and p2, once the sample holds
		 * both. Nothing is removed while either parameter is missing.
		 */
		public static void removePInode(String p1, String p2, Sample sample, PopNode selectedNode)
		{
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (sample.getParameter(p1) == null || sample.getParameter(p2) == null)
			{
				return;
			}
			// Unlike the one-argument form, this matches by derived parameter names rather than
			// node name and ignores a missing match instead of throwing; only the first match is
			// removed.
			selectedNode.getActualChildren().stream()
					.filter(appNode -> appNode instanceof ExternalPopNode
							&& ((ExternalPopNode)appNode).getDerivedParameterNames().contains(p1)
							&& ((ExternalPopNode)appNode).getDerivedParameterNames().contains(p2))
					.findFirst().ifPresent(appNode -> selectedNode.removeAnalysisNode((ExternalPopNode)appNode));
		}

	}

}
