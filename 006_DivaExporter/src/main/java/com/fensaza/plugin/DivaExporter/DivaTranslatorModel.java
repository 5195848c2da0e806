/*
 * Holds the state shared by the Diva import and export models: the workspace, the sample ID, and
 * whether scatter parameters are corrected, which defaults to true. getElement and setElement save
 * and restore only the sample ID and that flag; the workspace is never saved, and the ws argument
 * of setElement is ignored.
 */
package com.fensaza.plugin.DivaExporter;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.lib.xml.SElement;

public class DivaTranslatorModel {
  private Workspace workspace;
  private String sampleID = null;
  private Boolean correctScatterParams = true;

  DivaTranslatorModel(Workspace ws, String aSampleID) {
    this.setWorkspace(ws);
    this.setSampleID(aSampleID);
  }

  public SElement getElement()

  {
    SElement e = new SElement("DivaTranslatorModel");

    e.setString("sampleID", getSampleID());
    e.setBool("correctScatterParams", getCorrectScatterParams());

    return e;
  }

  public void setElement(SElement e, Workspace ws) {
    // A null element leaves the current values unchanged.
    if (e == null)
      return;

    this.setSampleID(e.getString("sampleID"));
    this.setCorrectScatterParams(e.getBool("correctScatterParams"));
  }


  public Workspace getWorkspace() {
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public String getSampleID() {
    return sampleID;
  }

  public void setSampleID(String sampleID) {
    this.sampleID = sampleID;
  }

  public Boolean getCorrectScatterParams() {
    return correctScatterParams;
  }

  public void setCorrectScatterParams(Boolean correctScatterParams) {
    this.correctScatterParams = correctScatterParams;
  }
}
