/*
 * Exposes ElastiGateModel_FJPlugin to the host as a population plugin: it reports name, version,
 * icon and export type, nests the model's settings inside its own SElement, and opens the settings
 * dialog. promptForOptions creates the model only when none exists, so settings restored by
 * setElement or chosen in an earlier dialog are reused.
 */
package com.fensaza.plugin.elastigate;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.lib.FJPluginHelper;
import com.zaldaza.lib.core.ExportFileTypes;
import com.zaldaza.lib.core.ExternalAlgorithmResults;
import com.zaldaza.lib.core.PopulationPluginInterface;
import com.zaldaza.lib.xml.SElement;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** FensaZa population plugin entry point; options are edited through the Elastigate dialog. */
public class Elastigate implements PopulationPluginInterface {
	private static final String gVersion = "1.2R";
	private static final String gName = "Elastigate";
	private ExportFileTypes fileType = ExportFileTypes.CSV_SCALE;

	private static Icon myIcon  = null;

	private ElastiGateModel_FJPlugin options;

	public Elastigate() {}

	public String getName() { return gName; }

	public ExportFileTypes useExportFileType() { return fileType; }

	public String getVersion() {return gVersion; }

	public SElement getElement(){
		SElement result = new SElement(this.getClass().getName());
		// Without a model the element has no child, and setElement then leaves a default model.
		if (options != null){
			result.addContent(options.getElement());
		}
		return result;
	}

	public void setElement(SElement element){
		// A fresh model is created every time, so values kept only in memory, such as the
		// workspace, are dropped.
		options = new ElastiGateModel_FJPlugin();
		SElement modelElem = element.getChild(ElastiGateModel_FJPlugin.class.getSimpleName());
		if (modelElem != null){
			options.setElement(modelElem);
		}
	}

	public Icon getIcon(){
		// The icon is cached in a static field shared by all instances; a missing resource returns
		// null and is looked up again on the next call.
		if (myIcon == null) {
			URL url = this.getClass().getClassLoader().getResource("images/Icon.png");
			if (url != null) {
				myIcon = new ImageIcon(url);
			}
		}
		return myIcon;
	}

	public boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames){
		Workspace ws = FJPluginHelper.getSample(fcmlQueryElement).getWorkspace();
		if (options == null){
			options = new ElastiGateModel_FJPlugin();
		}
		// The workspace comes from the sample named in the query element and is refreshed on every
		// prompt.
		options.setWorkspace(ws);

		ElastiGateDialog.showMainDialog(options);

		return true;
	}

	public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder){
		return new ExternalAlgorithmResults();
	}

	public List<String> getParameters(){
		return new ArrayList<String>();
	}

}
