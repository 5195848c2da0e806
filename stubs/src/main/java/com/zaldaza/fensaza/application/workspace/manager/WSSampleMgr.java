package com.zaldaza.fensaza.application.workspace.manager;

import com.zaldaza.fensaza.application.workspace.Workspace;
import com.zaldaza.fensaza.core.Group;
import com.zaldaza.fensaza.core.Sample;
import com.zaldaza.fensaza.core.SampleList;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the host program FensaZa: the samples of a workspace. */
public class WSSampleMgr {

    private final Workspace workspace;
    private final CopyOnWriteArrayList<Sample> samples = new CopyOnWriteArrayList<>();

    public WSSampleMgr(Workspace workspace) {
        this.workspace = workspace;
    }

    /** Reads the file and adds it as a sample; null (with a message in the log) if it can't be read. */
    public Sample addSampleFromFile(File file) {
        try {
            Sample s = Sample.load(file);
            addSample(s);
            return s;
        } catch (IOException | RuntimeException e) {
            System.out.println("Could not open " + file + ": " + e.getMessage());
            return null;
        }
    }

    public Sample addSampleFromURI(URI uri) {
        return addSampleFromFile(new File(uri));
    }

    /** Adds the sample; it joins the All Samples group when the workspace has one. */
    public void addSample(Sample s) {
        s.setWorkspace(workspace);
        samples.add(s);
        Group all = workspace.getGroupMgr().findGroup(WSGroupMgr.ALL_SAMPLES);
        if (all != null) {
            all.addSample(s);
        }
        workspace.inval();
    }

    /** Adds a sample read with its populations from a workspace file (no group template is applied). */
    void addLoadedSample(Sample s) {
        s.setWorkspace(workspace);
        samples.add(s);
    }

    public void removeSample(Sample s) {
        samples.remove(s);
        workspace.inval();
    }

    public SampleList getSamples() {
        return new SampleList(samples);
    }

    public Sample findSampleForID(String sampleID) {
        for (Sample s : samples) {
            if (s.getSampleID().equals(sampleID)) {
                return s;
            }
        }
        return null;
    }
}
