/*
 * Shows a small dialog with two buttons that let the user pick import or export for a Diva setup,
 * and passes a model between the plugin and the import or export dialogs. showMainDialog builds
 * the dialog around the caller's model, shows it, and returns the model the instance holds
 * afterwards. Each button makes sure that model is of the matching kind, creating a fresh one for
 * the same sample if it is not, then opens ImportDivaDialog or ExportDivaDialog with it.
 */
package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.lib.gui.FJDialog;
import com.zaldaza.lib.gui.WorkspaceOwner;
import com.zaldaza.lib.gui.swing.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class DivaTranslatorMainDialog extends FJDialog implements WorkspaceOwner {

  private Workspace workspace;
  private DivaTranslatorModel theModel;
  private JPanel pnlChoose;
  private JButton btnChooseImport;
  private JButton btnChooseExport;

  private DivaTranslatorMainDialog(Workspace ws, DivaTranslatorModel inModel) {
    super(ws.getFrame(), true);
    this.workspace = ws;
    if (inModel != null)
      this.theModel = inModel;
    setTitle("Diva Import/Export");
    initialize();
    setResizable(true);
    setPreferredSize(new Dimension(270, 80));
    setMinimumSize(new Dimension(270, 80));
    pack();
    setLocationRelativeTo(getParent());
  }

  public static DivaTranslatorModel showMainDialog(Workspace ws, DivaTranslatorModel inModel) {
    DivaTranslatorMainDialog dialogInstance = new DivaTranslatorMainDialog(ws, inModel);
    dialogInstance.setVisible(true);
    // Read after setVisible returns, so when the dialog blocks until it is closed, the caller
    // receives any import or export model the buttons switched to.
    return dialogInstance.theModel;
  }

  @Override
  public Workspace getWorkspace() {
    return this.workspace;
  }

  private void initialize() {
    JPanel content = (JPanel) this.getContentPane();
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

    this.btnChooseImport = new JButton("Import from Diva");
    this.btnChooseImport.addActionListener(e -> onBtnChooseImportClicked());
    this.btnChooseExport = new JButton("Export to Diva");
    this.btnChooseExport.addActionListener(e -> onBtnChooseExportClicked());

    this.pnlChoose = new JPanel();
    this.pnlChoose.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    this.pnlChoose.setBorder(BorderFactory.createTitledBorder(
      BorderFactory.createLineBorder(Color.black), ""));
    this.pnlChoose.add(this.btnChooseImport);
    this.pnlChoose.add(this.btnChooseExport);

    // Create Main box that holds the button panel
    Box mainBox = SwingUtil.hbox(this.pnlChoose);

    SwingUtil.setAlignmentXLeft(mainBox);
    content.add(mainBox);
  }

  private void onBtnChooseImportClicked() {
    // load a model with default values if theModel is not an import model
    if (!(this.theModel instanceof DivaImportModel)) {
      this.theModel = new DivaImportModel(this.workspace, theModel.getSampleID(), new ArrayList<>());
    }
    DivaImportModel modelToUse = (DivaImportModel) this.theModel;
    ImportDivaDialog.showImportDialog(this.workspace, modelToUse);
  }

  private void onBtnChooseExportClicked() {
    // Same rule as import: an existing export model is reused, so its settings survive repeated
    // clicks.
    if (!(this.theModel instanceof DivaExportModel)) {
      this.theModel = new DivaExportModel(this.workspace, theModel.getSampleID(), new ArrayList<>());
    }
    DivaExportModel modelToUse = (DivaExportModel) this.theModel;
    ExportDivaDialog.showExportDialog(this.workspace, modelToUse);
  }
}
