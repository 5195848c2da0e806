/*
 * Connects the Diva import/export feature to the host as a population plugin. promptForOptions
 * keeps the chosen parameter names, creates a DivaTranslatorModel for the query's sample on first
 * use, and stores whatever model the main dialog returns. getElement and setElement save and
 * restore those names and the model's settings as nested SElements.
 */
package com.fensaza.plugin.DivaExporter;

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

/**
 * Population plugin that opens the Diva import/export dialog.
 */
public class DivaTranslator implements PopulationPluginInterface {
    private static final String gVersion = "2.0";
    private static final String gName = "DivaTranslator";

    private ExportFileTypes fileType = ExportFileTypes.CSV_SCALE;
    private List<String> parameterNames = new ArrayList<>();
    public final String ParametersElName = "Parameters";
    public final String nameElName = "name";
    private static Icon myIcon = null;
    private DivaTranslatorModel theModel;

    @Override
    public String getName() {
        return gName;
    }

    public ExportFileTypes useExportFileType() {
        return fileType;
    }

    @Override
    public String getVersion() {
        return gVersion;
    }

    @Override
    public SElement getElement() {
        // Layout: an element named after this class, then a Parameters child with one P per name
        // only when names exist, then the model's element when a model exists.
        SElement result = new SElement(getClass().getName());
        if (!this.parameterNames.isEmpty()) {
            SElement elem = new SElement(ParametersElName);
            result.addContent(elem);

            for (String pName : this.parameterNames) {
                SElement e = new SElement("P");
                e.setString(nameElName, pName);
                elem.addContent(e);
            }
        }

        if (this.theModel != null)
            result.addContent(this.theModel.getElement());

        return result;
    }

    @Override
    public void setElement(SElement element) {
        // Without a Parameters child nothing is restored, not even the model, so state saved with
        // no parameter names leaves the current names and model as they are.
        SElement params = element.getChild(ParametersElName);
        if (params == null) {
            return;
        }

        this.parameterNames.clear();
        for (SElement elem : params.getChildren()) {
            this.parameterNames.add(elem.getString(nameElName));
        }

        // The export model's element is tried first, and the import model's only if that is
        // absent; settings go only into a model that already exists, and no workspace is passed.
        SElement modelElem = element.getChild(DivaExportModel.getElementName());
        if (modelElem != null && this.theModel != null)
            this.theModel.setElement(modelElem, null);
        else if (modelElem == null) {
            modelElem = element.getChild(DivaImportModel.getElementName());
            if (modelElem != null && this.theModel != null)
                this.theModel.setElement(modelElem, null);
        }
    }

    public Icon getIcon() {
        if (myIcon == null) {
            // A missing resource yields null, and the lookup runs again on the next call.
            URL url = getClass().getClassLoader().getResource("images/Icon.png");
            if (url != null) {
                myIcon = new ImageIcon(url);
            }
        }
        return myIcon;
    }

    // this is the main (action) dialog for the Diva translator
    @Override
    public boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames) {
        // The caller's list itself is kept, not a copy.
        this.parameterNames = parameterNames;
        Workspace ws = FJPluginHelper.getSample(fcmlQueryElement).getWorkspace();
        if (this.theModel == null) {
            // Created only on the first prompt; later prompts reuse the stored model, which the
            // dialog may have swapped for an import or export model.
            this.theModel = new DivaTranslatorModel(ws, FJPluginHelper.getSample(fcmlQueryElement).getSampleID());
        }
        this.theModel = DivaTranslatorMainDialog.showMainDialog(ws, this.theModel);
        return true;
    }

    public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder) {
        return new ExternalAlgorithmResults();
    }

    public List<String> getParameters() {
        return this.parameterNames;
    }
}
